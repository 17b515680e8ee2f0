/*
 * Coordinates snackbars through one shared instance that holds a current and a next record under a
 * lock. Records keep their Callback only weakly. Timeouts are messages posted to a main-looper
 * handler with the record as token. When a timeout fires, the record's callback is asked to
 * dismiss, and the snackbar reports back through onDismissed, which clears the current record and
 * shows the next one, if any.
 */
package com.belritro.xiaobo.widget.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackbarManager {
    private static SnackbarManager instance;
    private final Object lock = new Object();
    private final Handler handler;
    private SnackbarManager.SnackbarRecord currentRecord;
    private SnackbarManager.SnackbarRecord nextRecord;

    private SnackbarManager() {
        // Only messages with what 0 are handled; their obj is the record whose timeout elapsed.
        // Other values return false, which lets the Handler's own handleMessage run.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                boolean handled;
                switch(message.what) {
                    case 0:
                        SnackbarManager.this.handleTimeout((SnackbarManager.SnackbarRecord)message.obj);
                        handled = true;
                        break;
                    default:
                        handled = false;
                }

                return handled;
            }
        });
    }

    static SnackbarManager getInstance() {
        if(instance == null) {
            instance = new SnackbarManager();
        }

        return instance;
    }

    /**
     * Traced: a duration of 3000 waits 3000 ms, -1 waits 1500 ms, 0 or any value below -2 waits
     * 2750 ms, and -2 schedules nothing at all. Earlier messages for the same record are removed
     * first, so rescheduling restarts the full wait instead of adding a second timeout.
     */
    private void scheduleTimeout(SnackbarManager.SnackbarRecord r) {
        if(r.duration != -2) {
            int durationMs = 2750;
            if(r.duration > 0) {
                durationMs = r.duration;
            } else if(r.duration == -1) {
                durationMs = 1500;
            }

            this.handler.removeCallbacksAndMessages(r);
            this.handler.sendMessageDelayed(Message.obtain(this.handler, 0, r), durationMs);
        }
    }

    private boolean notifyDismiss(SnackbarManager.SnackbarRecord record, int event) {
        // The callback may already have been garbage-collected; in that case no dismiss is
        // delivered and false is returned.
        SnackbarManager.Callback callback = record.callback.get();
        if(callback != null) {
            callback.dismiss(event);
            return true;
        } else {
            return false;
        }
    }

    private void showNext() {
        if(this.nextRecord != null) {
            this.currentRecord = this.nextRecord;
            this.nextRecord = null;
            // If the queued callback has been collected, the current slot is cleared rather than
            // left holding a record that can never be shown.
            SnackbarManager.Callback callback = this.currentRecord.callback.get();
            if(callback != null) {
                callback.show();
            } else {
                this.currentRecord = null;
            }
        }

    }

    private void handleTimeout(SnackbarManager.SnackbarRecord record) {
        synchronized(this.lock) {
            // A timeout message can outlive its record, for example after onDismissed cleared it
            // without removing messages, so such stale timeouts are ignored.
            if(this.currentRecord != record && this.nextRecord != record) {
                return;
            }

            this.notifyDismiss(record, 2);
        }

    }

    private boolean isCurrent(SnackbarManager.Callback callback) {
        return this.currentRecord != null && this.currentRecord.matches(callback);
    }

    private boolean isNext(SnackbarManager.Callback callback) {
        return this.nextRecord != null && this.nextRecord.matches(callback);
    }

    /**
     * Only the current record is cleared here; a dismissal reported by the queued callback is
     * ignored.
     */
    public void onDismissed(SnackbarManager.Callback callback) {
        synchronized(this.lock) {
            if(this.isCurrent(callback)) {
                this.currentRecord = null;
                if(this.nextRecord != null) {
                    this.showNext();
                }
            }

        }
    }

    public void dismiss(SnackbarManager.Callback callback, int event) {
        synchronized(this.lock) {
            if(this.isCurrent(callback)) {
                this.notifyDismiss(this.currentRecord, event);
            } else if(this.isNext(callback)) {
                this.notifyDismiss(this.nextRecord, event);
            }

        }
    }

    public void restoreTimeout(SnackbarManager.Callback callback) {
        synchronized(this.lock) {
            if(this.isCurrent(callback)) {
                this.scheduleTimeout(this.currentRecord);
            }

        }
    }

    public void pauseTimeout(SnackbarManager.Callback callback) {
        synchronized(this.lock) {
            if(this.isCurrent(callback)) {
                this.handler.removeCallbacksAndMessages(this.currentRecord);
            }

        }
    }

    public void resumeTimeout(SnackbarManager.Callback callback) {
        synchronized(this.lock) {
            if(this.isCurrent(callback)) {
                this.scheduleTimeout(this.currentRecord);
            }

        }
    }

    private static class SnackbarRecord {
        private WeakReference<SnackbarManager.Callback> callback;
        private int duration;

        boolean matches(SnackbarManager.Callback callback) {
            // Compares by identity, so a null argument or a collected reference never matches.
            return callback != null && this.callback.get() == callback;
        }
    }

    interface Callback {
        void show();

        void dismiss(int event);
    }
}
