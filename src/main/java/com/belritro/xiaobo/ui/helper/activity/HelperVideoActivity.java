/*
 * Only sets the activity_helper_video layout and a title, so everything on this screen comes from
 * that layout resource at run time.
 */
package com.belritro.xiaobo.ui.helper.activity;

import android.os.Bundle;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;

/**
 * Step-by-step set-up directions, shown as text; no video is fetched.
 */
public class HelperVideoActivity extends BaseNoUpdateActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helper_video);
        titleBar.setTitle("配网指导");
    }
}
