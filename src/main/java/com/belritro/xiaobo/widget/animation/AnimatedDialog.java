/*
 * Adds timed enter and exit animations to a dialog. A layout Animation runs on contentLayout while
 * a BaseViewAnimator from the subclass factories plays on contentView, and both use the same
 * duration. The animation listeners keep animatingIn and animatingOut set for the length of each
 * layout animation. Touch dispatch and back presses check these flags, so input is ignored
 * mid-animation. hideWithAnimation holds back the real dismissal until the exit animation ends.
 */
package com.belritro.xiaobo.widget.animation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.belritro.xiaobo.widget.button.animation.BaseViewAnimator;

public abstract class AnimatedDialog<T extends AnimatedDialog<T>>
        extends DialogBase<T> {

    /**
     * Length in milliseconds applied to both the layout animation and the view animator, so the
     * two start and finish together.
     */
    protected long duration = 350;

    /**
     * True from the start to the end of showAnimation; it stays false when showAnimation is null.
     */
    protected boolean animatingIn;

    protected boolean animatingOut;

    protected Animation showAnimation;
    protected Animation hideAnimation;

    private BaseViewAnimator showViewAnimator;
    private BaseViewAnimator hideViewAnimator;

    protected abstract BaseViewAnimator createShowViewAnimator();

    protected abstract BaseViewAnimator createHideViewAnimator();

    public AnimatedDialog(Context context) {
        super(context);
    }

    protected View contentView;

    /**
     * Container padding; BottomSheetDialog applies these four values to containerLayout in
     * onStart.
     */
    protected int paddingLeft;

    protected int paddingTop;

    protected int paddingRight;

    protected int paddingBottom;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallow touches while an enter or exit animation runs
        if (animatingOut || animatingIn) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void showWithAnimation() {
        if (showAnimation != null) {
            showAnimation.setDuration(duration);
            showAnimation
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            animatingIn = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animatingIn = false;
                        }
                    });
            contentLayout.startAnimation(showAnimation);
        }
        if (contentView != null) {
            // The factory is called twice here, and subclasses that cache their animator return
            // the same instance both times. If it returns null, the field keeps the animator it
            // held from an earlier call.
            if (createShowViewAnimator() != null) {
                showViewAnimator = createShowViewAnimator();
            }
            showViewAnimator.setDuration(duration).play(contentView);
        }
    }

    protected void hideWithAnimation() {
        // With an exit animation, superDismiss waits for its end, so the dialog stays visible
        // while it plays. Without one, the dialog is dismissed at once, while the view animator
        // below still plays on contentView.
        if (hideAnimation != null) {
            hideAnimation.setDuration(duration);
            hideAnimation
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            animatingOut = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animatingOut = false;
                            superDismiss();
                        }
                    });
            contentLayout.startAnimation(hideAnimation);
        }
        else {
            superDismiss();
        }
        if (contentView != null) {
            if (createHideViewAnimator() != null) {
                hideViewAnimator = createHideViewAnimator();
            }
            hideViewAnimator.setDuration(duration).play(contentView);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while either flag is set, so a back press cannot interrupt a running
        // enter or exit animation.
        if (animatingOut || animatingIn) {
            return;
        }
        super.onBackPressed();
    }
}
