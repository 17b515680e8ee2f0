/*
 * A progress dialog that can time out. On start it schedules a Timer task that posts a message to
 * a Handler, and the handler calls the listener and then dismisses the dialog. A timeout of zero
 * disables this, and stopping the dialog cancels the pending timer.
 */
package com.belritro.xiaobo.widget.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimeoutProgressDialog extends ProgressDialog {
    private long timeoutMillis = 0;
    private TimeoutListener listener = null;
    private Timer timer = null;
    /**
     * The handler is created with the dialog, so it runs on that thread's looper rather than on
     * the Timer thread. Without a listener, a timeout does nothing, not even dismiss.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (listener != null) {
                listener.onTimeout(TimeoutProgressDialog.this);
                TimeoutProgressDialog.this.dismiss();
            }
        }
    };

    public TimeoutProgressDialog(Context context) {
        super(context);
    }

    public static TimeoutProgressDialog create(Context context,
                                               long timeoutMillis, TimeoutListener timeoutListener) {
        TimeoutProgressDialog dialog = new TimeoutProgressDialog(context);
        if (timeoutMillis != 0) dialog.setTimeout(timeoutMillis, timeoutListener);
        return dialog;
    }

    public void setTimeout(long timeoutMillis, TimeoutListener listener) {
        this.timeoutMillis = timeoutMillis;
        // A null listener keeps whatever listener was set before.
        if (listener != null) this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (timeoutMillis != 0) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    Message message = handler.obtainMessage();
                    handler.sendMessage(message);
                }
            };
            // Each start schedules a fresh one-shot timer, so showing the dialog again restarts
            // the full timeout.
            timer.schedule(task, timeoutMillis);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public interface TimeoutListener {
        public void onTimeout(TimeoutProgressDialog progressDialog);
    }
}
