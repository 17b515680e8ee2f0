/*
 * Builds a PromptDialog by collecting texts and listeners on a Builder and wiring them into a
 * freshly inflated dialog_ask layout in create(). Texts are looked up from resources as each
 * setter is called. create() makes a new dialog on every call, so one Builder can produce several.
 * Button clicks are forwarded to a DialogInterface.OnClickListener together with this dialog and a
 * BUTTON_ constant.
 */
package com.belritro.xiaobo.widget.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belritro.xiaobo.R;

/**
 * Prompt with a title, a message and up to two buttons, on the dialog_ask layout. The buttons call
 * their listeners and leave closing to them; the close button only dismisses.
 */
public class PromptDialog extends Dialog implements DialogInterface {
    public PromptDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    public static class Builder {
        private Activity activity;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(int textRes) {
            // getText returns a CharSequence, so any styling in the string resource is carried
            // through to the TextView.
            title = activity.getText(textRes);
            return this;
        }

        public Builder setMessage(int textRes) {
            message = activity.getText(textRes);
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = activity.getText(textRes);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negativeText = activity.getText(textRes);
            negativeListener = listener;
            return this;
        }

        /**
         * A button without text is hidden.
         */
        public PromptDialog create() {
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_ask, null);
            // Declared final so the click listeners below can dismiss this exact dialog or pass it
            // on.
            final PromptDialog dialog = new PromptDialog(activity, R.style.Dialog);
            ((TextView) layout.findViewById(R.id.tv_ask_title)).setText(title);
            TextView messageView = (TextView) layout.findViewById(R.id.tv_ask_content);
            messageView.setText(message);
            // Lets a message that is longer than its view scroll by touch.
            messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            layout.findViewById(R.id.btn_ask_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            bindButton(dialog, (TextView) layout.findViewById(R.id.btn_ask_confirm), positiveText,
                    positiveListener, BUTTON_POSITIVE);
            bindButton(dialog, (TextView) layout.findViewById(R.id.btn_ask_cancel), negativeText,
                    negativeListener, BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        private void bindButton(final PromptDialog dialog, TextView button, CharSequence text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // A button whose setter was never called has null text; it is set to GONE, so it takes
            // no space in the layout.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // When a button has text but a null listener, it is still shown, and this code
            // attaches no click handler to it.
            if (listener != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onClick(dialog, which);
                    }
                });
            }
        }
    }
}
