/*
 * Builds a non-cancelable dialog whose single OK button sends the device an exit command, returns
 * RESULT_OK to the calling activity and finishes that activity. The builder keeps the dialog it
 * last created, so dismiss can close it from outside the dialog.
 */
package com.belritro.xiaobo.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.xiaobo.R;
import com.belritro.xiaobo.util.DeviceCommands;
import com.belritro.xiaobo.ui.main.activity.MainActivity;

public class ConnectStateDialog extends Dialog implements DialogInterface {

    public ConnectStateDialog(Activity context, int themeResId) {
        super(context, themeResId);
    }

    public static class ConnectStateBuilder {

        private Activity activity;
        /**
         * Set by create and replaced on each call; dismiss does nothing before the first create.
         */
        ConnectStateDialog dialog;

        public ConnectStateBuilder(Activity activity) {
            this.activity = activity;
        }
        public void dismiss(){
            if(dialog!=null){
                dialog.dismiss();
            }
        }
        public ConnectStateDialog create() {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            dialog = new ConnectStateDialog(
                    activity, R.style.Dialog);
            View contentView = inflater.inflate(
                    R.layout.dialog_connect_state, null);
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Back press cannot close this dialog, so only the OK button or the builder's dismiss
            // can close it.
            dialog.setCancelable(false);

            TextView tvConnectedFailed = (TextView)contentView.findViewById(R.id.tv_connected_failed);
            Button btnOk = (Button) contentView.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order matters: the exit command goes first, then the result intent aimed at
                    // MainActivity, then the activity finishes and the dialog is dismissed.
                    DeviceCommands.sendExit();
                    Intent data = new Intent(activity,MainActivity.class);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                    dialog.dismiss();
                }
            });

            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
