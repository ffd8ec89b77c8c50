package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Convenience TextView class to support ellipsized text marquee scrolling effect
 */
@SuppressWarnings("unused")
public class ScrollingTextView extends TextView {

    /**
     * XML inflation uses the two-argument constructor; this one is for creating the view in code.
     */
    public ScrollingTextView(Context context) {

        super(context);

    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @SuppressWarnings("SameParameterValue")
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

    }

    /**
     * Always reports keyboard focus, so that the TextView's {@code marquee} scrolling effect runs
     * even though the view does not actually have focus.
     */
    @Override
    public boolean isFocused() {

        // A TextView's marquee only runs while the view is focused, so always reporting true keeps
        // it scrolling without real focus.
        return true;

    }

    /**
     * Passes only focus gains to the parent {@code onFocusChanged()} method; focus losses are
     * ignored so the TextView's {@code marquee} scrolling is not stopped.
     *
     * @param focused         {@code true} if the view now has focus, {@code false} if it no longer has keyboard focus.
     * @param direction       The direction focus has moved when requestFocus() is called to give this view the
     *                        focus. Either {@code FOCUS_UP}, {@code FOCUS_DOWN}, {@code FOCUS_LEFT}, {@code FOCUS_RIGHT},
     *                        or 0 for not applicable.
     * @param previouslyFocusedRect The rectangle (in local coordinate system) of the previously focused view or
     *                              {@code null} if unknown. If the previously focused view had an opaque background,
     *                              its outline is taken.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {

        // A focus loss would stop the marquee, so it is not passed to TextView.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * Called when the window containing this view gains or loses focus.
     * Passes only window focus gains to the parent {@code onWindowFocusChanged()} method; losses are
     * ignored so the TextView's {@code marquee} scrolling is not stopped.
     *
     * @param hasFocus {@code true} if the window containing this view now has focus,
     *                 {@code false} if it no longer has focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The same applies when the window loses focus: the loss is dropped so scrolling
        // continues.
        if (hasFocus)
            super.onWindowFocusChanged(hasFocus);

    }

}
