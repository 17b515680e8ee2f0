/*
 * Draws a circular countdown: one or two arcs that shrink clockwise from full, plus the remaining
 * whole seconds. start() reads screen density and half the display size, builds the paints and arc
 * rectangles, then runs a background thread. Every 75 ms that thread recomputes sweepAngle and
 * posts message 0 to a handler, which invalidates the view on the UI thread. sweepAngle and
 * progressPercent are written by the timer thread and read by onDraw without locking. Paints and
 * bounds exist only after start(), so drawing before it throws inside onDraw's try, which catches
 * and prints the error.
 */
package com.seltalin.omnicfglib.utils.CountDownDialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.seltalin.omnicfglib.callback.CountdownFinishListener;

import java.lang.ref.WeakReference;

public class CountDownView extends View {
  /**
   * Holds the view through a WeakReference, so a queued message does not keep a detached view
   * alive; if the view has been collected, the message is dropped.
   */
  private static class CountDownHandler extends Handler {
    private final WeakReference<CountDownView> viewRef;

    CountDownHandler(CountDownView view) {
      this.viewRef = new WeakReference<>(view);
    }

    @Override public void handleMessage(Message msg) {
      CountDownView view = this.viewRef.get();
      if (view != null) {
        switch (msg.what) {
          case 0:
            view.refresh();
            break;

          default:
            break;
        }
      }
    }
  }

  private Context context;
  private int sweepAngle = 0;
  private double progressPercent = 0;
  private int halfWidth = 0;
  private int halfHeight = 0;
  private int durationMillis = 0;
  private long startTime = 0;
  private float density = 1;
  private Thread timerThread;
  private CountDownHandler uiHandler;
  private RectF arcBounds;
  private RectF innerArcBounds;
  private Paint progressPaint;
  private Paint secondaryPaint;
  private Paint textPaint;
  private String progressColor;
  private String secondaryColor;
  private boolean showSecondArc = false;
  private CountdownFinishListener finishListener;

