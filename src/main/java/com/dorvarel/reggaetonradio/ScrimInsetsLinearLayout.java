package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that paints its scrim drawable over the four window-inset bands around the
 * children.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    /** Reusable bounds of the scrim area that is currently being drawn */
    private Rect scrimBounds = new Rect();
    /**
     * Null when no scrim attribute is given; the bands are then left unpainted.
     */
    private Drawable scrim;
    /**
     * Null until fitSystemWindows() runs; draw() skips the scrim until then.
     */
    private Rect insets;
    /**
     * Stored only; the callback interface declares no methods.
     */
    private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

    /**
     * A {@link LinearLayout} that draws a {@code scrim} drawable over its window insets.
     * @param context The caller's activity/service.
     * @param attrs The layout's XML resource attributes, including the {@code scrim} drawable.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        loadAttributes(context, attrs, 0);

    }

    /**
     * A {@link LinearLayout} that draws a {@code scrim} drawable over its window insets.
     * @param context The caller's activity/service.
     * @param attrs The layout's XML resource attributes, including the {@code scrim} drawable.
     * @param defStyleAttr The default style configuration associated with the {@code ScrimInsetsLinearLayout}.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {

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

        // This uses the ScrimInsetsFrameLayout attribute set, and index 0 is read as the scrim.
        // The TypedArray is recycled after reading.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (attributes != null) {
            scrim = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            // Drawing stays disabled until fitSystemWindows() re-enables it for a non-null scrim.
            setWillNotDraw(true);

        }

    }

    /**
     * Draws the layout, then draws the scrim over the top, bottom, left and right insets.
     *
     * @param canvas The {@code Canvas} to draw on.
     */
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int saveCount = canvas.save();
            // The scroll offset keeps the bands aligned with the visible edges.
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

        // A copy is kept so that later changes to rect leave the insets untouched.
        insets = new Rect(rect);
        // Drawing is turned on only if a scrim is present.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // The insets are consumed, so the children do not apply them again.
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
            // This lets the drawable ask the view to redraw.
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
            // Clearing the callback on detach releases the view from the drawable.
            scrim.setCallback(null);

        }

    }

    /**
     * Sets the instance's callback to {@code insetsCallback}. There are no methods in the
     * callback API right now.
     */
    @SuppressWarnings("unused")
    public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {

        this.insetsCallback = insetsCallback;

    }

    /**
     * No methods currently defined.
     */
    @SuppressWarnings("unused")
    public interface InsetsCallback {

    }

}
