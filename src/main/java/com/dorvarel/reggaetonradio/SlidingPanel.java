/*
 * A LinearLayout that reads a duration from its SlidingPanel attributes, with 300 used when the
 * attribute is absent, and loads the fade animation resource at construction. hideOnEndListener
 * sets the panel to GONE when an animation it is attached to ends. SavedState writes the parent's
 * saved state and then one extra int to a Parcel, and reads them back in the same order.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

// LinearLayout with a configurable duration, a fade animation and a listener that hides the panel when an animation ends
public class SlidingPanel extends LinearLayout {

    /**
     * The constructor overwrites this initializer, falling back to the same 300 when the attribute
     * is missing.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE removes the panel from layout as well as hiding it, once the animation this listener is
     * attached to finishes.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}
    };

    // Save state boilerplate
    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads the super state first and then the int, mirroring writeToParcel.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.savedValue = parcel.readInt();
        }

        /**
         * Writes the super state followed by the saved value
         */
        public void writeToParcel(Parcel out, int flags) {
            // Must stay in the same order as the Parcel constructor reads.
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        // Required for Parcelable to work
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
