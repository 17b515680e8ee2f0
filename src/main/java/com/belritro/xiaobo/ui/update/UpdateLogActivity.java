/*
 * Shows the release notes for the device firmware and the app, fetched once when the activity is
 * created. The response is stored in updateLogInfo and turned into message codes. The handler then
 * switches between the loading, no-network and log views and fills or hides the device and app
 * sections. Views must be found before the request is queued, because the handler reads them. The
 * request is tagged with the activity so onDestroy can cancel it.
 */
package com.belritro.xiaobo.ui.update;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.Response;
import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;
import com.belritro.xiaobo.model.LinkInfo;
import com.belritro.xiaobo.net.api.UpgradeApi;
import com.belritro.xiaobo.net.request.listener.RequestErrorListener;
import com.belritro.xiaobo.util.RequestManager;

public class UpdateLogActivity extends BaseNoUpdateActivity {
    private Context context = this;

    private View loadingView;
    private View noNetworkView;
    private View updateLogView;
    private View deviceVersionView;
    private View appVersionView;

    private TextView deviceVersionText;
    private TextView deviceUpdateLogText;
    private TextView appVersionText;
    private TextView appUpdateLogText;

    /**
     * Set in handleInfo before any message is sent; codes 1001 and 1003 read it, so they depend on
     * a response having arrived.
     */
    private LinkInfo updateLogInfo;

    /**
     * Each code sets the three top-level views, so the last message handled decides which of them
     * shows; 1000 and 1006 both show the no-network view. 1001 and 1002 touch only the device
     * section, and 1003 and 1004 only the app section. With device notes present and app notes
     * empty, 1001 then 1004 shows the log view with the device section filled and the app section
     * hidden.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.VISIBLE);
                    updateLogView.setVisibility(View.GONE);
                    break;
                case 1001:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                    updateLogView.setVisibility(View.VISIBLE);
                    deviceVersionView.setVisibility(View.VISIBLE);
                    deviceVersionText.setText(updateLogInfo.getDeviceVersion());
                    deviceUpdateLogText.setText(updateLogInfo.getDeviceNotes());
                    break;
                case 1002:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                    updateLogView.setVisibility(View.VISIBLE);
                    deviceVersionView.setVisibility(View.GONE);
                    break;
                case 1003:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                    updateLogView.setVisibility(View.VISIBLE);
                    appVersionView.setVisibility(View.VISIBLE);
                    appVersionText.setText(updateLogInfo.getAppVersion());
                    appUpdateLogText.setText(updateLogInfo.getAppNotes());
                    break;
                case 1004:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.GONE);
                    updateLogView.setVisibility(View.VISIBLE);
                    appVersionView.setVisibility(View.GONE);
                    break;
                case 1006:
                    loadingView.setVisibility(View.GONE);
                    noNetworkView.setVisibility(View.VISIBLE);
                    updateLogView.setVisibility(View.GONE);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initAll() {
        this.findViews();
        this.initTitleBar();
        this.setupListeners();
    }

    private void findViews() {

        loadingView = findViewById(R.id.loading);
        noNetworkView = findViewById(R.id.no_network);
        updateLogView = findViewById(R.id.view_update_log);
        deviceVersionView = findViewById(R.id.view_device_version);
        appVersionView = findViewById(R.id.view_app_version);

        deviceVersionText = (TextView) findViewById(R.id.tv_device_version);
        deviceUpdateLogText = (TextView) findViewById(R.id.tv_device_update_log);
        appVersionText = (TextView) findViewById(R.id.tv_app_version);
        appUpdateLogText = (TextView) findViewById(R.id.tv_app_update_log);
    }

    private void initTitleBar() {

        titleBar.setTitle("新技能");
    }

    private void setupListeners() {
    }

    /**
     * request http
     */
    private void requestUpdateLog() {
        // Queued with this activity as the tag. On error, code 1000 shows the no-network view
        // before the base listener's showError runs.
        RequestManager.addRequest(UpgradeApi.fetchVersionInfo(new Response.Listener<LinkInfo>() {
            public void handleInfo(LinkInfo info) {
                updateLogInfo = info;
                // One device message and one app message are always sent. When both notes
                // are empty, 1006 is sent last and, handled after 1002 and 1004, replaces the log
                // view with the no-network view.
                if (!TextUtils.isEmpty(updateLogInfo.getDeviceNotes()))
                    handler.sendMessage(handler.obtainMessage(1001));
                else
                    handler.sendMessage(handler.obtainMessage(1002));
                if (!TextUtils.isEmpty(updateLogInfo.getAppNotes()))
                    handler.sendMessage(handler.obtainMessage(1003));
                else
                    handler.sendMessage(handler.obtainMessage(1004));
                if (TextUtils.isEmpty(updateLogInfo.getDeviceNotes()) && TextUtils.isEmpty(updateLogInfo.getAppNotes()))
                    handler.sendMessage(handler.obtainMessage(1006));
            }

            @Override
            public void onResponse(LinkInfo data) {
                handleInfo(data);
            }
        }, new RequestErrorListener(this) {
            @Override
            public void showError(int errorCode, String errorMsg) {
                handler.sendMessage(handler.obtainMessage(1000));
                super.showError(errorCode, errorMsg);
            }
        }), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, KitKat, so older systems keep their
        // normal status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_update_log);
        // Must run before requestUpdateLog, because the handler dereferences the views found
        // here.
        this.initAll();
        this.requestUpdateLog();
    }

    @Override
    protected void onDestroy() {
        // Passes the same object used as the tag in requestUpdateLog, so a fetch still queued is
        // cancelled before destroy.
        RequestManager.cancelAll(this);
        super.onDestroy();
    }
}
