/*
 * Presents dialog content as a sheet anchored to the bottom of the window, sliding it up from
 * below on attach and back down on dismiss. The constructor stores animateView as contentView. The
 * scale animators shrink that view to 90% while the sheet shows and return it to full size while
 * the sheet hides. dismiss goes through hideWithAnimation, so the real dismissal happens only
 * after the slide-down ends.
 */
package com.belritro.xiaobo.widget.animation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.belritro.xiaobo.widget.button.animation.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public abstract class BottomSheetDialog<T extends BottomSheetDialog<T>>
        extends AnimatedDialog<T> {
    /**
     * Cached animators, so each factory hands back one instance per dialog even though the base
     * class calls it twice per show or hide.
     */
    private BaseViewAnimator showViewAnimator;
    private BaseViewAnimator hideViewAnimator;
    public BottomSheetDialog(Context context, View animateView) {
        super(context);
        this.contentView = animateView;
        // Y moves from 1.0 to 0.0 of the content's own height. For example, a 400 px tall layout
        // starts 400 px below its place and slides up into it.
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // The reverse movement: from its place down by its full height, so the content is out of
        // view when superDismiss runs.
        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
    }


    @Override
    protected BaseViewAnimator createShowViewAnimator() {
        if (showViewAnimator == null) {
            showViewAnimator = new ScaleOutAnimator();
        }
        return showViewAnimator;
    }
    @Override
    public void dismiss(){
        hideWithAnimation();
    }

    private class ScaleOutAnimator extends BaseViewAnimator {
        @Override
        public void applyAnimation(View view) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                    1.0f, 0.9f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                    1.0f, 0.9f);
            animatorSet.playTogether(scaleX, scaleY);
        }
    }
    @Override
    protected BaseViewAnimator createHideViewAnimator() {
        if (hideViewAnimator == null) {
            hideViewAnimator = new ScaleInAnimator();
        }
        return hideViewAnimator;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting the show animation here ties it to the moment the dialog's window is attached.
        showWithAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The container fills the window, and both the container and the window use bottom
        // gravity, so the content sits at the bottom edge; padding comes from the base-class
        // fields.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(params);
        containerLayout.setGravity(Gravity.BOTTOM);
        getWindow().setGravity(Gravity.BOTTOM);
        containerLayout.setPadding(paddingLeft, paddingTop, paddingRight,
                paddingBottom);
    }

    private class ScaleInAnimator extends BaseViewAnimator {
        @Override
        public void applyAnimation(View view) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX",
                    0.9f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY",
                    0.9f, 1.0f);
            animatorSet.playTogether(scaleX, scaleY);
        }
    }
}
