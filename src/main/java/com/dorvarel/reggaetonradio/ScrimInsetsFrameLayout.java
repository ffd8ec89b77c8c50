package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that paints its scrim drawable over the four window-inset bands around the
 * content.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /** Reusable bounds of the scrim area that is currently being drawn */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Rect scrimBounds = new Rect();
    /**
     * Null when the layout gives no scrim attribute; nothing is painted over the insets then.
     */
    private Drawable scrim;
    /**
     * Null until the first fitSystemWindows() call; draw() skips the scrim until then.
     */
    private Rect insets;
    /**
     * Stored only; no callback methods exist to call.
     */
    private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

    /**
     * A {@link FrameLayout} that draws a {@code scrim} drawable over its window insets.
     * @param context The caller's activity/service.
     * @param attrs The layout's XML resource attributes, including the {@code scrim} drawable.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        loadAttributes(context, attrs, 0);

    }

    /**
     * A {@link FrameLayout} that draws a {@code scrim} drawable over its window insets.
     * @param context The caller's activity/service.
     * @param attrs The layout's XML resource attributes, including the {@code scrim} drawable.
     * @param defStyleAttr The default style configuration associated with the {@code ScrimInsetsFrameLayout}.
     */
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);

    }

    /**
     * Loads the custom view properties from {@code R.styleable.ScrimInsetsFrameLayout} format attributes.
     * @param context The caller's activity/service.
     * @param attrs The layout's XML resource attributes.
     * @param defStyleAttr The default style configuration for the custom view.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        // Index 0 of the styleable is read as the scrim drawable. The TypedArray is recycled once
        // read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (attributes != null) {
            scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            // Drawing stays off until fitSystemWindows() supplies insets and a scrim exists.
            setWillNotDraw(true);

        }

    }

    /**
     * Draws the layout, then draws the scrim over the top, bottom, left and right insets.
     *
     * @param canvas The {@code Canvas} to draw on.
     */
    @SuppressWarnings("IntegerDivisionInFloatingPointContext")
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the visible area while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);

        }

    }

    /**
     * Gets called when the view's window insets have been modified. Stores the insets and
     * schedules a redraw so the scrim is drawn over them.
     *
     * @param rect The window insets.
     * @return Always {@code true}.
     */
    @Override
    protected boolean fitSystemWindows(Rect rect) {

        // The rect is copied so later changes to it do not alter the stored insets.
        insets = new Rect(rect);
        // Drawing is enabled only when there is a scrim to paint.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so the children do not receive them as well.
        return true;

    }

    /**
     * Gets called when the view is attached to a window's view system. Registers the view as the
     * callback of the {@code scrim} drawable.
     */
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        if (scrim != null) {
            // As the drawable's callback, this view receives the drawable's invalidate requests.
            scrim.setCallback(this);

        }

    }

    /**
     * Gets called when the view is detached from a window's view system. Removes the callback
     * previously assigned to the {@code scrim} drawable using {@code setCallback()}.
     */
    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (scrim != null) {
            // Clearing the callback stops the drawable from holding a reference to a detached
            // view.
            scrim.setCallback(null);

        }

    }

    /**
     * Sets the instance's callback to {@code insetsCallback}. There are no methods in the
     * callback API right now.
     */
    @SuppressWarnings("unused")
    public void setOnInsetsCallback(ScrimInsetsFrameLayout.InsetsCallback insetsCallback) {

        this.insetsCallback = insetsCallback;

    }

    /**
     * No methods currently defined.
     */
    @SuppressWarnings("unused")
    public interface InsetsCallback {

    }

}
