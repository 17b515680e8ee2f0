/*
 * Builds a dialog of help, retry, video, guide and update buttons whose visible set depends on a
 * type code. create inflates the layout, hides views according to the type argument, then wires
 * each button. Most buttons close the dialog after acting, and retry notifies other components
 * through a broadcast. The dialog is cancelable, so a back press can also close it.
 */
package com.belritro.xiaobo.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.ActivityLauncher;
import com.tencent.bugly.beta.Beta;

public class ConfigFailedDialog extends Dialog implements DialogInterface {

    public ConfigFailedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class ConfigFailedBuilder {
        private Context context;

        public ConfigFailedBuilder(Context context) {
            this.context = context;
        }

        /**
         * Type 0 hides the image, the message and the retry button, and pads the content 32 px top
         * and bottom. Type 1 hides the guide and update buttons. Any other value leaves every view
         * visible.
         */
        public ConfigFailedDialog create(int type) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Declared final so the click listeners below can capture the dialog and dismiss it.
            final ConfigFailedDialog dialog = new ConfigFailedDialog(
                    context, R.style.Dialog);
            View contentView = inflater.inflate(
                    R.layout.dialog_device_config_failed, null);
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Back press can close this dialog, unlike ConnectStateDialog, which sets this to
            // false.
            dialog.setCancelable(true);

            ImageView imgConfigFail = (ImageView) contentView.findViewById(R.id.img_config_failed);
            TextView tvConfigFail = (TextView)contentView.findViewById(R.id.tv_config_failed);
            Button btnNetworkHelp = (Button) contentView.findViewById(R.id.btn_help);
            Button btnRetry = (Button) contentView.findViewById(R.id.btn_retry);
            Button btnVideoDirection = (Button) contentView.findViewById(R.id.btn_video_direction);
            Button btnGuide = (Button) contentView.findViewById(R.id.btn_guide);
            Button btnUpdate = (Button) contentView.findViewById(R.id.btn_update);

            switch (type){
                case 0:
                    imgConfigFail.setVisibility(View.GONE);
                    tvConfigFail.setVisibility(View.GONE);
                    btnRetry.setVisibility(View.GONE);
                    contentView.setPadding(0, 32, 0, 32);
                    break;
                case 1:
                    btnGuide.setVisibility(View.GONE);
                    btnUpdate.setVisibility(View.GONE);
                    break;
            }

            btnNetworkHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityLauncher.openNetworkingHelper(context);
                    dialog.dismiss();
                }
            });
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends a broadcast with action "retry_config", so any receiver registered for
                    // that action is notified before the dialog closes.
                    Intent intent = new Intent("retry_config");
                    context.sendBroadcast(intent);
                    dialog.dismiss();
                }
            });
            btnVideoDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the dialog is dismissed before the video helper opens, the reverse of
                    // the help button's order.
                    dialog.dismiss();
                    ActivityLauncher.openVideoHelper(context);
                }
            });
            btnGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the other buttons, this one leaves the dialog open after launching
                    // the guide.
                    ActivityLauncher.openGuide(context);
                }
            });
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks Bugly's Beta module to check for an app upgrade, then closes the
                    // dialog.
                    Beta.checkUpgrade();
                    dialog.dismiss();
                }
            });
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
