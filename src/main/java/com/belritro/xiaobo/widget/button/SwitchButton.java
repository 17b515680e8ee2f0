/*
 * Draws and animates a two-state switch. onSizeChanged derives the track rectangle and thumbRange,
 * onDraw paints the track and a thumb at thumbOffset, and the FlingAnimator callbacks move
 * thumbOffset step by step toward the end that matches isChecked(). setChecked(boolean) slides the
 * thumb, while the silent variant and every size change snap it into place through jumpToState.
 */
package com.belritro.xiaobo.widget.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.belritro.xiaobo.widget.button.animation.FlingAnimator;

/**
 * On/off switch drawn as a rounded track with a round thumb; FlingAnimator slides the thumb when
 * the state changes. setChecked(checked, false) changes the state without calling the listener.
 */
public class SwitchButton extends CompoundButton {
    private static final int COLOR_ON = 0xFF2EB872;
    private static final int COLOR_OFF = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private FlingAnimator animator;
    private OnCheckedChangeListener listener;
    /**
     * Thumb distance from its off position, in pixels: 0 is off, thumbRange is on.
     */
    private int thumbOffset;
    private int thumbRange;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        animator = FlingAnimator.newInstance().setAnimateListener(new FlingAnimator.AnimateListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int step) {
                // Clamped to 0..thumbRange so an overshooting step cannot draw the thumb outside
                // the track; e.g. offset 40, range 44 and step 10 give 44.
                thumbOffset = Math.max(0, Math.min(thumbRange, thumbOffset + step));
                invalidate();
            }

            @Override
            public boolean shouldContinue() {
                // Stops once the thumb sits at the end for the current state: thumbRange when
                // checked, 0 when not.
                return isChecked() ? thumbOffset < thumbRange : thumbOffset > 0;
            }

            @Override
            public void onEnd() {
                jumpToState();
            }
        });
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The super constructor calls this before the animator exists.
        if (animator != null && thumbRange > 0) {
            // While thumbRange is still 0 before the first layout, no slide runs; onSizeChanged
            // later places the thumb through jumpToState.
            animator.start(thumbOffset, checked ? thumbRange : 0);
        }
    }

    /**
     * @param trigger false sets the state without calling the OnCheckedChangeListener, and moves
     *                the thumb without sliding it
     */
    public void setChecked(boolean checked, boolean trigger) {
        if (trigger) {
            setChecked(checked);
            return;
        }
        // Calls super directly, not this class's override, so the saved listener field is not
        // overwritten with null and can be put back right after.
        super.setOnCheckedChangeListener(null);
        super.setChecked(checked);
        super.setOnCheckedChangeListener(listener);
        jumpToState();
    }

    private void jumpToState() {
        thumbOffset = isChecked() ? thumbRange : 0;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 50 by 28 dp, which resolveSize caps or replaces according to the spec; at
        // density 2 that is 100 by 56 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        // E.g. 100 by 56 px with no padding gives thumbRange 44, so the thumb centre travels from
        // x 28 to x 72 and reaches each rounded end.
        thumbRange = Math.max(0, width - height);
        jumpToState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = trackRect.height() / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        // setColor also resets alpha to the colour's own, so the disabled alpha has to be applied
        // again after each setColor.
        paint.setAlpha(isEnabled() ? 255 : 120);
        canvas.drawRoundRect(trackRect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(isEnabled() ? 255 : 120);
        // The thumb radius is the track radius minus 2 dp, leaving a ring of track colour around
        // it; at density 2 and height 56 that is 28 - 4 = 24 px.
        canvas.drawCircle(trackRect.left + radius + thumbOffset, trackRect.centerY(), radius - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
