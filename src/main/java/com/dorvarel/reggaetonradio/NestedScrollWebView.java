/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can react to
 * vertical drags. The NestedScrollingChild methods delegate to a NestedScrollingChildHelper,
 * always using the touch scroll type. onTouchEvent offers each drag delta to the parent before and
 * after the WebView's own share. It shifts the events by however far the parent moved this view in
 * the window. lastTouchY and nestedOffsetY carry that state between events of one gesture.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  /**
   * Y of the previous touch, corrected for how far the view moved in the window during that event.
   */
  private int lastTouchY;
  /**
   * Total window shift caused by the parent since ACTION_DOWN. It is added to every event so
   * coordinates stay consistent while the view moves.
   */
  private int nestedOffsetY;
  /**
   * Output arrays reused on every move. Index 1 holds the vertical value.
   */
  private final int[] scrollConsumed = new int[2];
  private final int[] scrollOffset = new int[2];
  private android.support.v4.view.NestedScrollingChildHelper nestedScrollHelper;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    // The helper must exist before setNestedScrollingEnabled, because that override dereferences
    // it.
    nestedScrollHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean dispatchNestedFling(
      float velocityX, float velocityY, boolean consumed) {
    return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
        offsetInWindow);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean hasNestedScrollingParent() {
    // Passes TYPE_TOUCH to match the type used by startNestedScroll and stopNestedScroll.
    return nestedScrollHelper.hasNestedScrollingParent(android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean isNestedScrollingEnabled() {
    return nestedScrollHelper.isNestedScrollingEnabled();
  }

  @Override  // android.view.View
  public boolean onTouchEvent(MotionEvent event) {
    boolean onTouchEventResult = false;
    // On a move the clone is the event passed to super, because it gets the extra parent offsets.
    // It is recycled before returning.
    MotionEvent eventClone = MotionEvent.obtain(event);
    final int action = event.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      // Each new gesture starts with no accumulated shift.
      nestedOffsetY = 0;
    }
    final int eventTouchY = (int) event.getY();
    event.offsetLocation(0, nestedOffsetY);
    eventClone.offsetLocation(0, nestedOffsetY);
    switch (action) {
      case MotionEvent.ACTION_DOWN: {
        lastTouchY = eventTouchY;
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        onTouchEventResult = super.onTouchEvent(event);
        break;
      }
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_POINTER_UP: {
        // A second finger also ends the nested scroll, so multi-touch is not forwarded to the
        // parent.
        stopNestedScroll();
        onTouchEventResult = super.onTouchEvent(event);
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // The delta is positive when the finger moves up. For example, lastTouchY 500 and
        // eventTouchY 480 give deltaY 20.
        int deltaY = lastTouchY - eventTouchY;
        // Start with nested pre scrolling
        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          // If the parent takes 15 of a delta of 20, only 5 is left for the WebView.
          deltaY -= scrollConsumed[1];
          eventClone.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }
        // Work out how much of the remaining delta the WebView itself takes
        final int oldY = getScrollY();
        // The window offset is removed so the next delta is not inflated by the view itself moving
        // under the finger.
        lastTouchY = eventTouchY - scrollOffset[1];
        // Scrolling is clamped at the top only. For example, oldY 3 and deltaY -10 give newY 0:
        // the WebView consumes -3 and the parent is offered -7 as unconsumed.
        final int newY = Math.max(0, oldY + deltaY);
        final int myUnconsumed = deltaY - (newY - oldY);
        // Now start ordinary nested scroll
        if (dispatchNestedScroll(0, newY - oldY, 0, myUnconsumed, scrollOffset)) {
          lastTouchY -= scrollOffset[1];
          eventClone.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }
        // The WebView scrolls using the offset-corrected clone.
        onTouchEventResult = super.onTouchEvent(eventClone);
      }
      default: {
        break;
      }
    }
    eventClone.recycle();
    // Events other than down, up, cancel, pointer and move return false.
    return onTouchEventResult;
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public void setNestedScrollingEnabled(boolean enable) {
    nestedScrollHelper.setNestedScrollingEnabled(enable);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public boolean startNestedScroll(int axes) {
    return nestedScrollHelper.startNestedScroll(axes, android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }

  @Override  // android.support.v4.view.NestedScrollingChild
  public void stopNestedScroll() {
    nestedScrollHelper.stopNestedScroll(android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }
}
