package com.belritro.xiaobo.widget.button.animation;

import android.os.Handler;
import android.os.Message;

/**
 * Frame-stepped animator. The first frame runs synchronously inside start(), and later frames are
 * posted every FRAME_DELAY ms through the handler. The listener's shouldContinue() decides when
 * the animation ends.
 */
public class FlingAnimator {
    private static int MSG_WHAT = 0x100;
    private static int DEFAULT_SPEED = 7;
    private static int FRAME_DELAY = 16;

    private boolean running = false;

    /**
     * the speed value of the animation
     */
    private int speed = DEFAULT_SPEED;
    private int currentSpeed;

    /**
     * start value of the animation
     */
    private int startValue;
    /**
     *  end value of the animation
     */
    private int endValue;

    private AnimateListener listener;
    /**
     * Uses the no-arg Handler constructor, so newInstance() must be called on a thread with a
     * Looper. Every frame after the first runs on that thread.
     */
    private AnimateHandler handler = new AnimateHandler();

    private FlingAnimator() {
    }

    public static FlingAnimator newInstance() {
        return new FlingAnimator();
    }

    /**
     * Set the animate listener, the listener is to notify the progress of animation
     *
     * @param listener the listener
     */
    public FlingAnimator setAnimateListener(AnimateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("onAnimateListener can not be null");
        }
        this.listener = listener;
        return this;
    }

    /**
     * Set the speed of the animation,the greater the speed, the faster the animation
     *
     * @param speed the speed for the animation
     */
    public void setSpeed(int speed) {
        // Zero or negative falls back to DEFAULT_SPEED, so speed is always positive here. start()
        // picks the sign.
        if (speed <= 0) {
            this.speed = DEFAULT_SPEED;
        } else {
            this.speed = speed;
        }
    }

    /**
     * start the animation
     *
     * @param startValue from where
     * @param endValue   to where
     */
    public void start(int startValue, int endValue) {
        running = true;
        this.startValue = startValue;
        this.endValue = endValue;
        currentSpeed = speed;
        // The step sign follows the direction. For example, start 10, end 0 and speed 7 give -7
        // per frame. endValue is never compared again, so only shouldContinue() stops the frames.
        if (this.endValue > this.startValue) {
            // if the value is incrementing,the speed should be positive
            currentSpeed = Math.abs(speed);
        } else if (this.endValue < this.startValue) {
            // if the value is decrementing,the speed should be negative
            currentSpeed = -Math.abs(speed);
        } else {
            // Equal start and end calls onEnd with no onStart and no onProgress.
            running = false;
            listener.onEnd();
            return;
        }
        // A listener must be set before start(). It is dereferenced here without a check.
        listener.onStart();
        handler.removeMessages(MSG_WHAT);
        new AnimateTask().run();
    }


    void stop() {
        running = false;
    }

    /**
     * The listener is to notify the progress of animation
     */
    public interface AnimateListener {
        void onStart();

        /**
         * will be called when one frame of animation rendered
         *
         * @param step the signed step of this frame
         */
        void onProgress(int step);

        /**
         * if continue the next frame of the animation
         *
         * @return whether continue the animation
         */
        boolean shouldContinue();

        /**
         * will be called when the animation finished
         */
        void onEnd();
    }

    /**
     * The animation task.The task will be executed per frame
     */
    class AnimateTask implements Runnable {

        @Override
        public void run() {
            // After stop(), a frame already posted does nothing and onEnd is not called.
            if (!running) {
                return;
            }
            onTick();
            // Every frame reports the same signed step (currentSpeed), not a position.
            listener.onProgress(currentSpeed);

            if (listener.shouldContinue()) {
                scheduleNext();
            } else {
                stop();
                listener.onEnd();
            }
        }

        private void onTick() {

        }

        private void scheduleNext() {
            Message message = handler.obtainMessage();
            message.what = MSG_WHAT;
            // The task itself is the payload, and AnimateHandler runs it when the delay expires.
            message.obj = this;
            handler.sendMessageDelayed(message, FRAME_DELAY);
        }
    }


    private static class AnimateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WHAT && msg.obj != null) {
                ((Runnable) msg.obj).run();
            }
        }
    }
}
