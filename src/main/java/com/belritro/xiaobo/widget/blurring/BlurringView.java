/*
 * Draws a downsampled, blurred copy of another view under an overlay color. setBlurTarget (or
 * setBlurredView) records the target and builds a blur script on a shared RenderScript context.
 * Each onDraw then resizes the buffers if needed, renders the target into a small bitmap, blurs it
 * into a second bitmap and draws that scaled back up at the target's position. The two bitmaps and
 * the two allocations are shared between resizeBuffers and blur, and the blur steps run only above
 * API 17.
 */
package com.belritro.xiaobo.widget.blurring;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;

import com.belritro.xiaobo.R;

public class BlurringView extends View {
    private int blurRadius;
    private int overlayColor;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur blurScript;
    private Allocation outputAllocation;
    private Allocation inputAllocation;
    private Bitmap blurredBitmap;
    private Bitmap scaledBitmap;
    private View blurredView;
    private Canvas blurCanvas;
    private int downsampleFactor;
    private boolean renderFailed = false;

    public BlurringView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the styled attributes, falling back to resource defaults. The
     * other constructors leave radius, factor and color at zero until the setters are called.
     */
    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        int defaultBlurRadius = resources.getInteger(R.integer.default_blur_radius);
        int defaultDownsampleFactor = resources.getInteger(R.integer.default_downsample_factor);
        int defaultOverlayColor = resources.getColor(R.color.default_overlay_color);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BlurringView);
        setBlurRadius(array.getInteger(R.styleable.BlurringView_blurRadius, defaultBlurRadius));
        downsampleFactor = array.getInteger(R.styleable.BlurringView_downsampleFactor, defaultDownsampleFactor);
        setDownsampleFactor(downsampleFactor);
        setOverlayColor(array.getColor(R.styleable.BlurringView_overlayColor, defaultOverlayColor));
        array.recycle();
    }

    public BlurringView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BlurringView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Copies scaledBitmap into the input allocation, runs the script into the output allocation
     * and copies that into blurredBitmap. On API 17 and lower nothing runs, and blurredBitmap
     * keeps its previous pixels.
     */
    private void blur() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            inputAllocation.copyFrom(scaledBitmap);
            blurScript.setInput(inputAllocation);
            blurScript.forEach(outputAllocation);
            outputAllocation.copyTo(blurredBitmap);
        }
    }

    private void initRenderScript(int blurRadius) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.renderScript = this.renderScript != null ? this.renderScript : RenderScript.create(getContext());
            this.blurScript = ScriptIntrinsicBlur.create(this.renderScript, Element.U8_4(this.renderScript));
            blurScript.setRadius(blurRadius);
        }
    }

    private void resizeBuffers() {
        int width = this.blurredView.getWidth();
        int height = this.blurredView.getHeight();
        // The buffers are rebuilt on the first draw, when blurCanvas is still null, or when the
        // stored bitmap size differs from the target's current size.
        if (this.blurCanvas == null
                || this.scaledBitmap.getWidth() != width
                || this.scaledBitmap.getHeight() != height) {
            // Each size is divided by the factor, which must be positive. The remainder modulo 4
            // is then dropped and 4 added: width 1080 with factor 8 gives 135, remainder 3, so
            // 136. An exact multiple still grows, so 1024 gives 128 and then 132.
            int unroundedWidth = width / this.downsampleFactor;
            int unroundedHeight = height / this.downsampleFactor;
            int remainderWidth = unroundedWidth % 4;
            int remainderHeight = unroundedHeight % 4;
            int scaledWidth = unroundedWidth - remainderWidth + 4;
            int scaledHeight = unroundedHeight - remainderHeight + 4;
            this.scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            if (this.scaledBitmap == null) {
                this.renderFailed = true;
                return;
            }
            this.blurredBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            if (this.blurredBitmap == null) {
                this.renderFailed = true;
                return;
            }
            // The canvas draws into scaledBitmap at a 1/factor scale, so the target can draw at
            // full size and land shrunk into the small bitmap.
            this.blurCanvas = new Canvas(this.scaledBitmap);
            float factor = 1.0f / this.downsampleFactor;
            this.blurCanvas.scale(factor, factor);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // The input allocation is backed by scaledBitmap.
                this.inputAllocation = Allocation.createFromBitmap(this.renderScript, this.scaledBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                this.outputAllocation = Allocation.createTyped(this.renderScript, this.inputAllocation.getType());
            }
        }
    }

    @Override
    protected void onDraw(Canvas blurringViewCanvas) {
        super.onDraw(blurringViewCanvas);
        if (this.blurredView != null) {
            // Once a bitmap allocation has failed, this flag is never cleared here, so every later
            // draw skips blurring.
            if (this.renderFailed) {
                return;
            }
            resizeBuffers();
            this.blurredView.draw(this.blurCanvas);
            blur();
            blurringViewCanvas.save();
            // Translating by the difference between the two views' positions places the image over
            // the target. Scaling by the factor then enlarges the small bitmap back to roughly the
            // target's size.
            float x = this.blurredView.getX() - getX();
            float y = this.blurredView.getY() - getY();
            blurringViewCanvas.translate(x, y);
            blurringViewCanvas.scale(this.downsampleFactor, this.downsampleFactor);
            blurringViewCanvas.drawBitmap(this.blurredBitmap, 0.0f, 0.0f, null);
            blurringViewCanvas.restore();
            // The overlay color is blended over this view's whole canvas in OVERLAY mode. It is
            // drawn after the restore, so it is not shifted or scaled.
            blurringViewCanvas.drawColor(this.overlayColor, PorterDuff.Mode.OVERLAY);
        }
    }

    public void setBlurredView(View blurredView) {
        setBlurTarget(blurredView, this.blurRadius);
    }

    public void setBlurRadius(int radius) {
        this.blurRadius = radius;
    }

    /**
     * The radius goes straight to the script. Calling setBlurRadius later does not change an
     * existing script. Each call creates a new script on the view's one RenderScript context.
     */
    public void setBlurTarget(View blurredView, int radius) {
        this.blurredView = blurredView;
        initRenderScript(radius);
    }

    public void setDownsampleFactor(int factor) {
        this.downsampleFactor = factor;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }
}
