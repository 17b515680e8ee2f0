package com.belritro.xiaobo.widget.button.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.view.ViewHelper;

/**
 * Base view animator built on nineoldandroids.
 */
public abstract class BaseViewAnimator {
    /**
     * One set is kept per instance and reused on every play(). Subclasses add their animators to
     * it in applyAnimation().
     */
    protected AnimatorSet animatorSet;

    protected long duration = 500;

    private long startDelay;

    private Interpolator interpolator;

    private ViewAnimatorListener controller;

    public BaseViewAnimator() {
        animatorSet = new AnimatorSet();
    }

    /**
     * Restores full alpha, unit scale, and zero translation and rotation so each run starts from
     * the same view state.
     */
    public static void resetView(View view) {
        ViewHelper.setAlpha(view, 1);
        ViewHelper.setScaleX(view, 1);
        ViewHelper.setScaleY(view, 1);
        ViewHelper.setTranslationX(view, 0);
        ViewHelper.setTranslationY(view, 0);
        ViewHelper.setRotation(view, 0);
        ViewHelper.setRotationY(view, 0);
        ViewHelper.setRotationX(view, 0);
    }

    public BaseViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BaseViewAnimator setController(ViewAnimatorListener controller) {
        this.controller = controller;
        return this;
    }

    public abstract void applyAnimation(View view);

    /**
     * The view is reset before applyAnimation() so subclasses animate from the identity state.
     * Duration, interpolator and delay are applied afterwards, so these set-wide values cover the
     * animators just added.
     */
    protected void startAnimation(View view) {
        resetView(view);
        applyAnimation(view);
        animatorSet.setDuration(duration);
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        // Zero or negative keeps the set's existing start delay.
        if (startDelay > 0) {
            animatorSet.setStartDelay(startDelay);
        }
        // Each nineoldandroids callback is forwarded to the matching "2" method of the controller;
        // the listener of an earlier play is removed first.
        animatorSet.removeAllListeners();
        if (controller != null) {
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                    controller.onAnimationStart2(animation);
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    controller.onAnimationEnd2(animation);
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    controller.onAnimationCancel2(animation);
                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
                    controller.onAnimationRepeat2(animation);
                }
            });
        }
        animatorSet.start();
    }

    public void play(View view) {
        startAnimation(view);
    }

    public interface ViewAnimatorListener {

        void onAnimationStart2(com.nineoldandroids.animation.Animator animation);

        void onAnimationRepeat2(com.nineoldandroids.animation.Animator animation);

        void onAnimationEnd2(com.nineoldandroids.animation.Animator animation);

        void onAnimationCancel2(com.nineoldandroids.animation.Animator animation);
    }
}
