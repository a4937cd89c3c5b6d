/*
 * Linear layout that paints a scrim drawable over the edge bands covered by system window insets.
 * Its attributes come from the frame layout's styleable, at index 0. Once fitSystemWindows has
 * stored the insets and turned drawing on, draw paints the drawable after the children in a top,
 * bottom, left and right band.
 */
package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Rect scrimBounds = new Rect();
  private Drawable statusBarScrim;
  private Rect lastInsets;
  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
      return;
    }

    statusBarScrim = a.getDrawable(0);
    a.recycle();
    // Drawing stays off until insets arrive.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // The children are drawn first, so the scrim paints over them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (lastInsets == null || statusBarScrim == null) {
      return;
    }

    final int sc = canvas.save();
    // Shifting by the scroll offsets keeps the bands at the visible edges.
    canvas.translate(getScrollX(), getScrollY());

    // Top
    scrimBounds.set(0, 0, width, lastInsets.top);
    statusBarScrim.setBounds(scrimBounds);
    statusBarScrim.draw(canvas);

    // Bottom
    scrimBounds.set(0, height - lastInsets.bottom, width, height);
    statusBarScrim.setBounds(scrimBounds);
    statusBarScrim.draw(canvas);

    // Left
    scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
    statusBarScrim.setBounds(scrimBounds);
    statusBarScrim.draw(canvas);

    // Right
    scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
    statusBarScrim.setBounds(scrimBounds);
    statusBarScrim.draw(canvas);

    // Restores the canvas state saved before the translate.
    canvas.restoreToCount(sc);

  }

  /**
   * Store the system windows insets.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {

    this.lastInsets = new Rect(insets);
    // With no scrim drawable, drawing stays off.
    setWillNotDraw(statusBarScrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // True consumes the insets, so children do not pad for them again.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (statusBarScrim != null) {
      // Registering the view as the callback lets the drawable request redraws; it is removed on
      // detach.
      statusBarScrim.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (statusBarScrim != null) {
      statusBarScrim.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface InsetsCallback {
  }
}
