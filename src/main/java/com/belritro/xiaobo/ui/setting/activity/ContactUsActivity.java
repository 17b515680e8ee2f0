/*
 * Places a phone call to a fixed company number when a text view is tapped.
 * callOrRequestPermission either calls at once or asks for CALL_PHONE at runtime with request code
 * 1. The answer arrives in onRequestPermissionsResult, which passes it to handlePermissionResult.
 * That method places the call, or on refusal shows a dialog that can ask again. The dialog's
 * positive button re-enters callOrRequestPermission, so request and refusal can repeat until the
 * user picks the negative button.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.base.activity.BaseNoUpdateActivity;

public class ContactUsActivity extends BaseNoUpdateActivity {

    TextView companyPhoneView;

    private void initAll() {
        companyPhoneView = (TextView) findViewById(R.id.tv_company_phone);
        companyPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOrRequestPermission();
            }
        });
    }

    /**
     * Request code 1 must match the code passed to requestPermissions in callOrRequestPermission.
     * Only the first result is read, because just one permission is requested; an interrupted
     * request has none.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callCompanyPhone();
            } else {
                // setCancelable(false) means the dialog closes only through one of its two
                // buttons.
                new AlertDialog.Builder(ContactUsActivity.this)
                        .setCancelable(false)
                        .setMessage("\t\t由于您拒绝应用使用存储权限，“拨号+”功能将不能使用。如果您想继续使用“拨号”功能，请点击“允许”按钮也可以在手机“系统设置-应用”中找到“" + getResources().getString(R.string.app_name) + "”打开权限的“电话”开关。不想使用点击“拒绝”。")
                        .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asking again goes through the same version and permission checks
                                // as the first tap.
                                callOrRequestPermission();
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    private void callOrRequestPermission() {
        // Up to API 22, permissions are granted at install time, so the call can be placed without
        // a runtime check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            callCompanyPhone();
        } else {
            if (ContextCompat.checkSelfPermission(ContactUsActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The request runs asynchronously; on a grant, the call is placed later from
                // handlePermissionResult, not here.
                ActivityCompat.requestPermissions(ContactUsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                callCompanyPhone();
            }
        }
    }

    private void callCompanyPhone() {
        Intent intent = new Intent();
        // ACTION_CALL starts the call without a dialer confirmation, which is why CALL_PHONE must
        // be held; without it startActivity throws SecurityException.
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + "4001234567"));
        startActivity(intent);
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
        setContentView(R.layout.activity_contact_us);
        titleBar.setTitle("联系我们");
        initAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The super call keeps the framework's own handling of the result; the local handling
        // follows it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }
}
