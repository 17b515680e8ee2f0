/*
 * Main screen around the device search fragment. It receives the fragment's callbacks to show a
 * countdown dialog, warnings and found-device counts, and opens the device page once an IP address
 * is reported. onCreate registers a connectivity receiver that lives until onDestroy, pushes
 * timeouts into Constants.Threshold and asks for runtime permissions. onResume reloads
 * OmniSetting's static settings from stored JSON or from UserConfig and, on Wi-Fi, resumes
 * searching and registers the supplicant and network receivers that onPause unregisters. A
 * requested step is stored in mActStep by goToStep and runs only after the location permission and
 * location-service gates pass.
 */
package com.belritro.xiaobo.ui.main.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.service.CoreService;
import com.belritro.xiaobo.service.MusicServices;
import com.belritro.xiaobo.ui.main.fragment.SearchFragment;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;
import com.belritro.xiaobo.util.ToastUtils;
import com.belritro.xiaobo.widget.dialog.ConfigFailedDialog;
import com.belritro.xiaobo.widget.dialog.ItemListDialog;
import com.belritro.xiaobo.widget.listener.ItemClickListener;
import com.seltalin.omnicfglib.callback.CountdownFinishListener;
import com.seltalin.omnicfglib.common.AppBlocklist;
import com.seltalin.omnicfglib.common.ErrorMessages;
import com.seltalin.omnicfglib.common.PackageCodeLoader;
import com.seltalin.omnicfglib.common.TimeoutConfig;
import com.seltalin.omnicfglib.common.UserConfig;
import com.seltalin.omnicfglib.utils.CountDownDialog.CountDownView;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;
import com.seltalin.omnicfgprivatelib.utils.OmniCrypt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements SearchFragment's callback set, the countdown view's finish listener and
 * EasyPermissions' result callbacks, so most public methods here are driven by those collaborators
 * rather than by this class.
 */
