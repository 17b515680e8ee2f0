/*
 * Discovers devices on the local network through an OmniCfgSender, lists them, and runs the
 * phone's set-up flows for them: sending Wi-Fi settings, authenticating with or changing a device
 * password, and resolving a device address so the host can connect. A user action stores its
 * inputs in fields, shows progress through SearchCallback and starts a sender request, usually
 * setNonce or probeDevice. The sender answers through the IWifiSenderCallback methods here, each
 * of which either calls the next sender step or ends the progress with endProbing. The receivers
 * list, selectedIndex, the entered credentials and several pending flags are shared by the
 * dialogs, the background update thread and those callbacks. The host must implement
 * SearchCallback (checked in onAttach), onCreate must build the sender before any other call, and
 * resumeSearch and suspendSearch start and stop the sender thread, the update thread and the UDP
 * server.
 */
package com.belritro.xiaobo.ui.main.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.widget.dialog.ConfigFailedDialog;
import com.seltalin.omnicfglib.common.CodeFilter;
import com.seltalin.omnicfglib.common.PackageCodeLoader;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgSender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the sender's callback in onCreate, so every library result for this fragment
 * arrives through the IWifiSenderCallback overrides below.
 */
public class SearchFragment extends Fragment implements IWifiSenderCallback {
    /**
     * SSID and Wi-Fi password taken from a settings dialog on OK; applyNetworkConfig,
     * applyDirectConfig and onSetNonceSuccess send them to the device.
     */
    private String ssid = "";
    private String wifiPass = "";
    /**
     * Stored with each saved-network entry and persisted; handleApConnectFailed clears it before
     * saving.
     */
    private String wifiKey = "";
    /**
     * Holds whichever of the three Wi-Fi dialogs was created last, since showNetworkSettingDialog,
     * showWifiSettingDialog and showDirectConfigDialog all assign it; the update thread and the
     * warning dialogs test it to know whether a settings form is open.
     */
    private AlertDialog networkSettingDialog;
    private AlertDialog changePassDialog;
    private AlertDialog deviceAuthDialog;
    /**
     * When true the confirm-password field is hidden, and validateWifiInfo and applyDirectConfig
     * skip the password-match check.
     */
    private boolean showWifiPass;
    /**
     * Whether savedWifiPass is refilled into the settings dialogs; refreshCurrentSsid and the
     * dialogs reset it when the SSID changes.
     */
    private boolean rememberWifiPass;
    /**
     * When true, showDeviceAuthDialog prefills devicePass and submits it without waiting for a
     * tap.
     */
    private boolean rememberDevicePass;
    private boolean rememberKey;
    /**
     * Loop condition of the update thread; stopUpdateThread sets it false so the loop exits after
     * its current sleep or interrupt.
     */
    private boolean threadRunning = false;
    private DeviceListAdapter deviceAdapter;
    public ListView deviceListView;
    private String currentSsid;
    private View rootView;
    private Context attachedContext;
    private Resources resources;
    private SearchCallback callback;
    private OmniCfgSender cfgSender = null;
    /**
     * Cleared whenever a device action finishes or is cancelled: dialog buttons, endProbing,
     * launchSpotify and dismissAllDialogs all set it false.
     */
    private boolean operating = false;
    /**
     * Tap guards for the three top buttons: set when the button starts its flow and cleared by
     * probe results, dialog buttons, endProbing or dismissAllDialogs, so repeated taps while a
     * flow runs are ignored.
     */
    private boolean searchPending = false;
    private boolean configAllPending = false;
    private boolean directConfigPending = false;
    private boolean addressRequesting = false;
    /**
     * Devices shown in the list; DeviceListAdapter reads this field directly, and
     * onUpdateProbeInfo replaces it with the list the sender passes.
     */
    private ArrayList<OmniCfgReceiver> receivers = new ArrayList<>();
    /**
     * Warning and login dialogs kept so dismissAllDialogs can close any still showing.
     */
    private ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * True between startProbing and endProbing; endProbing only resets the pending flags and may
     * show the no-response alert when it was set.
     */
    private boolean probing = false;
    /**
     * True while a search is in progress: the adapter hides Wi-Fi status, endProbing skips its
     * no-response alert, onUpdateProbeInfo reports the count to the host, and startProbing passes
     * it to showProgress.
     */
    private boolean scanning = false;
    /**
     * Stops the update thread from stacking timeout warnings; set by showConfigTimeoutNotice and
     * cleared when the warning is confirmed or by dismissAllDialogs.
     */
    private boolean timeoutDialogShown = false;
    public View notFoundView;
    /**
     * Login credentials for the selected device; devicePass is also the password sent for
     * authentication and for a password change.
     */
    private String loginName = "";
    private String devicePass = "";
    /**
     * Wi-Fi password refilled into the settings dialog while rememberWifiPass holds and the SSID
     * is unchanged.
     */
    private String savedWifiPass;
    private String confirmPass;
    /**
     * Set when a Wi-Fi apply is paused for device authentication; onAuthDevicePassSuccess resumes
     * the apply when it is set, and cancelling the auth dialog clears it.
     */
    private boolean pendingApplyAfterAuth;
    /**
     * Result of the last device-password check, saved as pass_auth in the network entries.
     */
    private boolean devicePassAuthed;
    /**
     * Handler and thread built by startUpdateThread; the thread posts list refreshes and title
     * updates to the handler.
     */
    private SearchHandler uiHandler;
    private Thread updateThread;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    /**
     * The phone's own network, recorded by doSearchInDirectMode and rejoined after a direct-mode
     * attempt.
     */
    private WifiConfiguration currentWifiConfig;
    /**
     * Remembered per-device data keyed by MAC; loadNetworkList and saveNetworkList move it to and
     * from shared preferences as JSON.
     */
    private ArrayList<SavedNetwork> savedNetworks = new ArrayList<>();
    /**
     * SSID seen by the last refresh or accepted dialog; showNetworkSettingDialog and
     * showDirectConfigDialog dereference it, so refreshCurrentSsid (run from resumeSearch) must
     * set it before those dialogs open.
     */
    private String lastSsid;
    /**
     * Position in receivers of the device the current operation targets; each callback that calls
     * receivers.get(selectedIndex) needs the list to still hold that position.
     */
    private int selectedIndex;

