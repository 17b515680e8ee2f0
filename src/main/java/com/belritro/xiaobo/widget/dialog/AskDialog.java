/*
 * Builds a confirmation dialog from string resources. The Builder collects a title, content and
 * optional confirm and cancel buttons with listeners, and build inflates the layout, fills it and
 * wires the clicks. build does not show anything; the caller gets an AskDialog to show. Each build
 * call makes a new dialog from the builder's current fields.
 */
package com.belritro.xiaobo.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belritro.xiaobo.R;

public class AskDialog extends Dialog implements DialogInterface {
    public AskDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    public static class Builder {
        private Activity activity;
        private String title;
        private String confirmText;
        private String content;
        private String cancelText;
        private DialogInterface.OnClickListener confirmListener;
        private DialogInterface.OnClickListener cancelListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * getText is cast to String here and in the other setters, so the resource must be a plain
         * string. A styled string is not a String, and the cast would throw.
         */
        public Builder setContent(int stringRes) {
            content = (String) activity.getText(stringRes);
            return this;
        }

        public AskDialog.Builder setConfirmButton(int textRes,
                                                  DialogInterface.OnClickListener listener) {
            confirmText = (String) activity.getText(textRes);
            confirmListener = listener;
            return this;
        }

        public AskDialog.Builder setCancelButton(int textRes,
                                                 DialogInterface.OnClickListener listener) {
            cancelText = (String) activity.getText(textRes);
            cancelListener = listener;
            return this;
        }

        public AskDialog.Builder setTitle(int textRes) {
            title = (String) activity.getText(textRes);
            return this;
        }

        public AskDialog build() {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_ask, null);
            final AskDialog dialog = new AskDialog(activity, R.style.Dialog);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Because the dialog is non-cancelable, back presses and outside taps do nothing;
            // among the handlers set here, only the close button calls dismiss.
            dialog.setCancelable(false);
            ((TextView) layout.findViewById(R.id.tv_ask_title)).setText(title);
            if (confirmText != null) {
                ((TextView) layout.findViewById(R.id.btn_ask_confirm)).setText(confirmText);
            }
            if (content != null) {
                ((TextView) layout.findViewById(R.id.tv_ask_content)).setText(content);
                ((TextView) layout.findViewById(R.id.tv_ask_content)).setMovementMethod(ScrollingMovementMethod.getInstance());
            }

            layout.findViewById(R.id.btn_ask_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // A button is shown only when its text was set. A button with text but no listener is
            // shown but does nothing on click. The listeners receive the dialog with
            // BUTTON_POSITIVE or BUTTON_NEGATIVE, and the dialog is not dismissed for them, so a
            // listener must call dismiss itself.
            if (confirmText != null) {
                ((Button) layout.findViewById(R.id.btn_ask_confirm)).setText(confirmText);
                if (confirmListener != null) {
                    layout.findViewById(R.id.btn_ask_confirm).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    confirmListener.onClick(dialog, BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_ask_confirm).setVisibility(View.GONE);
            }
            if (cancelText != null) {
                ((Button) layout.findViewById(R.id.btn_ask_cancel)).setText(cancelText);
                if (cancelListener != null) {
                    layout.findViewById(R.id.btn_ask_cancel).setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    cancelListener.onClick(dialog, BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                layout.findViewById(R.id.btn_ask_cancel).setVisibility(View.GONE);
            }
            // setContentView replaces the content with the same filled layout before the dialog is
            // returned.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
