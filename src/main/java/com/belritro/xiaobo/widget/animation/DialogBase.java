/*
 * Base for dialogs that fill the screen with their own transparent layout. onCreate asks the
 * subclass for its view once, nests it in contentLayout inside containerLayout, and stretches both
 * the content view and the window to the full screen. The cancelable flag is kept here as well as
 * in Dialog so the outside-tap listener can follow it. The type parameter lets cancelable return
 * the subclass for chained calls.
 */
package com.belritro.xiaobo.widget.animation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Untitled dialog on a transparent, full-screen window. containerLayout fills the window and holds
 * contentLayout, which wraps the subclass's view; a tap on containerLayout outside the content
 * closes the dialog while it is cancelable.
 */
public abstract class DialogBase<T extends DialogBase<T>> extends Dialog {
    protected Context context;

    protected LinearLayout containerLayout;

    protected LinearLayout contentLayout;

    /**
     * Changed only through cancelable(boolean), so a direct setCancelable call leaves outside taps
     * still closing the dialog.
     */
    private boolean cancelable = true;

    public DialogBase(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The dialog's own content, built once in onCreate.
     */
    public abstract View onCreateView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content is set; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background means only the subclass's view draws anything visible, not the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        containerLayout = new LinearLayout(context);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so taps on the content don't reach containerLayout's listener.
        contentLayout.setClickable(true);
        contentLayout.addView(onCreateView(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLayout.addView(contentLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable) {
                    // Goes through dismiss, so any subclass override such as an exit animation
                    // runs, unlike superDismiss.
                    dismiss();
                }
            }
        });
        setContentView(containerLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Without this the window keeps its default size, and containerLayout would not cover the
        // screen to catch outside taps.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * False keeps both the back key and a tap outside the content from closing the dialog.
     */
    @SuppressWarnings("unchecked")
    public T cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        setCancelable(cancelable);
        // The cast holds when a subclass declares itself as T.
        return (T) this;
    }

    /**
     * Closes at once, without the subclass's dismiss animation.
     */
    public void superDismiss() {
        super.dismiss();
    }
}
