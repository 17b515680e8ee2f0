/*
 * Holds a 15-slot message array behind a lazily created shared instance. loadMessages fills slots
 * 1 and 2 from the activity's string resources, so it must run before those entries hold text.
 */
package com.seltalin.omnicfglib.common;

import android.app.Activity;

import com.seltalin.omnicfglib.R;

public class ErrorMessages {

    private String[] messages;
    private static ErrorMessages instance = null;

    public ErrorMessages() {
        // Slots that loadMessages does not write stay null.
        messages = new String[15];
    }

    public static ErrorMessages getInstance() {
        if(instance == null) {
            instance = new ErrorMessages();
        }
        return instance;
    }

    public void loadMessages(Activity activity) {
        final int SYSTEM_ERROR_MESSAGE_INDEX = 0;
        final int GENERAL_ERROR_MESSAGE_INDEX1 = 1;
        final int GENERAL_ERROR_MESSAGE_INDEX2 = 2;

        messages[SYSTEM_ERROR_MESSAGE_INDEX] = "";
        messages[GENERAL_ERROR_MESSAGE_INDEX1] = activity.getResources().getString(R.string.Text_err_msg_1);
        messages[GENERAL_ERROR_MESSAGE_INDEX2] = activity.getResources().getString(R.string.Text_err_msg_2);
    }

}
