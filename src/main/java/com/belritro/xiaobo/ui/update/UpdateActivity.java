/*
 * Shows the app and device firmware versions and lets the user check each one for updates. A tap
 * on the firmware row sends an upgrade request with the stored IMEI and MAC. The response is kept
 * in updateInfo and turned into a message code. The handler then sets the flag icons and calls
 * showPrompt. A tap on the app row sets the app flag from the cached Bugly upgrade info and then
 * starts a Bugly check. Only one prompt shows at a time, and the back key closes an open prompt
 * before it closes the activity.
 */
package com.belritro.xiaobo.ui.update;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;
import com.belritro.xiaobo.model.DetailInfo;
import com.belritro.xiaobo.net.api.UpgradeApi;
import com.belritro.xiaobo.net.request.listener.RequestErrorListener;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.RequestManager;
import com.belritro.xiaobo.widget.common.dialog.PromptDialog;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

public class UpdateActivity extends BaseNoUpdateActivity {
    @BindView(R.id.tvUpdateFirmware)
    TextView tvUpdateFirmware;
    @BindView(R.id.img_update_firmware_flags)
    ImageView imgUpdateFirmwareFlags;
    @BindView(R.id.tv_firmware_version)
    TextView tvFirmwareVersion;
    @BindView(R.id.layoutUpdateFirmware)
    RelativeLayout layoutUpdateFirmware;
    @BindView(R.id.tvCheckAppUpgrade)
    TextView tvCheckAppUpgrade;
    @BindView(R.id.img_update_app_flags)
    ImageView imgUpdateAppFlags;
    @BindView(R.id.tv_app_version)
    TextView tvAppVersion;
    @BindView(R.id.layoutCheckAppUpgrade)
    RelativeLayout layoutCheckAppUpgrade;
    /**
     * Read from the "flag" extra in onCreate, 0 when absent; only the value 1 changes anything,
     * and it hides the firmware row.
     */
    private int launchFlag;
    /**
     * Message codes for the handler; showPrompt switches on the same values, so a new code needs a
     * case in both places.
     */
    private final int msgInfoFailure = 1000;
    private final int msgNoAppUpdate = 1001;
    private final int msgShowAppFlag = 1002;
    private final int msgNoFirmware = 1003;
    private final int msgFirmwareUpToDate = 1004;
    private final int msgFirmwareAvailable = 1005;
    private final int msgRequestError = 1006;
    /**
     * Last firmware-check response. handleInfo sets it before any message is sent, so
     * updateNowListener reads a non-null value when the button on the update-available prompt is
     * pressed.
     */
    private DetailInfo updateInfo;

    /**
     * The prompt now or last shown; showPrompt checks it so dialogs do not stack, and onKeyDown
     * dismisses it first on back.
     */
    private PromptDialog dialog;
    /**
     * Built with no Looper, so it handles messages on the looper of the thread that creates the
     * activity; request callbacks change the UI only through it. Each case first sets the matching
     * flag icon, then most cases ask for a prompt; msgShowAppFlag and msgRequestError change the
     * flag only.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case msgInfoFailure:
                    if (imgUpdateFirmwareFlags.getVisibility() == View.VISIBLE)
                        imgUpdateFirmwareFlags.setVisibility(View.GONE);
                    showPrompt(msgInfoFailure);
                    break;
                case msgNoAppUpdate:
                    if (imgUpdateAppFlags.getVisibility() == View.VISIBLE)
                        imgUpdateAppFlags.setVisibility(View.GONE);
                    showPrompt(msgNoAppUpdate);
                    break;
                case msgShowAppFlag:
                    if (imgUpdateAppFlags.getVisibility() == View.GONE)
                        imgUpdateAppFlags.setVisibility(View.VISIBLE);
                    break;
                case msgNoFirmware:
                    if (imgUpdateAppFlags.getVisibility() == View.VISIBLE)
                        imgUpdateAppFlags.setVisibility(View.GONE);
                    showPrompt(msgNoFirmware);
                    break;
                case msgFirmwareUpToDate:
                    if (imgUpdateFirmwareFlags.getVisibility() == View.VISIBLE)
                        imgUpdateFirmwareFlags.setVisibility(View.GONE);
                    showPrompt(msgFirmwareUpToDate);
                    break;
                case msgFirmwareAvailable:
                    if (imgUpdateFirmwareFlags.getVisibility() == View.GONE)
                        imgUpdateFirmwareFlags.setVisibility(View.VISIBLE);
                    showPrompt(msgFirmwareAvailable);
                    break;
                case msgRequestError:
                    if (imgUpdateFirmwareFlags.getVisibility() == View.VISIBLE)
                        imgUpdateFirmwareFlags.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void showPrompt(int msg) {
        // While a prompt is showing, a new request for one is dropped; a second firmware tap while
        // the update-available prompt is open only updates the flag icon.
        if (dialog == null || !dialog.isShowing()) {
            PromptDialog.Builder builder = new PromptDialog.Builder(this)
                    .setTitle(R.string.warm_prompt);
            switch (msg) {
                case msgInfoFailure:
                    builder.setMessage(R.string.update_info_failure);
                    break;
                case msgNoAppUpdate:
                    builder.setMessage(R.string.update_no_app);
                    break;
                case msgNoFirmware:
                    builder.setMessage(R.string.update_no_firmware);
                    break;
                case msgFirmwareUpToDate:
                    builder.setMessage(R.string.update_no_firmware);
                    break;
                case msgFirmwareAvailable:
                    builder.setMessage(R.string.update_have_firmware);
                    // Only this code adds buttons, so only this prompt can send the device
                    // command; the other prompts carry a message alone.
                    builder.setPositiveButton(R.string.update_immediately, updateNowListener);
                    builder.setNegativeButton(R.string.update_later, laterListener);
                    break;
                case msgRequestError:
                    builder.setMessage(R.string.update_no_firmware);
                    break;
            }
            // Kept so the next call and onKeyDown can tell whether it is still showing.
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Versions compare number by number between the dots: "1.10" is newer than "1.9", and "1.2.3"
     * is newer than "1.2".
     */
    private boolean isNewerVersion(String currentVersion, String newVersion) {
        // Both versions are needed before they can be parsed and compared
        if ((TextUtils.isEmpty(currentVersion)) || (TextUtils.isEmpty(newVersion))) {
            return false;
        } else if (compareVersions(currentVersion, newVersion) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1, 0 or 1 as first is older than, equal to or newer than second. Missing segments
     * count as 0, so "1.2" equals "1.2.0", and "2.01" equals "2.1" because parseInt reads "01" as
     * 1. A segment that is not a plain integer makes Integer.parseInt throw NumberFormatException.
     */
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\."), b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Sends the result of the last response to the device as a raw command, then closes the
     * prompt.
     */
    private DialogInterface.OnClickListener updateNowListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DeviceCommands.sendRaw(updateInfo.getResult().toString());
            dialog.cancel();
        }
    };

