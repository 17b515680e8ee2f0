/*
 * A status bar for Wi-Fi connection state, built by inflating a layout into this RelativeLayout
 * and holding its root, icon and label. Every constructor runs init, so the child references exist
 * before any setter is called. setViewResource switches all three together, while the other
 * setters change one piece each.
 */
package com.belritro.xiaobo.widget.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritro.xiaobo.R;

public class RemindBar extends RelativeLayout {
    private View remindBar;
    private ImageView icon;
    private TextView text;

    public RemindBar(Context context) {
        super(context);
        init();
    }

    public RemindBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemindBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is attached to this view itself, so findViews has to run after the inflate or the
     * lookups would find nothing.
     */
    private void init() {
        View.inflate(getContext(), R.layout.widget_wifi_connect_remind, this);
        findViews();
    }

    private void findViews() {
        remindBar = findViewById(R.id.remindBar);
        icon = (ImageView) findViewById(R.id.imgRemind);
        text = (TextView) findViewById(R.id.tvRemind);
    }

    public void setImgRemindResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setTvRemindResource(int resId) {
        text.setText(resId);
    }

    public void setViewListener(OnClickListener listener) {
        remindBar.setOnClickListener(listener);
    }

    /**
     * When connected, the bar is hidden but still gets the connected icon and text, so showing it
     * later displays them. When disconnected, it is shown with the check-settings prompt.
     */
    public void setViewResource(boolean isConnected) {
        if (isConnected) {
            remindBar.setVisibility(View.GONE);
            icon.setImageResource(R.drawable.wifi_icon_connected);
            text.setText(R.string.wifi_connected);
        } else {
            remindBar.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.wifi_icon_unconnected);
            text.setText(R.string.wifi_unconnected_check_settings);
        }
    }
}
