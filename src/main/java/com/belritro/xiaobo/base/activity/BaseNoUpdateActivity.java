/*
 * Lighter base screen that places a subclass layout in the base_simple_activity frame, which has
 * only a title bar and a network reminder bar. onCreate records the activity with the application
 * helper, sets the frame, and makes the status bar translucent on KitKat and up. It then registers
 * the connectivity and SSID receivers, looks up the bars and wires their listeners. There is no
 * player bar, EventBus subscription or loading dialog, and its connectivity receiver only toggles
 * the reminder bar.
 */
package com.belritro.xiaobo.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.widget.bar.RemindBar;
import com.belritro.xiaobo.widget.titlebar.TitleBar;

public class BaseNoUpdateActivity extends AppCompatActivity {

    protected TitleBar titleBar;
    protected RemindBar remindBar;

    /**
     * Used by the anonymous remind-bar listener, where this would refer to the listener.
     */
    private Context context = BaseNoUpdateActivity.this;

    /**
     * wifi连接广播
     */
    private GlobalWifiConnectedReceiver wifiConnectedReceiver = new GlobalWifiConnectedReceiver();
    private IntentFilter connectFilter = new IntentFilter();
    private SsidChangeReceiver ssidChangeReceiver = new SsidChangeReceiver();
    private IntentFilter ssidFilter = new IntentFilter();

    public View contentView;

    /**
     * 初始化配置
     */
    private void initAll() {
        findViews();
        initPlaceholder();
        setupListeners();
    }

    /**
     * 实例化
     */
    private void findViews() {
        // This frame uses the titleBar id, unlike the baseTitleBar id looked up by BaseActivity.
        titleBar = (TitleBar) findViewById(R.id.titleBar);
        remindBar = (RemindBar) findViewById(R.id.remindBar);
    }

    /**
     * 占位符
     */
    private void initPlaceholder() {
    }

    /**
     * 设置标题头点击监听事件
     */
    private void setupListeners() {
        titleBar.setLeftListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        remindBar.setViewListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkUtils.openWifiSettings(context);
            }
        });
    }

    /**
     * 注册广播
     */
    private void registerReceivers() {
        connectFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(wifiConnectedReceiver, connectFilter);
        ssidFilter.addAction("SSID_MODIFY");
        registerReceiver(ssidChangeReceiver, ssidFilter);
    }

    /**
     * 取消注册广播
     */
    private void unregisterReceivers() {
        unregisterReceiver(wifiConnectedReceiver);
        unregisterReceiver(ssidChangeReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.getInstance().getActivityHelper().addActivity(this);
        super.onCreate(savedInstanceState);
        // Set through super so the frame fills the window. The override below only adds into
        // baseContent, which must exist first.
        super.setContentView(R.layout.base_simple_activity);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
        }
        registerReceivers();
        initAll();  //初始化配置
    }

    @Override
    protected void onDestroy() {
        // Releases the two receivers registered in onCreate before super.onDestroy.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Because a non-null parent is passed, the layout is attached to baseContent, and
        // contentView holds that container.
        contentView = LayoutInflater.from(this).inflate(layoutResID,
                (ViewGroup) findViewById(R.id.baseContent));

    }

    /**
     * 接收监控网络状态广播
     */
    public class GlobalWifiConnectedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isWifiConnected = NetworkUtils.isWifiConnected(context);
            // Passes whether Wi-Fi is connected to the remind bar; the title bar is left unchanged
            // here.
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                if (isWifiConnected) {
                    remindBar.setViewResource(true);
                } else {
                    remindBar.setViewResource(false);
                }
            }
        }
    }

    /**
     * 接收监控ssid变化
     * 当SSID变化且wifi已连接时关闭页面
     */
    private class SsidChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only when the ssid extra is true and Wi-Fi is connected; a missing extra
            // counts as false.
            boolean ssid = intent.getBooleanExtra("ssid", false);
            if (NetworkUtils.isWifiConnected(context) && ssid) {
                finish();
            }
        }
    }
}
