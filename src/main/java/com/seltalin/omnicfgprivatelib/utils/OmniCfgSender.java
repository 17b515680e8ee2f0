/*
 * Configures Wi-Fi devices by writing each command into the SSID of a hidden open network,
 * enabling it and starting a scan, then reading the devices' answers from the SSIDs in the scan
 * results. A scan receiver hands each scan to one of four handlers, chosen by the one-key flag,
 * bUpdate and direct mode. configStatus then decides which step an answer completes before
 * IWifiSenderCallback hears of it. Devices also arrive through mDNS and UDP broadcasts, funnelled
 * through BonjourHandler, while a background loop alternates status queries with discovery
 * windows. Direct mode posts credentials over HTTP to the gateway instead, and sequence numbers
 * tie answers to requests.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import com.seltalin.omnicfgprivatelib.library.jmdns.JmDNS;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceEvent;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceInfo;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceListener;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All communication between App and device will be done in this class.
 */
@SuppressWarnings("unused")
public class OmniCfgSender implements UdpServer.IUdpServerCallback, Runnable {

    protected static final String CMD_START_STR = "";

    /**
     * mDNS service type used both to register serviceListener in AsynchronousExecutor and to
     * remove it in stopServiceDiscovery; both calls must pass the same type for the removal to
     * take effect.
     */
    private static final String SERVICE_TYPE = "";

    // names of the device's Wi-Fi states
    private static final HashMap<Integer, String> WIFI_STATUS_MAP = new HashMap<>();

    static {
        // getWifiStatusSuccess looks up the device's raw status here. A status with no key, such
        // as 3, reaches onGetDeviceStatusSuccess as null, and key 0 has to stay in step with
        // WIFI_STATUS_COMPLETED.
        WIFI_STATUS_MAP.put(0, "COMPLETED");
        WIFI_STATUS_MAP.put(1, "SCANNING");
        WIFI_STATUS_MAP.put(2, "DISCONNECTED");
        WIFI_STATUS_MAP.put(4, "UNKNOWN");
    }

    /**
     * Detailed connection results reported by a device. parserDeviceStatus and the direct-mode
     * status reply both treat 2 as connected and 3 to 7 as failures, which are passed on to
     * onShowApplyFailMessage with the device MAC.
     */
    public static final int GET_STATUS_NOT_AVAILABLE = 0;
    public static final int GET_STATUS_CONNECTING = 1;
    public static final int GET_STATUS_CONNECT_SUCCESS = 2;
    public static final int GET_STATUS_AP_NOT_FOUND = 3;
    public static final int GET_STATUS_PASS_ERROR = 4;
    public static final int GET_STATUS_NO_IP_GOT = 5;
    public static final int GET_STATUS_IP_CONNECT_FAIL = 6;
    public static final int GET_STATUS_DEVICE_TIMEOUT = 7;
    public static final int GET_STATUS_PRE_NOT_AP = 8;

    /**
     * Kinds of nonce request that setNonce stores in nonceType. The value picks the failure
     * callback when the device rejects the nonce, and it is handed back through onSetNonceSuccess.
     */
    public static final int SET_NONCE_AUTH = 0;
    public static final int SET_NONCE_CHANGE = 1;
    public static final int SET_NONCE_APPLY_WIFI = 2;

    /**
     * Message code for BonjourHandler. It shares the handler with UPDATE_PROBE_INFO and
     * UPDATE_BROADCAST_INFO, so the three values must stay distinct.
     */
    private static final int START_SERVICE_DISCOVER = 1;

    /**
     * Sent as the phase field of the credential body that sendCgiCmd builds for
     * CGI_SEND_WIFI_INFO.
     */
    private static final String DEFAULT_VANDOR_PHASE = "MONTAGE";

    /**
     * Raw Wi-Fi status meaning the device has finished its connection attempt; only then is the
     * detailed status read through parserDeviceStatus.
     */
    private static final int WIFI_STATUS_COMPLETED = 0;

    /* Index of probeResponse */
    private static final int PROBE_RESPONSE_EXIST = 0;
    /**
     * Compared with the response kind parsed from a device's SSID in onReceiveScanInfo. Existence
     * answers add devices, status answers update listed ones, and nonce answers store a nonce for
     * a later setNonce.
     */
    private static final int PROBE_RESPONSE_STATUS = 1;
    private static final int PROBE_RESPONSE_NONCE = 2;

    // OmniCfg. control code for Bonjour handler
    private static final int UPDATE_PROBE_INFO = 0;
    /**
     * Both what-codes add the device carried in msg.obj, but only UPDATE_PROBE_INFO also re-opens
     * the bUpdateService gate.
     */
    private static final int UPDATE_BROADCAST_INFO = 2;

    // Communication with CGI
    private static final int CGI_SEND_WIFI_INFO = 0;
    /**
     * Actions for sendCgiCmd; each one selects the request body there and the follow-up step in
     * dispatchCgiCmdResult.
     */
    private static final int CGI_GET_WIFI_STATUS = 1;
    private static final int CGI_SHUTDOWN_DUT_AP = 2;

    // OmniCfg. configuration state
    private static final int CONFIG_NONE = -1;
    /**
     * The same constants also fill listStatus, one entry per device in one-key mode, where
     * CONFIG_APPLY_WIFI_FINISH marks a device that has acknowledged its apply command.
     */
    private static final int CONFIG_PROBE_DEVICE = 0;
    private static final int CONFIG_SET_NONCE = 1;
    private static final int CONFIG_SET_WIFI_INFO = 2;
    private static final int CONFIG_APPLY_WIFI = 3;
    private static final int CONFIG_GET_STATUS = 4;
    private static final int CONFIG_GET_DEVICE_IP = 5;
    private static final int CONFIG_SET_DEVICE_PASS = 6;
    private static final int CONFIG_AUTH_DEVICE_PASS = 7;
    private static final int CONFIG_SET_CHANGE_PASS = 8;
    private static final int CONFIG_CHANGE_DEIVCE_PASS = 9;
    /**
     * One-key phases: START while the per-device rounds run, FINISH once every device has
     * acknowledged, and SMRTCFG while SmrtCfgSender sends credentials and unknown devices are
     * added as they appear.
     */
    private static final int CONFIG_APPLY_WIFI_START = 20;
    private static final int CONFIG_APPLY_WIFI_FINISH = 21;
    private static final int CONFIG_APPLY_WIFI_SMRTCFG = 22;

    // way of updating the device status
    private static final int UPDATE_STATUS_PROBE = 0;
    /**
     * updateStatus alternates. onReceiveDeviceUpdateInfo, or a status round with nothing to query,
     * switches it to SERVICE, and the end of a discovery window in CONFIG_GET_STATUS switches it
     * back to PROBE. As a result, run() interleaves hidden-SSID status queries with mDNS windows.
     */
    private static final int UPDATE_STATUS_SERVICE = 1;

    // OmniCfg. callback interface
    private IWifiSenderCallback callback;

    /**
     * Ends each mDNS discovery window. startServiceDiscovery cancels the previous timer first, so
     * only one pending finish can call stopServiceDiscovery.
     */
    private CountDownTimer serviceTimer = null;
    /**
     * Held while JmDNS is in use. initJmDNS acquires it only when the field is null, and stopJmDNS
     * releases and clears it, so acquires and releases stay paired for the reference-counted lock.
     */
    private WifiManager.MulticastLock multiCastLock;
    private JmDNS jmDNS;

    /**
     * Single-device payload split into chunks of Constants.Threshold.CMD_DATA_LENGTH characters.
     * The count is the number of chunks not yet acknowledged and the index is the chunk being
     * sent; the password fields below follow the same scheme.
     */
    private String setWifiInfoData;
    private int setWifiInfoCount = 0;
    private int setWifiInfoIndex = 0;
    private String setDevicePassData;
    /**
     * Session key derived in setNonceSuccess from the device nonce. setWifiInfo encrypts with it
     * only when it is set, while setDevicePass and setChangePass always hand it to OmniCrypt.
     */
    private byte[] key;

    /**
     * MAC of the single target device. startProbe appends it to device-specific commands, and
     * onReceiveScanInfo accepts a targeted answer only when the answer's SSID suffix equals it.
     */
    private String targetMac;
    /**
     * Together with mCmdId this holds exactly what the last probe sent, so restartProbe and
     * stopServiceDiscovery can rebuild the same SSID around the current sequence number.
     */
    private String mData;
    private String mGatewayAddr;
    /**
     * Sequence number used while probing for devices; per-device commands use each
     * OmniCfgReceiver's own number instead. plusSeqNum and minusSeqNum keep it between 1 and
     * Constants.MAX_SEQ_NUM, wrapping at either end.
     */
    private int seqNum = 1;
    private int mCmdId;
    /**
     * Counts resends. restartProbe uses it to give up on a pure station apply, and
     * onReceiveScanInfoLeaveVersion uses it to limit one-key rounds before falling back to mDNS.
     */
    private int retryCount = 0;
    /**
     * Set by haveFindByService when applyTargetMac shows up through mDNS or broadcast during
     * CONFIG_APPLY_WIFI. stopServiceDiscovery then reports the apply as successful instead of
     * resending.
     */
    private boolean bFindMatch = false;
    private int setDevicePassCount = 0;
    private int setDevicePassIndex = 0;
    /**
     * Current step of the state machine, starting at CONFIG_NONE. The scan handlers and
     * stopServiceDiscovery branch on it to decide what an answer, or the end of a window, means.
     */
    private int configStatus = -1;
    private long sendTime;
    /**
     * Start of the current probing period. restartProbe compares it with PROBE_DEVICE_PERIOD, and
     * restartProbeLeaveSniffer compares it with SEARCH_LEAVE_SNIFFER_DEVICE_TIME.
     */
    private long probeDeviceTime;
    /**
     * Gate of the direct-mode HTTP sequence: sendCgiCmd returns at once when it is false, so
     * clearing it in stopProbingInDirectMode ends the sequence at its next send.
     */
    private boolean bDirectConfiguring = false;
    /**
     * Busy flag. Command methods such as probeDevice, setNonce and setWifiInfo return early while
     * it is set. It is cleared by the success or failure handling of each step, by stopProbing,
     * and in direct mode once the scan has been listed.
     */
    private boolean bProbing = false;
    /**
     * Set only after startProbe or probeAllDevices has added a command network and started a scan.
     * Scan handlers return unless it is set and clear it first, so scans this class did not
     * request are ignored.
     */
    private boolean bScanLock = false;
    /**
     * Tells startProbe that mData already carries the target MAC and device mode, so a resend does
     * not append them a second time; startProbe clears it after one use.
     */
    private boolean bRestart = false;

    private int nonceType = SET_NONCE_AUTH;
    /**
     * Last answer matched to a request; its isCmdSuccess decides whether onReceiveScanInfo takes
     * the success path or the failure path.
     */
    private OmniCfgReceiver omniCfgReceiver;
    /**
     * Loop flag of run(). onReceiveBroadcastInfo also posts new devices only while it is set.
     */
    private boolean bRunning = false;
    /**
     * Routes scan results to onReceiveDeviceUpdateInfo and lets run() act. startUpdateDeviceStatus
     * sets it and stopUpdateDeviceStatus clears it.
     */
    private boolean bUpdate = false;
    /**
     * bUpdateLock marks a status scan started by startProbeAllDeviceStatus, and bUpdatingByProbe
     * marks a status round begun by run(); onReceiveDeviceUpdateInfo needs one of the two.
     */
    private boolean bUpdateLock = false;
    private boolean bUpdatingByProbe = false;
    private int updateStatus = UPDATE_STATUS_PROBE;
    private WifiManager wifiManager;
    /**
     * MAC that restartProbe saves when it gives up resending a pure station apply; the apply then
     * counts as done once that device reappears through mDNS or broadcast.
     */
    private String applyTargetMac;
    private ServiceListener serviceListener = null;
    /**
     * True while serviceListener is registered with JmDNS, so stopServiceDiscovery removes it only
     * once.
     */
    private boolean bFindService = false;
    /**
     * Created during construction with the no-argument Handler constructor, so its messages run on
     * the constructing thread's Looper, which that thread must have. JmDNS and UDP callbacks post
     * here so that listReceiver is changed on that one thread.
     */
    private BonjourHandler bonjourHandler = new BonjourHandler(this);
    /**
     * All known devices in discovery order. itemIndex and the per-device one-key lists such as
     * listStatus index into it.
     */
    private ArrayList<OmniCfgReceiver> listReceiver = new ArrayList<>();
    /**
     * Devices already reported as connected in one-key mode. Only this list is handed to
     * onUpdateProbeInfo there, and each entry is added once, so success is reported once per
     * device.
     */
    private ArrayList<OmniCfgReceiver> listReceiverLeaveSniffer = new ArrayList<>();
    /**
     * Position in listReceiver of the device addressed by single-device commands; setItemIndex
     * must point at a listed device before setNonce and the other per-device calls.
     */
    private int itemIndex;
    /**
     * VID and PID filters set by probeDevice. When both are empty any device is accepted;
     * otherwise both have to match exactly.
     */
    private String vid = "";
    private String pid = "";
    /**
     * Lets serviceListener post only one resolved device at a time. BonjourHandler clears it after
     * adding the device, and startServiceDiscovery clears it for each window.
     */
    private boolean bUpdateService = false;
    /**
     * Local address JmDNS binds to. It is computed in the constructor and refreshed by
     * changeJmDnsLocalHost.
     */
    private InetAddress appAddress;
    private Thread thread;

