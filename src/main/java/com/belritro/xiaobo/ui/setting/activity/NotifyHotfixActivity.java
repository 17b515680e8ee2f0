/*
 * Shows a restart prompt once a hotfix patch is installed. Back presses are swallowed, so the
 * restart button is the way on; tapping it asks SophixManager to kill the process and
 * ActivityManager to restart the app package.
 */
package com.belritro.xiaobo.ui.setting.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.belritro.xiaobo.R;
import com.taobao.sophix.SophixManager;

/**
 * 安装补丁成功后，提示用户杀进程.
 */
public class NotifyHotfixActivity extends AppCompatActivity {
    Button restartButton;

    /**
     * TODO：不提供返回键返回.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotfix_notify);
        // The button is the only control wired up on this screen.
        restartButton = (Button) findViewById(R.id.btn_restart);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SophixManager.getInstance().killProcessSafely();
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                manager.restartPackage("com.belritro.xiaobo");
            }
        });
    }
}
