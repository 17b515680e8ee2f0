/*
 * Shows the introduction of one album (title, announcer nickname, comma-separated tags and intro
 * text) taken from the launching intent's extras, and keeps a reminder bar in sync with the Wi-Fi
 * state. A connectivity receiver recomputes the shared wifiConnected flag on each broadcast and
 * shows or hides the bar through updateWifiState. A second receiver, for the "SSID_MODIFY" action,
 * reads that same flag to decide whether to close the screen. Both receivers are registered in
 * onCreate and must be unregistered in onDestroy. The rest of onCreate only logs screen,
 * window-frame and status-bar measurements.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.Logger;
import com.belritro.xiaobo.util.NetworkUtils;

import java.lang.reflect.Field;

import me.gujun.android.taggroup.TagGroup;

public class HimalayaIntroActivity extends Activity {
    private ImageView backButton;
    private TextView titleView;

    private TextView albumNameView;
    private TextView nickNameView;
    private TagGroup tagGroup;
    private TextView introView;

    private String albumTitle;
    private String announcerNick;
    private String albumTags;
    private String albumIntro;

    /**
     * Written only by GlobalWifiConnectedReceiver and read by SsidChangeReceiver; it stays false
     * until the first connectivity broadcast arrives.
     */
    private boolean wifiConnected;
    private View remindBar;
    private ImageView remindImage;
    private TextView remindText;

    private GlobalWifiConnectedReceiver wifiReceiver = new GlobalWifiConnectedReceiver();
    private IntentFilter connectivityFilter = new IntentFilter();

    private SsidChangeReceiver ssidReceiver = new SsidChangeReceiver();
    private IntentFilter ssidFilter = new IntentFilter();

    private Context activityContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KITKAT), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.himalay_dialog_intro);

        // Each registerReceiver here is paired with an unregisterReceiver in onDestroy; dropping
        // either side of a pair leaks the receiver or throws on unregister.
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, connectivityFilter);

        ssidFilter.addAction("SSID_MODIFY");
        registerReceiver(ssidReceiver, ssidFilter);

        // Requires the launching intent to carry extras; a missing key leaves its field null, and
        // the matching TextView then shows nothing.
        Bundle extras = getIntent().getExtras();
        albumTitle = extras.getString("album_title");
        announcerNick = extras.getString("announcer_nick");
        albumTags = extras.getString("album_tags");
        albumIntro = extras.getString("album_intro");
        initViews();

        // From here to the end of onCreate the code only logs measurements; none of the values
        // feed the layout.
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Logger.log("HimalayaIntroActivity", "Screen Width: " + point.x);
        Logger.log("HimalayaIntroActivity", "Screen Height: " + point.y);

        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        Logger.log("HimalayaIntroActivity", "top: " + rect.top);
        Logger.log("HimalayaIntroActivity", "bottom: " + rect.bottom);
        Logger.log("HimalayaIntroActivity", "left: " + rect.left);
        Logger.log("HimalayaIntroActivity", "right: " + rect.right);
        Logger.log("HimalayaIntroActivity", "centerX: " + rect.centerX());
        Logger.log("HimalayaIntroActivity", "centerY: " + rect.centerY());
        Logger.log("HimalayaIntroActivity", "exactCenterX: " + rect.exactCenterX());
        Logger.log("HimalayaIntroActivity", "exactCenterY: " + rect.exactCenterY());
        Logger.log("HimalayaIntroActivity", "contains: " + rect.contains(0, 0, 0 ,0));

        // Reads the status bar height through the internal dimen resource
        try {
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimens = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            // The field holds a resource id, so its value is converted to text and parsed back
            // into an int before it is passed to getDimensionPixelSize.
            int statusBarHeightId = Integer.parseInt(field.get(dimens).toString());
            int statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
            Logger.log("HimalayaIntroActivity", "Status Height: " + statusBarHeight);
            // Logs the screen width minus the status bar height, for example 1080 - 63 = 1017.
            Logger.log("HimalayaIntroActivity", "context: " + (point.x - statusBarHeight));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        remindBar = findViewById(R.id.remindBar);
        remindImage = (ImageView) findViewById(R.id.imgRemind);
        remindText = (TextView) findViewById(R.id.tvRemind);

        backButton = (ImageView) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.title);

        albumNameView = (TextView) findViewById(R.id.album_name);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        tagGroup = (TagGroup) findViewById(R.id.tag_group);
        introView = (TextView) findViewById(R.id.intro);

        titleView.setText(albumTitle);
        albumNameView.setText(albumTitle);
        nickNameView.setText(announcerNick);
        // A null or empty tag string leaves the TagGroup unchanged. Otherwise "news,history"
        // becomes two tags, "news" and "history".
        if (!TextUtils.isEmpty(albumTags)) {
            String[] tags = albumTags.split(",");
            tagGroup.setTags(tags);
        }
        introView.setText(albumIntro);

        titleView.setText(albumTitle);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The bar is visible only while Wi-Fi is disconnected, so a tap sends the user to the
        // system Wi-Fi settings.
        remindBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkUtils.openWifiSettings(activityContext);
            }
        });
    }

    /**
     * The image and text are set in both branches, so the bar's content always matches the last
     * state received, even while the bar is hidden.
     */
    private void updateWifiState(boolean wifiConnected) {
        if (wifiConnected) {
            remindBar.setVisibility(View.GONE);
            remindImage.setImageResource(R.drawable.wifi_icon_connected);
            remindText.setText(R.string.wifi_connected);
        } else {
            remindBar.setVisibility(View.VISIBLE);
            remindImage.setImageResource(R.drawable.wifi_icon_unconnected);
            remindText.setText(R.string.wifi_unconnected_check_settings);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wifiReceiver);
        unregisterReceiver(ssidReceiver);
        super.onDestroy();
    }

    private class SsidChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast without it never closes the screen. The
            // screen also stays open while the last connectivity broadcast reported no Wi-Fi.
            boolean ssid = intent.getBooleanExtra("ssid", false);
            if (wifiConnected && ssid) {
                finish();
            }
        }
    }

    public class GlobalWifiConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The flag is refreshed before the action is checked, so any intent delivered here
            // updates the state that SsidChangeReceiver reads.
            wifiConnected = NetworkUtils.isWifiConnected(context);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (wifiConnected) {
                    updateWifiState(wifiConnected);
                } else if (!wifiConnected) {
                    Logger.log("GlobalWifiConnectedRec", "onReceive: " + wifiConnected);
                    updateWifiState(wifiConnected);
                }
            }
        }
    }
}
