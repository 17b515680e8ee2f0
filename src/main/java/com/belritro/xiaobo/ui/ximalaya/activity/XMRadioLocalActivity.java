/*
 * Shows the local radio screen, which only inflates its layout and sets the title bar text; it
 * loads no data itself.
 */
package com.belritro.xiaobo.ui.ximalaya.activity;

import android.os.Bundle;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseActivity;

public class XMRadioLocalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xm_radio_local);
		titleBar.setTitle("本地台");
	}

}
