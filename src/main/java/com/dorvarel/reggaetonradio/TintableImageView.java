/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList, using
 * SRC_IN by default. The tint comes from the TintableImageView_tint attribute when the view is
 * inflated, or from setTint and the static bindTint helper later. drawableStateChanged reapplies
 * the color for the new state, but only for stateful lists.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that applies a tint color state list through a color filter.
 * The tint can also be set from data binding through a static binding method.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * This constructor skips initTint, so the view stays untinted until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initTint(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Uses the color for the current drawable state, or transparent when the list has no
            // match.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null)
                return;

            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

            // A resource reference goes through AppCompatResources, so color state list resources
            // resolve; otherwise the attribute's own color value is used, which may be null.
            int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (resId != 0)
                tintList = AppCompatResources.getColorStateList(context, resId);
            else
                tintList = a.getColorStateList(R.styleable.TintableImageView_tint);

            a.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Missing tint resource: the view stays untinted
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt color) {
        // Reads the observable's current value once and turns it into a single-color, non-stateful
        // list.
        view.setTint(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null tint also leaves tintList null, so drawableStateChanged stops reapplying it.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        }
        else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list has one color for every state, so only stateful lists need the
        // filter recomputed.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