    /**
     * Arguments for the next probeDevice call, set through setProbeInfo; both are empty until
     * then.
     */
    private String probeIp = "";
    private String probeParam = "";
    /**
     * While true, endProbing hands over to handleApConnectFailed instead of its normal cleanup.
     */
    private boolean directModeActive = false;
    /**
     * Lets the timer thread change the not-found hint by message: 0 shows it and 1 hides it, and
     * the view change then runs on the handler's thread.
     */
    private Handler visibilityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    notFoundView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    notFoundView.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * On SSID_MODIFY, closes every dialog and re-reads the connected SSID; lastSsid is left alone
     * so refreshCurrentSsid can still see the change.
     */
    private BroadcastReceiver ssidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "SSID_MODIFY")) {
                dismissAllDialogs();
                // Fetched from the application context, matching onCreateView.
                wifiManager = (WifiManager) getActivity()
                        .getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiInfo = wifiManager.getConnectionInfo();
                currentSsid = stripQuotes(wifiInfo.getSSID());
            }
        }
    };
    /**
     * A retry_config broadcast reopens the Wi-Fi settings dialog used by the set-up-all button.
     */
    private BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "retry_config")) {
                showWifiSettingDialog();
            }
        }
    };

    /**
     * Change-password dialog, built from the same layout as the authentication dialog. OK stores
     * the typed text in devicePass and validateChangePass starts the change; with an empty entry
     * an alert is shown and the dialog stays open.
     */
    private void showDevicePassAuthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);
        builder.setTitle(resources.getString(R.string.change_device_pass));
        final View parentView = View.inflate(getActivity(),
                R.layout.dialog_device_pass_auth, null);
        builder.setView(parentView);
        // Buttons are given null listeners and real ones are attached after show() through
        // getButton, because AlertDialog's own button handling dismisses on every click and
        // getButton returns null before the dialog is shown.
        builder.setPositiveButton(resources.getString(R.string.ok), null);
        builder.setNegativeButton(resources.getString(R.string.cancel), null);
        builder.setCancelable(false);
        changePassDialog = builder.create();
        changePassDialog.show();

        final EditText passwordText = (EditText) parentView
                .findViewById(R.id.password_text);

        CheckBox rememberCheck = (CheckBox) parentView
                .findViewById(R.id.remember_check);
        // Hidden here since the change flow never reuses a remembered password.
        rememberCheck.setVisibility(View.INVISIBLE);

        changePassDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden using the dialog view's window token before the
                        // dialog is dismissed.
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(),
                                0);

                        SearchFragment.this.devicePass = passwordText.getText()
                                .toString();
                        if (validateChangePass()) {
                            changePassDialog.dismiss();
                            operating = false;
                        }
                    }
                });
        changePassDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(),
                                0);

                        changePassDialog.dismiss();
                        operating = false;
                    }
                });
    }

    /**
     * Updates the saved entry whose MAC equals the sender's current target MAC, or appends a new
     * one. For example, with entries for MACs A and B and target B, pos becomes 1 and entry 1 is
     * overwritten.
     */
    private void saveOrUpdateNetwork() {
        int pos = -1;
        for (SavedNetwork savedNetwork : savedNetworks) {
            if (savedNetwork.mac.equals(cfgSender.getTargetMac())) {
                pos = savedNetworks.indexOf(savedNetwork);
                break;
            }
        }

        if (pos == -1) {
            addNetworkEntry();
        } else {
            updateNetworkEntry(pos);
        }
    }

    /**
     * New entry carrying the current login, device password, auth state and Wi-Fi key for the
     * target MAC.
     */
    private void addNetworkEntry() {
        savedNetworks.add(new SavedNetwork(cfgSender.getTargetMac(), loginName,
                devicePass, rememberDevicePass, devicePassAuthed,
                rememberKey, wifiKey));
    }

    /**
     * Builds the Wi-Fi dialog title for the selected device, or returns null when no devices are
     * listed or the device reports a config timeout of zero. When a timeout is supported the
     * seconds are split into minutes and seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, and the
     * formatted line is appended below the title.
     */
    private String getNetworkSettingTitle() {
        String title = null;
        if (receivers == null || receivers.size() == 0) {
            return null;
        }

        // Assumes selectedIndex is within receivers; the empty-list check above guards only the
        // size-zero case.
        OmniCfgReceiver targetReceiver = receivers.get(selectedIndex);

        title = resources.getString(R.string.network_setting);
        if (targetReceiver.isSupportConfigTimeout()) {
            int configTimeout = targetReceiver.getConfigTimeout();
            if (configTimeout == 0) {
                title = null;
            } else {
                String timeout = String.format(resources
                                .getString(R.string.config_timeout),
                        configTimeout / 60, configTimeout % 60);
                title = title + "\n" + timeout;
            }
        }

        return title;
    }

    /**
     * Wi-Fi settings dialog for one device using the nonce flow. A null title means no devices are
     * listed or the device's time is up, and then only the timeout warning is shown.
     */
    private void showNetworkSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);
        String title = getNetworkSettingTitle();
        if (title == null) {
            showTimeoutWarning(receivers.get(selectedIndex).getDeviceMac());
        } else {
            builder.setTitle(title);
            final View parentView = View.inflate(getActivity(),
                    R.layout.dialog_network_setting, null);
            builder.setView(parentView);
            builder.setPositiveButton(resources.getString(R.string.ok), null);
            builder.setNegativeButton(resources.getString(R.string.cancel), null);
            builder.setCancelable(false);
            networkSettingDialog = builder.create();
            networkSettingDialog.show();

            final TextView networkNameText = (TextView) parentView
                    .findViewById(R.id.network_name_text);
            final EditText passwordText = (EditText) parentView
                    .findViewById(R.id.password_text);
            final TextView confirmPasswordLabel = (TextView) parentView
                    .findViewById(R.id.confirm_password);
            final EditText confirmPasswordText = (EditText) parentView
                    .findViewById(R.id.confirm_password_text);

            CheckBox rememberCheck = (CheckBox) parentView
                    .findViewById(R.id.remember_check);
            rememberCheck
                    .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            rememberWifiPass = isChecked;
                        }
                    });

            CheckBox showCheck = (CheckBox) parentView
                    .findViewById(R.id.show_check);
            showCheck
                    .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Checked shows the password in plain text and hides the confirm
                            // field; unchecked masks it, shows the confirm field and empties it so
                            // a stale confirmation cannot match.
                            if (isChecked) {
                                confirmPasswordLabel.setVisibility(View.GONE);
                                confirmPasswordText.setVisibility(View.GONE);
                                passwordText
                                        .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                confirmPasswordLabel.setVisibility(View.VISIBLE);
                                confirmPasswordText.setVisibility(View.VISIBLE);
                                passwordText
                                        .setInputType(InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                confirmPasswordText.setText("");
                            }

                            // Changing the input type resets the cursor, so it is moved back to
                            // the end of the text.
                            passwordText.setSelection(passwordText.getText()
                                    .length());
                            showWifiPass = isChecked;
                        }
                    });

            networkNameText.setText(currentSsid);
            // A remembered password belongs to lastSsid; on a different network it is dropped
            // before the checkbox and field are filled.
            if (!lastSsid.equals(currentSsid)) {
                rememberWifiPass = false;
                savedWifiPass = "";
            }
            rememberCheck.setChecked(rememberWifiPass);
            if (rememberWifiPass) {
                passwordText.setText(savedWifiPass);
            }
            showCheck.setChecked(showWifiPass);

            networkSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                            ssid = networkNameText.getText().toString();
                            wifiPass = passwordText.getText().toString();
                            confirmPass = confirmPasswordText.getText().toString();
                            // validateWifiInfo starts the apply when the input is valid; only then
                            // are the SSID and password kept for refilling and the dialog closed,
                            // while operating is cleared either way.
                            if (validateWifiInfo()) {
                                lastSsid = ssid;
                                savedWifiPass = wifiPass;
                                networkSettingDialog.dismiss();
                            }
                            operating = false;
                        }
                    });
            networkSettingDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                            networkSettingDialog.dismiss();
                            operating = false;
                        }
                    });

            passwordText.requestFocus();
        }
    }

    /**
     * Re-enables each saved network without disabling the others; getConfiguredNetworks can return
     * null, for example with Wi-Fi off, and then nothing is done.
     */
    private void enableConfiguredNetworks() {
        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        if (wifiConfigs == null) {
            return;
        }
        for (WifiConfiguration config : wifiConfigs) {
            wifiManager.enableNetwork(config.networkId, false);
        }
    }

    /**
     * Static, so the start time is shared by every instance of this fragment.
     */
    private static long searchStartTime;
    /**
     * Non-null while the not-found timer runs; stopTimerTask sets it back to null.
     */
    private Timer checkTimer;
    private TimerTask checkTimerTask;

    // Shows or hides the "not found" hint once three seconds have passed since the timer started.
    private void startTimerTask() {
        notFoundView.setVisibility(View.GONE);
        // A second call while the timer runs stops it instead of restarting it.
        if (checkTimer == null) {
            Logger.logDebug("startTimerTask", "检测设备列表计时器(checkDeviceListSizeTimer) == null");
            searchStartTime = System.currentTimeMillis();
            // Daemon timer; its first check runs after one second and then once a second.
            checkTimer = new Timer(true);
            checkTimerTask = new TimerTask() {

                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    // Elapsed milliseconds are rounded down to whole seconds before the
                    // comparison: 3400 ms gives 3400 / 1000 = 3, times 1000 = 3000, which matches
                    // the three-second check.
                    long elapsedTime = (currentTime - searchStartTime) / 1000 * 1000;
                    Logger.logDebug("startTimerTask", "TIMEOUT_TIMER_TASK >>>" + elapsedTime + " listReceiver.size():" + receivers.size());
                    if (elapsedTime == 3000) {
                        if (receivers.size() == 0) {
                            Logger.logDebug("startTimerTask", "" + receivers.size());
                            // The task runs on the timer thread, so the visibility change is sent
                            // to visibilityHandler rather than applied to the view here.
                            visibilityHandler.sendMessage(visibilityHandler.obtainMessage(0));
                            stopTimerTask();
                        } else {
                            Logger.logDebug("startTimerTask", "" + receivers.size());
                            visibilityHandler.sendMessage(visibilityHandler.obtainMessage(1));
                            stopTimerTask();
                        }
                    }
                }
            };
            checkTimer.schedule(checkTimerTask, 1000, 1000);
        } else {
            Logger.logDebug("startTimerTask", "检测设备列表计时器(checkDeviceListSizeTimer) != null");
            stopTimerTask();
        }
    }

    private void showConfigTimeoutNotice() {
        // The flag is set before the warning appears so later update ticks skip this method until
        // the warning's confirm button clears it.
        if (!timeoutDialogShown) {
            timeoutDialogShown = true;
            OmniCfgReceiver targetReceiver = receivers.get(selectedIndex);
            String title = resources.getString(R.string.network_setting)
                    + resources.getString(R.string.config_have_timeout);
            networkSettingDialog.setTitle(title);
            showTimeoutWarning(targetReceiver.getDeviceMac());
        }
    }

    /**
     * Set-up for every device at once. An empty SSID shows an alert and returns false, keeping the
     * caller's dialog open. Otherwise the list is emptied, the sender sends the SSID and password
     * with oneKeyConfiguration, and progress starts; no confirm-password check is made here.
     */
    private boolean applyNetworkConfig() {
        boolean result = true;
        if (ssid.isEmpty()) {
            callback.showAlert(resources.getString(R.string.ssid_empty), false,
                    true);
            result = false;
        } else {
            Logger.logDebug("search", (String) PreferenceStore.getPreference(ssid, ""));
            notFoundView.setVisibility(View.INVISIBLE);
            receivers.clear();
            deviceAdapter.notifyDataSetChanged();
            Logger.logDebug("doConfigAllDevice", "adapter.notifyDataSetChanged()");
            cfgSender.oneKeyConfiguration(ssid, wifiPass);
            // scanning is true only for the startProbing call, so showProgress is told this
            // progress is a scan.
            scanning = true;
            startProbing(resources.getString(R.string.applying), Constants.Threshold.TOTAL_APPLY_TIME);
            scanning = false;
        }

        return result;
    }

    /**
     * Direct-mode set-up with the same input checks as validateWifiInfo. It returns true once the
     * input passes, even if directModeConfiguration returns false; progress is shown only when
     * that call returns true.
     */
    private boolean applyDirectConfig() {
        boolean result = false;
        if (ssid.isEmpty()) {
            callback.showAlert(resources.getString(R.string.ssid_empty), false,
                    true);
        } else if (!showWifiPass && !wifiPass.equals(confirmPass)) {
            callback.showAlert(resources.getString(R.string.pass_not_match_confirm),
                    false, true);
        } else {
            result = true;
            if (cfgSender.directModeConfiguration(ssid, wifiPass)) {
                scanning = true;
                startProbing(resources.getString(R.string.applying),
                        Constants.Threshold.TOTAL_APPLY_TIME);
                scanning = false;
            }
        }

        return result;
    }

    private void showConfigFailDialog() {
        ConfigFailedDialog.ConfigFailedBuilder builder = new ConfigFailedDialog.ConfigFailedBuilder(getContext());
        builder.create(1).show();
    }

    /**
     * enableNetwork with disableOthers=true makes the phone rejoin only this network. disconnect
     * first ensures the reconnect starts from it. Without a saved network of its own the phone
     * just reconnects.
     */
    private void reconnectOriginalNetwork() {
        wifiManager.disconnect();
        if (currentWifiConfig != null) {
            wifiManager.enableNetwork(currentWifiConfig.networkId, true);
        }
        wifiManager.reconnect();
    }

    /**
     * Overwrites every field of the entry at pos except its MAC with the current values.
     */
    private void updateNetworkEntry(int pos) {
        savedNetworks.get(pos).loginName = loginName;
        savedNetworks.get(pos).password = devicePass;
        savedNetworks.get(pos).rememberPass = rememberDevicePass;
        savedNetworks.get(pos).passAuth = devicePassAuthed;
        savedNetworks.get(pos).rememberKey = rememberKey;
        savedNetworks.get(pos).wifiKey = wifiKey;
    }

    /**
     * Runs one menu action by id, matching the ids in showConfigOptions: 10 resolves the service
     * address, 3 opens Spotify, 2 resolves the device address, 0 opens the Wi-Fi dialog and 1
     * opens the change-password dialog; other ids do nothing.
     */
    private void handleConfigOption(OmniCfgReceiver targetReceiver, int action) {
        switch (action) {
            case 10:
                resolveDeviceAddress(targetReceiver.getServiceAddress());
                break;

            case 3:
                launchSpotify();
                break;

            case 2:
                // A device found by service with a non-empty address is resolved directly;
                // otherwise, including a found-by-service device with an empty address, the empty
                // string makes resolveDeviceAddress ask the sender.
                if (targetReceiver.isFindByService()) {
                    String address = targetReceiver.getAddress();
                    if (!address.isEmpty()) {
                        resolveDeviceAddress(targetReceiver.getAddress());
                        break;
                    }
                }
                resolveDeviceAddress("");
                break;

            case 0:
                showNetworkSettingDialog();
                break;

            case 1:
                showDevicePassAuthDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Timeout warning titled with the device MAC. Its confirm button closes the Wi-Fi dialog only
     * if that dialog is still showing and the warned device is still the selected one, then clears
     * operating and timeoutDialogShown. The alert is kept in dialogs so dismissAllDialogs can
     * close it.
     */
    private void showTimeoutWarning(final String deviceMac) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(resources.getString(R.string.warning)
                + String.format("(%s)", deviceMac));
        builder.setMessage(resources.getString(R.string.config_have_timeout));
        builder.setCancelable(false);
        builder.setNeutralButton(resources.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (networkSettingDialog != null
                                && networkSettingDialog.isShowing()) {
                            if (deviceMac.equals(receivers.get(selectedIndex)
                                    .getDeviceMac())) {
                                InputMethodManager imm = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(networkSettingDialog
                                                .getCurrentFocus().getWindowToken(),
                                        0);

                                networkSettingDialog.dismiss();
                            }
                        }

                        operating = false;
                        timeoutDialogShown = false;
                    }
                });
        AlertDialog alert = builder.create();
        dialogs.add(alert);
        alert.show();
    }

    /**
     * WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, so "\"Home\"" becomes "Home"; an SSID
     * without both quotes is returned unchanged.
     */
    private String stripQuotes(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    // Offers the actions available for the selected device, or runs the only one directly.
    private void showConfigOptions(boolean isAddButton) {
        // The option menu is built only when password change is supported or the call comes from
        // the configured-and-connected path; otherwise the Wi-Fi dialog opens directly.
        if ((OmniSetting.isSupportPassChange())
                || (isAddButton)) {

            OmniCfgReceiver selectedReceiver = receivers.get(selectedIndex);
            ArrayList<MenuOption> menuOptions = new ArrayList<MenuOption>();

            boolean allowConfigSelectedDevice = false;
            // A pure station-mode device offers device configuration only while connected; when it
            // is not connected the call ends with no menu.
            if (selectedReceiver.isPureStaMode()) {
                if (!selectedReceiver.isConnect()) {
                    operating = false;
                    return;
                }

                allowConfigSelectedDevice = true;
                menuOptions.add(new MenuOption(10, getString(R.string.option_config_device)));
            }

            // True when the device has no config-timeout support and OmniSetting.isWispCanApply()
            // holds; this then keeps option 10 from being added for a connected device below.
            boolean isInApModeWispCannotApply = false;
            if ((!selectedReceiver.isSupportConfigTimeout())
                    && (OmniSetting.isWispCanApply())) {
                isInApModeWispCannotApply = true;
            }

            if ((selectedReceiver.isConnect())
                    && (!OmniSetting.isSupportPassChange())
                    && (!isInApModeWispCannotApply)) {
                allowConfigSelectedDevice = true;
                menuOptions.add(new MenuOption(10, getString(R.string.option_config_device)));
            }

            // Without option 10, the Wi-Fi and password options depend on settings. For example,
            // with password change supported, isWispCanApply false and the device connected, the
            // else branch adds change password (1) and configure device (2).
            if (!allowConfigSelectedDevice) {
                if (OmniSetting.isSupportPassChange()) {
                    if ((OmniSetting.isWispCanApply())
                            || (!selectedReceiver.isConnect())) {
                        menuOptions.add(new MenuOption(0, getString(R.string.option_config_wifi)));
                        menuOptions.add(new MenuOption(1, getString(R.string.option_change_pass)));

                        if (isAddButton) {
                            menuOptions.add(new MenuOption(2, getString(R.string.option_config_device)));
                        }
                    } else {
                        menuOptions.add(new MenuOption(1, getString(R.string.option_change_pass)));
                        menuOptions.add(new MenuOption(2, getString(R.string.option_config_device)));
                    }
                } else {
                    menuOptions.add(new MenuOption(0, getString(R.string.option_config_wifi)));
                    if (isAddButton) {
                        menuOptions.add(new MenuOption(2, getString(R.string.option_config_device)));
                    }
                }
            }

            if (selectedReceiver.isSupportSpotify()) {
                menuOptions.add(new MenuOption(3, getString(R.string.option_launch_spotify)));
            }

            final ArrayAdapter adapter = new ArrayAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, menuOptions);
            // A single option runs at once with no menu; for example a connected pure station-mode
            // device without Spotify support gets only option 10 and goes straight to address
            // resolution.
            if (menuOptions.size() == 1) {
                int action = menuOptions.get(0).getActionId();
                handleConfigOption(selectedReceiver, action);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());
                builder.setTitle(selectedReceiver.getDeviceMac());
                builder.setCancelable(false);
                builder.setAdapter(
                        adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is the row index, and rows follow menuOptions order
                                // because the ArrayAdapter shows that same list.
                                int action = menuOptions
                                        .get(which).getActionId();
                                handleConfigOption(selectedReceiver, action);
                            }
                        });
                // The menu cannot be cancelled by back or outside touch, so this button is the
                // only way out and clears operating.
                builder.setNeutralButton(
                        resources.getText(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                operating = false;
                            }
                        });
                builder.show();
            }
        } else {
            // 显示网络设置对话框
            showNetworkSettingDialog();
        }
    }

    /**
     * Looks up the views under rootView and attaches their listeners; also called after
     * onConfigurationChanged re-inflates the layout, which gives the list a new adapter.
     */
    private void bindViews() {
        notFoundView = rootView.findViewById(R.id.not_found_text);

        ImageView searchBtn = (ImageView) rootView.findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // searchPending blocks repeat searches until onGetProbeInfoSuccess,
                // onGetProbeInfoFailed or dismissAllDialogs clears it.
                if (!searchPending) {
                    searchPending = true;
                    doSearch();
                }
            }
        });

        ImageView configAllBtn = (ImageView) rootView.findViewById(R.id.config_all_btn);
        configAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sender's network id is cleared on every tap, even when the flow is already
                // pending.
                cfgSender.clearNetworkId();
                if (!configAllPending) {
                    configAllPending = true;
                    // The hybrid solution is selected before the dialog so the following
                    // oneKeyConfiguration uses it.
                    OmniSetting.setSelectedSolution(OmniSetting.HYBRID_SOLUTION);
                    showWifiSettingDialog();
                }
            }
        });

        Button directConfigBtn = (Button) rootView.findViewById(R.id.direct_config_btn);
        directConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!directConfigPending) {
                    directConfigPending = true;
                    // The direct flow continues in the host at step 2; directConfigPending is
                    // cleared when probe results arrive or dialogs are dismissed.
                    callback.goToStep(2);
                }
            }
        });

        deviceListView = (ListView) rootView.findViewById(R.id.device_list);
        deviceAdapter = new DeviceListAdapter(getActivity());
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getAdapter().getItem(position);
                if (object instanceof OmniCfgReceiver) {
                    OmniCfgReceiver receiver = (OmniCfgReceiver) object;

                    String deviceAddress = receiver.getAddress();
                    String macAddress = NetworkUtils.formatMacAddress(receiver.getDeviceMac().toUpperCase(), 1);
                    if (deviceAddress.contains("/")) {
                        deviceAddress = deviceAddress.replace("/", "");
                    }
                    Logger.logDebug("SearchFragment", deviceAddress);
                    Logger.logDebug("SearchFragment", macAddress);
                    if (deviceAddress.equals("0.0.0.0")) {
                        ToastUtils.showLongToast(attachedContext, "无法获取设备IP地址\n请将设备重新配网或重新搜索设备");
                    } else {
                        // The address and both MAC forms are handed to PrimaryActivity through
                        // PreferenceStore instead of the Intent; request code 5 marks the result.
                        PreferenceStore.putPreference("device_address", deviceAddress);
                        PreferenceStore.putPreference("device_mac", receiver.getDeviceMac());
                        PreferenceStore.putPreference("device_mac2", macAddress);
                        Intent intent = new Intent(getActivity(), PrimaryActivity.class);
                        startActivityForResult(intent, 5);
                    }
                }
            }
        });
    }

    /**
     * Next step after a successful authentication with no paused Wi-Fi apply: a configured and
     * connected device gets the menu with the extra configure-device entries, a device that
     * permits apply gets the plain menu, and any other shows a device-connecting alert.
     */
    private void proceedAfterAuth() {
        OmniCfgReceiver selectedReceiver = receivers.get(selectedIndex);
        if (selectedReceiver.isConfig() && selectedReceiver.isConnect()) {
            showConfigOptions(true);
        } else if (selectedReceiver.isPermitApply()) {
            showConfigOptions(false);
        } else {
            callback.showAlert(resources.getString(R.string.device_is_connecting), false, true);
            operating = false;
        }
    }

    /**
     * Both wrappers do nothing when the sender has not been created.
     */
    private void startCfgSenderThread() {
        if (cfgSender != null) {
            cfgSender.startThread();
        }
    }

    private void stopCfgSenderThread() {
        if (cfgSender != null) {
            cfgSender.stopThread();
        }
    }

    /**
     * Background loop that wakes every UPDATE_TIMEOUT_PERIOD while devices are listed. Message 0
     * refreshes the list when the sender is not probing; message 1 refreshes the Wi-Fi dialog
     * title when no timeout warning is up, that dialog is showing, and neither
     * IS_NEED_LEAVE_SNIFFER nor direct mode is set.
     */
    private void startUpdateThread() {
        threadRunning = true;

        // The handler binds to the calling thread's looper, so startUpdateThread, and thus
        // resumeSearch, must run on the UI thread for the messages to reach the views there.
        uiHandler = new SearchHandler(this);
        updateThread = new Thread() {
            @Override
            public void run() {
                while (threadRunning) {
                    try {
                        Thread.sleep(Constants.Threshold.UPDATE_TIMEOUT_PERIOD);
                        if (receivers.size() > 0) {
                            if (!cfgSender.isProbing()) {
                                Message msg = Message.obtain();
                                msg.what = 0;
                                uiHandler.sendMessage(msg); // UI线程适配转发
                            }

                            boolean isSniffer = (!OmniSetting.IS_NEED_LEAVE_SNIFFER && !OmniSetting.isInDirectMode());
                            boolean isManual = (!timeoutDialogShown
                                    && networkSettingDialog != null && networkSettingDialog
                                    .isShowing());
                            if (isSniffer && isManual) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                uiHandler.sendMessage(msg);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        updateThread.start();
    }

    /**
     * Opens Spotify if installed; a missing launch intent is turned into NameNotFoundException so
     * both that case and a real lookup failure open the store page instead. operating is cleared
     * once either activity has been started.
     */
    private void launchSpotify() {
        PackageManager pm = getActivity().getPackageManager();

        try {
            Intent intent = pm.getLaunchIntentForPackage("com.spotify.music");
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_APP_MUSIC);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                throw new PackageManager.NameNotFoundException();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            Intent installSpotify = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
            installSpotify.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installSpotify);
        }

        operating = false;
    }

    /**
     * Device password prompt for authentication. OK stores the text in devicePass and
     * validateDevicePass starts the auth request; Cancel also drops any Wi-Fi apply waiting on
     * authentication.
     */
    private void showDeviceAuthDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);
        builder.setTitle(resources.getString(R.string.device_auth));
        final View parentView = View.inflate(getActivity(),
                R.layout.dialog_device_pass_auth, null);
        builder.setView(parentView);
        builder.setPositiveButton(resources.getString(R.string.ok), null);
        builder.setNegativeButton(resources.getString(R.string.cancel), null);
        builder.setCancelable(false);
        deviceAuthDialog = builder.create();
        deviceAuthDialog.show();

        final EditText passwordText = (EditText) parentView
                .findViewById(R.id.password_text);

        CheckBox rememberCheck = (CheckBox) parentView
                .findViewById(R.id.remember_check);
        rememberCheck
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        rememberDevicePass = isChecked;
                    }
                });
        // The checkbox and prefill reflect the last remember choice so a remembered password is
        // reused.
        rememberCheck.setChecked(rememberDevicePass);
        if (rememberDevicePass) {
            passwordText.setText(devicePass);
        }

        deviceAuthDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(),
                                0);

                        devicePass = passwordText.getText().toString();
                        if (validateDevicePass()) {
                            deviceAuthDialog.dismiss();
                            operating = false;
                        }
                    }
                });
        deviceAuthDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(),
                                0);

                        deviceAuthDialog.dismiss();
                        operating = false;
                        pendingApplyAfterAuth = false;
                    }
                });

        // With a remembered password the request is sent straight away; the dialog closes if the
        // password is non-empty, and otherwise stays open behind the empty-password alert.
        if (rememberDevicePass) {
            if (validateDevicePass()) {
                deviceAuthDialog.dismiss();
            }
        }
    }

    // --------------------------------------
    // Implement public methods
    // --------------------------------------

    public void resumeSearch() {
        refreshCurrentSsid();
        loadSeqNum();
        startCfgSenderThread();
        startUpdateThread();

        if (cfgSender != null) {
            cfgSender.startUdpServer();
        }
    }

    /**
     * A known address skips the network request and goes straight to onGetDeviceAddressSuccess;
     * null or empty shows progress and asks the sender, whose answer arrives in
     * onGetDeviceAddressSuccess or onGetDeviceAddressFailed.
     */
    public void resolveDeviceAddress(String directAddress) {
        if (directAddress != null && !directAddress.isEmpty()) {
            onGetDeviceAddressSuccess(directAddress);
        } else {
            addressRequesting = true;
            startProbing(resources.getString(R.string.get_address),
                    Constants.Threshold.GET_DEVICE_IP_TIME);
            cfgSender.getDeviceAddress();
        }
    }

    // --------------------------------------
    // Implement callback methods
    // --------------------------------------

    public void startProbing(String message, int milliseconds) {
        if (callback != null) {
            probing = true;
            callback.showProgress(message, milliseconds, scanning);
        }

        Logger.logDebug("startProbing", "Start probing to device");
    }

    /**
     * Stored for the next doSearch or doSearchInDirectMode call.
     */
    public void setProbeInfo(String ip, String param) {
        probeIp = ip;
        probeParam = param;
    }

    // Device account methods
    public void showAuthInfoDialog(boolean fail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);
        if (fail) {
            builder.setTitle("Login Failed,\nCheck Authentication Info");
        } else {
            builder.setTitle("Please enter login information");
        }

        final View parentView = View.inflate(getActivity(),
                R.layout.dialog_authentication_info, null);
        builder.setView(parentView);
        builder.setPositiveButton(resources.getString(R.string.ok), null);
        builder.setNegativeButton(resources.getString(R.string.cancel), null);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialogs.add(dialog);
        dialog.show();

        final EditText userNameText = (EditText) parentView.findViewById(R.id.login_name_text);
        final EditText passwordText = (EditText) parentView.findViewById(R.id.password_text);
        if (fail) {
            userNameText.setText(loginName);
            passwordText.setText(devicePass);
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                        loginName = userNameText.getText().toString();
                        devicePass = passwordText.getText().toString();

                        // The selected device is read before the dialog is closed and the
                        // credentials are saved.
                        OmniCfgReceiver target = receivers.get(selectedIndex);
                        operating = false;
                        dialog.dismiss();
                        saveOrUpdateNetwork();
                        saveNetworkList(false);
                        callback.connectToDevice(target.getServiceAddress(), loginName, devicePass);
                    }
                });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                        operating = false;
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Reverse of resumeSearch: stops the UDP server and sender thread, closes dialogs, saves the
     * sequence number and network list, stops the update thread and closes progress without an
     * alert. The list is saved with pass_auth forced to false, so devices need authenticating
     * again after a resume.
     */
    public void suspendSearch() {
        if (cfgSender != null) {
            cfgSender.stopUdpServer();
        }

        stopCfgSenderThread();

        dismissAllDialogs();

        saveSeqNum();

        saveNetworkList(true);

        stopUpdateThread();

        endProbing(false);
    }

    /**
     * Serialises savedNetworks as a JSON array of objects with keys mac, login_name, pass,
     * remember, pass_auth, remember_key and wifi_key under preference_json in the "preference"
     * file. resetPassAuth writes false for pass_auth without changing the entries in memory. A
     * JSONException leaves the stored value unchanged.
     */
    public void saveNetworkList(boolean resetPassAuth) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray();
            for (SavedNetwork savedNetwork : savedNetworks) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mac", savedNetwork.mac);
                jsonObject.put("login_name", savedNetwork.loginName);
                jsonObject.put("pass", savedNetwork.password);
                jsonObject.put("remember", savedNetwork.rememberPass);
                if (resetPassAuth) {
                    jsonObject.put("pass_auth", false);
                } else {
                    jsonObject.put("pass_auth", savedNetwork.passAuth);
                }
                jsonObject.put("remember_key", savedNetwork.rememberKey);
                jsonObject.put("wifi_key",
                        savedNetwork.wifiKey);
                jsonArray.put(jsonObject);
            }
            SharedPreferences.Editor editor = getActivity()
                    .getSharedPreferences("preference", Context.MODE_PRIVATE)
                    .edit();
            // apply() writes asynchronously; loadNetworkList reads the same key.
            editor.putString("preference_json", jsonArray.toString()).apply();
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the current SSID without quotes. When lastSsid is known and differs, for example "A"
     * before and "B" now, the remembered Wi-Fi password is dropped and the sender's JmDNS local
     * host is changed; on the first call lastSsid is null and nothing is reset.
     */
    public void refreshCurrentSsid() {
        WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
        currentSsid = currentWifiInfo.getSSID();
        currentSsid = stripQuotes(currentSsid);
        if (lastSsid != null && !lastSsid.isEmpty() && !currentSsid.equals(lastSsid)) {
            rememberWifiPass = false;
            savedWifiPass = "";
            cfgSender.changeJmDnsLocalHost();
        }
        lastSsid = currentSsid;
    }

    /**
     * Ends a direct-mode attempt: closes progress, optionally alerts, clears the stored Wi-Fi key
     * and persists it, then rejoins the phone's own network by matching its SSID without regard to
     * case.
     */
    public void handleApConnectFailed(boolean show) {
        directModeActive = false;
        callback.dismissProgress();
        if (show) {
            callback.showAlert(
                    resources.getString(R.string.can_not_connect_ap),
                    false, true);
        }

        rememberKey = false;
        wifiKey = "";
        saveOrUpdateNetwork();
        saveNetworkList(false);

        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        if (currentWifiConfig != null && wifiConfigs != null) {
            for (WifiConfiguration config : wifiConfigs) {
                if (config.SSID.equalsIgnoreCase(currentWifiConfig.SSID)) {
                    wifiManager.disconnect();
                    // enableNetwork with true disables every other saved network, which is why
                    // enableConfiguredNetworks runs afterwards to enable them again.
                    wifiManager.enableNetwork(config.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }

        enableConfiguredNetworks();
    }

    public void loadSeqNum() {
        SharedPreferences preferences = getActivity()
                .getSharedPreferences("preference", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 1 when nothing has been saved yet.
            int seqNum = preferences.getInt("seqnum", 1);
            cfgSender.setSeqNum(seqNum);
        }
    }

    /**
     * Closes the current progress. In direct mode the attempt is treated as failed. Otherwise, if
     * probing was set, the pending flags reset and, when asked and not scanning or in
     * sniffer-leave mode, the no-response alert appears; then the sender is told to stop and the
     * not-found timer is toggled.
     */
    public void endProbing(boolean showFailNotice) {
        if (directModeActive) {
            handleApConnectFailed(showFailNotice);
        } else {
            callback.dismissProgress();
            // Captured before the reset below so the stopProbing check still sees whether progress
            // was running.
            boolean wasProbing = probing;
            if (callback != null && probing) {
                probing = false;
                operating = false;
                configAllPending = false;

                if ((showFailNotice) && (!scanning)
                        && (!OmniSetting.IS_NEED_LEAVE_SNIFFER)) {
                    callback.showAlert(
                            resources.getString(R.string.device_no_response),
                            false, true);
                }
            }

            // The sender is told to stop probing when there are devices listed, or when its search
            // or set-up ran until now, so one that found nothing reports its failure too.
            if (receivers.size() > 0 || wasProbing) {
                cfgSender.stopProbing(showFailNotice);
            }

            // If a not-found timer is already running, this call stops it rather than starting a
            // new one.
            startTimerTask();
        }
    }

    public void saveSeqNum() {
        SharedPreferences preferences = getActivity()
                .getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The sender updates the sequence numbers of all devices first, then its current number is
        // stored under seqnum for loadSeqNum.
        cfgSender.setSeqNumForAllDevice();
        preferences.edit().putInt("seqnum", cfgSender.getSeqNum()).apply();
    }

    /**
     * Replaces savedNetworks with the stored JSON. With no stored value the empty string fails to
     * parse, the exception is caught before clear() runs, and the list keeps its entries; an entry
     * missing a key stops the loop, keeping the entries before it.
     */
    public void loadNetworkList() {
        try {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("preference", Context.MODE_PRIVATE);
            JSONArray jsonArray;
            if (sharedPreferences != null) {
                jsonArray = new JSONArray(
                        sharedPreferences.getString("preference_json", ""));
                savedNetworks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String mac = jsonObject.getString("mac");
                    String loginName = jsonObject.getString("login_name");
                    String password = jsonObject.getString("pass");
                    boolean rememberPass = jsonObject.getBoolean("remember");
                    boolean passAuth = jsonObject.getBoolean("pass_auth");
                    boolean rememberKey = jsonObject.getBoolean("remember_key");
                    String wifiKey = jsonObject.getString("wifi_key");

                    savedNetworks.add(new SavedNetwork(mac, loginName, password, rememberPass, passAuth, rememberKey, wifiKey));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Does nothing if no thread was started; the field is nulled so a later startUpdateThread
     * builds a fresh thread.
     */
    public void stopUpdateThread() {
        if (updateThread != null) {
            threadRunning = false;
            updateThread.interrupt();
            updateThread = null;
        }
    }

    /**
     * Wi-Fi form for setting up every device at once, using image buttons from the layout instead
     * of dialog buttons. The password is entered once, with no confirm field. The remember choice
     * is stored as config_remember_pass and the password itself under the connected BSSID, so it
     * is refilled on that same access point.
     */
    public void showWifiSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);

        final View parentView = View.inflate(getActivity(),
                R.layout.dialog_network_setting, null);
        builder.setView(parentView);
        builder.setCancelable(false);
        networkSettingDialog = builder.create();

        networkSettingDialog.setInverseBackgroundForced(true);

        networkSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        networkSettingDialog.show();

        final TextView networkNameText = (TextView) parentView.findViewById(R.id.network_name_text);
        final EditText passwordText = (EditText) parentView.findViewById(R.id.password_text);
        final TextView confirmPasswordLabel = (TextView) parentView.findViewById(R.id.confirm_password);
        final EditText confirmPasswordText = (EditText) parentView.findViewById(R.id.confirm_password_text);

        CheckBox rememberCheck = (CheckBox) parentView.findViewById(R.id.remember_check);
        CheckBox showCheck = (CheckBox) parentView.findViewById(R.id.show_check);

        ImageView positiveBtn = (ImageView) parentView.findViewById(R.id.positive);
        ImageView negativeBtn = (ImageView) parentView.findViewById(R.id.negative);

        rememberCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rememberWifiPass = isChecked;
                PreferenceStore.putPreference("config_remember_pass", isChecked);
            }
        });

        confirmPasswordLabel.setVisibility(View.GONE);
        confirmPasswordText.setVisibility(View.GONE);
        showCheck.setVisibility(View.GONE);
        showCheck.setChecked(true);

        String connectedBSSID = wifiInfo.getBSSID();
        boolean saveStatus = (Boolean) PreferenceStore.getPreference("config_remember_pass", false);
        String bssidSSID = (String) PreferenceStore.getPreference(connectedBSSID, "");
        String historyBSSID = (String) PreferenceStore.getPreference("bssid", "");
        // When the connected BSSID differs from the stored bssid value, the SSID is read fresh
        // from wifiInfo; otherwise currentSsid is used.
        if (!TextUtils.equals(connectedBSSID, historyBSSID)) {
            networkNameText.setText(stripQuotes(wifiInfo.getSSID()));
        } else {
            networkNameText.setText(currentSsid);
        }
        rememberCheck.setChecked(saveStatus);
        showCheck.setChecked(false);
        if (saveStatus) {
            passwordText.setText(bssidSSID);
        }

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                ssid = networkNameText.getText().toString();
                wifiPass = passwordText.getText().toString();
                confirmPass = confirmPasswordText.getText().toString();
                // applyNetworkConfig returns false only for an empty SSID, which keeps the form
                // open.
                if (applyNetworkConfig()) {
                    lastSsid = ssid;
                    networkSettingDialog.dismiss();
                    configAllPending = false;
                }

                // save Wi-Fi pass of currently connected network
                if (rememberWifiPass) {
                    PreferenceStore.putPreference("" + wifiInfo.getBSSID(), passwordText.getText());
                }

            }
        });
        // Values at open time, restored by the cancel button.
        final boolean savedRememberWifiPass = rememberWifiPass;
        final boolean savedShowWifiPass = showWifiPass;
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                networkSettingDialog.dismiss();
                configAllPending = false;
                rememberWifiPass = savedRememberWifiPass;
                showWifiPass = savedShowWifiPass;
                showWifiPass = false;
            }
        });

        passwordText.requestFocus();
    }

    /**
     * Direct-mode variant of showNetworkSettingDialog: same fields and remember rules, but OK
     * calls applyDirectConfig, which uses directModeConfiguration instead of the nonce flow.
     */
    public void showDirectConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(), R.style.networkSettingDialog);
        builder.setTitle(resources.getString(R.string.direct_config));
        final View parentView = View.inflate(getActivity(),
                R.layout.dialog_network_setting, null);
        builder.setView(parentView);
        builder.setPositiveButton(resources.getString(R.string.ok), null);
        builder.setNegativeButton(resources.getString(R.string.cancel), null);
        builder.setCancelable(false);

        networkSettingDialog = builder.create();

        networkSettingDialog.setInverseBackgroundForced(true);

        networkSettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        networkSettingDialog.show();

        final TextView networkNameText = (TextView) parentView
                .findViewById(R.id.network_name_text);
        final EditText passwordText = (EditText) parentView
                .findViewById(R.id.password_text);
        final TextView confirmPasswordLabel = (TextView) parentView
                .findViewById(R.id.confirm_password);
        final EditText confirmPasswordText = (EditText) parentView
                .findViewById(R.id.confirm_password_text);

        CheckBox rememberCheck = (CheckBox) parentView
                .findViewById(R.id.remember_check);
        rememberCheck
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        rememberWifiPass = isChecked;
                    }
                });

        CheckBox showCheck = (CheckBox) parentView
                .findViewById(R.id.show_check);
        showCheck
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            confirmPasswordLabel.setVisibility(View.GONE);
                            confirmPasswordText.setVisibility(View.GONE);
                            passwordText
                                    .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            confirmPasswordLabel.setVisibility(View.VISIBLE);
                            confirmPasswordText.setVisibility(View.VISIBLE);
                            passwordText
                                    .setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordText.setText("");
                        }

                        passwordText.setSelection(passwordText.getText()
                                .length());
                        showWifiPass = isChecked;
                    }
                });

        networkNameText.setText(currentSsid);
        if (!lastSsid.equals(currentSsid)) {
            rememberWifiPass = false;
            savedWifiPass = "";
        }
        rememberCheck.setChecked(rememberWifiPass);
        if (rememberWifiPass) {
            passwordText.setText(savedWifiPass);
        }
        showCheck.setChecked(showWifiPass);

        networkSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                        ssid = networkNameText.getText().toString();
                        wifiPass = passwordText.getText().toString();
                        confirmPass = confirmPasswordText.getText().toString();
                        if (applyDirectConfig()) {
                            lastSsid = ssid;
                            savedWifiPass = wifiPass;
                            networkSettingDialog.dismiss();
                        }
                        operating = false;
                    }
                });
        final boolean savedRememberWifiPass = rememberWifiPass;
        final boolean savedShowWifiPass = showWifiPass;
        networkSettingDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);

                        networkSettingDialog.dismiss();
                        operating = false;
                        rememberWifiPass = savedRememberWifiPass;
                        showWifiPass = savedShowWifiPass;
                    }
                });

        passwordText.requestFocus();
    }

    /**
     * Closes every known dialog and resets the flags so the top buttons and device actions work
     * again.
     */
    public void dismissAllDialogs() {
        if (deviceAuthDialog != null && deviceAuthDialog.isShowing()) {
            deviceAuthDialog.dismiss();
        }
        if (changePassDialog != null && changePassDialog.isShowing()) {
            changePassDialog.dismiss();
        }
        if (networkSettingDialog != null && networkSettingDialog.isShowing()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(networkSettingDialog.getCurrentFocus().getWindowToken(), 0);
            networkSettingDialog.dismiss();
        }
        for (AlertDialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        pendingApplyAfterAuth = false;
        timeoutDialogShown = false;
        operating = false;
        searchPending = false;
        configAllPending = false;
        directConfigPending = false;
    }

    /**
     * Sends the probe, then empties and redraws the list so stale devices vanish, and shows scan
     * progress; scanning stays true until onGetProbeInfoSuccess or onGetProbeInfoFailed clears it.
     */
    public void doSearch() {
        cfgSender.clearNetworkId();
        scanning = true;
        notFoundView.setVisibility(View.INVISIBLE);
        cfgSender.probeDevice(probeIp, probeParam, false);
        receivers.clear();
        deviceAdapter.notifyDataSetChanged();
        Logger.logDebug("doSearch", "adapter.notifyDataSetChanged()");
        startProbing(resources.getString(R.string.scanning),
                Constants.Threshold.SEARCH_DEVICE_TIME);
    }

    /**
     * Probes in direct mode without showing progress, after recording the saved configuration of
     * the currently joined network.
     */
    public void doSearchInDirectMode() {
        Logger.logDebug("doSearchDeviceInDirectMode", "doSearchDeviceInDirectMode");

        scanning = true;
        notFoundView.setVisibility(View.INVISIBLE);
        // The phone's own network, which reconnectOriginalNetwork rejoins after a direct set-up.
        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        if (wifiConfigs != null) {
            for (WifiConfiguration config : wifiConfigs) {
                // The saved network whose id matches the current connection is the one later
                // rejoined.
                if (config.networkId == wifiManager.getConnectionInfo().getNetworkId()) {
                    currentWifiConfig = config;
                }
            }
        }
        cfgSender.probeDevice(probeIp, probeParam, true);
        receivers.clear();
        deviceAdapter.notifyDataSetChanged();
        Logger.logDebug("doSearchDeviceInDirectMode", "adapter.notifyDataSetChanged()");
    }

    /**
     * Empty or null password: alert and false. Otherwise progress starts and the auth nonce
     * begins: onSetNonceSuccess sends the password, onSetDevicePassSuccess calls authDevicePass,
     * and the result arrives in onAuthDevicePassSuccess or onAuthDevicePassFailed.
     */
    public boolean validateDevicePass() {
        boolean result = true;
        if (devicePass == null || devicePass.isEmpty()) {
            callback.showAlert(resources.getString(R.string.pass_empty), false, true);
            result = false;
        } else {
            startProbing(resources.getString(R.string.authenticating), Constants.Threshold.TOTAL_APPLY_TIME);
            cfgSender.setNonce(OmniCfgSender.SET_NONCE_AUTH);
        }

        return result;
    }

    /**
     * Same check as validateDevicePass, but starts the change chain: onSetNonceSuccess calls
     * setChangePass, onSetChangePassSuccess calls changeDevicePass, and the result arrives in
     * onChangeDevicePassSuccess or onChangeDevicePassFailed.
     */
    public boolean validateChangePass() {
        boolean result = true;
        if (devicePass == null || devicePass.isEmpty()) {
            callback.showAlert(resources.getString(R.string.pass_empty), false, true);
            result = false;
        } else {
            startProbing(resources.getString(R.string.changing),
                    Constants.Threshold.TOTAL_APPLY_TIME);
            cfgSender.setNonce(OmniCfgSender.SET_NONCE_CHANGE);
        }

        return result;
    }

    /**
     * Rejects an empty SSID, and a password that differs from its confirmation while the password
     * is masked; for example "abc" against "abd" shows the mismatch alert. Valid input starts the
     * apply chain through onSetNonceSuccess, onSetWifiInfoSuccess and onApplyWifiConfigSuccess or
     * onApplyWifiConfigFailed.
     */
    public boolean validateWifiInfo() {
        boolean result = false;
        if (ssid.isEmpty()) {
            callback.showAlert(resources.getString(R.string.ssid_empty), false, true);
        } else if (!showWifiPass && !wifiPass.equals(confirmPass)) {
            callback.showAlert(resources.getString(R.string.pass_not_match_confirm), false, true);
        } else {
            startProbing(resources.getString(R.string.applying), Constants.Threshold.TOTAL_APPLY_TIME);
            cfgSender.setNonce(OmniCfgSender.SET_NONCE_APPLY_WIFI);
            result = true;
        }

        return result;
    }

    /**
     * The selected device is marked not configured and not connected so the list shows it that
     * way; status polling restarts after the progress closes.
     */
    @Override
    public void onApplyWifiConfigFailed() {
        receivers.get(selectedIndex).setConfig(false);
        receivers.get(selectedIndex).setConnect(false);
        callback.showAlert(resources.getString(R.string.apply_wifi_fail), false, true);
        endProbing(false);
        cfgSender.startUpdateDeviceStatus();
    }

    @Override
    public void onApplyWifiConfigSuccess() {
        receivers.get(this.selectedIndex).setStatusAfterApplySuccess();
        endProbing(false);
        cfgSender.startUpdateDeviceStatus();
    }

    /**
     * Casting to SearchCallback fails fast when the host does not implement it. The two receivers
     * registered here are unregistered in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachedContext = context;

        try {
            callback = (SearchCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString()
                            + " must implement OnFragmentInteractionListener");
        }

        IntentFilter filter = new IntentFilter(
                "SSID_MODIFY");
        getActivity().registerReceiver(ssidReceiver, filter);

        IntentFilter retryFilter = new IntentFilter("retry_config");
        getActivity().registerReceiver(retryReceiver, retryFilter);

    }

    /**
     * A busy device only gets an alert and keeps its stored password. A wrong password is wiped
     * with its auth and remember flags and saved, then the prompt reopens; with remember now false
     * the prompt does not auto-submit the cleared value.
     */
    @Override
    public void onAuthDevicePassFailed(boolean isResponseOfBusyNow) {
        endProbing(false);
        if (isResponseOfBusyNow) {
            callback.showAlert(resources.getString(R.string.device_busy_now), false, true);
        } else {
            devicePass = "";
            devicePassAuthed = false;
            rememberDevicePass = false;
            saveOrUpdateNetwork();
            saveNetworkList(false);
            showDeviceAuthDialog();
            callback.showAlert(
                    resources.getString(R.string.incorrect_device_pass),
                    false, true);
        }
        cfgSender.startUpdateDeviceStatus();
    }

    /**
     * Records the auth and saves it. A Wi-Fi apply paused for authentication resumes with the
     * apply nonce under fresh progress; otherwise proceedAfterAuth decides what to show.
     */
    @Override
    public void onAuthDevicePassSuccess() {
        devicePassAuthed = true;
        saveOrUpdateNetwork();
        endProbing(false);
        saveNetworkList(false);
        if (pendingApplyAfterAuth) {
            startProbing(resources.getString(R.string.applying),
                    Constants.Threshold.TOTAL_APPLY_TIME);
            cfgSender.setNonce(OmniCfgSender.SET_NONCE_APPLY_WIFI);
            pendingApplyAfterAuth = false;
        } else {
            proceedAfterAuth();
        }
        cfgSender.startUpdateDeviceStatus();
    }

    @Override
    public void onChangeDevicePassFailed() {
        endProbing(false);
        callback.showAlert(resources.getString(R.string.change_device_pass_fail),
                false, true);
        cfgSender.startUpdateDeviceStatus();
    }

    /**
     * The old password is wiped with its auth and remember flags, so the next operation asks for
     * the new one.
     */
    @Override
    public void onChangeDevicePassSuccess() {
        devicePass = "";
        devicePassAuthed = false;
        rememberDevicePass = false;
        saveOrUpdateNetwork();
        saveNetworkList(false);
        endProbing(false);
        callback.showAlert(resources.getString(R.string.change_device_pass_success),
                false, true);
        cfgSender.startUpdateDeviceStatus();
    }

    /**
     * The failure dialog appears only when no device is listed.
     */
    @Override
    public void onConfigAllDevicesFailed(String errorMessage) {
        if (receivers.size() == 0) {
            showConfigFailDialog();
        }
    }

    @Override
    public void onConfigAllDevicesSuccess() {
        callback.dismissProgress();
        Toast.makeText(getActivity(), resources.getString(R.string.config_all_device_success), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigDeviceSuccess(OmniCfgReceiver device) {
        String msg = "\n" + resources.getString(R.string.config_device_success) + "\nMAC: "
                + NetworkUtils.formatMacAddress(device.getDeviceMac(), 1);

        callback.showMessage(msg);
    }

    /**
     * Both branches work on the UI thread through runOnUiThread, closing progress and rejoining
     * the phone's own network.
     */
    @Override
    public void onConfigInDirectModeFailed(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                callback.dismissProgress();
                reconnectOriginalNetwork();
            }
        });
    }

    @Override
    public void onConfigInDirectModeSuccess() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.dismissProgress();
                reconnectOriginalNetwork();
            }
        });
    }

    /**
     * Re-inflates the search layout into the list container and rebinds the views; the not-found
     * hint stays hidden when devices exist, and running progress is handed back to the host.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.device_list_layout);
        container.removeAllViews();
        container.addView(View.inflate(rootView.getContext(), R.layout.fragment_search, null));
        bindViews();
        if (receivers.size() != 0) {
            notFoundView.setVisibility(View.INVISIBLE);
        }

        if (probing) {
            callback.resumeProbing();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so the sender survives view recreation.
        if (cfgSender == null) {
            cfgSender = new OmniCfgSender(getActivity(), this);
        }
        cfgSender.clearNetworkId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        resources = getActivity().getResources();

        // The Wi-Fi manager and the connection info used by showWifiSettingDialog are fetched
        // here, before any dialog can open.
        wifiManager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();

        bindViews();

        return rootView;
    }

    /**
     * Releases the sender and unregisters the receivers from onAttach; with callback null,
     * startProbing then only logs.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (cfgSender != null) {
            cfgSender.unRegister(getActivity());
            cfgSender.stopThread();
            cfgSender.stopUpdateDeviceStatus();
            cfgSender.clearNetworkId();
        }

        callback = null;

        getActivity().unregisterReceiver(ssidReceiver);
        getActivity().unregisterReceiver(retryReceiver);
    }

    @Override
    public void onGetDeviceAddressFailed() {
        callback.showAlert(resources.getString(R.string.get_address_fail), false, true);
        endProbing(false);
    }

    /**
     * With auto-login, default credentials fill in only when no login name is set, and both fields
     * are cleared after the connect request so the next device starts again from the defaults.
     * Without auto-login the user is asked.
     */
    @Override
    public void onGetDeviceAddressSuccess(String deviceAddress) {
        if (OmniSetting.isAutoLogin()) {
            if (loginName == null || loginName.isEmpty()) {
                loginName = OmniSetting.getLoginName();
                devicePass = OmniSetting.getDefaultPass();
            }
            callback.connectToDevice(deviceAddress, loginName, devicePass);
            loginName = "";
            devicePass = "";
            operating = false;
        } else {
            showAuthInfoDialog(false);
        }
    }

    /**
     * refresh list after get devices status.
     */
    @Override
    public void onGetDeviceStatusFailed() {
        deviceAdapter.notifyDataSetChanged();
        endProbing(false);
        Logger.logDebug("onGetDeviceStatusFailed", "adapter.notifyDataSetChanged()");
    }

    /**
     * Closes any progress without an alert.
     */
    @Override
    public void onGetDeviceStatusSuccess(String wifiStatus) {
        endProbing(false);
    }

    /**
     * Shows the not-found hint and clears the search and direct-config guards so the buttons work
     * again.
     */
    @Override
    public void onGetProbeInfoFailed() {
        scanning = false;
        notFoundView.setVisibility(View.VISIBLE);
        searchPending = false;
        directConfigPending = false;
    }

    /**
     * Outside direct mode the saved networks are reloaded and status polling starts for the found
     * devices.
     */
    @Override
    public void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> listReceiver) {
        scanning = false;

        onUpdateProbeInfo(listReceiver);
        if (!OmniSetting.isInDirectMode()) {
            loadNetworkList();
            cfgSender.startUpdateDeviceStatus();
        }
        searchPending = false;
        directConfigPending = false;
    }

    /**
     * Stops the sender thread and status polling on every pause; resumeSearch restarts the thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cfgSender != null) {
            cfgSender.clearNetworkId();
            cfgSender.stopThread();
            cfgSender.stopUpdateDeviceStatus();
        }
    }

    /**
     * Each of these success callbacks calls the next sender step of its chain.
     */
    @Override
    public void onSetChangePassSuccess() {
        cfgSender.changeDevicePass();
    }

    @Override
    public void onSetDevicePassSuccess() {
        cfgSender.authDevicePass();
    }

    /**
     * Second step of every device operation. The number passed to setNonce picks the branch here:
     * 1 sends the new password for a change, 0 sends the password for authentication, and anything
     * else (2) applies Wi-Fi settings. A Wi-Fi apply to a device that asks for a password and has
     * no password auth yet, when OmniSetting requires auth, is stopped here. It waits on
     * pendingApplyAfterAuth until onAuthDevicePassSuccess restarts it with nonce 2.
     */
    @Override
    public void onSetNonceSuccess(int operation, boolean needAuthPass) {
        OmniCfgReceiver target = receivers.get(this.selectedIndex);
        if (operation == OmniCfgSender.SET_NONCE_CHANGE) {
            cfgSender.setChangePass(devicePass);
        } else if (operation == OmniCfgSender.SET_NONCE_AUTH) {
            cfgSender.setDevicePass(devicePass);
        } else {
            if (needAuthPass && (!target.isHavePassAuth())
                    && (OmniSetting.isDeviceNeedAuth())) {
                endProbing(false);
                pendingApplyAfterAuth = true;
                showDeviceAuthDialog();
            } else {
                cfgSender.setWifiInfo(ssid, wifiPass);
            }
        }
    }

    @Override
    public void onSetWifiInfoSuccess() {
        cfgSender.applyWifiConfig();
    }

    /**
     * Maps a sender status code to a message, with any other code shown as a number, and shows a
     * warning titled with the device MAC. Confirm closes the Wi-Fi dialog only when it is showing
     * and is for the same device. Also called from the adapter for devices that were not in AP
     * mode.
     */
    @Override
    public void onShowApplyFailMessage(final int errorCode, final String deviceMac) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message;
                switch (errorCode) {
                    case OmniCfgSender.GET_STATUS_AP_NOT_FOUND:
                        message = resources.getString(R.string.apply_ap_not_found);
                        break;
                    case OmniCfgSender.GET_STATUS_PASS_ERROR:
                        message = resources.getString(R.string.apply_pass_error);
                        break;
                    case OmniCfgSender.GET_STATUS_NO_IP_GOT:
                        message = resources.getString(R.string.apply_no_ip_got);
                        break;
                    case OmniCfgSender.GET_STATUS_IP_CONNECT_FAIL:
                        message = resources.getString(R.string.apply_ip_connect_fail);
                        break;
                    case OmniCfgSender.GET_STATUS_DEVICE_TIMEOUT:
                        message = resources.getString(R.string.config_have_timeout);
                        break;
                    case OmniCfgSender.GET_STATUS_PRE_NOT_AP:
                        message = resources.getString(R.string.pre_not_apmode);
                        break;
                    default:
                        message = "Unknown error, code = " + errorCode;
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(resources.getString(R.string.warning) + String.format("(%s)", deviceMac));
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNeutralButton(resources.getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (networkSettingDialog != null && networkSettingDialog.isShowing()) {
                            if (deviceMac.equals(receivers.get(selectedIndex).getDeviceMac())) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(networkSettingDialog.getCurrentFocus().getWindowToken(), 0);

                                networkSettingDialog.dismiss();
                            }
                        }
                    }
                });
                AlertDialog alert = builder.create();
                dialogs.add(alert);
                alert.show();
            }
        });
    }

    /**
     * Adopts the sender's list, redraws it and toggles the hint through the handler. The host is
     * told the device count only during a scan and when IS_NEED_LEAVE_SNIFFER is off.
     */
    @Override
    public void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> listReceiver) {
        receivers = listReceiver;

        if (receivers.size() == 0) {
            receivers.clear();
        }

        deviceAdapter.notifyDataSetChanged();
        if (receivers.size() > 0) {
            visibilityHandler.sendMessage(visibilityHandler.obtainMessage(1));
            Logger.logDebug("list size()", "" + receivers.size());
        } else {
            visibilityHandler.sendMessage(visibilityHandler.obtainMessage(0));
            Logger.logDebug("list size()", "" + receivers.size());
        }

        if ((scanning)
                && (!OmniSetting.IS_NEED_LEAVE_SNIFFER)) {
            callback.onDeviceFound(listReceiver.size());
        }
    }

    public boolean isDirectModeActive() {
        return directModeActive;
    }

    // Continues with direct configuration if the phone is now on the device's AP.
    public void checkDeviceApConnection() {
        // The phone's SSID, without quotes, must equal the device's AP info for the direct flow to
        // continue.
        String deviceApInfo = receivers.get(selectedIndex).getDeviceApInfo();
        if (!stripQuotes(wifiManager.getConnectionInfo().getSSID()).equals(deviceApInfo)) {
            handleApConnectFailed(false);
        } else {
            saveOrUpdateNetwork();
            saveNetworkList(false);
            directModeActive = false;
            callback.dismissProgress();
            // Saved networks may have been disabled while joining the device AP, so all are
            // enabled before the direct dialog opens.
            enableConfiguredNetworks();
            showDirectConfigDialog();
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so both references are nulled and
     * startTimerTask builds new ones.
     */
    public void stopTimerTask() {
        Logger.logDebug("stopTimerTask", "" + receivers.size());
        checkTimer.cancel();
        checkTimerTask.cancel();
        checkTimer = null;
        checkTimerTask = null;
    }

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive;
     * messages arriving after it is collected are dropped.
     */
    private static class SearchHandler extends Handler {
        private final WeakReference<SearchFragment> fragmentRef;

        SearchHandler(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) { // UI operation
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 0:
                        fragment.deviceAdapter.notifyDataSetChanged();
                        Logger.logDebug("TimeoutHandler", "adapter.notifyDataSetChanged()");
                        break;
                    case 1:
                        // Title updates are skipped while the set-up-all form is pending, and a
                        // null title leaves the dialog unchanged.
                        if (!fragment.configAllPending) {
                            String title = fragment.getNetworkSettingTitle();
                            if (title != null) {
                                if (fragment.networkSettingDialog != null) {
                                    fragment.networkSettingDialog.setTitle(title);
                                } else {
                                    fragment.showConfigTimeoutNotice();
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Menu row: ArrayAdapter shows toString, so the label is the text displayed, and equality
     * compares only the action id.
     */
    private class MenuOption {
        private int actionId;
        private String label;

        public MenuOption(int actionId, String label) {
            this.actionId = actionId;
            this.label = label;
        }

        public int getActionId() {
            return this.actionId;
        }

        @Override
        public boolean equals(Object o) {
            if ((o instanceof MenuOption)) {
                MenuOption option = (MenuOption) o;

                return this.actionId == option.getActionId();
            }

            return super.equals(o);
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Adapter for the list of found devices.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Starts the background frame animation of the connecting icon once its view is attached
         * to a window.
         */
        private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            //当View被附加到一个窗口时调用
            @Override
            public void onViewAttachedToWindow(View view) {
                AnimationDrawable frameAnim = (AnimationDrawable) view.getBackground();
                if (frameAnim != null) {
                    frameAnim.start();
                }
            }

            //当View从Window窗口中分离时调度
            @Override
            public void onViewDetachedFromWindow(View view) {

            }
        };

        public DeviceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * A device counts as supported only when both its vendor id and its masked product id pass
         * their filters.
         */
        private boolean isSupportedDevice(int vendorId, int productId) {
            return (PackageCodeLoader.isAllowed(vendorId))
                    && (CodeFilter.isAllowed(productId));
        }

        @Override
        public int getCount() {
            return receivers.size();
        }

        @Override
        public Object getItem(int i) {
            return receivers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Builds a device row. A configured device that is still connecting always gets a freshly
         * inflated row, not a recycled one.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            OmniCfgReceiver receiver = null;
            DeviceViewHolder holder = null;

            try {
                receiver = receivers.get(pos);
                if ((convertView == null) || ((receiver.isConfig())
                        && (!receiver.isConnect()))) {
                    holder = new DeviceViewHolder();
                    convertView = inflater.inflate(R.layout.item_devices, parent, false);
                    holder.deviceImage = ((ImageView) convertView.findViewById(R.id.device_img));
                    holder.nameText = ((TextView) convertView.findViewById(R.id.device_name));
                    holder.macText = ((TextView) convertView.findViewById(R.id.device_mac));
                    holder.configText = ((TextView) convertView.findViewById(R.id.is_config_text));
                    holder.connectImage = ((ImageView) convertView.findViewById(R.id.is_connect_img));
                    holder.connectText = ((TextView) convertView.findViewById(R.id.is_connect_text));

                    convertView.setTag(holder);
                } else {
                    holder = (DeviceViewHolder) convertView.getTag();
                }
            } catch (Exception e) {
                // If reading the item or inflating throws, a new adapter is installed on the list,
                // and this row returns without data because holder is null.
                deviceAdapter = new DeviceListAdapter(SearchFragment.this.getActivity());
                deviceListView.setAdapter(deviceAdapter);
            }

            if ((receiver == null) || (holder == null)) {
                return convertView;
            }

            int vendorId = receiver.getVendorId();
            // The product id is masked with the vendor id before the support check.
            int productId = CodeFilter.applyMask(vendorId, receiver.getProductId());

            // Every field is reset to the disconnected defaults because recycled rows still carry
            // the previous device's state.
            holder.nameText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            holder.macText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            holder.configText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            holder.configText.setText(resources.getString(R.string.have_not_config));
            holder.connectImage.setBackgroundResource(0);
            holder.connectImage.setImageResource(R.mipmap.device_not_connect);
            holder.connectText.setText(resources.getString(R.string.disconnected));
            holder.connectImage.setVisibility(View.VISIBLE);
            holder.connectText.setVisibility(View.VISIBLE);

            if (!OmniSetting.isInDirectMode()) {
                try {
                    if (isSupportedDevice(vendorId, productId)) {
                        holder.deviceImage.setImageResource(R.drawable.device_img);
                        String name = (String) getResources().getText(R.string.device_name_xiaobo);
                        holder.nameText.setText(name);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                holder.nameText.setTextColor(ContextCompat.getColor(attachedContext, R.color.black));
                holder.macText.setTextColor(ContextCompat.getColor(attachedContext, R.color.black));

                holder.macText.setText(String.format("我的身份证：%s", NetworkUtils.getMacSuffix(receiver.getDeviceMac(), 1)));
                holder.configText.setTextColor(ContextCompat.getColor(attachedContext, R.color.black));
                holder.configText.setText(resources.getString(R.string.have_not_config));
                holder.connectImage.setBackgroundResource(0);
                holder.connectImage.setImageResource(R.mipmap.device_not_connect);
                holder.connectText.setText(resources.getString(R.string.disconnected));
                // Wi-Fi status stays hidden during a scan and until the device has reported a
                // status.
                if ((!scanning) && receiver.isHaveWifiStatus()) {
                    holder.connectImage.setVisibility(View.VISIBLE);
                    holder.connectText.setVisibility(View.VISIBLE);
                } else {
                    holder.connectImage.setVisibility(View.INVISIBLE);
                    holder.connectText.setVisibility(View.INVISIBLE);
                }
                if (receiver.isConfig()) {
                    holder.configText.setText(resources.getString(R.string.have_config));
                    if (!receiver.isConnect()) {
                        holder.connectText.setText(resources.getString(R.string.connecting));
                        holder.connectImage.setBackgroundResource(R.drawable.anim_wifi_connecting);
                        holder.connectImage.addOnAttachStateChangeListener(attachListener);
                    } else {
                        holder.configText.setText(resources.getString(R.string.have_connect));
                        holder.configText.setVisibility(View.GONE);
                        holder.connectImage.setImageResource(R.mipmap.device_connect);
                        holder.connectText.setText(resources.getString(R.string.connected));
                    }
                }

                // For an unconfigured device with status and timeout support, the remaining time
                // is shown as minutes and seconds: 75 seconds gives 1 and 15.
                if ((receiver.isSupportConfigTimeout())
                        && (receiver.isHaveWifiStatus())
                        && (!receiver.isConfig())) {
                    String timeout = resources.getString(R.string.have_not_config_with_timeout);
                    int configTimeout = receiver.getConfigTimeout();
                    holder.configText.setText(String.format(timeout, configTimeout / 60, configTimeout % 60));

                    // At zero time left on a device never applied: if control is valid and it was
                    // not in AP mode, control is invalidated and a rescan flagged, so the warning
                    // appears once; otherwise the timeout text turns red.
                    if ((configTimeout == 0) && (!receiver.isHaveApply())) {
                        if ((receiver.isControlValid()) && (receiver.isPreNotApMode())) {
                            receiver.setControlValid(false);
                            receiver.setNeedScanAgain(true);
                            onShowApplyFailMessage(OmniCfgSender.GET_STATUS_PRE_NOT_AP, receiver.getDeviceMac());
                        } else {
                            holder.configText.setText(resources.getString(R.string.config_have_timeout));
                            holder.configText.setTextColor(ContextCompat.getColor(attachedContext, R.color.red));
                        }
                    }
                }

                // Devices needing a rescan are greyed out with a red hint, overriding the text set
                // above.
                if (receiver.isNeedScanAgain()) {
                    holder.nameText.setTextColor(ContextCompat.getColor(attachedContext, R.color.gray));
                    holder.macText.setTextColor(ContextCompat.getColor(attachedContext, R.color.gray));
                    holder.configText.setText(resources.getString(R.string.scan_device_again));
                    holder.configText.setTextColor(ContextCompat.getColor(attachedContext, R.color.red));
                }

                // A no-response device shows that status even when the earlier rules hid the
                // status views.
                if (receiver.isNoResponse()) {
                    holder.connectImage.setVisibility(View.VISIBLE);
                    holder.connectText.setVisibility(View.VISIBLE);
                    holder.connectImage.setImageResource(R.mipmap.device_no_response);
                    holder.connectText.setText(resources.getString(R.string.no_response));
                }
            } else {
                // In direct mode the status shows connected only while the phone is on this
                // device's AP and no direct-mode attempt is active.
                holder.configText.setVisibility(View.INVISIBLE);
                holder.connectImage.setImageResource(R.mipmap.device_connect);
                holder.connectText.setText(resources.getString(R.string.connected));
                WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                if (!stripQuotes(currentWifiInfo.getSSID())
                        .equals(receiver.getDeviceApInfo())
                        || (directModeActive)) {
                    holder.connectImage.setVisibility(View.INVISIBLE);
                    holder.connectText.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        private class DeviceViewHolder {

            private ImageView deviceImage;
            private TextView nameText;
            private TextView macText;
            private TextView configText;
            private ImageView connectImage;
            private TextView connectText;

            private DeviceViewHolder() {

            }
        }
    }

    /**
     * Per-device remembered data keyed by MAC, with one JSON key per field in saveNetworkList and
     * loadNetworkList.
     */
    private class SavedNetwork {
        private String mac;
        private String loginName;
        private String password;
        private boolean rememberPass;
        private boolean passAuth;
        private boolean rememberKey;
        private String wifiKey;

        public SavedNetwork(String mac, String loginName, String password, boolean rememberPass, boolean passAuth, boolean rememberKey, String wifiKey) {
            this.loginName = loginName;
            this.mac = mac;
            this.password = password;
            this.rememberPass = rememberPass;
            this.passAuth = passAuth;
            this.rememberKey = rememberKey;
            this.wifiKey = wifiKey;
        }
    }

    /**
     * Contract the host activity must implement: showProgress takes a duration in milliseconds and
     * the scanning flag, showAlert's flags control closing the host and cancelling, and
     * resumeProbing restores progress after a configuration change.
     */
    public interface SearchCallback {
        void goToStep(int step);

        void showMessage(String msg);

        void showProgress(String msg, int milliseconds, boolean scanning);

        void connectToDevice(String ipAddress, String userName, String userPass);

        void showAlert(String msg, boolean finishOnClose, boolean cancelable);

        void onDeviceFound(int count);

        void dismissProgress();

        void resumeProbing();
    }

}
