/*
 * Sets a fixed layout and a title and does nothing else, so everything the help screen shows comes
 * from the activity_helper_networking layout resource.
 */
package com.belritro.xiaobo.ui.helper.activity;

import android.os.Bundle;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;

/**
 * Help page on putting the speaker on Wi-Fi and what to check when that fails.
 */
public class HelperNetworkingActivity extends BaseNoUpdateActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_networking);
        titleBar.setTitle("配网帮助");
    }
}