    private DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the prompt without sending anything; the firmware flag stays visible.
            dialog.dismiss();
        }
    };

    @OnClick({R.id.layoutCheckAppUpgrade})
    void checkAppUPgrade() {
        // The flag follows the cached upgrade info as in onCreate; with no newer build known, the
        // no-update prompt.
        UpgradeInfo upgradeInfo = MyApplication.getInstance().getUpgradeInfo();
        handler.sendMessage(handler.obtainMessage(upgradeInfo != null
                && upgradeInfo.versionCode > CommonUtils.getVersionCode() ? msgShowAppFlag : msgNoAppUpdate));
        // sendMessage only queues the message, so Bugly's check starts before the handler sets the
        // flag or shows the prompt.
        Beta.checkUpgrade();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ButterKnife.bind(this);
        launchFlag = getIntent().getIntExtra("flag", 0);
        titleBar.setTitle("检查更新");
        // Flag 1 hides the firmware section
        if (launchFlag == 1) {
            layoutUpdateFirmware.setVisibility(View.GONE);
        }
        // The firmware version comes from a stored preference, not from the device; when it is
        // empty, a fixed placeholder text is shown instead.
        String firmwareMessage = (String) PreferenceStore.getPreference("device_version2", "");
        if (TextUtils.isEmpty(firmwareMessage)) {
            tvFirmwareVersion.setText("未获取");
        } else {
            tvFirmwareVersion.setText(firmwareMessage);
        }
        tvAppVersion.setText(CommonUtils.getVersionName());
        // The app flag starts visible only when the cached Bugly info offers a higher version code
        // than the installed build; with null info, the layout's own visibility stays.
        if (MyApplication.getInstance().getUpgradeInfo() != null && MyApplication.getInstance().getUpgradeInfo().versionCode > CommonUtils.getVersionCode()) {
            imgUpdateAppFlags.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Passes the same object that updateDeviceFirmware gave addRequest as the tag, so the
        // queued firmware check is cancelled before the activity goes away.
        RequestManager.cancelAll(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back is always consumed. It closes an open prompt and keeps the activity, or finishes
        // the activity when no prompt is showing; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            } else {
                finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @OnClick({R.id.layoutUpdateFirmware})
    void updateDeviceFirmware() {
        // Both stored values must be non-empty before a request is sent; if either is missing, the
        // info-failure prompt shows instead. The ternaries count a null value as length 0.
        String imei = (String) PreferenceStore.getPreference("device_imei", "");
        String mac = (String) PreferenceStore.getPreference("device_mac2", "");
        if ((imei == null ? 0 : imei.length()) > 0 && (mac != null ? mac.length() : 0) > 0) {
            // Added with this activity as its tag, which lets onDestroy cancel it.
            RequestManager.addRequest(UpgradeApi.checkUpgrade(imei, mac, new Response.Listener<DetailInfo>() {
                public void handleInfo(DetailInfo info) {
                    UpdateActivity.this.updateInfo = info;
                    // Code 0 compares cversion, the current version, with sversion, the offered
                    // one. Code 1 always reports up to date. Any other value sends no message,
                    // so nothing changes on screen.
                    switch (updateInfo.getCode()) {
                        case 0:
                            if (isNewerVersion(info.getCversion(), info.getSversion())) {
                                Logger.e("Updates: DEVICE_HAVE_UPDATE");
                                handler.sendMessage(handler.obtainMessage(msgFirmwareAvailable));
                            } else {
                                Logger.e("Updates: DEVICE_NO_UPDATE");
                                handler.sendMessage(handler.obtainMessage(msgFirmwareUpToDate));
                            }
                            break;
                        case 1:
                            boolean getResult = false;
                            Logger.e("getResult: " + getResult);

                            Logger.e("Updates: DEVICE_NO_UPDATE");
                            handler.sendMessage(handler.obtainMessage(msgFirmwareUpToDate));
                            break;
                    }

                }

                @Override
                public void onResponse(DetailInfo data) {
                    handleInfo(data);
                }
            }, new RequestErrorListener(this) {
                @Override
                public void showError(int errorCode, String errorMsg) {
                    // On failure the firmware flag is hidden and no prompt is shown; the base
                    // listener's showError then runs with the same code and message.
                    Logger.e("code: " + errorCode + ", msg: " + errorMsg);
                    handler.sendMessage(handler.obtainMessage(msgRequestError));
                    super.showError(errorCode, errorMsg);
                }
            }), this);

        } else {
            handler.sendMessage(handler.obtainMessage(msgInfoFailure));
        }
    }
}
