/*
 * Frame layout that paints a drawable over the edge bands covered by system window insets, such as
 * the status bar. The drawable comes from the first attribute of its styleable. fitSystemWindows
 * stores the insets, turns drawing on when a scrim exists, and asks for a redraw. draw then paints
 * the scrim over the children in four bands.
 */
package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
  private InsetsCallback insetsCallback;
  private Rect scrimBounds = new Rect();
  private Drawable statusBarScrim;
  private Rect lastInsets;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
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
    // Drawing stays off until fitSystemWindows supplies insets.
    setWillNotDraw(true);
  }


  @Override
  public void draw(Canvas canvas) {
    // The children are drawn first, so the scrim bands cover them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if (lastInsets == null || statusBarScrim == null) {
      return;
    }

    final int sc = canvas.save();
    // Offsetting by the scroll keeps the bands fixed to the view's edges while the content
    // scrolls.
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

    // Restores the state saved above, undoing the translate.
    canvas.restoreToCount(sc);

  }

  /**
   * Store the system windows insets.
   */
  @Override
  protected boolean fitSystemWindows(Rect insets) {

    this.lastInsets = new Rect(insets);
    // Drawing is turned on only when a scrim exists to paint.
    setWillNotDraw(statusBarScrim == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true marks the insets as consumed, so child views do not apply them too.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (statusBarScrim != null) {
      // Lets the drawable invalidate this view when it changes; the callback is cleared on detach.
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
