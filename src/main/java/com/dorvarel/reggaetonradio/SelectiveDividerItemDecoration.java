/*
 * Draws the theme's android:listDivider drawable at the leading edge of list items whose view
 * holder reports itself selectable, and reserves room for it. getItemOffsets gives each child an
 * inset: a leading offset on the first counted position, a trailing offset on the last position,
 * and extra padding plus the divider's thickness for selectable children past position 0. onDraw
 * then walks the attached children from index 1 and paints the divider along each selectable
 * child's leading edge. Both passes use isChildSelectable, so holders must answer the same way
 * during layout and drawing. The orientation fixed in the constructor picks the vertical or
 * horizontal branch in both methods.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * This Decoration draws the android:listDivider drawable only above items whose RecyclerView.ViewHolder implements
 * {@link Selectable} and reports itself as selectable.
 * <p>
 * Note that only the orientation VERTICAL/HORIZONTAL from the LinearLayoutManager is supported.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Resolved from the passed context's theme; its intrinsic height or width sets both the
     * reserved gap and the drawn thickness.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Answer for holders that do not implement Selectable; the constructor sets it to false and
     * nothing shown changes it.
     */
    private boolean showDividerByDefault;
    /**
     * When true, the leading offset goes to adapter position 1 instead of position 0.
     */
    private boolean skipFirstItem;
    /**
     * Extra gap added before a selectable item's divider, read from R.dimen.material_padding.
     */
    private int padding;
    private int offset;

    /**
     * Pass the {@link android.content.Context} and {@link AttributeSet} with the styleAttr of @android:attr/listDivider (it's default).
     * Made easy by just passing the attrs param from the View constructor or anywhere your Context is available, like an Activity.
     *
     * @param context propagated
     * @param attrs   propagated
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // A one-attribute array, so index 0 in getDrawable refers to listDivider.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Checked after the drawable is read; any value other than the two LinearLayoutManager
        // constants throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;
        showDividerByDefault = false;
        skipFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    public interface Selectable {
        /**
         * @return whether or not the ItemDecoration can place a divider at the top of this view.
         */
        boolean isSelectable();
    }

    /**
     * Asks the child's holder through Selectable when it implements it, otherwise returns
     * showDividerByDefault.
     */
    private boolean isChildSelectable(final View view, final RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }

        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, RecyclerView.State state) {
        final int pos = parent.getChildLayoutPosition(view);
        int size = parent.getAdapter().getItemCount();

        int firstOffset = 0;
        int lastOffset = 0;
        // With skipFirstItem true and 5 items, position 1 gets the leading offset and position 4
        // the trailing one. With only 2 items, position 1 is both first and last, but the else-if
        // gives it only the leading offset.
        if (pos == (skipFirstItem ? 1 : 0))
            firstOffset = offset;
        else if (pos == (parent.getAdapter().getItemCount() - 1))
            lastOffset = offset;

        // Position 0 never reserves divider space, even when selectable.
        if (pos > 0 && isChildSelectable(view, parent)) {
            firstOffset += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // With padding and offset both 16 and a divider 2 high, a selectable item at
                // position 1 gets a top inset of 16 + 16 + 2 = 34.
                outRect.set(0, firstOffset + divider.getIntrinsicHeight(), 0, lastOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(firstOffset + divider.getIntrinsicWidth(), 0, lastOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, firstOffset, 0, lastOffset);
            } else {
                outRect.set(firstOffset, 0, lastOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        // The vertical divider spans the parent's width inside its left and right padding.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isChildSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final float translationY = child.getTranslationY();
                    // Adding 0.5 and then casting rounds non-negative translations to the nearest
                    // pixel (3.6 becomes 4), so the divider follows a child that is being
                    // animated.
                    final int topWithMargin = child.getTop() - params.topMargin + (int) (translationY + 0.5f);
                    // The divider runs dividerHeight pixels down from the child's top edge, less
                    // its top margin.
                    final int bottomWithMargin = topWithMargin + dividerHeight;

                    divider.setBounds(left, topWithMargin, right, bottomWithMargin);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (isChildSelectable(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    final float translationX = child.getTranslationX();
                    // Horizontal counterpart: the left edge, less the left margin, plus the
                    // rounded X translation.
                    final int leftWithMargin = child.getLeft() - params.leftMargin + (int) (translationX + 0.5f);
                    final int rightWithMargin = leftWithMargin + dividerWidth;

                    divider.setBounds(leftWithMargin, top, rightWithMargin, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