public class MainActivity extends AppCompatActivity implements
		CountdownFinishListener, EasyPermissions.PermissionCallbacks,
		SearchFragment.SearchCallback {
	/**
	 * Attached to the action bar's custom view in setupActionBar; it only forwards events to
	 * gestureDetector.
	 */
	private View.OnTouchListener mSwipeListener;
	private GestureDetector gestureDetector;
	private AlertDialog mWarningDialog;
	private View mSearchLayout;
	private SearchFragment mSearchFragment;
	/**
	 * Default settings source, used by loadSettingsFromConfig when no stored settings match the
	 * current app version.
	 */
	UserConfig mVendorConfig;
	/**
	 * At most one countdown dialog is shown at a time; showProgress returns early while this one
	 * is showing.
	 */
	private AlertDialog mCountdownDialog;
	private AlertDialog mConnDialog;
	private AlertDialog mGpsDialog;
	private CountDownView mCountdownView;
	private String mCountDownTitle;
	/**
	 * Created in initHandler; receives message 0 from onCountdownFinished and ends probing on the
	 * main thread.
	 */
	private CountdownHandler mHandler;
	private TextView mCountdownText;
	/**
	 * Runs while the supplicant is obtaining an address in direct mode. It is cancelled when
	 * authentication restarts, when connectToDevice gets an address, in dismissProgress and in
	 * onDestroy.
	 */
	private CountDownTimer mObtainIpTimer;

	/**
	 * Hidden gesture state: two left swipes, then two right swipes, then a double tap, calls
	 * toggleDebugInfo.
	 */
	private int mLeftSwipeCount;
	private int mRightSwipeCount;
	private View rlRemindbar;
	private ImageView imgRemind;
	private TextView tvRemind;
	private Context mMainContext = this;
	
	private View mFrameLayout;
	private ExpandableListView mMenuList;
	private TextView mMenuHelp;

	/**
	 * Step picked by goToStep and run by runPendingAction: 0 search, 1 Wi-Fi setting dialog, 2
	 * direct-mode search.
	 */
	private int mActStep;
	/**
	 * Network IDs of saved Wi-Fi configurations whose SSID differs from the current one; rebuilt
	 * on each isWifiConnected call.
	 */
	private ArrayList<Integer> mOtherIds = new ArrayList<Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		View topLayout = findViewById(R.id.top_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			topLayout.setElevation(16.0f);
		}
		// mConnectedFilter is a field initialized at declaration, so it already exists here. This
		// receiver stays registered across pause and resume until onDestroy.
		mConnectedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mWifiConnectedReceiver, mConnectedFilter);
		mVendorConfig = new UserConfig();

		// Resets the shared UPnP service and the DLNA-ready flag; onRestart repeats the same
		// reset.
		MyApplication.upnpService = null;
		
		PreferenceStore.putPreference("dlna_server_prepared", false);
		clearSharedPreferencesKeys();
		// Views and the fragment are looked up before requestRuntimePermissions, which may call
		// mSearchFragment.doSearch right away.
		initViews();
		// Thresholds are applied before any countdown or search can read them.
		initHandler();
		requestRuntimePermissions();
		MyApplication.getInstance().initBugly();

		ErrorMessages.getInstance().loadMessages(this);
		PackageCodeLoader.loadCodes(getPackageName());
		
		AppBlocklist.populate();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		unregisterReceiver(mWifiConnectedReceiver);
		dismissDialogs();
		if (mObtainIpTimer != null) {
			mObtainIpTimer.cancel();
		}
	}

	private void dismissDialogs() {
		dismissConnectDialog();
		dismissWarningDialog();
		dismissGpsDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissDialogs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissDialogs();
		if (mSearchFragment != null) {
			mSearchFragment.suspendSearch();
		}
		// Both receivers are registered together in onResume and only when Wi-Fi looked connected,
		// so either both are registered or neither. In the latter case the first call throws
		// IllegalArgumentException, which is caught here.
		try {
			unregisterReceiver(mReceiver);
			unregisterReceiver(mNetworkReceiver);

		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Any value other than View.VISIBLE leaves the search layout invisible (see
        // setSearchVisible).
        setSearchVisible(View.VISIBLE);

		// Settings, including probe vendor and product IDs, are restored before the search resumes
		// below.
		restoreSettingsFromPrefs();

		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// isWifiConnected also refreshes mOtherIds as a side effect.
		if (isWifiConnected() ){
			mSearchFragment.resumeSearch();
			IntentFilter supplicantIntentFilter = new IntentFilter();
			supplicantIntentFilter
					.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

			registerReceiver(mReceiver, supplicantIntentFilter);
			IntentFilter networkIntentFilter = new IntentFilter();
			networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			registerReceiver(mNetworkReceiver, networkIntentFilter);
		}
	}

	@Override
	public void onBackPressed() {
		setSearchVisible(View.VISIBLE);
		super.onBackPressed();
	}

	private void initHandler() {
		// Copies each TimeoutConfig value into the matching Constants.Threshold setter, then
		// creates the handler.
		applyThresholds();
		mHandler = new CountdownHandler(this);
	}
	
	private void applyThresholds(){
		TimeoutConfig tc = new TimeoutConfig();
		Constants.Threshold.setSearchDeviceTime(tc.getSearchDeviceTime());
		Constants.Threshold.setGetDeviceIpTime(tc.getDeviceIpTime());
		Constants.Threshold.setTotalApplyTime(tc.getTotalApplyTime());
		Constants.Threshold.setScreenOffTimeout(tc.getScreenOffTimeout());
		Constants.Threshold.setCmdDataLength(tc.getCmdDataLength());
		Constants.Threshold.setApplyRetryCount(tc.getApplyRetryCount());
		Constants.Threshold.setProbeMinIntervalTime(tc.getProbeMinIntervalTime());
		Constants.Threshold.setApplyMinIntervalTime(tc.getApplyMinIntervalTime());
		Constants.Threshold.setProbeDevicePeriod(tc.getProbeDevicePeriod());
		Constants.Threshold.setServiceDiscoverPeriod(tc.getServiceDiscoverPeriod());
		Constants.Threshold.setUpdateTimeoutPeriod(tc.getUpdateTimeoutPeriod());
		Constants.Threshold.setWaitDeviceResponse(tc.getWaitDeviceResponse());
		Constants.Threshold.setConnectOnlyApModeTime(tc.getConnectOnlyApModeTime());
		Constants.Threshold.setObtainIpWaitTime(tc.getObtainIpWaitTime());
	}

	private void dismissWarningDialog() {
		if (mWarningDialog != null) {
			mWarningDialog.dismiss();
		}
	}

	private void dismissConnectDialog() {
		if (mConnDialog != null) {
			mConnDialog.dismiss();
		}
	}

	/**
	 * Mode 0 starts a search, 1 shows the Wi-Fi setting dialog and 2 searches in direct mode. Any
	 * other value, or a missing fragment, does nothing.
	 */
	private void runPendingAction() {

		if (mSearchFragment != null) {
			switch (mActStep) {
			case 0:
				mSearchFragment.doSearch();
				break;
			case 1:
				mSearchFragment.showWifiSettingDialog();
				break;
			case 2:
				mSearchFragment.doSearchInDirectMode();
				break;
			}
		}
	}

	/**
	 * Gate chain before a pending step runs: location permission first, then location service,
	 * then the step chosen by goToStep. A location permission granted goes through
	 * onRequestPermissionsResult to onPermissionsGranted, which comes back here.
	 */
	private void checkLocationPermission() {
		// Only the coarse permission is checked, although requestLocationPermission asks for both
		// coarse and fine.
		int permission = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
		} else if (!isLocationEnabled()) {
			showGpsDialog();
		} else {
			runPendingAction();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		// initGestures must run before setupActionBar, which attaches mSwipeListener; in the
		// reverse order the action bar view would get a null listener.
		findViews();
		initGestures();
		setupActionBar();
		applyKeepScreenOn();
		// The fragment is looked up only when a support action bar exists; otherwise mSearchLayout
		// and mSearchFragment stay null.
		initSearchFragment();

	}

    private void setSearchVisible(int visibility) {
        // The layout is made invisible first, so GONE and INVISIBLE both end as INVISIBLE and only
        // VISIBLE shows it.
        mSearchLayout.setVisibility(View.INVISIBLE);
        switch (visibility) {
            case View.VISIBLE:
                mSearchLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

	private void initSearchFragment() {
		ActionBar myActionBar = getSupportActionBar();
		if (myActionBar != null){
			mSearchLayout = findViewById(R.id.search_fragment);
			mSearchFragment = (SearchFragment) getSupportFragmentManager()
					.findFragmentById(R.id.search_fragment);
		}
	}


	public void requestRuntimePermissions() {

		// Below Android M nothing is requested and no search is started from here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.RECORD_AUDIO};
						// Android M Permission check 
				if (EasyPermissions.hasPermissions(MainActivity.this, perms)) {
					Logger.e("已获取权限");
					mSearchFragment.doSearch();
				} else {// Do not have permission 
					// Ask for them 
					EasyPermissions.requestPermissions(this,
							getString(R.string.need_permissions), 0, perms);
				}

			}

	}

	private void requestStoragePermission() {
		// Request code 2; onPermissionsGranted treats it like any code other than 1 and starts a
		// search.
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
	}

	private void requestLocationPermission() {
		// Request code 1 sends a grant back into checkLocationPermission through
		// onPermissionsGranted.
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION }, 1);
	}

	private void initGestures() {
		gestureDetector = new GestureDetector(this, new GestureListener());
		// GestureListener.onDown returns true, so the detector claims each down event and the view
		// keeps getting the rest of the gesture, which fling and double-tap detection need.
		mSwipeListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setupActionBar() {
		ActionBar myActionBar = getSupportActionBar();
		if (myActionBar != null) {
			myActionBar.hide();
			myActionBar.setDisplayShowHomeEnabled(false);
			myActionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.main_actionbar,
					new LinearLayout(this), false);
			myActionBar.setCustomView(customView);
			myActionBar.setDisplayShowCustomEnabled(true);
			// The custom bar view is the only view given the swipe listener, so the hidden debug
			// gesture is read only from there.
			customView.setOnTouchListener(mSwipeListener);
		}

	}

	private void findViews() {
		mMenuHelp = (TextView) findViewById(R.id.help);
		rlRemindbar = findViewById(R.id.remindBar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&& rlRemindbar != null){
			rlRemindbar.setElevation(4.0f);
		}
		imgRemind = (ImageView) findViewById(R.id.imgRemind);
		tvRemind= (TextView) findViewById(R.id.tvRemind);
		mFrameLayout = findViewById(R.id.frame_layout);
		mMenuHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help link opens the configuration-failed help dialog, created with argument
				// 0.
				new ConfigFailedDialog.ConfigFailedBuilder(mMainContext).create(0).show();
			}
		});

		rlRemindbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the "not connected" bar sends the user to the system Wi-Fi settings.
				openWifiSettings();
			}
		});
	}



	/**
	 * Only vendor IDs 0 and 65535 override the login name; any other ID keeps the name UserConfig
	 * already holds. It reads OmniSetting's vendor ID, so it must run after setVendorId.
	 */
	private void applyVendorLogin() {
		switch (OmniSetting.getVendorId()) {
		case 0:
			mVendorConfig.setLoginName("admin");
			break;
		case 65535:
			mVendorConfig.setLoginName("vendor_user");
			break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Repeats onCreate's reset of the shared UPnP state and cached device and playback keys,
		// then starts a new search.
		MyApplication.upnpService = null;
		PreferenceStore.putPreference("dlna_server_prepared",false);
		com.belritro.xiaobo.util.Logger.logError("MainActivity", "onRestart clearSharedPreferencesKey() before: "+PreferenceStore.getAllPreferences());
		clearSharedPreferencesKeys();
		mSearchFragment.doSearch();
		com.belritro.xiaobo.util.Logger.logError("MainActivity", "onRestart clearSharedPreferencesKey() after: "+PreferenceStore.getAllPreferences());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down is consumed here and shows an exit dialog instead of the default back
		// handling; other keys go to the superclass.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Cached device and playback keys are cleared as soon as the dialog opens, even if the
			// user does not exit.
			clearSharedPreferencesKeys();
			final String[] items = {"退出小播"};
			final ItemListDialog dialog = new ItemListDialog(mMainContext, items, mMenuList);
			dialog.cancelable(false).show();
			dialog.setOnItemClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog has a single item. Choosing it stops CoreService and
					// MusicServices, then closes the dialog and the activity.
					switch (items[position]) {
					case "退出小播":
						Intent coreIntent = new Intent(MyApplication.getAppContext(), CoreService.class);
						stopService(coreIntent);
						Intent musicIntent = new Intent(MyApplication.getAppContext(), MusicServices.class);
						stopService(musicIntent);
						dialog.dismiss();
						finish();
						break;
					default:
						break;
					}
				}
			});
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Acts only while both the global direct-mode setting and the fragment's direct-mode session
	 * are active; otherwise supplicant changes are ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (!OmniSetting.isInDirectMode() || mSearchFragment == null) {
				return;
			}
			if (mSearchFragment == null || !mSearchFragment.isDirectModeActive()) {
				return;
			}
			SupplicantState supplicantState = intent
					.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			DetailedState state = WifiInfo.getDetailedStateOf(supplicantState);
			// A new authentication round cancels any pending wait for an address.
			if (state == DetailedState.AUTHENTICATING) {
				if (mObtainIpTimer != null) {
					mObtainIpTimer.cancel();
				}
			}
			if (state == DetailedState.OBTAINING_IPADDR) {
				if (mObtainIpTimer != null) {
					mObtainIpTimer.cancel();
				}
				// Tick interval equals the duration, so the timer works as a single delay before
				// onFinish.
				mObtainIpTimer = new CountDownTimer(
						Constants.Threshold.OBTAIN_IP_WAIT_TIME,
						Constants.Threshold.OBTAIN_IP_WAIT_TIME) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// Reports a failure only if direct mode is still active when the wait
						// ends; the warning is cancellable and does not finish the activity.
						if (mSearchFragment.isDirectModeActive()) {
							mSearchFragment.handleApConnectFailed(false);
							showWarningDialog(
									getString(R.string.supplicant_get_ip_error),
									false, true);
						}

					}
				};
				mObtainIpTimer.start();
			}
			// IDLE counts as a failed connection; the return skips the supplicant error check
			// below.
			if (state == DetailedState.IDLE) {
				mSearchFragment.handleApConnectFailed(false);
				showWarningDialog(getString(R.string.can_not_connect_ap),
						false, true);
				return;
			}
			// A missing error extra yields -1; only ERROR_AUTHENTICATING is reported.
			int error = intent.getIntExtra(
					WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
			if (error == WifiManager.ERROR_AUTHENTICATING) { 
																		
				mSearchFragment.handleApConnectFailed(false);
				showWarningDialog(getString(R.string.supplicant_auth_error),
						false, true);
			}
		}
	};
	/**
	 * On each connectivity change during an active direct-mode session, asks the fragment to
	 * recheck its link to the device's access point.
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			if (!OmniSetting.isInDirectMode() || mSearchFragment == null
					|| !mSearchFragment.isDirectModeActive()) {
				return;
			}
			mSearchFragment.checkDeviceApConnection();
		}
	};

	@Override
	public void showAlert(String message, boolean finishOnClose,
			boolean cancelable) {
		// Fragment alerts reuse the warning dialog; finishOnClose makes its confirm button finish
		// the activity.
		showWarningDialog(message, finishOnClose, cancelable);
	}

	private void showWarningDialog(String message, final boolean finishOnClose,
			boolean isCancelable) {
		AlertDialog.Builder warningDialogBuild = new AlertDialog.Builder(this);
		warningDialogBuild.setTitle(getString(R.string.warning));
		warningDialogBuild.setMessage(message);
		warningDialogBuild.setCancelable(isCancelable);
		warningDialogBuild.setNeutralButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishOnClose) {
							finish();
						}
					}
				});
		// Only the latest warning is kept, so dismissWarningDialog can close just that one.
		mWarningDialog = warningDialogBuild.create();

		mWarningDialog.show();
	}

    /**
     * Removes the cached device identity and playback-state keys and logs the whole store before
     * and after. Called from onCreate, onRestart and the back key.
     */
    private void clearSharedPreferencesKeys() {
		Logger.e("clearSharedPreferencesKey() before: \n" + PreferenceStore.getAllPreferences());
    	PreferenceStore.removePreference("device_mac");
    	PreferenceStore.removePreference("device_show_change_mac");
    	PreferenceStore.removePreference("device_name");
    	PreferenceStore.removePreference("device_address");
    	PreferenceStore.removePreference("device_version");
    	PreferenceStore.removePreference("device_imei");

		PreferenceStore.removePreference("play_state");
		PreferenceStore.removePreference("play_track_title");
		PreferenceStore.removePreference("play_track_cover");
		PreferenceStore.removePreference("play_nick");
		PreferenceStore.removePreference("play_url");
		PreferenceStore.removePreference("play_list_size");
		PreferenceStore.removePreference("play_time");
		PreferenceStore.removePreference("play_album_id");
    	PreferenceStore.removePreference("play_position");
		PreferenceStore.removePreference("source");
		PreferenceStore.removePreference("source_type");
		PreferenceStore.removePreference("play_all_time");
		PreferenceStore.removePreference("play_percent");
		PreferenceStore.removePreference("play_page");
		PreferenceStore.removePreference("update_state");

		Logger.e("clearSharedPreferencesKey after: \n" + PreferenceStore.getAllPreferences());
	}

	 
	@Override
	public void connectToDevice(String ipAddress, String userName, String userPass) {
		// An address has arrived, so the obtain-IP timeout is no longer needed.
		if (mObtainIpTimer != null) {
			mObtainIpTimer.cancel();
			mObtainIpTimer = null;
		}
		// Every slash is removed, so a value like "/a.b.c.d" becomes "a.b.c.d".
		if (ipAddress.contains("/")){
			ipAddress = ipAddress.replace("/", "");
		}
		// The all-zero and broadcast addresses are rejected with a toast; any other string is
		// stored as device_address and PrimaryActivity is started with request code 5.
		if (!ipAddress.equals("0.0.0.0") && !ipAddress.equals("255.255.255.255")) {
			PreferenceStore.putPreference("device_address",ipAddress);
			Intent intent = new Intent(this, PrimaryActivity.class);
			startActivityForResult(intent, 5);
		} else {
			ToastUtils.showLongToast(this, "无法获取设备IP地址\n请将设备重新配网或重新搜索设备");
		}
	}

	@Override
	public void goToStep(final int mode) {
		// The step is stored first because the gate may finish later, after a permission result or
		// the GPS dialog.
		mActStep = mode;
		checkLocationPermission();
	}

	@Override
	public void onCountdownFinished() {
		// Goes through the handler so endProbing runs as a queued main-thread message, whether the
		// caller is the countdown view or the Wi-Fi receiver.
		Message msg = Message.obtain();
		msg.what = 0;
		mHandler.sendMessage(msg);
	}

	@Override
	public void showMessage(String message) {
		// Does nothing until showProgress has created the countdown text.
		if (mCountdownText != null) {
			mCountdownText.append(message);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public void showProgress(String message, int countDown, boolean disableBackground) {
		// A second call while the dialog is showing is ignored, including its message and
		// countdown length.
		if ((mCountdownDialog != null) && (mCountdownDialog.isShowing()))
			return;
		// The screen stays on while the countdown runs; dismissProgress restores the flag from
		// settings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View countdownDialog = View.inflate(this, R.layout.dialog_countdown,
				null);
		ImageView btnCancel = (ImageView) countdownDialog.findViewById(R.id.cancel);

		builder.setView(countdownDialog);
		builder.setCancelable(false);
		mCountdownDialog = builder.create();

		if (disableBackground) {
			WindowManager.LayoutParams lp = mCountdownDialog.getWindow()
					.getAttributes();
			// disableBackground makes the dialog window slightly transparent (alpha 0.9).
			lp.alpha = 0.9f;
			mCountdownDialog.getWindow().setAttributes(lp);
		}
		mCountdownDialog.show();
		// Views inside an AlertDialog are found only after show() has built its content, so these
		// lookups follow show().
		mCountdownText = (TextView) mCountdownDialog
				.findViewById(R.id.countdown_text);
		mCountdownText.setText(message);
		mCountdownView = (CountDownView) mCountdownDialog
				.findViewById(R.id.countdown_view);
		// This activity is the finish listener, so the countdown ending calls onCountdownFinished,
		// which ends probing with true.
		mCountdownView.start(countDown, this);
		// Kept so onDeviceFound can rebuild the text as title plus count.
		mCountDownTitle = message;
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A user cancel ends probing with false, unlike the timeout path, which passes
				// true.
				mSearchFragment.endProbing(false);
				mSearchFragment.stopUpdateThread();
			}
		});
	}

	@Override
	public void dismissProgress() {
		// Does nothing unless the countdown dialog is showing.
		if ((this.mCountdownDialog != null)
				&& (this.mCountdownDialog.isShowing())) {
			this.mCountdownView.cancel();
			this.mCountdownDialog.dismiss();

			applyKeepScreenOn();
			if (mObtainIpTimer != null) {
				mObtainIpTimer.cancel();
				mObtainIpTimer = null;
			}
		}

	}

	@Override
	public void resumeProbing() {

		// Re-measures the countdown view; it does nothing before the first showProgress.
		if (mCountdownView != null) {
		mCountdownView.getViewSize();
		mCountdownView.updateBounds();
		mCountdownView.updateMeasuredSize();
		}

	}

	@Override
	public void onDeviceFound(int count) {
		if (mCountdownText != null) {
			String text;
			// With title "T" and count 3 the text becomes "T 3个设备被发现..."; with count 0 it becomes
			// "T...".
			text = count > 0 ? String.format(" %d个%s被发现", count, "设备") : "";
			text = mCountDownTitle + text + "...";
			mCountdownText.setText(text);
		}

	}

	 
	/**
	 * Holds the activity only weakly, so a queued message does not keep a destroyed activity
	 * alive; after collection the message is dropped.
	 */
	private static class CountdownHandler extends Handler {
		private final WeakReference<MainActivity> mActivity;

		CountdownHandler(MainActivity activity) {
			this.mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = this.mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// Message 0 ends probing with true and stops the update thread; other codes are
				// ignored.
				activity.mSearchFragment.endProbing(true);
				activity.mSearchFragment.stopUpdateThread();
				break;
			}
		}
	}

	private void applyKeepScreenOn() {
		// Keeps or clears the keep-screen-on flag according to OmniSetting; also used to undo the
		// flag set in showProgress.
		if (OmniSetting.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			applyScreenOffTimeout(Constants.Threshold.SCREEN_OFF_TIMEOUT);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Logger.e("获取成功的权限"+perms);
		// Code 1 (location) reruns the gate, which now goes on to the location-service check.
		// Codes 0 and 2 start a search. EasyPermissions can also call onPermissionsDenied for the
		// same request when only part of it was granted.
		if (requestCode == 1) {
			checkLocationPermission();
		} else {
			mSearchFragment.doSearch();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Logger.e("获取失败的权限"+perms);
		// Any denial opens the app settings screen dialog.
		new AppSettingsDialog.Builder(this).build().show();
	}

	private void applyScreenOffTimeout(int timeout) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		// Results from both ActivityCompat requests (codes 1 and 2) and the EasyPermissions
		// request (code 0) are routed to the two callbacks above.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean valid = true;
			try {
				// A fling with more than 250 px of vertical travel is not a valid swipe and resets
				// both counts.
				if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
					valid = false;
				} else {
					valid = true;
				}
				if (valid) {
					// A left swipe needs over 120 px of leftward travel and over 200 px/s of
					// horizontal speed; a third left swipe resets the sequence.
					if ((e1.getX() - e2.getX() > 120.0F)
							&& (Math.abs(velocityX) > 200.0F)) {
						mLeftSwipeCount += 1;

						if (mLeftSwipeCount > 2) {
							valid = false;
						}

					} else if ((e2.getX() - e1.getX() > 120.0F)
							&& (Math.abs(velocityX) > 200.0F)) {

						// Right swipes count only after exactly two left swipes; a third right
						// swipe resets. For example L, L, R, R gives counts 2 and 2, and L, L, L
						// gives 0 and 0.
						if (mLeftSwipeCount == 2) {
							mRightSwipeCount += 1;
							if (mRightSwipeCount > 2) {
								valid = false;
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!valid) {
				mLeftSwipeCount = 0;
				mRightSwipeCount = 0;
			}

			// Returns false in every case, so the fling is never marked as consumed.
			return false;
		}

		public boolean onDoubleTap(MotionEvent event) {
			// Every double tap resets both counts, whether or not the sequence was complete.
			if ((mLeftSwipeCount == 2) && (mRightSwipeCount == 2)) {
				toggleDebugInfo();
			}
			mLeftSwipeCount = 0;
			mRightSwipeCount = 0;
			return true;
		}

	}

	private void toggleDebugInfo() {
		// Does not change the setting itself. It asks for storage permission when debug info is on
		// and the permission is missing, and removes the shown debug text when debug info is off.
		if (OmniSetting.isShowDebugInfo()) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestStoragePermission();
			}
		} else {
			DebugMessage.getInstance().removeShowingText();
		}
	}

	public void restoreSettingsFromPrefs() {
		int version = 0;

		SharedPreferences pref = getSharedPreferences("pref_setting", Context.MODE_PRIVATE);
		if (pref != null) {
			version = pref.getInt("app_version", 0);
			// A missing version (0) or one that differs from OmniSetting.APP_VERSION loads
			// defaults from UserConfig and skips the stored JSON.
			if (version == 0 || version != OmniSetting.APP_VERSION) {
				loadSettingsFromConfig();
				return;
			}
			JSONObject jobj;
			try {
				// Every key below is required; a missing one throws, leaving settings already set
				// in place and the rest unchanged.
				jobj = new JSONObject(pref.getString("pref_json", ""));
				OmniSetting.setbPermitChangeSetting(jobj.getBoolean("setting_permit_menu"));
				OmniSetting.setDeviceMode(jobj.getInt("setting_pure"));
				OmniSetting.setbShowDebugInfo(jobj.getBoolean("setting_advance"));
				String vid = jobj.getString("setting_vendor_id");
				String pid = jobj.getString("setting_product_id");
				// Probe vendor and product IDs are applied only when the fragment exists.
				if (mSearchFragment != null) {
					mSearchFragment.setProbeInfo(vid, pid);
				}
				{
					String phase = jobj.getString("setting_vendor_phase");
					// getBytes() uses the platform default charset to turn the stored phase string
					// into the bytes given to OmniCrypt.
					byte[] phaseData = phase.getBytes();
					OmniCrypt crypt = OmniCrypt.getInstance();
					crypt.setPhase(phaseData);
				}

				// Vendor ID, keep-screen-on, data encryption and WISP apply are not read from the
				// JSON, so they keep the values OmniSetting already holds.
				OmniSetting.setIsAutoLogin(jobj.getBoolean("setting_auto_login"));
				OmniSetting.setLoginName(jobj.getString("setting_login_name"));
				OmniSetting.setDefaultPass(jobj.getString("setting_default_pass"));
				OmniSetting.setbDeviceNeedAuth(jobj.getBoolean("setting_need_auth"));
				OmniSetting.setbSupportPassChange(jobj.getBoolean("setting_pass_change"));
				OmniSetting.setSelectedSolution(jobj.getInt("setting_solution_select"));
				OmniSetting.setBonjourSearch(jobj.getBoolean("setting_bonjour_search"));
			} catch (JSONException e) {
				// a malformed stored setting stops the restore silently
			}
		}
	}

	private void loadSettingsFromConfig() {
		// The vendor ID is set first because applyVendorLogin reads it from OmniSetting.
		OmniSetting.setVendorId(mVendorConfig.getVendorId());
		applyVendorLogin();

		OmniSetting.setbKeepScreenOn(mVendorConfig.isKeepScreenOn());
		OmniSetting.setbPermitChangeSetting(mVendorConfig.isPermitChangeSetting());

		OmniSetting.setIsDataEncrypt(mVendorConfig.isDataEncrypt());

		OmniSetting.setSelectedSolution(mVendorConfig.getSelectedSolution());
		OmniSetting.setBonjourSearch(mVendorConfig.isBonjourEnabled());

		OmniSetting.setbDeviceNeedAuth(mVendorConfig.isDeviceNeedAuth());
		OmniSetting.setbSupportPassChange(mVendorConfig.isSupportPassChange());
		OmniSetting.setbShowDebugInfo(mVendorConfig.isEnableLog());

		OmniSetting.setDeviceMode(mVendorConfig.getDeviceMode());
		OmniSetting.setDefaultPass(mVendorConfig.getDefaultPassword());
		OmniSetting.setIsAutoLogin(mVendorConfig.isAutoLogin());
		// Runs after applyVendorLogin, so a vendor-specific login name set there is the one copied
		// into OmniSetting.
		OmniSetting.setLoginName(mVendorConfig.getLoginName());
		OmniSetting.setbWispCanApply(mVendorConfig.isWispCanApply());

	}

	//SsidChange
	public void checkSsidChange(){
		// The BSSID is saved on every call. The first call (no stored SSID) stores it and
		// broadcasts SSID_MODIFY with false. A different SSID later shows a toast, stores it,
		// broadcasts true and restarts the search. An unchanged SSID does nothing more.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiInfo wifi = wm.getConnectionInfo();
		String oldSsid = (String) PreferenceStore.getPreference("ssid", "");
		PreferenceStore.putPreference("bssid", wifi.getBSSID());
		if (TextUtils.isEmpty(oldSsid) || oldSsid.length() <= 0) {
			PreferenceStore.putPreference("ssid", wifi.getSSID());
			Intent intent=new Intent("SSID_MODIFY");
			intent.putExtra("ssid",false);
			sendBroadcast(intent);
		} else {
			if (!TextUtils.equals(wifi.getSSID(), oldSsid)) {
				ToastUtils.showShortToast(mMainContext, "WIFI已更改...");
				PreferenceStore.putPreference("ssid", wifi.getSSID());
				Intent intent = new Intent("SSID_MODIFY");
				intent.putExtra("ssid",true);
				sendBroadcast(intent);
				mSearchFragment.doSearch();
			}
		}
	}

	/**
	 * Created at field initialization so onCreate can register it; it stays registered until
	 * onDestroy.
	 */
	private GlobalWifiConnectedReceiver mWifiConnectedReceiver = new GlobalWifiConnectedReceiver();
	private IntentFilter mConnectedFilter = new IntentFilter();

	/**
	 * Only CONNECTIVITY_ACTION is registered for it. Connecting shows the content and hides the
	 * remind bar; losing Wi-Fi hides the content, shows the bar and ends probing through onCountdownFinished().
	 */
	public class GlobalWifiConnectedReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Wi-Fi state is read from NetworkUtils at receive time rather than from the intent
			// extras.
			boolean connectedWifi=NetworkUtils.isWifiConnected(context);
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				//connects/disconnects to the WiFi network
				if(connectedWifi){
					mFrameLayout.setVisibility(View.VISIBLE);
					updateRemindBar(connectedWifi);
				}else{
					com.belritro.xiaobo.util.Logger.logError("GlobalWifiConnectedRec", "onReceive: "+connectedWifi);
					mFrameLayout.setVisibility(View.GONE);
					updateRemindBar(connectedWifi);
				}
			}
			// Runs for any broadcast this receiver gets; each connected broadcast rechecks the
			// SSID.
			if (connectedWifi) {
				checkSsidChange();
			}else {
				onCountdownFinished();
			}

		}

	}

	private void updateRemindBar(boolean isLinked){
		if(isLinked){
			// The connected icon and text are set even though the bar is hidden, so it is ready if
			// shown again.
			rlRemindbar.setVisibility(View.GONE);
			imgRemind.setImageResource(R.drawable.wifi_icon_connected);
			tvRemind.setText(R.string.wifi_connected);
		}else {
			rlRemindbar.setVisibility(View.VISIBLE);
			imgRemind.setImageResource(R.drawable.wifi_icon_unconnected);
			tvRemind.setText(R.string.wifi_unconnected_check_settings);
		}
	}
	/**
	 * Returns false when the Wi-Fi radio is off, or when the stripped SSID is the literal "0x"
	 * outside direct mode. Otherwise it rebuilds mOtherIds and returns true.
	 */
	private boolean isWifiConnected() {
		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			return false;
		}
		String ssid = wm.getConnectionInfo().getSSID();
		ssid = stripQuotes(ssid);
		if ((ssid.equals("0x")) && (!OmniSetting.isInDirectMode())) {
			return false;
		}

		collectOtherNetworkIds(ssid);
		return true;
	}

	private void collectOtherNetworkIds(String ssid) {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Cleared first so IDs from earlier calls do not pile up; a null configuration list leaves
		// it empty.
		mOtherIds.clear();
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				String configSsid = stripQuotes(config.SSID);
				if (!configSsid.equals(ssid)) {
					mOtherIds.add(config.networkId);
				}
			}

		}

	}

	private String stripQuotes(String s) {
		// Removes one pair of surrounding double quotes, so "\"Home\"" becomes "Home"; unquoted
		// names are returned unchanged.
		if ((s.startsWith("\"")) && (s.endsWith("\""))) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}

	private boolean isLocationEnabled() {
		boolean locationServiceOpened = true;
		// Location mode is checked only on API 23 and up; older versions always count as enabled.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { // locationMode
																			
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			// When the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF,
			// so the service counts as disabled.
			locationServiceOpened = locationMode != Settings.Secure.LOCATION_MODE_OFF;

		}
		return locationServiceOpened;
	}

	private void showGpsDialog() {

		AlertDialog.Builder warningDialogBuild = new AlertDialog.Builder(this);
		warningDialogBuild.setTitle(getString(R.string.warning));
		warningDialogBuild.setMessage(getString(R.string.need_gps));
		warningDialogBuild.setCancelable(false);
		warningDialogBuild.setNeutralButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog cannot be cancelled. On confirm, location is checked again:
						// if it is enabled the pending step runs, and otherwise the activity
						// finishes.
						if (isLocationEnabled()) {
							runPendingAction();
						} else {
							finish();
						}
					}
				});
		mGpsDialog = warningDialogBuild.create();
		mGpsDialog.show();

	}

	private void dismissGpsDialog() {
		// Unlike the other dismiss helpers, this one also checks isShowing.
		if (mGpsDialog != null && mGpsDialog.isShowing()) {
			mGpsDialog.dismiss();
		}
	}
}
