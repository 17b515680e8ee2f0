/*
 * Shows an about screen built from device details saved in preferences and the app's own version
 * name. The device details are IMEI, MAC, device version and connected address. Tapping the
 * contact image opens ContactUsActivity. onCreate must set the content view before calling
 * initAll, because initAll looks its views up by id. Any field whose saved value is empty keeps
 * the text the layout gives it.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;
import com.belritro.xiaobo.util.CommonUtils;
import com.belritro.xiaobo.util.NetworkUtils;
import com.belritro.xiaobo.util.PreferenceStore;

public class AboutVersionActivity extends BaseNoUpdateActivity {

    TextView connectedAddressText, applicationVersionText, deviceVersionText, macAddressText, imeiText;
    ImageView contactUsImage;

    void initAll() {
        connectedAddressText = (TextView) findViewById(R.id.tv_connected_address);
        applicationVersionText = (TextView) findViewById(R.id.tv_application_version);
        deviceVersionText = (TextView) findViewById(R.id.tv_device_version);
        imeiText = (TextView) findViewById(R.id.tv_device_imei);
        macAddressText = (TextView) findViewById(R.id.tv_mac_address);
        contactUsImage = (ImageView) findViewById(R.id.img_contact_us);

        String deviceImei = (String) PreferenceStore.getPreference("device_imei", "");
        String deviceMac = (String) PreferenceStore.getPreference("device_mac", "");
        int deviceVersion = (int) PreferenceStore.getPreference("device_version", 0);
        String deviceVersionString = (String)PreferenceStore.getPreference("device_version2", "");
        String deviceAddress = (String)PreferenceStore.getPreference("device_address", "");

        if (!TextUtils.isEmpty(deviceImei)) {
            imeiText.setText(deviceImei);
        }
        if (!TextUtils.isEmpty(deviceMac)) {
            // The saved MAC is shown only after formatting by NetworkUtils.formatMacAddress.
            macAddressText.setText(NetworkUtils.formatMacAddress(deviceMac, 1));
        }
        // The string version is preferred. When it is empty the int version is shown instead, so
        // with neither saved the screen reads "0" from the int default.
        if (!TextUtils.isEmpty(deviceVersionString)) {
            if (deviceVersionString.length() > 0) {
                deviceVersionText.setText(deviceVersionString);
            }
        } else {
            deviceVersionText.setText(deviceVersion + "");
        }
        if (!TextUtils.isEmpty(deviceAddress)) {
            connectedAddressText.setText(deviceAddress);
        }

        // The app version comes from CommonUtils rather than from preferences, so it is always
        // set.
        applicationVersionText.setText(CommonUtils.getVersionName());
        contactUsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutVersionActivity.this, ContactUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, the status bar is made translucent before the layout is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.about_version);
        // titleBar belongs to the base activity and is used only after setContentView.
        titleBar.setTitle("关于至爱");
        initAll();
    }
}
