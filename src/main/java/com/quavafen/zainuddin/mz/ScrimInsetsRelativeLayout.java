/*
 * Relative layout that paints a scrim drawable over the areas taken by system window insets, using
 * the frame layout's styleable at index 0. fitSystemWindows records the insets, enables drawing
 * when there is a scrim and requests a redraw. draw then paints the drawable above the children in
 * four edge bands.
 */
package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("unused")
public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private InsetsCallback insetsCallback;
  private Rect scrimBounds = new Rect();
  private Drawable statusBarScrim;
  private Rect lastInsets;

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
    // The view does not draw until fitSystemWindows has insets to paint.
    setWillNotDraw(true);
  }


  @Override
  public void draw(Canvas canvas) {
    // The scrim is painted after the children, so it sits above them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (lastInsets == null || statusBarScrim == null) {
      return;
    }

    final int sc = canvas.save();
    // Offsetting by the scroll makes the bands track the visible edges, not the scrolled content.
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

    // Restores the canvas to its state before the translate.
    canvas.restoreToCount(sc);

  }

  /**
   * Store the system windows insets.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {

    this.lastInsets = new Rect(insets);
    // Drawing is turned on only if a scrim drawable was supplied.
    setWillNotDraw(statusBarScrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true consumes the insets for this subtree.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (statusBarScrim != null) {
      // Lets the drawable invalidate this view; the callback is cleared on detach.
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