  public CountDownView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.context = context;
    this.showSecondArc = true;
    this.progressColor = "#D34E59";
    this.secondaryColor = "#EC6772";
  }

  public CountDownView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    this.context = context;
    this.showSecondArc = true;
    this.progressColor = "#D34E59";
    this.secondaryColor = "#EC6772";
  }

  public CountDownView(Context context, boolean enableSecondArc, String progressColor, String secondaryColor) {
    super(context);
    this.context = context;
    this.showSecondArc = enableSecondArc;
    this.progressColor = progressColor;
    this.secondaryColor = secondaryColor;
  }

  /**
   * Offsets the rectangle's centre by 40% of the text's measured width and height. For a centre of
   * (100,100) and text 20×10 px the result is (92,104). onDraw uses only y, because textPaint is
   * centre-aligned.
   */
  public static PointF getTextPosition(String text, RectF bounds, Paint paint) {
    Rect rect = new Rect();
    paint.getTextBounds(text, 0, text.length(), rect);
    float x = bounds.centerX() - rect.width() * 0.4f;
    float y = bounds.centerY() + rect.height() * 0.4f;
    return new PointF(x, y);
  }

  /**
   * Must run after getViewSize(), because stroke widths scale with density and the text-size
   * choice reads halfWidth and halfHeight.
   */
  private void initPaints() {
    progressPaint = new Paint();
    progressPaint.setAntiAlias(true);
    progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(9f * density);
    progressPaint.setColor(Color.parseColor(this.progressColor));
    secondaryPaint = new Paint();
    secondaryPaint.setAntiAlias(true);
    secondaryPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    secondaryPaint.setStyle(Paint.Style.STROKE);
    secondaryPaint.setStrokeWidth(9f * density);
    secondaryPaint.setColor(Color.parseColor(this.secondaryColor));
    textPaint = new Paint();
    textPaint.setStyle(Paint.Style.FILL);
    Typeface source = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    textPaint.setTypeface(source);
    int currentOrientation = getResources().getConfiguration().orientation;
    // Screen-size thresholds for choosing the small text size
    int phoneMinSize = 540;
    int pagerMaxSize = 960;
    // In landscape the two limits swap, so small text is chosen when halfWidth ≤ 960 and
    // halfHeight ≤ 540. Example: a 1080×1920 portrait display gives halves 540 and 960, which
    // selects 14 × density px.
    if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
      phoneMinSize = 960;
      pagerMaxSize = 540;
    }
    textPaint.setColor(Color.BLACK);
    if (halfWidth <= phoneMinSize && halfHeight <= pagerMaxSize) {
      textPaint.setTextSize(14f * density);
    } else {
      textPaint.setTextSize(22f * density);
    }
    textPaint.setLinearText(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Arc rectangles are rebuilt last, once density and the half sizes are set.
    updateBounds();
  }

  private void initHandler() {
    uiHandler = new CountDownHandler(this);
  }

  private void refresh() {
    invalidate();
  }

  private void startTimer() {
    timerThread = new Thread(new Runnable() {
      @Override public void run() {
        try {
          // progressPercent falls from 100 toward 0 and sweepAngle = percent × 3.6. For a 10000 ms
          // duration at 2500 ms elapsed this gives 75% and a 270° arc.
          while (System.currentTimeMillis() - startTime < durationMillis) {
            progressPercent = (1 - (float) (System.currentTimeMillis() - startTime) / durationMillis) * 100;
            sweepAngle = (int) (progressPercent * 3.6d);
            Thread.sleep(75);
            // Only the handler touches the view, because invalidate() belongs on the UI thread
            // that owns the handler.
            uiHandler.sendMessage(Message.obtain(uiHandler, 0, null));
          }
          // Reached only when the loop ends normally. An interrupt during sleep jumps to the
          // catch, so the listener is not called, and when it is called it runs on the timer
          // thread.
          if (finishListener != null) {
            finishListener.onCountdownFinished();
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    });

    timerThread.start();
  }

  /**
   * Interrupts the timer thread; its next or current sleep throws, which ends the loop without
   * notifying the listener.
   */
  public void cancel() {
    timerThread.interrupt();
  }

  /**
   * The steps are ordered: the start time and duration come first, display metrics before paints
   * and bounds, and the handler before the thread that posts to it.
   */
  public void start(int durationMillis, CountdownFinishListener listener) {
    this.durationMillis = durationMillis;
    finishListener = listener;
    startTime = System.currentTimeMillis();
    getViewSize();
    initPaints();
    initHandler();
    startTimer();
  }

  /**
   * Each side equals a third of the half-width in portrait (half-height otherwise), using integer
   * division, offset by a 15 px margin. Example: halfWidth 540 gives a side of 180 and outer
   * bounds 15..195. The inner arc is inset by 10 × density px on every side.
   */
  public void updateBounds() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      arcBounds = new RectF(15f, 15f, halfWidth / 3 + 15, halfWidth / 3 + 15);
      innerArcBounds = new RectF(10f * density + 15f, 10f * density + 15f, halfWidth / 3 + 15 - 10f * density,
          halfWidth / 3 + 15 - 10f * density);
    } else {
      arcBounds = new RectF(15f, 15f, halfHeight / 3 + 15, halfHeight / 3 + 15);
      innerArcBounds = new RectF(10f * density + 15f, 10f * density + 15f, halfHeight / 3 + 15 - 10f * density,
          halfHeight / 3 + 15 - 10f * density);
    }
  }

  /**
   * Adds 30 px, the 15 px margin on each side of the arc square, giving 210×210 for halfWidth 540.
   * Before start() both halves are 0, so the view measures 30×30.
   */
  public void updateMeasuredSize() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      setMeasuredDimension(halfWidth / 3 + 30, halfWidth / 3 + 30);
    } else {
      setMeasuredDimension(halfHeight / 3 + 30, halfHeight / 3 + 30);
    }
  }

  public void getViewSize() {
    density = getResources().getDisplayMetrics().density;

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // 获取屏幕宽和高
    Point point = new Point();
    display.getSize(point);

    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    // These halves are fields shared with initPaints, updateBounds and updateMeasuredSize.
    halfWidth = dm.widthPixels / 2;
    halfHeight = dm.heightPixels / 2;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    try {
      // Starts at -90°, the top of the circle, and sweeps clockwise by the angle last computed on
      // the timer thread.
      canvas.drawArc(arcBounds, -90f, sweepAngle, false, progressPaint);
      if (showSecondArc) {
        canvas.drawArc(innerArcBounds, -90f, sweepAngle, false, secondaryPaint);
      }
      // The remaining time is read from the clock at draw time rather than from the timer thread.
      // Integer division floors it, so 2500 ms shows "2s", and anything under 1000 ms shows "0s".
      int remainingMillis = durationMillis - (int) (System.currentTimeMillis() - startTime);
      int remainingSeconds = remainingMillis / 1000;
      String text = remainingSeconds + "s";
      PointF pos = getTextPosition(text, arcBounds, textPaint);
      canvas.drawText(text, arcBounds.centerX(), pos.y, textPaint);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the parent's measure specs and always sizes the view from the stored half display
    // size.
    updateMeasuredSize();
  }
}
