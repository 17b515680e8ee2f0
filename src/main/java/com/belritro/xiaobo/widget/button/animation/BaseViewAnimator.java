/*
 * Runs a view animation that a subclass builds on one shared AnimatorSet. play first resets the
 * view's alpha, scale, translation and rotation, then lets the subclass fill the set through
 * applyAnimation. It then applies the configured duration, optional interpolator and start delay
 * before starting the set. A registered ViewAnimatorListener receives each of the set's lifecycle
 * callbacks.
 */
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
     * Created once in the constructor and reused by every play, so settings from an earlier play
     * stay on it unless they are replaced.
     */
    protected AnimatorSet animatorSet;

    /**
     * Milliseconds. It is applied to the whole set after applyAnimation, so it overrides any
     * per-animator durations a subclass sets.
     */
    protected long duration = 500;

    private long startDelay;

    private Interpolator interpolator;

    private ViewAnimatorListener listener;

    public BaseViewAnimator() {
        animatorSet = new AnimatorSet();
    }

    /**
     * Restores the identity state (alpha 1, scale 1, no translation or rotation) so an animation
     * starts from the same pose wherever a previous one left the view.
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

    public BaseViewAnimator setListener(ViewAnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    public abstract void applyAnimation(View view);

    protected void startAnimation(View view) {
        resetView(view);
        applyAnimation(view);
        animatorSet.setDuration(duration);
        if (interpolator != null) {
            animatorSet.setInterpolator(interpolator);
        }
        // A value of zero, the default, leaves the set's existing delay untouched.
        if (startDelay > 0) {
            animatorSet.setStartDelay(startDelay);
        }
        // Each nineoldandroids callback is forwarded to the matching method of the listener;
        // the listener of an earlier play is removed first.
        animatorSet.removeAllListeners();
        if (listener != null) {
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    listener.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    listener.onAnimationRepeat(animation);
                }
            });
        }
        animatorSet.start();
    }

    public void play(View view) {
        startAnimation(view);
    }

    public interface ViewAnimatorListener {

        void onAnimationStart(Animator animation);

        void onAnimationRepeat(Animator animation);

        void onAnimationEnd(Animator animation);

        void onAnimationCancel(Animator animation);
    }
}
