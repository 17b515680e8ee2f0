/*
 * Keeps the bounds of the two line drawables in step with the view: updateBounds runs on every
 * size change and whenever a line is replaced. onDraw then draws whatever bounds were last set,
 * lines first and the dot on top of them.
 */
package com.belritro.xiaobo.widget.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Time-line marker: a dot in the middle with a line above it (mStartLine) and one below it
 * (mEndLine). A null line is not drawn.
 */
public class TimerView extends View {
    private static final int LINE_COLOR = 0xFFBBBBBB;
    private static final int MARKER_COLOR = 0xFF2EB872;

    private Drawable mStartLine = new ColorDrawable(LINE_COLOR);
    private Drawable mEndLine = new ColorDrawable(LINE_COLOR);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // density is read once here and reused for the default size, the line width and the dot
        // radius.
        density = getResources().getDisplayMetrics().density;
        markerPaint.setColor(MARKER_COLOR);
    }

    public void setStartLine(Drawable startLine) {
        mStartLine = startLine;
        updateBounds();
    }

    public void setEndLine(Drawable endLine) {
        mEndLine = endLine;
        updateBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (24 * density), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    private void updateBounds() {
        // Before layout the width and height are 0, so any bounds set at that point are redone
        // when onSizeChanged calls this again.
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // Lines are 2 * half px wide and never thinner than 2 px: density 1.5 gives half 1, and
        // density 3 gives 6 px lines.
        int half = Math.max(1, (int) density);
        int radius = (int) (6 * density);
        if (mStartLine != null) {
            mStartLine.setBounds(centerX - half, 0, centerX + half, centerY - radius);
        }
        if (mEndLine != null) {
            mEndLine.setBounds(centerX - half, centerY + radius, centerX + half, getHeight());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStartLine != null) {
            mStartLine.draw(canvas);
        }
        if (mEndLine != null) {
            mEndLine.draw(canvas);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 6 * density, markerPaint);
    }
}