    /**
     * Receives every scan completion, not only scans started here. The handlers chosen below rely
     * on bScanLock or bUpdateLock to skip the others.
     */
    private BroadcastReceiver broadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-key mode takes precedence over bUpdate, so in that mode status updates come from
            // mDNS windows rather than from onReceiveDeviceUpdateInfo.
            if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
                // one-key configuration of all devices
                onReceiveScanInfoLeaveVersion();
            } else if (!bUpdate) {
                // probing or configuring a single device
                if (OmniSetting.isInDirectMode()) {
                    onReceiveScanInfoInDirectMode();
                } else {
                    onReceiveScanInfo();
                }
            } else {
                // updating the device status, started by startUpdateDeviceStatus()
                onReceiveDeviceUpdateInfo();
            }
        }
    };

    /**
     * Create a OmniCfgSender object.
     *
     * @param activity the calling Activity.
     * @param omnicfg  callback for the setting results.
     */
    public OmniCfgSender(Activity activity, IWifiSenderCallback omnicfg) {
        // The scan receiver registered below stays active until unRegister is called with the same
        // activity.
        callback = omnicfg;

        // Older platforms only get a warning dialog; construction continues regardless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showStartLibraryFailDialog(activity);
        }

        // wifiManager must be set before getDeviceIpAddress, which reads the connection info
        // through it.
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        activity.registerReceiver(broadReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Starting answer object; each matched answer in onReceiveScanInfo replaces it, and
        // setNonceSuccess reads from it.
        omniCfgReceiver = new OmniCfgReceiver();
        appAddress = getDeviceIpAddress();
        // Only builds the listener; nothing is registered until a discovery window starts.
        initServiceListener();
    }

    /**
     * Creates JmDNS on appAddress, replacing any previous instance. It is called before probing,
     * when one-key rounds fall back to mDNS, after all one-key devices finish and on entering
     * smart config.
     */
    public void initJmDNS() {
        try {
            // using mDNS, Apple know as "Bonjour"
            DebugMessage.getInstance().debug("initJmDNS()", DebugMessage.DEBUG_NORMAL);
            // mDNS needs incoming multicast, which Android filters unless a multicast lock is
            // held. The lock is taken once and kept until stopJmDNS releases it.
            if (multiCastLock == null) {
                multiCastLock = this.wifiManager.createMulticastLock(getClass().getName());
                multiCastLock.setReferenceCounted(true);
                multiCastLock.acquire();
            }
            // The old instance is closed first so only one JmDNS instance stays open.
            if (jmDNS != null){
                jmDNS.close();
            }
            jmDNS = JmDNS.create(appAddress, "");
        } catch (IOException e) {
            DebugMessage.getInstance().debug("IOException - jmdns not created", DebugMessage.DEBUG_NORMAL);
        }
    }

    /**
     * Use mDNS to discover the service.
     */
    private void startServiceDiscovery() {
        // Each window registers the listener off the caller's thread. It then either closes at
        // once when mDNS search is off, or stays open for SERVICE_DISCOVER_PERIOD. Both routes end
        // in stopServiceDiscovery, which resumes the step held in configStatus.
        DebugMessage.getInstance().debug("startServiceDiscovery()", DebugMessage.DEBUG_NORMAL);
        // Re-opens the gate so the first resolved device of this window can be posted.
        bUpdateService = false;
        // The argument is not read; doInBackground uses the field itself.
        new AsynchronousExecutor().execute(jmDNS);
        // A new apply window has to see the target again before stopServiceDiscovery reports
        // success.
        if (configStatus == CONFIG_APPLY_WIFI) {
            // reset flag for single device configuration.
            bFindMatch = false;
        }

        if (!OmniSetting.getBonjourSearch()) {
            // close service discovery when this function is closed.
            stopServiceDiscovery();
        } else {
            if (null != serviceTimer) {
                serviceTimer.cancel();
            }
            // Receiver some information by mDNS, only have a period.
            serviceTimer = new CountDownTimer(Constants.Threshold.SERVICE_DISCOVER_PERIOD,
                    Constants.Threshold.SERVICE_DISCOVER_PERIOD) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                // remove service listener when the period is out.
                @Override
                public void onFinish() {
                    stopServiceDiscovery();
                }
            };
            serviceTimer.start();
        }
    }

    /**
     * Runs the JmDNS registration on a background thread. When jmDNS is null it only creates the
     * instance, so listening starts in the next window; the returned instance is not used
     * afterwards.
     */
    @SuppressWarnings("rawtypes")
    class AsynchronousExecutor extends AsyncTask<JmDNS, Void, JmDNS> {

        AsynchronousExecutor() {
        }

        @Override
        protected JmDNS doInBackground(JmDNS... params) {
            // No registration happens in this branch, so bFindService stays false and
            // stopServiceDiscovery has nothing to remove.
            if (OmniCfgSender.this.jmDNS == null) {
                initJmDNS();
                return null;
            } else {
                if (OmniSetting.isBonjourSearch()) {
                    OmniCfgSender.this.jmDNS.addServiceListener(SERVICE_TYPE,
                            OmniCfgSender.this.serviceListener);
                    bFindService = true;
                }
                return OmniCfgSender.this.jmDNS;
            }
        }

        @Override
        protected void onPostExecute(JmDNS jmdns) {
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the sender alive; messages
     * that arrive after the sender is collected are dropped.
     */
    private static class BonjourHandler extends Handler {

        private final WeakReference<OmniCfgSender> mThis;

        BonjourHandler(OmniCfgSender cfgSender) {
            mThis = new WeakReference<>(cfgSender);
        }

        @Override
        public void handleMessage(Message msg) {
            OmniCfgSender cfgSender = mThis.get();
            if (null == cfgSender) {
                return;
            }

            switch (msg.what) {
                // Clearing bUpdateService lets serviceListener post the next resolved device.
                case UPDATE_PROBE_INFO:
                    OmniCfgReceiver receiver = (OmniCfgReceiver) msg.obj;
                    cfgSender.addReceiver(receiver);
                    cfgSender.bUpdateService = false;
                    DebugMessage.getInstance().debug("Find new device by Bonjour, MAC = "
                            + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                    break;
                // Posted by run() so that each discovery window, and the CountDownTimer it
                // creates, starts on this handler's thread.
                case START_SERVICE_DISCOVER:
                    cfgSender.startServiceDiscovery();
                    break;
                // Devices from UDP broadcasts, or unknown devices queued by isHaveDevice during
                // smart config; bUpdateService is not touched here.
                case UPDATE_BROADCAST_INFO:
                    OmniCfgReceiver r = (OmniCfgReceiver) msg.obj;
                    cfgSender.addReceiver(r);
                    DebugMessage.getInstance().debug("Find new device by UDP broadcast, MAC = "
                            + r.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * serviceAdded only asks JmDNS to resolve the service. serviceResolved then builds an
     * OmniCfgReceiver and applies its filters in order: test device, already listed, probing
     * state, VID and PID, connected.
     */
    private void initServiceListener() {
        serviceListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // Resolution is what later triggers serviceResolved with the full service info.
                jmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                DebugMessage.getInstance().debug("Service removed: " + event.getName(), DebugMessage.DEBUG_NORMAL);
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                DebugMessage.getInstance().debug("Service resolved: "
                        + event.getInfo().getQualifiedName() + ", address: "
                        + event.getInfo().getHostAddresses()[0], DebugMessage.DEBUG_NORMAL);

                ServiceInfo info = event.getInfo();
                OmniCfgReceiver r = new OmniCfgReceiver(info);

                // With IS_TEST_DEVICE set, only a device whose SSID MAC contains TEST_DEVICE is
                // considered.
                if (OmniSetting.IS_TEST_DEVICE && !r.getSsidMac().contains(OmniSetting.TEST_DEVICE)) {
                    return;
                }
                // Check this device that whether has been added to list or not
                if (isHaveDevice(r, false)) {
                    return;
                }
                // Only accepted while probing devices
                if (configStatus != CONFIG_PROBE_DEVICE) {
                    return;
                }
                // Check this device's 'VID' & "PID'
                boolean checkVidPid = (r.getStrVid().equals(vid) && r.getStrPid().equals(pid));
                // Accept all VID & PID
                if (vid.equals("") && pid.equals("")) {
                    checkVidPid = true;
                }

                // Only one device is posted until BonjourHandler handles it; resolutions in
                // between are dropped, not queued.
                if (r.isConnect() && !bUpdateService && checkVidPid) {
                    bUpdateService = true;
                    Message msg = Message.obtain();
                    msg.obj = r;
                    msg.what = UPDATE_PROBE_INFO;
                    bonjourHandler.sendMessage(msg);
                }
            }
        };
    }

    /**
     * Add a device found by Bonjour or UDP broadcast, invoked from BonjourHandler.
     *
     * @param r the found device
     */
    private void addReceiver(OmniCfgReceiver r) {
        // The duplicate check uses the list's contains and so relies on OmniCfgReceiver's
        // equality. A new entry is reported at once through updateDeviceList.
        if (!listReceiver.contains(r)) {
            listReceiver.add(r);
            // Show update device information message in UI
            updateDeviceList();
        }
    }

    /**
     * Overload for mDNS and probe callers, which pass data that did not come from a broadcast.
     */
    private boolean isHaveDevice(OmniCfgReceiver r, boolean bProbe) {
        return isHaveDevice(r, bProbe, false);
    }

    /**
     * Finds a listed device by MAC and refreshes it, from probe data or from service data
     * depending on bProbe, and returns whether it was listed. Only the first entry with that MAC
     * is updated.
     */
    private boolean isHaveDevice(OmniCfgReceiver r, boolean bProbe, boolean bFromBroadcast) {
        boolean bHave = false;

        for (OmniCfgReceiver receiver : listReceiver) {
            if (receiver.getDeviceMac().equals(r.getDeviceMac())) {
                bHave = true;
                if (bProbe) {
                    haveFindByProbe(r, receiver);
                } else {
                    haveFindByService(r, receiver, bFromBroadcast);
                }
                break;
            }
        }

        // During smart config an unknown device is queued for adding instead, yet false is still
        // returned, so callers continue with their own checks.
        if (!bHave && configStatus == CONFIG_APPLY_WIFI_SMRTCFG){
            Message msg = Message.obtain();
            msg.obj = r;
            msg.what = UPDATE_BROADCAST_INFO;
            bonjourHandler.sendMessage(msg);
        }
        return bHave;
    }

    /**
     * Re-parses the probe answer only when the listed entry came from another source or its
     * configured flag changed. When the new answer says unconfigured, the configured, connected
     * and Wi-Fi status flags are cleared, so status polling treats the device afresh.
     */
    private void haveFindByProbe(OmniCfgReceiver r, OmniCfgReceiver receiver) {
        if (!receiver.isFindByProbe() || receiver.isConfig() != r.isConfig()) {
            receiver.parseProbeInfo(r);
            if (!r.isConfig()) {
                receiver.setConfig(false);
                receiver.setConnect(false);
                receiver.setHaveWifiStatus(false);
            }
        }
    }

    /**
     * Update a listed device with data from mDNS or UDP broadcast.
     */
    private void haveFindByService(OmniCfgReceiver r, OmniCfgReceiver listed, boolean bFromBroadcast) {
        // A device found by probe and not yet configured keeps its probe data; service information
        // is ignored for it.
        if (listed.isFindByProbe() && !listed.isConfig()) {
            return;
        }

        // mDNS data with an unchanged version is skipped, while broadcast data is always applied.
        if (!bFromBroadcast){
            // the device is existed and has same version with this device
            String version = listed.getVersion();
            if (version != null && version.equals(r.getVersion())) {
                return;
            }
        }

        // A receiver built from mDNS carries service info. One built from a UDP broadcast does
        // not, so it is parsed from its JSON and sender address.
        if (r.getServiceInfo() != null) {
            listed.parseServiceInfo(r.getServiceInfo());
        } else {
            try {
                boolean isCurrentConfig = listed.isCurrentConfig();
                listed.parseBroadcastInfo(r.getJsonUdpData(), r.getUdpAddress());
                // A device that has just become the current configuration is taken out of
                // listReceiverLeaveSniffer. The next updateWithOmniConfig or updateWithSmartConfig
                // then adds it again and reports onConfigDeviceSuccess for it.
                if (!isCurrentConfig && listed.isCurrentConfig()) {
                    listReceiverLeaveSniffer.remove(listed);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DebugMessage.getInstance().debug("Oh shit, error: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            }
        }

        if (applyTargetMac != null) {
            if (listed.getDeviceMac().equals(applyTargetMac) && configStatus == CONFIG_APPLY_WIFI) {
                bFindMatch = true;
            }
        }

        // A probe-found device that is now seen through mDNS or broadcast is marked as not in pure
        // station mode.
        if (listed.isFindByProbe()) {
            listed.setPureStaMode(false);
        }
        // The refreshed list is pushed out when the current discovery window ends.
        bUpdateDeviceList = true;
    }

    private boolean bUpdateDeviceList = false;

    /**
     * Report the device list by onUpdateProbeInfo().
     */
    private void updateDeviceList() {
        // In one-key mode only devices already connected are reported, after the sync below has
        // added new ones; otherwise the whole list is reported.
        if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            if (configStatus != CONFIG_APPLY_WIFI_SMRTCFG) {
                updateWithOmniConfig();
            } else {
                updateWithSmartConfig();
            }

            callback.onUpdateProbeInfo(listReceiverLeaveSniffer);
        } else {
            callback.onUpdateProbeInfo(listReceiver);
        }
    }

    /**
     * Adds each newly connected device and reports it when it is the current configuration. When
     * every listed device is connected and the list is not empty, onConfigAllDevicesSuccess fires
     * once, because configStatus becomes CONFIG_NONE. For example, two connected devices out of
     * three keep the round open.
     */
    private void updateWithOmniConfig() {
        boolean allConnected = true;
        for (OmniCfgReceiver r : listReceiver) {
            if (r.isConnect() && !listReceiverLeaveSniffer.contains(r)) {
                listReceiverLeaveSniffer.add(r);
                if (r.isCurrentConfig()) {
                    callback.onConfigDeviceSuccess(r);
                }
            }
            if (!r.isConnect()) {
                allConnected = false;
            }
        }
        if (allConnected && listReceiver.size() != 0) {
            if (configStatus != CONFIG_NONE) {
                // close configuration flag in One-Key configuration mode.
                configStatus = CONFIG_NONE;
                callback.onConfigAllDevicesSuccess();
            }
        }
    }

    /**
     * Same sync without the all-done check, because the device set keeps growing while smart
     * config runs.
     */
    private void updateWithSmartConfig() {
        for (OmniCfgReceiver r : listReceiver) {
            if (r.isConnect() && !listReceiverLeaveSniffer.contains(r)) {
                listReceiverLeaveSniffer.add(r);
                if (r.isCurrentConfig()) {
                    callback.onConfigDeviceSuccess(r);
                }
            }
        }
    }

    /**
     * All three CGI requests go to the gateway address saved by directModeConfiguration.
     */
    private void cgiShutdownDutAp() {
        sendCgiCmd(mGatewayAddr, CGI_SHUTDOWN_DUT_AP);
    }

    private void cgiSendWifiInfo() {
        sendCgiCmd(mGatewayAddr, CGI_SEND_WIFI_INFO);
    }

    private void cgiGetConfigStatus() {
        sendCgiCmd(mGatewayAddr, CGI_GET_WIFI_STATUS);
    }

    /**
     * Runs one HTTP POST on a new thread and passes the outcome to dispatchCgiCmdResult on that
     * same thread, so the follow-up request and any callback run off the caller's thread. Returns
     * at once unless direct configuration is active.
     */
    private void sendCgiCmd(final String url, final int action) {
        if (!bDirectConfiguring) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                String responseStr = "";
                HttpURLConnection connection = null;

                try {
                    String httpUrl = "http://" + url + "";
                    URL targetUrl = new URL(httpUrl);
                    connection = (HttpURLConnection) targetUrl.openConnection();
                    // A 10 s read timeout and a 15 s connect timeout bound each attempt; a timeout
                    // surfaces as IOException and counts as failure.
                    connection.setReadTimeout(10 * 1000);
                    connection.setConnectTimeout(15 * 1000);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // only CGI need this
                    String account = OmniSetting.getLoginName() + ":" + OmniSetting.getDefaultPass();
                    // Basic authentication uses the login name and default password from
                    // OmniSetting; NO_WRAP keeps the encoded header on one line.
                    byte[] encodeAccount = Base64.encode(account.getBytes(),
                            Base64.NO_WRAP);
                    connection.setRequestProperty("Authorization", "Basic " +
                            new String(encodeAccount));

                    StringBuilder stringBuffer = new StringBuilder("cmd=");
                    switch (action) {
                        case CGI_SEND_WIFI_INFO:
                            // SSID, password and phase go as three lines, encoded together as one
                            // Base64 string that is appended to the body.
                            String cgiMsg = "ssid=%s\npass=%s\nphase=%s";
                            byte[] encodeCgiString = Base64.encode(String
                                            .format(cgiMsg, mApplySsid, mApplyPass,
                                                    DEFAULT_VANDOR_PHASE).getBytes(),
                                    Base64.NO_WRAP);

                            stringBuffer.append("");
                            stringBuffer.append(String.format("",
                                    OmniSetting.getDeviceMode()));
                            stringBuffer.append(new String(encodeCgiString));
                            break;
                        case CGI_GET_WIFI_STATUS:
                            stringBuffer.append("");
                            break;
                        case CGI_SHUTDOWN_DUT_AP:
                            stringBuffer.append("omnicfg zero_counter");
                            break;
                        default:
                            break;
                    }

                    // Fixed-length mode has to be set before getOutputStream; the declared length
                    // is taken from the same body string that writeBytes sends.
                    connection.setFixedLengthStreamingMode(stringBuffer.toString()
                            .getBytes().length);

                    // open stream to write data
                    DataOutputStream dos;
                    dos = new DataOutputStream(connection.getOutputStream());
                    dos.writeBytes(stringBuffer.toString());
                    dos.flush();
                    dos.close();

                    // connect to URL to send
                    connection.connect();

                    // read response if it have
                    final int OK_RESPONSE_CODE = 200;
                    int resultCode = connection.getResponseCode();
                    // Only a 200 reply is read and counted as success; any other code leaves
                    // isSuccess false with an empty response.
                    if (resultCode == OK_RESPONSE_CODE) {
                        StringBuilder stringBufferResponse = new StringBuilder();
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String strLine;
                        while ((strLine = reader.readLine()) != null) {
                            stringBufferResponse.append(strLine);
                        }
                        responseStr = stringBufferResponse.toString();
                        isSuccess = true;
                    }
                } catch (IOException e) {
                    DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_NORMAL);
                } finally {
                    if (connection != null) {
                        // The connection is released whether the request succeeded or threw.
                        connection.disconnect();
                    }
                }
                Log.d("1212", "response = " + responseStr);
                dispatchCgiCmdResult(action, isSuccess, responseStr);
            }
        }).start();
    }

    /**
     * Drives the direct-mode sequence: send the credentials, then poll the status until a final
     * answer arrives. Any failed send or unreadable reply sends the same request again at once,
     * and each poll follows the previous reply with no pause.
     */
    private void dispatchCgiCmdResult(int action, boolean isSuccess, String response) {
        switch (action) {
            case CGI_SEND_WIFI_INFO:
                if (isSuccess && response.contains("")) {
                    cgiGetConfigStatus();
                } else {
                    cgiSendWifiInfo();
                }
                break;
            case CGI_GET_WIFI_STATUS:
                if (isSuccess) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // The reply must be JSON holding WifiState and omi_restore_apply; a
                        // missing key throws JSONException and leads to another poll.
                        int state = jObject.getInt("WifiState");
                        int isRestore = jObject
                                .getInt("omi_restore_apply");
                        switch (state) {
                            // Codes 1 and 0 mean the attempt is still running, so polling
                            // continues.
                            case GET_STATUS_CONNECTING:
                            case WIFI_STATUS_COMPLETED:
                                cgiGetConfigStatus();
                                break;
                            case GET_STATUS_CONNECT_SUCCESS:
                                // A non-zero restore flag turns a connected state into a failure.
                                if (isRestore == 0) {
                                    callback.onConfigInDirectModeSuccess();
                                } else {
                                    callback.onConfigInDirectModeFailed("The device has restored");
                                }
                                break;
                            // Codes 3 to 7 end the sequence with failure, reported with the MAC of
                            // the selected device. Any other code, such as 8, ends polling without
                            // a callback.
                            case GET_STATUS_AP_NOT_FOUND:
                            case GET_STATUS_PASS_ERROR:
                            case GET_STATUS_NO_IP_GOT:
                            case GET_STATUS_IP_CONNECT_FAIL:
                            case GET_STATUS_DEVICE_TIMEOUT:
                                callback.onShowApplyFailMessage(state,
                                        listReceiver.get(itemIndex).getDeviceMac());
                                callback.onConfigInDirectModeFailed("Apply Failed, error code = " + state);
                                DebugMessage.getInstance()
                                        .debug("Apply Failed, error code = " + state,
                                                DebugMessage.DEBUG_NORMAL);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        DebugMessage.getInstance().debug("Wrong JSON format in direct mode",
                                DebugMessage.DEBUG_NORMAL);
                        cgiGetConfigStatus();
                    }
                } else {
                    cgiGetConfigStatus();
                }
                break;
            case CGI_SHUTDOWN_DUT_AP:
                // Shutting down the device's AP counts as direct-mode success once the reply
                // passes the content check; otherwise the request is sent again.
                if (isSuccess && response.contains("")) {
                    callback.onConfigInDirectModeSuccess();
                } else {
                    cgiShutdownDutAp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * getIpAddress packs the IPv4 address with its first octet in the low byte, so the bytes are
     * taken from low to high; for example 0x04030201 yields the bytes 01, 02, 03, 04 in that
     * order. Without a Wi-Fi connection the value is 0, giving an all-zero address.
     */
    private InetAddress getDeviceIpAddress() {
        InetAddress inetAddress = null;
        try {
            // The literal address is returned only if a later step throws.
            inetAddress = InetAddress.getByName("10.0.0.2");
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            byte[] longAddress = new byte[]{(byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff),
                    (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff)};
            inetAddress = InetAddress.getByAddress(longAddress);
        } catch (UnknownHostException e) {
            DebugMessage.getInstance().debug(String.format("getDeviceIpAddress Error: %s", e
                    .getMessage()), DebugMessage.DEBUG_NORMAL);
        }
        return inetAddress;
    }

    /**
     * Uses the same byte order as getDeviceIpAddress, applied to the DHCP gateway. On failure the
     * empty initial value is returned, which directModeConfiguration treats as failure.
     */
    private String getGatewayAddress() {
        String gatewayAddress = "";
        try {
            int serverAddress = wifiManager.getDhcpInfo().gateway;
            InetAddress inetAddress = InetAddress.getByAddress(new byte[]{
                    (byte) (serverAddress & 0xff), (byte) (serverAddress >> 8 & 0xff),
                    (byte) (serverAddress >> 16 & 0xff), (byte) (serverAddress >> 24 & 0xff)});
            gatewayAddress = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return gatewayAddress;
    }

    /* ====== ====== ====== ====== ====== ====== ====== ====== ====== ======
	 *                    Start of interface
	 * ====== ====== ====== ====== ====== ====== ====== ====== ====== ======
	 * Interface
	 * 		public void clearNetworkId()
	 * 		public void startUdpServer()
	 * 		public void stopUdpServer()
	 * 		public void onReceiveBroadcastInfo(String data, InetAddress udpAddress)
	 * 		public void changeJmDnsLocalHost()
	 * 		public void stopJmDNS()
	 * 		public void stopUpdateDeviceStatus()
	 * 		public void stopProbing(boolean needShowMessage)
	 * 		public boolean oneKeyConfiguration(String ssid, String pass)
     *      public boolean directModeConfiguration(String mApplySsid, String mApplyPass)
	 * 		public boolean probeDevice(String vid, String pid, boolean isInDirectMode)
	 * 		public boolean setNonce(int type)
	 * 		public void setWifiInfo(String ssid, String pass)
	 * 		public void applyWifiConfig()
	 * 		public void startThread()
	 * 		public void stopThread()
	 * 		public boolean getDeviceAddress()
	 * 		public void setDevicePass(String pass)
	 * 		public void authDevicePass()
	 * 		public void setChangePass(String pass)
	 * 		public void changeDevicePass()
	 * 		public void unRegister(Activity activity)
	 * 		public void setSeqNum(int n)
	 * 		public int getSeqNum()
	 * 		public void setItemIndex(int idx)
	 * 		public String getTargetMac()
	 * 		public void setTargetMac(String strTmp)
	 */

    /*
     * @purf
     *   Remove the configured networks which were added for probing.
     */
    public void clearNetworkId() {
        // Called before every probe and in each scan handler, so command networks added for
        // earlier probes do not pile up in the saved network list. Only networks whose unquoted
        // SSID starts with the string tested below are removed.
        DebugMessage.getInstance().debug("=========================================", DebugMessage.DEBUG_NORMAL);
        DebugMessage.getInstance().debug("clearNetworkId()", DebugMessage.DEBUG_NORMAL);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration config : list) {
                // Saved SSIDs are normally quoted, so the quotes are stripped before the prefix
                // test.
                String ssid = trimDoubleQuote(config.SSID);
                if (ssid.startsWith("")) {
                    // A failed removal is only logged and the loop continues.
                    if (wifiManager.removeNetwork(config.networkId)) {
                        DebugMessage.getInstance().debug("Remove " + ssid + " success",
                                DebugMessage.DEBUG_NORMAL);
                    } else {
                        DebugMessage.getInstance().debug("Remove " + ssid + " fail",
                                DebugMessage.DEBUG_NORMAL);
                    }
                }
            }
        }
        DebugMessage.getInstance().debug("clearNetworkId() finished", DebugMessage.DEBUG_NORMAL);
        DebugMessage.getInstance().debug("=========================================", DebugMessage.DEBUG_NORMAL);
    }

    /*
     * @purf
     *   Start listening for UDP data.
     */
    public void startUdpServer() {
        // Resets the UDP listener with this object as its callback, so onReceiveBroadcastInfo
        // receives its packets.
        UdpServer.getInstance(this).reset(this);
    }

    /*
     * @purf
     *   Stop listening for UDP data.
     */
    public void stopUdpServer() {
        UdpServer.getInstance(this).stopUdpServer();
    }

    /*
     * @purf
     *   Implements method of IUdpServerCallback, invoked when broadcast data is received.
     * @param data
     *   The data from UDP port in JSON format.
     * @param udpAddress
     *   The address from UDP port.
     */
    @Override
    public void onReceiveBroadcastInfo(String data, InetAddress udpAddress) {
        // Parses the JSON into a receiver and drops invalid data. A known device is refreshed by
        // isHaveDevice with the broadcast flag set, which skips the version check. A new, matching
        // and connected device is posted to bonjourHandler only while probing and while the update
        // thread runs.
        DebugMessage.getInstance().debug("onReceiveBroadcastInfo()", DebugMessage.DEBUG_NORMAL);

        OmniCfgReceiver receiver;
        try {
            JSONObject jObject = new JSONObject(data);
            receiver = new OmniCfgReceiver(jObject, udpAddress);
        } catch (Exception e) {
            DebugMessage.getInstance().debug("Got exception: " + e.toString(),
                    DebugMessage.DEBUG_NORMAL);
            return;
        }

        if (!receiver.isValidBroadcast()) {
            DebugMessage.getInstance().debug("Invalid \"ver\" data",
                    DebugMessage.DEBUG_NORMAL);
            return;
        }

        // During smart config this call also queues an unknown device.
        if (isHaveDevice(receiver, false, true)) {
            return;
        }

        if (configStatus != CONFIG_PROBE_DEVICE) {
            return;
        }

        // In one-key mode broadcasts only refresh listed devices or, during smart config, queue
        // unknown ones; they never add devices here.
        if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            return;
        }

        // Check this device's 'VID' & "PID'
        boolean checkVidPid = (receiver.getStrVid().equals(vid) && receiver.getStrPid().equals(pid));
        if (vid.equals("") && pid.equals("")) {
            checkVidPid = true;
        }
        if (!checkVidPid) {
            DebugMessage.getInstance().debug("Invalid \"vid or pid\" data",
                    DebugMessage.DEBUG_NORMAL);
            return;
        }

        if (receiver.isConnect() && checkVidPid) {
            if (bRunning) {
                Message msg = Message.obtain();
                msg.obj = receiver;
                msg.what = UPDATE_BROADCAST_INFO;
                // sendMessage returns false when the handler's Looper is exiting, and the device
                // is then not added.
                if (!bonjourHandler.sendMessage(msg)){
                    DebugMessage.getInstance().debug("Send UPDATE_BROADCAST_INFO message failed",
                            DebugMessage.DEBUG_NORMAL);
                }
            }
        }
    }

    /*
     * @purf
     * 	 Change JmDNS local host.
     */
    public void changeJmDnsLocalHost() {
        // Recomputes the local address and moves an existing JmDNS instance onto it.
        appAddress = getDeviceIpAddress();
        if (jmDNS != null) {
            jmDNS.changeLocalHost(appAddress);
        }
    }

    /*
     * @purf
     * 	 Close JmDNS and release the multicast lock.
     */
    public void stopJmDNS() {
        // Closes JmDNS and releases the multicast lock on a new thread, so the caller does not
        // wait for the close. Both fields are cleared, so initJmDNS later creates a new instance
        // and acquires the lock again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugMessage.getInstance().debug("stopJmDNS()", DebugMessage.DEBUG_NORMAL);
                    if (jmDNS != null) {
                        jmDNS.close();
                        jmDNS = null;
                    }

                    if (multiCastLock != null) {
                        multiCastLock.release();
                        multiCastLock = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * @purf
     * 	 Start updating the status of the devices.
     */
    public void startUpdateDeviceStatus() {
        // Switches scan handling to status updates. configStatus becomes CONFIG_GET_STATUS only
        // outside one-key mode, which keeps its own step. Clearing both locks makes a scan already
        // in flight useless, and removeCallbacksAndMessages(null) drops every queued discovery
        // start or device addition.
        DebugMessage.getInstance().debug("Is One-Key Configuration Mode = " + OmniSetting.IS_NEED_LEAVE_SNIFFER
                + "\nCall startUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);

        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            configStatus = CONFIG_GET_STATUS;
        }
        bUpdate = true;
        bUpdateLock = false;
        bScanLock = false;
        bonjourHandler.removeCallbacksAndMessages(null);
    }

    /*
     * @purf
     * 	 Stop updating the status of the devices.
     */
    public void stopUpdateDeviceStatus() {
        // stopServiceDiscovery runs first and may resume a step itself, depending on configStatus.
        // plusSeqNum then moves the relevant sequence number on, so late answers to older commands
        // no longer match.
        DebugMessage.getInstance().debug("Call stopUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);

        stopServiceDiscovery();
        plusSeqNum();

        bUpdate = false;
        bUpdateLock = false;
        bScanLock = false;
    }

    /*
     * @purf
     * 	 Stop probing.
     * @param needShowMessage
     *   Whether the failure is reported.
     */
    public void stopProbing(boolean needShowMessage) {
        // bProbing is cleared before the mode-specific stop, so stopServiceDiscovery, called from
        // stopProbingWithSingleDevice, does not resend the probe. plusSeqNum makes answers to the
        // stopped command stale.
        bProbing = false;
        plusSeqNum();

        if (OmniSetting.isInDirectMode()) {
            stopProbingInDirectMode(needShowMessage);
        } else if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            stopProbingNeedLeaveSniffer(needShowMessage);
        } else {
            stopProbingWithSingleDevice(needShowMessage);
        }
    }

    /*
     * @purf
     * 	 Send SSID and PASS to the target device in direct mode.
     * @param ssid
     *   The SSID of target device will be.
     * @param pass
     *   The PASS of target device will be.
     */
    public boolean directModeConfiguration(String ssid, String pass) {
        // Stores the credentials for the CGI body, finds the gateway and starts the HTTP sequence.
        // The outcome arrives later through onConfigInDirectModeSuccess or
        // onConfigInDirectModeFailed; false is returned only when no gateway address was found.
        mApplySsid = ssid;
        mApplyPass = pass;
        mGatewayAddr = getGatewayAddress();
        if (mGatewayAddr.isEmpty()) {
            callback.onConfigInDirectModeFailed("Get gateway address failed");
            return false;
        } else {
            bDirectConfiguring = true;
            cgiSendWifiInfo();
            return true;
        }
    }

    /**
     * Credentials shared by direct mode, one-key rounds and smart config.
     */
    private String mApplySsid = "";
    private String mApplyPass = "";

    /*
     * @purf
     * 	 Set SSID and PASS to all devices in One-Key configuration mode.
     * @param ssid
     *   The SSID of all devices will be.
     * @param pass
     *   The PASS of all devices will be.
     */
    public boolean oneKeyConfiguration(String ssid, String pass) {
        // Starts one-key configuration of every device in range and always returns true. The
        // sequence number is chosen before the lists are cleared, because setSeqNumForAllDevice
        // needs the old devices to avoid their numbers. stopUpdateDeviceStatus then stops status
        // updates left over from an earlier round.
        OmniSetting.setDirectModeStatus(false);
        mApplySsid = ssid;
        mApplyPass = pass;
        OmniSetting.IS_NEED_LEAVE_SNIFFER = true;

        setSeqNumForAllDevice();
        listReceiver.clear();
        listReceiverLeaveSniffer.clear();
        listStatus.clear();

        stopUpdateDeviceStatus();

        // Marks the start of the device search window used by restartProbeLeaveSniffer.
        probeDeviceTime = System.currentTimeMillis();
        switch (OmniSetting.getSelectedSolution()){
            case OmniSetting.STANDARD_SOLUTION:
                configStatus = CONFIG_PROBE_DEVICE;
                // Probe with command 81; its answers are handled by onReceiveScanInfoLeaveVersion.
                startProbe(81, "");
                break;
            case OmniSetting.HYBRID_SOLUTION:
                startSmartConfig();
                break;
            // Any other solution value starts nothing, though true is still returned.
            default:
                break;
        }
        return true;
    }

    /*
     * @purf
     * 	 Prob all devices for useful device information.
     * @param vid
     *   Only those devices with same VID will be probed.
     * @param pid
     *   Only those devices with same PID will be probed.
     * @param isInDirectMode
     *   "true" means this operation will in direct mode, no probing.
     *   "false" means this operation will in AP mode probing.
     */
    public boolean probeDevice(String vid, String pid, boolean isInDirectMode) {
        // Returns false while another command is running; otherwise it takes the busy flag, which
        // the probe result or stopProbing releases.
        if (bProbing) {
            return false;
        } else {
            bProbing = true;
        }

        // Direct mode is stored globally in OmniSetting and decides which scan handler
        // broadReceiver uses.
        OmniSetting.setDirectModeStatus(isInDirectMode);
        this.vid = vid;
        this.pid = pid;
        OmniSetting.IS_NEED_LEAVE_SNIFFER = false;
        configStatus = CONFIG_PROBE_DEVICE;

        // JmDNS is ready before the probe, so the discovery window that follows
        // PROBE_DEVICE_PERIOD can register its listener.
        initJmDNS();
        // Clearing the list makes setSeqNumForAllDevice return at once. stopUpdateDeviceStatus
        // then runs plusSeqNum in CONFIG_PROBE_DEVICE, so the probe goes out with the next global
        // number; for example 5 becomes 6, and answers carrying 5 are ignored.
        listReceiver.clear();
        setSeqNumForAllDevice();
        stopUpdateDeviceStatus();

        probeDeviceTime = System.currentTimeMillis();
        // Command 0, with the VID and PID joined as its data.
        startProbe(0, vid + pid);

        return true;
    }

    /*
     * @purf
     * 	  Set nonce to device.
     * @param type
     *   SET_NONCE_AUTH  : Authentication mode
     *   SET_NONCE_CHANGE: Change password mode
     *   SET_NONCE_APPLY_WIFI: apply AP SSID and password
     */
    public boolean setNonce(int type) {
        if (bProbing) {
            return false;
        } else {
            bProbing = true;
        }

        // The KeyExchange random is reset before a new nonce is created.
        KeyExchange.getInstance().resetRandnum();
        nonceType = type;
        configStatus = CONFIG_SET_NONCE;
        // This runs with configStatus already CONFIG_SET_NONCE, so plusSeqNum advances the target
        // device's own sequence number rather than the global one.
        stopUpdateDeviceStatus();

        // A nonce already received through a nonce answer during probing makes the request
        // unnecessary; the step completes at once through setNonceSuccess, which uses that scanned
        // nonce.
        if (listReceiver.get(itemIndex).getScanNonce() == 0){
            String data = KeyExchange.getInstance().createNonce();
            startProbe(3, data);
        }else {
            setNonceSuccess();
        }
        return true;
    }

    /*
     * @purf
     * 	 Set WiFi SSID and PASS to device which one of AP mode.
     * @param ssid
     *   SSID of the target AP which needs to connect to.
     * @param pass
     *   PASS of the target AP.
     */
    public void setWifiInfo(String ssid, String pass) {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }

        configStatus = CONFIG_SET_WIFI_INFO;
        setWifiInfoIndex = 0;
        // Both lengths are taken in bytes, so multi-byte characters in the SSID or password count
        // for more than one.
        String data = String.format("",
                ssid.getBytes().length) + String.format("",
                pass.getBytes().length);
        setWifiInfoData = data + ssid + pass;

        // Without a key from setNonceSuccess the payload goes out unencrypted even when encryption
        // is on.
        if (OmniSetting.isDataEncrypt() && key != null) {
            byte[] plainText = setWifiInfoData.getBytes();
            setWifiInfoData = OmniCrypt.getInstance().getCipherText(plainText, key);
        }

        // The chunk count is rounded up: with a length of 70 and a chunk size of 32, 70 / 32 = 2,
        // plus one for the remainder, gives 3 chunks.
        setWifiInfoCount = setWifiInfoData.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if ((setWifiInfoData.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0) {
            setWifiInfoCount++;
        }

        String tempData;
        // The first chunk goes out now; setWifiInfoSuccess sends the rest, one per acknowledged
        // answer.
        if (setWifiInfoCount == 1) {
            tempData = setWifiInfoData;
        } else {
            tempData = setWifiInfoData.substring(0, Constants.Threshold.CMD_DATA_LENGTH);
        }
        startProbe(1, tempData);
    }

    /*
     * @purf
     *  Send a notification to the device which has wifiState
     *  COMPLETED by sending SSID and PASS.
     */
    public void applyWifiConfig() {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }
        // Resets the resend counter that restartProbe checks in pure station mode.
        retryCount = 0;
        configStatus = CONFIG_APPLY_WIFI;
        // Command 20 is used when encryption is on and 4 otherwise; startProbe appends the target
        // MAC and device mode to either one.
        if (OmniSetting.isDataEncrypt()) {
            startProbe(20, "");
        } else {
            startProbe(4, "");
        }
    }

    /*
     * @purf
     * 	 Get the IP address of the target device.
     */
    public boolean getDeviceAddress() {
        if (bProbing) {
            return false;
        } else {
            bProbing = true;
        }

        configStatus = CONFIG_GET_DEVICE_IP;
        stopUpdateDeviceStatus();
        // Command 2, addressed to targetMac; the address from the answer is passed to
        // onGetDeviceAddressSuccess.
        startProbe(2, "");

        return true;
    }

    /*
     * @purf
     * 	 Start the thread which periodically updates the device status.
     */
    public void startThread() {
        // Starts the two-second update loop in run(); stopThread ends it.
        bRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    /*
     * @purf
     * 	 Stop the thread which periodically updates the device status.
     */
    public void stopThread() {
        // The flag is cleared before the interrupt, so run(), woken from its sleep, sees it and
        // leaves the loop.
        bRunning = false;

        stopUpdateDeviceStatus();
        if (thread != null) {
            thread.interrupt();
        }
    }

    /*
     * @purf
     * 	 Set a password to the new device by key.
     *   Key is generated from the nonce.
     * @param pass
     *   Current password of the target device.
     */
    public void setDevicePass(String pass) {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }

        // Unlike setWifiInfo, this payload is always encrypted, so setNonceSuccess must have
        // produced a key first. Its length field counts characters rather than bytes.
        configStatus = CONFIG_SET_DEVICE_PASS;
        setDevicePassIndex = 0;
        setDevicePassData = String.format("", pass.length()) + pass;
        setDevicePassData = OmniCrypt.getInstance().getCipherText(setDevicePassData.getBytes(), key);
        // Chunks are counted and cut as in setWifiInfo; setDevicePassSuccess sends the remaining
        // ones.
        setDevicePassCount = setDevicePassData.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if ((setDevicePassData.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0) {
            setDevicePassCount++;
        }

        String tmpStr;
        if (setDevicePassCount == 1) {
            tmpStr = setDevicePassData;
        } else {
            tmpStr = setDevicePassData.substring(0, Constants.Threshold.CMD_DATA_LENGTH);
        }
        // Command 6 carries the first chunk.
        startProbe(6, tmpStr);
    }

    /*
     * @purf
     * 	 Set a password to devices.
     * @param pass
     *   Current password of devices.
     */
    public void setChangePass(String pass) {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }

        // Same command 6 and chunking as setDevicePass. Only configStatus differs, so completion
        // goes to setChangePassSuccess and failure to onChangeDevicePassFailed.
        configStatus = CONFIG_SET_CHANGE_PASS;
        setDevicePassIndex = 0;
        setDevicePassData = String.format("", pass.length()) + pass;

        setDevicePassData = OmniCrypt.getInstance().getCipherText(setDevicePassData.getBytes(), key);

        setDevicePassCount = setDevicePassData.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if ((setDevicePassData.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0) {
            setDevicePassCount++;
        }

        String tmpStr;
        if (setDevicePassCount == 1) {
            tmpStr = setDevicePassData;
        } else {
            tmpStr = setDevicePassData.substring(0, Constants.Threshold.CMD_DATA_LENGTH);
        }
        startProbe(6, tmpStr);
    }

    /*
     * @purf
     * 	 This method will stop mDNS service and WI-FI service at once.
     * @param activity
     *   The Activity the scan receiver was registered to.
     */
    @SuppressWarnings("deprecation")
    public void unRegister(Activity activity) {
        // Must be given the activity used in the constructor; Android throws
        // IllegalArgumentException for a receiver that is not registered there.
        activity.unregisterReceiver(broadReceiver);
        // Discovery, JmDNS and the UDP listener are stopped here, but the update thread is not;
        // stopThread is a separate call.
        stopServiceDiscovery();
        stopJmDNS();
        UdpServer.getInstance(this).stopUdpServer();
    }

    /*
     * @purf
     * 	 Set the sequence number.
     */
    public void setSeqNum(int seq) {
        // Overrides the global sequence number used by the next probe.
        seqNum = seq;
    }

    /*
     * @purf
     * 	 Get the sequence number.
     */
    public int getSeqNum() {
        return seqNum;
    }

    public boolean isProbing() {
        // True while a command is in progress, which is when the command methods return early.
        return bProbing;
    }

    /*
     * @purf
     * 	 Select the target device by its index in the device list.
     */
    public void setItemIndex(int idx) {
        // Must point at a listed device before per-device commands, since they read the device at
        // this index.
        itemIndex = idx;
    }

    /*
     * @purf
     * 	 Authentication device's password.
     */
    public void authDevicePass() {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }

        configStatus = CONFIG_AUTH_DEVICE_PASS;
        // Command 23, addressed to targetMac.
        startProbe(23, "");
    }

    /*
     * @purf
     * 	 Change device's password.
     */
    public void changeDevicePass() {
        if (bProbing) {
            return;
        } else {
            bProbing = true;
        }

        configStatus = CONFIG_CHANGE_DEIVCE_PASS;
        // Command 24, addressed to targetMac.
        startProbe(24, "");
    }

    /*
     * @purf
     * 	 MAC of the target device, used to match its scan results.
     */
    public String getTargetMac() {
        return targetMac;
    }

    /*
     * @purf
     * 	 MAC of the target device, used to match its scan results.
     */
    public void setTargetMac(String strTmp) {
        // onReceiveScanInfo compares this value with the SSID suffix of each answer, and
        // startProbe appends it to targeted commands.
        targetMac = strTmp;
    }

    /* ====== ====== ====== ====== ====== ====== ====== ====== ====== ======
     * 						End of interface
     * ====== ====== ====== ====== ====== ====== ====== ====== ====== ======
     */

    /*
     * @purf
     *   Send a command to the device as the SSID of a hidden network and scan for the response.
     */
    private void startProbe(final int cmdType, final String data) {
        // With null data nothing is sent and no scan starts; bProbing stays as the caller left it.
        if (data == null) {
            return;
        }
        // Old command networks are removed before the new one is added.
        clearNetworkId();

        // The SSID is built by formatting the sequence number times four, the command and the data
        // length, then appending the data. The global number is used while probing, otherwise the
        // target device's; a device at sequence 3 puts 12 into the first field.
        StringBuilder sb = new StringBuilder("");
        // Seq.
        if (configStatus == CONFIG_PROBE_DEVICE) {
            sb.append(String.format("", seqNum * 4));
        } else {
            sb.append(String.format("",
                    (listReceiver.get(itemIndex).getSeqNum() * 4)));
        }
        // Cmd
        sb.append(String.format("", cmdType));

        // build message format base on configuration state
        String cmdData = data;
        // Commands addressed to one device carry its MAC after the data, and the apply command
        // also carries the device mode.
        if ((configStatus == CONFIG_SET_NONCE ||
                configStatus == CONFIG_GET_STATUS ||
                configStatus == CONFIG_GET_DEVICE_IP ||
                configStatus == CONFIG_APPLY_WIFI ||
                configStatus == CONFIG_AUTH_DEVICE_PASS ||
                configStatus == CONFIG_CHANGE_DEIVCE_PASS) && !bRestart) {
            cmdData += targetMac;
        }
        if (configStatus == CONFIG_APPLY_WIFI && !bRestart) {
            cmdData += String.format("", OmniSetting.getDeviceMode());
        }
        // Reset here so only the one call that set it skips the suffixes.
        bRestart = false;

        // The length field counts the characters of the final data, suffixes included.
        sb.append(String.format("", cmdData.length()));
        sb.append(cmdData);

        mCmdId = cmdType;
        // the completed data is kept so that a restart sends it unchanged
        mData = cmdData;

        DebugMessage.getInstance().debug("Probe SSID = " + sb.toString(), DebugMessage.DEBUG_NORMAL);

        try {
            // Open network with key management NONE; the surrounding quotes mark the SSID as plain
            // text.
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedGroupCiphers.clear();
            wifiConfiguration.allowedKeyManagement.clear();
            wifiConfiguration.allowedPairwiseCiphers.clear();
            wifiConfiguration.allowedProtocols.clear();
            wifiConfiguration.SSID = "\"" + sb.toString() + "\"";
            // Marked as a hidden network. The scan started below is what carries the command, and
            // the device's answer is read from the scan results.
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // An existing saved entry with the same SSID is removed first, so only one entry
            // carries it.
            WifiConfiguration configured = findConfiguredNetwork(sb.toString());
            if (configured != null) {
                wifiManager.removeNetwork(configured.networkId);
            }
            int newId = wifiManager.addNetwork(wifiConfiguration);

            // addNetwork returns -1 on failure. The sequence number then moves on and restartProbe
            // tries again, within the time and retry limits it checks.
            if (newId == -1) {
                plusSeqNum();

                restartProbe();
                return;
            }
            // The lock is set before the scan, so that scan's results are processed once.
            bScanLock = true;

            // disableOthers is false, so the phone keeps its current connection.
            wifiManager.enableNetwork(newId, false);
            wifiManager.startScan();
            sendTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles scans started for status updates. Each answer is matched to a listed device by MAC
     * and must carry that device's current sequence number. Devices waiting for a result take the
     * detailed status once their Wi-Fi status is COMPLETED; other devices only record that a
     * status arrived.
     */
    private void onReceiveDeviceUpdateInfo() {
        if (!bUpdate) {
            return;
        }
        // Only scans marked by startProbeAllDeviceStatus, or a round begun by run(), are used.
        if (!bUpdateLock && !bUpdatingByProbe) {
            return;
        }
        bUpdateLock = false;
        clearNetworkId();

        List<ScanResult> results = wifiManager.getScanResults();
        if (isEmptyScanResults(results)) {
            return;
        }

        try {
            for (ScanResult sr : results) {
                String receiverSsid = sr.SSID;
                if (!receiverSsid.startsWith("")) {
                    continue;
                }
                if (OmniSetting.IS_TEST_DEVICE && !receiverSsid.contains(OmniSetting.TEST_DEVICE)) {
                    continue;
                }

                OmniCfgReceiver r = new OmniCfgReceiver(receiverSsid, sr.BSSID);
                // avoid having multiple receivers for a same device
                String ssidMac = r.getDeviceMac();
                boolean isNewReceiver = true;
                int devicePosition = -1;

                for (OmniCfgReceiver receiver : listReceiver) {
                    if (receiver.getDeviceMac().equals(ssidMac)) {
                        isNewReceiver = false;
                        devicePosition = listReceiver.indexOf(receiver);
                        break;
                    }
                }
                // Status answers never add devices, so unknown MACs are skipped.
                if (isNewReceiver) {
                    continue;
                }

                OmniCfgReceiver receiver = listReceiver.get(devicePosition);
                // A different number means the answer belongs to an older query.
                if (r.getSeqNum() != receiver.getSeqNum()) {
                    continue;
                }
                if (receiver.isConfig() || receiver.isHaveWifiStatus()) {
                    // A failed answer advances the device's number, so the next query can be told
                    // apart from this one.
                    if (!r.isCmdSuccess()) {
                        receiver.plusSeqNum();
                        continue;
                    }

                    DebugMessage.getInstance().debug("Device = " + r.getSsidMac(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + r.getWifiData(),
                            DebugMessage.DEBUG_NORMAL);
                    receiver.setHaveWifiStatus(true);
                    receiver.plusSeqNum();

                    if (r.getWifiStatus() == WIFI_STATUS_COMPLETED) {
                        // config and connect return to the state saved by setIsConnectBeforeApply
                        // before the apply; parserDeviceStatus may then set both true on a success
                        // code.
                        if (receiver.isConfig() && !receiver.isConnect()) {
                            receiver.setConfig(receiver.isConnectBeforeApply());
                            receiver.setConnect(receiver.isConnectBeforeApply());
                            receiver.setPureStaMode(false);
                            parserDeviceStatus(receiver, r.getDetailWifiStatus());
                        }
                    }
                } else {
                    // Devices not under configuration only record that a status arrived, and
                    // checkIsSupportConfigTimeout reads the BSSID array of the answer.
                    receiver.setHaveWifiStatus(true);
                    receiver.checkIsSupportConfigTimeout(r.getArrayBssid());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when parsing throws, so the loop always moves on to a discovery window
            // next.
            bUpdatingByProbe = false;
            updateStatus = UPDATE_STATUS_SERVICE;
        }
    }

    /*
     * @purf
     * 	 Handle the scan results while probing or configuring a single device.
     *   While probing, new devices are added to the list; otherwise the response
     *   of the target device is checked.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void onReceiveScanInfo() {
        // Only a scan started by startProbe while a command is running is used. The lock is
        // cleared before reading, so a second broadcast for the same scan is ignored.
        if (!bScanLock) {
            return;
        }
        if (!bProbing) {
            return;
        }
        bScanLock = false;
        clearNetworkId();
        List<ScanResult> results = wifiManager.getScanResults();
        if (isEmptyScanResults(results)) {
            return;
        }

        try {
            boolean responseData = false;
            // Results are walked from last to first. While probing, every matching answer is
            // collected, but for a targeted command the first fresh answer from the target ends
            // the walk.
            for (int i = results.size() - 1; i >= 0; i--) {
                ScanResult sr = results.get(i);
                String receiverSsid = sr.SSID;
                if (!receiverSsid.startsWith("")) {
                    continue;
                }
                if (OmniSetting.IS_TEST_DEVICE && !receiverSsid.contains(OmniSetting.TEST_DEVICE)) {
                    continue;
                }

                OmniCfgReceiver r = new OmniCfgReceiver(receiverSsid, sr.BSSID);
                OmniCfgReceiver receiver = null;
                for (OmniCfgReceiver receiverIter : listReceiver) {
                    if (receiverIter.getDeviceMac().equals(r.getDeviceMac())) {
                        receiver = receiverIter;
                        break;
                    }
                }
                // Probe answers must report success and carry the current global sequence number.
                if (configStatus == CONFIG_PROBE_DEVICE && r.isCmdSuccess() && r.getSeqNum() == seqNum) {
                    responseData = true;
                    switch (r.getResponseCmd()) {
                        case PROBE_RESPONSE_EXIST:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                r.setTimeStamp(sr.timestamp);
                            }
                            r.checkIsConfiged();
                            // Devices already listed are skipped rather than added twice.
                            if (receiver != null || isHaveDevice(r, true)) {
                                continue;
                            }
                            r.initVendorAndProduct();
                            listReceiver.add(r);
                            // This break leaves only the switch, so the walk goes on to collect
                            // more devices.
                            omniCfgReceiver.resetCmdSuccess();
                            DebugMessage.getInstance().debug("Find new device by probe, MAC = " + r.getDeviceMac(),
                                    DebugMessage.DEBUG_NORMAL);
                            break;
                        case PROBE_RESPONSE_STATUS:
                            if (receiver == null) {
                                continue;
                            }
                            if (r.getWifiStatus() == WIFI_STATUS_COMPLETED) {
                                parserDeviceStatus(receiver, r.getDetailWifiStatus());
                            }
                            receiver.setHaveWifiStatus(true);
                            receiver.checkIsSupportConfigTimeout(r.getArrayBssid());
                            break;
                        case PROBE_RESPONSE_NONCE:
                            if (receiver == null) {
                                continue;
                            }
                            // The stored nonce lets a later setNonce complete without sending a
                            // nonce request.
                            receiver.setScanNonce(r.getDeviceNonce());
                            break;
                        default:
                            break;
                    }
                } else if (listReceiver.size() > itemIndex &&
                        receiverSsid.substring("".length()).equals(targetMac) &&
                        r.getSeqNum() == listReceiver.get(itemIndex).getSeqNum() && receiver != null) {
                    // Targeted answers must come from the device whose SSID suffix equals
                    // targetMac, carry that device's current sequence number and belong to a
                    // listed device.
                    if (r.getResponseCmd() == PROBE_RESPONSE_EXIST) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            // if the timestamp is old than which of OmniConfig receiver, return
                            if (receiver.getTimeStamp() >= sr.timestamp) {
                                // An answer that is not newer than the last accepted one is a
                                // cached result from an earlier command. This break ends the walk
                                // with no answer, so restartProbe sends the command again.
                                break;
                            }
                            receiver.setTimeStamp(sr.timestamp);
                        }
                        // The matched answer becomes omniCfgReceiver, whose success flag and data
                        // the dispatch below reads.
                        this.omniCfgReceiver = r;
                        responseData = true;
                        break;
                    }
                }
            }

            if (responseData && this.omniCfgReceiver.isCmdSuccess()) {
                // plusSeqNum moves on to a fresh number for the next command. While probing,
                // minusSeqNum undoes it, so the whole probing period uses one global number and
                // each scan can add more devices.
                plusSeqNum();
                switch (configStatus) {
                    case CONFIG_PROBE_DEVICE:
                        minusSeqNum();
                        updateDeviceList();
                        // Probing resends until PROBE_DEVICE_PERIOD has passed; after that,
                        // restartProbe hands over to an mDNS window.
                        restartProbe();
                        break;
                    case CONFIG_SET_NONCE:
                        setNonceSuccess();
                        break;
                    case CONFIG_SET_WIFI_INFO:
                        setWifiInfoSuccess();
                        break;
                    case CONFIG_APPLY_WIFI:
                        applyWifiConfigSuccess();
                        break;
                    case CONFIG_GET_STATUS:
                        getWifiStatusSuccess(this.omniCfgReceiver.getWifiStatus());
                        break;
                    case CONFIG_GET_DEVICE_IP:
                        getDeviceAddressSuccess(this.omniCfgReceiver.getAddress());
                        break;
                    case CONFIG_SET_DEVICE_PASS:
                        setDevicePassSuccess();
                        break;
                    case CONFIG_AUTH_DEVICE_PASS:
                        authDevicePassSuccess();
                        break;
                    case CONFIG_SET_CHANGE_PASS:
                        setChangePassSuccess();
                        break;
                    case CONFIG_CHANGE_DEIVCE_PASS:
                        changeDevicePassSuccess();
                        break;
                    default:
                        break;
                }
            } else if (!responseData) {
                // No usable answer, so the same command goes out again.
                restartProbe();
            } else {
                DebugMessage.getInstance().debug("COMMAND ERROR!!!, BSSID = " + this.omniCfgReceiver.getWifiData(),
                        DebugMessage.DEBUG_NORMAL);
                // A device that answers with failure ends the step. The number advances, the busy
                // flag is released, and the failure callback matching configStatus is called; for
                // nonces, nonceType picks it.
                plusSeqNum();
                bProbing = false;
                switch (configStatus) {
                    case CONFIG_PROBE_DEVICE:
                        restartProbe();
                        break;
                    case CONFIG_SET_NONCE:
                        // A failed authentication nonce passes true to onAuthDevicePassFailed,
                        // while password failures later pass false.
                        if (nonceType == SET_NONCE_AUTH) {
                            callback.onAuthDevicePassFailed(true);
                        } else if (nonceType == SET_NONCE_CHANGE) {
                            callback.onChangeDevicePassFailed();
                        } else {
                            callback.onApplyWifiConfigFailed();
                        }
                        break;
                    case CONFIG_SET_WIFI_INFO:
                        callback.onApplyWifiConfigFailed();
                        break;
                    case CONFIG_APPLY_WIFI:
                        callback.onApplyWifiConfigFailed();
                        break;
                    case CONFIG_GET_STATUS:
                        callback.onGetDeviceStatusFailed();
                        break;
                    case CONFIG_GET_DEVICE_IP:
                        callback.onGetDeviceAddressFailed();
                        break;
                    case CONFIG_SET_DEVICE_PASS:
                        callback.onAuthDevicePassFailed(false);
                        break;
                    case CONFIG_AUTH_DEVICE_PASS:
                        callback.onAuthDevicePassFailed(false);
                        break;
                    case CONFIG_SET_CHANGE_PASS:
                        callback.onChangeDevicePassFailed();
                        break;
                    case CONFIG_CHANGE_DEIVCE_PASS:
                        callback.onChangeDevicePassFailed();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isEmptyScanResults(List<ScanResult> results){
        // Null and empty scan lists are both treated as no answer, and the handlers then return
        // without resending.
        if (results == null) {
            DebugMessage.getInstance().debug("wifiManager.getScanResults() == null",
                    DebugMessage.DEBUG_NORMAL);
            return true;
        } else if (results.size() == 0) {
            DebugMessage.getInstance().debug("wifiManager.getScanResults().size() == 0",
                    DebugMessage.DEBUG_NORMAL);
            return true;
        }
        DebugMessage.getInstance().debug("wifiManager.getScanResults().size() != NULL",
                DebugMessage.DEBUG_NORMAL);
        return false;
    }

    /**
     * Direct mode: every scan result is added to listReceiver as a device with its AP SSID, BSSID
     * and capabilities, marked configured and connected, with no prefix or sequence check. The
     * list is then reported once and the busy flag released.
     */
    private void onReceiveScanInfoInDirectMode() {
        if (!bScanLock) {
            return;
        }
        if (!bProbing) {
            return;
        }
        bScanLock = false;
        clearNetworkId();

        List<ScanResult> results = wifiManager.getScanResults();
        if (isEmptyScanResults(results)) return;

        for (ScanResult sr : results) {
            OmniCfgReceiver r = new OmniCfgReceiver(sr.SSID, sr.BSSID);
            r.setDeviceApInfo(sr.SSID, sr.BSSID, sr.capabilities);
            r.setHaveWifiStatus(true);
            r.setConfig(true);
            r.setConnect(true);

            // Entries are appended, so the list only starts empty when probeDevice has just
            // cleared it.
            listReceiver.add(r);
        }
        bProbing = false;
        if (listReceiver.size() != 0) {
            callback.onGetProbeInfoSuccess(listReceiver);
        } else {
            callback.onGetProbeInfoFailed();
        }
    }

    /**
     * One-key handler with two phases. While probing, new devices answering with the current
     * global number are added, and a listed device still applying is dropped when it answers with
     * failure. After that, each device's listStatus steps through nonce, Wi-Fi chunks and apply,
     * one step per successful and fresh answer.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void onReceiveScanInfoLeaveVersion() {
        DebugMessage.getInstance().debug("onReceiveScanInfoLeaveVersion()",
                DebugMessage.DEBUG_NORMAL);
        // Unlike onReceiveScanInfo, this handler does not check bProbing, so one-key rounds
        // continue whatever the busy flag says.
        if (!bScanLock) {
            return;
        }
        bScanLock = false;
        clearNetworkId();
        List<ScanResult> results = wifiManager.getScanResults();
        if (isEmptyScanResults(results)) {
            return;
        }

        try {
            for (int i = results.size() - 1; i >= 0; i--) {
                ScanResult sr = results.get(i);
                String receiverSsid = sr.SSID;
                if (!receiverSsid.startsWith("")) {
                    continue;
                }
                if (OmniSetting.IS_TEST_DEVICE && !receiverSsid.contains(OmniSetting.TEST_DEVICE)) {
                    continue;
                }

                OmniCfgReceiver r = new OmniCfgReceiver(receiverSsid, sr.BSSID);
                int devicePosition = -1;
                OmniCfgReceiver receiver = null;
                for (OmniCfgReceiver itemReceiver : listReceiver) {
                    if (itemReceiver.getDeviceMac().equals(r.getDeviceMac())) {
                        receiver = itemReceiver;
                        devicePosition = listReceiver.indexOf(receiver);
                        break;
                    }
                }

                if (configStatus == CONFIG_PROBE_DEVICE) {
                    if (!r.isCmdSuccess()) {
                        // listStatus is read at the device's list position, which relies on the
                        // per-device lists staying aligned with listReceiver.
                        if (devicePosition != -1 && listStatus.get(devicePosition) == CONFIG_APPLY_WIFI) {
                            // the device is applying the configuration, delete the device from list.
                            removeListReceiverItem(devicePosition);
                            continue;
                        } else {
                            // Any other failed answer advances the global number, so later answers
                            // must carry the new one.
                            plusSeqNum();
                            continue;
                        }
                    }

                    if (r.getSeqNum() == seqNum) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            r.setTimeStamp(sr.timestamp);
                        }
                        r.checkIsConfiged();
                        if (receiver != null || isHaveDevice(r, true)) {
                            continue;
                        }
                        r.initVendorAndProduct();
                        listReceiver.add(r);
                    }
                } else if (receiver != null && r.getSeqNum() == receiver.getSeqNum()) {
                    // Configuration answers are matched by the device's own sequence number and
                    // must be newer than the last answer accepted from it.
                    OmniCfgReceiver pr = receiver;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // if the timestamp is old than which of OmniConfig receiver, return
                        if (pr.getTimeStamp() >= sr.timestamp) {
                            continue;
                        }
                        pr.setTimeStamp(sr.timestamp);
                    }

                    if (!r.isCmdSuccess()) {
                        pr.plusSeqNum();
                        continue;
                    }

                    DebugMessage.getInstance().debug("Device = " + r.getSsidMac(),
                            DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + r.getWifiData(),
                            DebugMessage.DEBUG_NORMAL);
                    pr.setHaveWifiStatus(true);
                    pr.plusSeqNum();
                    // listStatus says which command this answer acknowledges.
                    switch (listStatus.get(devicePosition)) {
                        case CONFIG_SET_NONCE:
                            int nonceKey = r.getDeviceNonce();
                            DebugMessage.getInstance().debug("Device Nonce = " + String
                                    .format("", nonceKey), DebugMessage.DEBUG_NORMAL);
                            // The key derived from this device's nonce is kept per device and
                            // encrypts its Wi-Fi payload in probeAllDevices.
                            byte[] key = KeyExchange.getInstance().generateKey(nonceKey);
                            listKey.set(devicePosition, key);
                            listStatus.set(devicePosition, CONFIG_SET_WIFI_INFO);
                            break;
                        case CONFIG_SET_WIFI_INFO:
                            // The pre-decrement updates the boxed count, so the stored and tested
                            // value is the number of chunks left; for example 3 chunks become 2
                            // after the first answer.
                            Integer completedCount = listWifiInfoCount.get(devicePosition);
                            listWifiInfoCount.set(devicePosition, --completedCount);

                            // The last chunk has been acknowledged: the device is marked as
                            // applied, its status timer is reset, and the next round sends it the
                            // apply command.
                            if (completedCount == 0) {
                                pr.setHaveWifiStatus(true);
                                pr.setHaveApply(true);
                                pr.setIsConnectBeforeApply();
                                pr.setConfig(true);
                                pr.setConnect(false);
                                pr.setStartGetStatusTime(-1);
                                pr.stopTimer();
                                listStatus.set(devicePosition, CONFIG_APPLY_WIFI);
                                if (OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE) {
                                    pr.setFindByProbe(false);
                                    pr.setPureStaMode(true);
                                }
                            } else {
                                listWifiInfoIndex.set(devicePosition, listWifiInfoIndex.get(devicePosition) + 1);
                            }
                            break;
                        case CONFIG_APPLY_WIFI:
                            // The device has accepted the credential.
                            listStatus.set(devicePosition, CONFIG_APPLY_WIFI_FINISH);
                            break;
                        default:
                            break;
                    }
                }
            }

            // After a configuration scan, any device short of CONFIG_APPLY_WIFI_FINISH triggers
            // another probeAllDevices round. After APPLY_RETRY_COUNT rounds an mDNS window runs
            // instead, and its end starts a new round with retryCount reset.
            if (configStatus != CONFIG_PROBE_DEVICE) {
                boolean haveNext = false;
                for (Integer status : listStatus) {
                    if (status != CONFIG_APPLY_WIFI_FINISH) {
                        haveNext = true;
                        break;
                    }
                }

                if (haveNext) {
                    retryCount++;
                    if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT) {
                        initJmDNS();
                        startServiceDiscovery();
                    } else {
                        probeAllDevices();
                    }
                } else {
                    // CONFIG_NONE means the run was stopped, so nothing restarts; otherwise the
                    // run is marked finished and status updates begin.
                    if (configStatus != CONFIG_NONE) {
                        configStatus = CONFIG_APPLY_WIFI_FINISH;
                        initJmDNS();
                        startUpdateDeviceStatus();
                    }
                }
            } else {
                // Probing phase: either keep searching or move on to configuration.
                restartProbeLeaveSniffer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A success code marks the device configured and connected. Codes 3 to 7 reset the status
     * timer and status flag, so polling continues, and report the failure once per apply because
     * haveApply is cleared here.
     */
    private void parserDeviceStatus(OmniCfgReceiver receiver, int detailStatus) {
        switch (detailStatus) {
            case GET_STATUS_CONNECT_SUCCESS:
                DebugMessage.getInstance().debug(receiver.getDeviceMac() + " had connected to Wifi", DebugMessage.DEBUG_NORMAL);
                receiver.setConfig(true);
                receiver.setConnect(true);
                break;
            case GET_STATUS_AP_NOT_FOUND:
            case GET_STATUS_PASS_ERROR:
            case GET_STATUS_NO_IP_GOT:
            case GET_STATUS_IP_CONNECT_FAIL:
            case GET_STATUS_DEVICE_TIMEOUT:
                receiver.setStartGetStatusTime(-1);
                receiver.setHaveWifiStatus(false);
                if (receiver.isHaveApply()) {
                    receiver.setHaveApply(false);
                    callback.onShowApplyFailMessage(detailStatus, receiver.getDeviceMac());
                    DebugMessage.getInstance().debug("Apply Failed, error code = " + detailStatus, DebugMessage.DEBUG_NORMAL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives every device the current global number, which its later commands start from.
     */
    private void setSeqNumForEachDevice() {
        for (int i = 0; i < listReceiver.size(); i++) {
            listReceiver.get(i).setSeqNum(seqNum);
        }
    }

    /**
     * Picks a global number that no listed device uses. The search starts at the highest number in
     * use (at least 1) and counts up with wrap; for used numbers 1, 2 and 5 it starts at 5, finds
     * it taken and settles on 6, if MAX_SEQ_NUM allows. If every number is taken, the search comes
     * round to its start and falls back to 1. An empty list leaves seqNum unchanged.
     */
    public void setSeqNumForAllDevice() {
        if (listReceiver.size() == 0) {
            return;
        }
        List<Integer> listUsedSeqNum = new ArrayList<>();
        int seq = 1;
        for (OmniCfgReceiver receiver : listReceiver) {
            if (receiver.getSeqNum() > seq) {
                seq = receiver.getSeqNum();
            }
            listUsedSeqNum.add(receiver.getSeqNum());
        }

        // search a sequence number not used by any device
        seqNum = seq;
        while (true) {
            if (!listUsedSeqNum.contains(seqNum)) {
                break;
            }
            seqNum += 1;
            if (seqNum > Constants.MAX_SEQ_NUM) {
                seqNum = 1;
            }
            if (seqNum == seq) {
                seqNum = 1;
                break;
            }
        }
    }

    /**
     * Advances the global number while probing, and the target device's number otherwise; past
     * MAX_SEQ_NUM it wraps to 1. An itemIndex outside the list changes nothing.
     */
    private void plusSeqNum() {
        if (configStatus == CONFIG_PROBE_DEVICE) {
            seqNum++;
            if (seqNum > Constants.MAX_SEQ_NUM) {
                seqNum = 1;
            }
        } else {
            if (itemIndex < listReceiver.size()) {
                listReceiver.get(itemIndex).plusSeqNum();
            }
        }
    }

    /**
     * Inverse of plusSeqNum for the global number only: 1 steps back to MAX_SEQ_NUM.
     */
    private void minusSeqNum() {
        if (configStatus == CONFIG_PROBE_DEVICE) {
            seqNum--;
            if (seqNum == 0) {
                seqNum = Constants.MAX_SEQ_NUM;
            }
        }
    }

    /**
     * Builds one status query (command 5 with the device's SSID MAC) for each device whose result
     * is still open, adds them all as hidden networks and starts a single scan, whose answers
     * onReceiveDeviceUpdateInfo reads.
     */
    private void startProbeAllDeviceStatus() {
        clearNetworkId();
        String ssidAndExistCmd;
        int networkId;
        long timeNow = System.currentTimeMillis();
        List<Integer> listNetworkId = new ArrayList<>();
        for (int i = 0; i < listReceiver.size(); i++) {
            OmniCfgReceiver receiver = listReceiver.get(i);
            StringBuilder sb = new StringBuilder("");

            // only query devices waiting for a connection result or without a Wi-Fi status
            if ((!receiver.isConfig() || receiver.isConnect()) && receiver.isHaveWifiStatus()) {
                continue;
            }

            // the device is no response.
            if (receiver.isNoResponse()) {
                continue;
            }

            // The first query records a start time. A device still unanswered after
            // WAIT_DEVICE_RESPONSE ms is marked as not responding and is left out of later rounds.
            if (receiver.getStartGetStatusTime() == -1) {
                receiver.setStartGetStatusTime(timeNow);
            } else {
                if ((timeNow - receiver.getStartGetStatusTime()) > Constants.Threshold.WAIT_DEVICE_RESPONSE) {
                    DebugMessage.getInstance().debug(
                            "The device doesn't respond within the time(Threshold.WAIT_DEVICE_RESPONSE), MAC = " + receiver.getDeviceMac(),
                            DebugMessage.DEBUG_NORMAL);
                    receiver.setNoResponse(true);
                    continue;
                }
            }

            // Seq.
            sb.append(String.format("", receiver.getSeqNum() * 4));

            // Cmd. , check the status of Wi-Fi connection
            sb.append(String.format("", 5));

            // Data.
            ssidAndExistCmd = receiver.getSsidMac();
            sb.append(String.format("", ssidAndExistCmd.length()));
            sb.append(ssidAndExistCmd);

            DebugMessage.getInstance().debug("Probe SSID = " + sb.toString(), DebugMessage.DEBUG_NORMAL);

            // send to SSID by network id
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\"" + sb.toString() + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            WifiConfiguration configured = findConfiguredNetwork(sb.toString());
            if (configured != null) {
                wifiManager.removeNetwork(configured.networkId);
            }
            // Failed additions are skipped; only networks that were added count towards starting
            // the scan.
            networkId = wifiManager.addNetwork(wifiConfiguration);

            // send successfully
            if (networkId != -1) {
                wifiManager.enableNetwork(networkId, false);
                listNetworkId.add(networkId);
            }
        }

        // With nothing to query, or when configStatus has moved on, no scan starts and
        // updateStatus switches to SERVICE, so run() opens a discovery window in the same tick.
        if (listNetworkId.size() != 0 && configStatus == CONFIG_GET_STATUS) {
            bUpdateLock = true;
            wifiManager.startScan();
        } else {
            bUpdateLock = false;
            bUpdatingByProbe = false;
            updateStatus = UPDATE_STATUS_SERVICE;
        }
    }

    /**
     * Queries are only sent in CONFIG_GET_STATUS. In any other state the tick sends nothing and
     * updateStatus stays PROBE, so the next tick tries again.
     */
    private void getAllDeviceStatus() {
        if (configStatus == CONFIG_GET_STATUS) {
            // using Omnicfg to check status
            startProbeAllDeviceStatus();
        }
    }

    /**
     * Every two seconds while bRunning, and only while updating outside direct mode: one-key mode
     * opens an mDNS window on each tick, and otherwise updateStatus picks a status round or a
     * discovery window. The two checks run in order, so a round that switches to SERVICE at once
     * is followed by a discovery start in the same tick.
     */
    @Override
    public void run() {
        while (bRunning) {
            try {
                Thread.sleep(2000L);
                if (bUpdate && !OmniSetting.isInDirectMode()) {
                    if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
                        DebugMessage.getInstance().debug("Send service discovery message",
                                DebugMessage.DEBUG_NORMAL);
                        Message msg = Message.obtain();
                        msg.what = START_SERVICE_DISCOVER;
                        // Discovery starts through the handler, so it runs on the handler's thread
                        // rather than on this one.
                        bonjourHandler.sendMessage(msg);
                        continue;
                    }
                    if (updateStatus == UPDATE_STATUS_PROBE) {
                        bUpdatingByProbe = true;
                        getAllDeviceStatus();
                    }
                    if (updateStatus == UPDATE_STATUS_SERVICE) {
                        Message msg = Message.obtain();
                        msg.what = START_SERVICE_DISCOVER;
                        bonjourHandler.sendMessage(msg);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WifiConfiguration stores text SSIDs in double quotes. A stored value such as "lab" in quotes
     * comes back as lab, and a value without both quotes is returned unchanged.
     */
    private String trimDoubleQuote(String wifiConfig) {
        String prefix = "\"";
        String suffix = "\"";
        if (wifiConfig.startsWith(prefix) && wifiConfig.endsWith(suffix)) {
            return wifiConfig.substring(1, wifiConfig.length() - 1);
        }
        return wifiConfig;
    }

    /**
     * Looks for a saved network with this SSID, comparing against the quoted form in which
     * startProbe and startProbeAllDeviceStatus store it. Returns null when there is none or the
     * list is unavailable.
     */
    private WifiConfiguration findConfiguredNetwork(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) return null;
        for (WifiConfiguration config : existingConfigs) {
            if (config.SSID.equals("\"" + SSID + "\"")) {
                return config;
            }
        }
        return null;
    }

    /**
     * Sends one round of one-key commands. Each device that has not finished gets the command its
     * listStatus entry calls for, and all command networks are added before one scan covers the
     * whole round.
     */
    private void probeAllDevices() {
        clearNetworkId();
        String ssidAndNonce;
        int networkId;
        List<Integer> listNetworkId = new ArrayList<>();
        for (int i = 0; i < listStatus.size(); i++) {
            int status = listStatus.get(i);
            StringBuilder sb = new StringBuilder("");

            // Seq.
            sb.append(String.format("", listReceiver.get(i).getSeqNum() * 4));
            // listStatus picks the command: 3 with a fresh nonce and the device's SSID MAC, 1 with
            // the next Wi-Fi chunk, or 20 with the SSID MAC and device mode. Finished devices get
            // nothing.
            switch (status) {
                case CONFIG_SET_NONCE:
                    sb.append(String.format("", 3));
                    // Data
                    ssidAndNonce = KeyExchange.getInstance().createNonce() + listReceiver.get(i).getSsidMac() + String
                            .format("", i + 1);
                    sb.append(String.format("", ssidAndNonce.length()));
                    sb.append(ssidAndNonce);
                    break;
                case CONFIG_SET_WIFI_INFO:
                    sb.append(String.format("", 1));
                    Integer data_count = listWifiInfoCount.get(i);
                    Integer current_data_idx = listWifiInfoIndex.get(i);
                    // -1 means the payload has not been built yet. It is built once, encrypted
                    // with the device's own key when encryption is on, and split into chunks.
                    if (data_count == -1) {
                        String data = String.format("", mApplySsid.getBytes().length) + String
                                .format("",
                                        mApplyPass.getBytes().length);
                        String ssidAndPass = data + mApplySsid + mApplyPass;
                        byte[] tempKey = listKey.get(i);
                        if (OmniSetting.isDataEncrypt() && tempKey != null) {
                            byte[] tempText = ssidAndPass.getBytes();
                            ssidAndPass = OmniCrypt.getInstance().getCipherText(tempText, tempKey);
                        }

                        data_count = ssidAndPass.length() / Constants.Threshold.CMD_DATA_LENGTH;
                        if ((ssidAndPass.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0) {
                            data_count++;
                        }

                        current_data_idx = 0;
                        listWifiInfoCount.set(i, data_count);
                        listWifiInfoIndex.set(i, current_data_idx);
                        listWifiInfoData.set(i, ssidAndPass);
                    }

                    if (data_count != 0) {
                        String useData;
                        String cipherText = listWifiInfoData.get(i);
                        // The last chunk runs to the end of the payload: with a length of 70, a
                        // chunk size of 32 and index 2, 3 × 32 = 96 exceeds 70, so characters 64
                        // to 69 are sent.
                        if ((current_data_idx + 1) * Constants.Threshold.CMD_DATA_LENGTH > cipherText.length()) {
                            useData = cipherText.substring(current_data_idx * Constants.Threshold.CMD_DATA_LENGTH);
                        } else {
                            useData = cipherText.substring(current_data_idx * Constants.Threshold.CMD_DATA_LENGTH,
                                    Constants.Threshold.CMD_DATA_LENGTH * (current_data_idx + 1));
                        }

                        String omniCryptText = useData + String.format("", i + 1);
                        sb.append(String.format("", omniCryptText.length()));
                        sb.append(omniCryptText);
                    }
                    break;
                case CONFIG_APPLY_WIFI:
                    sb.append(String.format("", 20));
                    String cmd_data = listReceiver.get(i).getSsidMac() + String.format("",
                            OmniSetting.getDeviceMode());
                    sb.append(String.format("", cmd_data.length())).append(cmd_data);
                    break;
                case CONFIG_APPLY_WIFI_FINISH:
                    continue;
                default:
                    continue;
            }

            DebugMessage.getInstance().debug("Probe SSID = " + sb.toString(),
                    DebugMessage.DEBUG_NORMAL);

            // send to SSID by network id
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = "\"" + sb.toString() + "\"";
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // Networks are added as they are built, and the scan below covers them all at once.
            networkId = wifiManager.addNetwork(wifiConfiguration);

            wifiManager.enableNetwork(networkId, false);
            listNetworkId.add(networkId);
        }

        // No scan starts when every device has finished, and bScanLock is only set when one does.
        if (listNetworkId.size() != 0) {
            bScanLock = true;
            wifiManager.startScan();
        }
    }

    /**
     * Clears both lists and switches to CONFIG_APPLY_WIFI_SMRTCFG, in which isHaveDevice queues
     * any unknown device from mDNS or broadcast. JmDNS is created and status updates start, so
     * run() opens an mDNS window on every tick while SmrtCfgSender sends the credentials.
     */
    private void startSmartConfig() {
        listReceiver.clear();
        listReceiverLeaveSniffer.clear();

        configStatus = CONFIG_APPLY_WIFI_SMRTCFG;
        initJmDNS();
        startUpdateDeviceStatus();

        SmrtCfgSender.getInstance().init(wifiManager, mApplySsid, mApplyPass);
        SmrtCfgSender.getInstance().startSender();
    }

    private void stopSmartConfig() {
        // Stops SmrtCfgSender; called when a one-key run is stopped.
        SmrtCfgSender.getInstance().stopSender();
    }

    /**
     * While probing, the same probe is resent until PROBE_DEVICE_PERIOD has passed since
     * probeDeviceTime; after that an mDNS window takes over, and stopServiceDiscovery resends at
     * its end while bProbing is still set. A pure station apply stops resending after
     * APPLY_RETRY_COUNT tries: the target is marked configured and its MAC saved, so the window
     * can report success when the device shows up.
     */
    private void restartProbe() {
        if (configStatus == CONFIG_PROBE_DEVICE) {
            long useTime = System.currentTimeMillis() - probeDeviceTime;
            if (useTime > Constants.Threshold.PROBE_DEVICE_PERIOD) {
                startServiceDiscovery();
                return;
            }
        } else if (configStatus == CONFIG_APPLY_WIFI && OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE) {
            retryCount++;
            if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT) {
                listReceiver.get(itemIndex).setConfig(true);
                applyTargetMac = listReceiver.get(itemIndex).getDeviceMac();
                startServiceDiscovery();
                return;
            }
        }

        // bRestart stops startProbe from appending the suffixes that mData already holds.
        bRestart = true;
        startProbe(mCmdId, mData);
    }

    /**
     * Within SEARCH_LEAVE_SNIFFER_DEVICE_TIME of the start, the probe is resent. After that,
     * devices already configured or connected are dropped. An empty list restarts the search
     * window, and any remaining devices get a new common sequence number and enter configuration.
     */
    private void restartProbeLeaveSniffer() {
        long useTime = System.currentTimeMillis() - probeDeviceTime;
        if (useTime < Constants.Threshold.SEARCH_LEAVE_SNIFFER_DEVICE_TIME) {
            DebugMessage.getInstance().debug("Finding device in one-key config mode,..",
                    DebugMessage.DEBUG_NORMAL);
            bRestart = true;
            startProbe(mCmdId, mData);
        } else {
            // delete the device is in connecting or has connected to Wi-Fi.
            for (int i = 0; i < listReceiver.size(); i++) {
                OmniCfgReceiver r = listReceiver.get(i);
                if (r.isConfig() || r.isConnect()) {
                    // The index steps back after each removal, so the element shifted into its
                    // place is checked too.
                    listReceiver.remove(i);
                    i--;
                }
            }

            if (listReceiver.size() == 0) {
                // The reset start time makes the recursive call take the resend branch, so the
                // recursion is only one level deep.
                probeDeviceTime = System.currentTimeMillis();
                restartProbeLeaveSniffer();
            } else {
                // This runs with configStatus still CONFIG_PROBE_DEVICE, so the global number
                // advances before it is copied to every device.
                plusSeqNum();
                setSeqNumForEachDevice();
                configStatus = CONFIG_APPLY_WIFI_START;
                startConfigAllDevices();
            }
        }
    }

    /**
     * Prepares the per-device lists, aligned by index with listReceiver. Each device starts at
     * CONFIG_SET_NONCE, with a key slot that the nonce step fills, an unbuilt payload (-1) and no
     * chunk index. The nonce random is reset and retryCount cleared before the first round.
     */
    private void startConfigAllDevices() {
        DebugMessage.getInstance().debug("start config all devices, device num = " + listReceiver.size(), DebugMessage.DEBUG_NORMAL);
        if (listReceiver.size() == 0) {
            return;
        }

        listKey.clear();
        listWifiInfoCount.clear();
        listWifiInfoIndex.clear();
        listWifiInfoData.clear();
        for (int i = 0; i < listReceiver.size(); i++) {
            // listStatus is appended to rather than cleared here; oneKeyConfiguration clears it at
            // the start of each run.
            listStatus.add(CONFIG_SET_NONCE);
            listKey.add(new byte[4]);
            listWifiInfoCount.add(-1);
            listWifiInfoIndex.add(-1);
            listWifiInfoData.add("");
        }

        KeyExchange.getInstance().resetRandnum();
        retryCount = 0;
        probeAllDevices();
    }

    /**
     * Ends a discovery window. It pushes the list in one-key mode or when a device was refreshed,
     * removes the listener, and then resumes the step in configStatus: a new one-key round, a
     * resend of the probe or apply command, success when the apply target was seen, or a return to
     * status queries.
     */
    private void stopServiceDiscovery() {
        if (OmniSetting.IS_NEED_LEAVE_SNIFFER || bUpdateDeviceList) {
            updateDeviceList();
            bUpdateDeviceList = false;
        }
        if (bFindService) {
            if (jmDNS != null) {
                if (serviceListener != null) {
                    jmDNS.removeServiceListener(SERVICE_TYPE, serviceListener);
                    bFindService = false;
                }
            }
        }

        if (configStatus == CONFIG_APPLY_WIFI_START) {
            retryCount = 0;
            probeAllDevices();
        } else if (bProbing && configStatus == CONFIG_PROBE_DEVICE) {
            bRestart = true;
            startProbe(mCmdId, mData);
        } else if (bProbing && configStatus == CONFIG_APPLY_WIFI) {
            // If the target was not seen during the window, the apply is resent from scratch, with
            // retryCount reset so restartProbe's limit applies again.
            if (!bFindMatch) {
                retryCount = 0;
                bRestart = true;
                startProbe(mCmdId, mData);
            }else {
                applyWifiConfigSuccess();
            }
        } else if (configStatus == CONFIG_GET_STATUS) {
            // The next run() tick sends status queries again.
            updateStatus = UPDATE_STATUS_PROBE;
        }
    }

    private void applyWifiConfigSuccess() {
        // Needs jmDNS to be set, as it is after initJmDNS, because clearAllInfo is called on it
        // before success is reported.
        bProbing = false;
        jmDNS.clearAllInfo();
        callback.onApplyWifiConfigSuccess();
    }

    private void getDeviceAddressSuccess(String address) {
        bProbing = false;
        callback.onGetDeviceAddressSuccess(address);
    }

    private void getWifiStatusSuccess(int wifiStatus) {
        // The raw status is turned into its name through WIFI_STATUS_MAP.
        bProbing = false;
        callback.onGetDeviceStatusSuccess(WIFI_STATUS_MAP.get(wifiStatus));
    }

    private void setDevicePassSuccess() {
        // Called for each acknowledged chunk. The next chunk is cut exactly as in
        // setWifiInfoSuccess until the count reaches 0; only then is the busy flag released and
        // success reported.
        setDevicePassCount--;
        setDevicePassIndex++;
        if (setDevicePassCount != 0) {
            String tmpStr;
            if ((setDevicePassIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > setDevicePassData.length()) {
                tmpStr = setDevicePassData.substring(setDevicePassIndex * Constants.Threshold.CMD_DATA_LENGTH);
            } else {
                tmpStr = setDevicePassData.substring(setDevicePassIndex * Constants.Threshold.CMD_DATA_LENGTH,
                        Constants.Threshold.CMD_DATA_LENGTH * (setDevicePassIndex + 1));
            }
            startProbe(6, tmpStr);
        } else {
            bProbing = false;
            callback.onSetDevicePassSuccess();
        }
    }

    private void setChangePassSuccess() {
        // Same chunk stepping as setDevicePassSuccess, ending in onSetChangePassSuccess.
        setDevicePassCount--;
        setDevicePassIndex++;
        if (setDevicePassCount != 0) {
            String tmpStr;
            if ((setDevicePassIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > setDevicePassData.length()) {
                tmpStr = setDevicePassData.substring(setDevicePassIndex * Constants.Threshold.CMD_DATA_LENGTH);
            } else {
                tmpStr = setDevicePassData.substring(setDevicePassIndex * Constants.Threshold.CMD_DATA_LENGTH,
                        Constants.Threshold.CMD_DATA_LENGTH * (setDevicePassIndex + 1));
            }
            startProbe(6, tmpStr);
        } else {
            bProbing = false;
            callback.onSetChangePassSuccess();
        }
    }

    private void authDevicePassSuccess() {
        bProbing = false;
        callback.onAuthDevicePassSuccess();
    }

    private void changeDevicePassSuccess() {
        bProbing = false;
        callback.onChangeDevicePassSuccess();
    }

    private void setWifiInfoSuccess() {
        // Each acknowledged chunk lowers the count and moves the index on. With 3 chunks of 32
        // over 70 characters, index 1 takes characters 32 to 63 and index 2 takes the rest, after
        // which the count reaches 0 and success is reported.
        setWifiInfoCount--;
        setWifiInfoIndex++;
        if (setWifiInfoCount != 0) {
            String tmpStr;
            if ((setWifiInfoIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > setWifiInfoData.length()) {
                tmpStr = setWifiInfoData.substring(setWifiInfoIndex * Constants.Threshold.CMD_DATA_LENGTH);
            } else {
                tmpStr = setWifiInfoData.substring(setWifiInfoIndex * Constants.Threshold.CMD_DATA_LENGTH,
                        Constants.Threshold.CMD_DATA_LENGTH * (setWifiInfoIndex + 1));
            }
            startProbe(1, tmpStr);
        } else {
            bProbing = false;
            callback.onSetWifiInfoSuccess();
        }
    }

    /**
     * With encryption on, the key comes from the nonce scanned during probing if there is one,
     * otherwise from the nonce in the last matched answer; the key then serves setWifiInfo,
     * setDevicePass and setChangePass. Whether a password must be authenticated is read from the
     * last matched answer.
     */
    private void setNonceSuccess() {
        bProbing = false;

        if (OmniSetting.isDataEncrypt()) {
            int deviceNonce = listReceiver.get(itemIndex).getScanNonce();
            if (deviceNonce == 0){
                deviceNonce = omniCfgReceiver.getDeviceNonce();
            }
            DebugMessage.getInstance().debug("Device Nonce = " + String.format("", deviceNonce), DebugMessage.DEBUG_NORMAL);
            key = KeyExchange.getInstance().generateKey(deviceNonce);
        }
        callback.onSetNonceSuccess(nonceType, this.omniCfgReceiver.isNeedAuthPass());
    }

    /**
     * One entry per device in listReceiver, at the same index: the one-key step, the derived key,
     * chunks left, the chunk index and the built payload.
     */
    private ArrayList<Integer> listStatus = new ArrayList<>();
    private ArrayList<byte[]> listKey = new ArrayList<>();
    private ArrayList<Integer> listWifiInfoCount = new ArrayList<>();
    private ArrayList<Integer> listWifiInfoIndex = new ArrayList<>();
    private ArrayList<String> listWifiInfoData = new ArrayList<>();

    /**
     * Removes one device from every aligned list. remove(int) on these lists removes by position,
     * not by value, which keeps the Integer lists in step.
     */
    private void removeListReceiverItem(int position) {
        try {
            listReceiver.remove(position);
            listStatus.remove(position);
            listKey.remove(position);
            listWifiInfoCount.remove(position);
            listWifiInfoIndex.remove(position);
            listWifiInfoData.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopProbingNeedLeaveSniffer(boolean showMessage) {
        // Ends a one-key run and returns to status updates. The error text follows the first
        // device's step. With no device entries the status stays -1, which is CONFIG_NONE, so the
        // message reads No device found with error code -1.
        configStatus = CONFIG_NONE;
        startUpdateDeviceStatus();
        stopSmartConfig();
        if (showMessage) {
            int status = -1;
            if (listStatus.size() > 0) {
                status = listStatus.get(0);
            }

            String errMsg;
            switch (status) {
                case CONFIG_NONE:
                    errMsg = "No device found";
                    break;
                case CONFIG_SET_NONCE:
                case CONFIG_SET_WIFI_INFO:
                case CONFIG_APPLY_WIFI:
                    errMsg = "Device unresponsive";
                    break;
                case CONFIG_APPLY_WIFI_FINISH:
                    errMsg = "Device connect to Wi-Fi failed";
                    break;
                default:
                    errMsg = "Unknown error";
                    break;
            }
            errMsg += ", error code = " + status;
            callback.onConfigAllDevicesFailed(errMsg);
        }
    }

    private void stopProbingWithSingleDevice(boolean showMessage) {
        // While probing, the discovery window is closed and the collected list, or a failure, is
        // reported; bProbing is already false, so stopServiceDiscovery does not resend. Otherwise,
        // when a message is wanted, the target device is marked as not responding, which
        // startProbeAllDeviceStatus then skips.
        if (configStatus == CONFIG_PROBE_DEVICE) {
            stopServiceDiscovery();
            if (listReceiver.size() > 0) {
                getProbeDeviceSuccess();
            } else {
                getProbeDeviceFailed();
            }
        } else if (showMessage) {
            OmniCfgReceiver curReceiver = listReceiver.get(itemIndex);
            if (curReceiver != null) {
                curReceiver.setNoResponse(true);
            }
        }
    }

    private void stopProbingInDirectMode(boolean showMessage) {
        // A request already in flight still completes, but no follow-up request is sent after it.
        bDirectConfiguring = false;
        if (showMessage) {
            callback.onConfigInDirectModeFailed("Configure Timeout !!");
        }
    }

    private void getProbeDeviceFailed() {
        // targetMac is cleared so that later targeted answers cannot match the previous device.
        bProbing = false;
        targetMac = "";
        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            callback.onGetProbeInfoFailed();
        }
    }

    private void getProbeDeviceSuccess() {
        bProbing = false;

        // update seq number for next to used
        setSeqNumForEachDevice();
        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            callback.onGetProbeInfoSuccess(listReceiver);
        }
    }

    private void showStartLibraryFailDialog(Activity activity) {
        // The click listener is attached after show(), because AlertDialog.getButton returns null
        // until the dialog has been shown; the listener only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Warning");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm", null);
        builder.setMessage("Current build sdk version is under VERSION_CODES.JELLY_BEAN(api level 16)." +
                "\nException may occur during execution of OmniConfig library.");
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
