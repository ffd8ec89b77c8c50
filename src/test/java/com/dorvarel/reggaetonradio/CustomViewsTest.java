/*
 * Builds each custom view or helper directly on a bare activity and checks its visible effect: the
 * tint filter for each drawable state, the rectangles the scrim paints over the insets, the
 * divider offsets for selectable and plain rows, the scroll amounts a web view passes to its
 * parent, and the decode format Glide takes from the app's module. Views are measured and laid out
 * by hand where the result depends on size, since nothing is attached to a window.
 */
package com.dorvarel.reggaetonradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tintFollowsTheDrawableState() {
        // The tint attribute points at a color state list, so the filter has to change whenever
        // the enabled state changes.
        final TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        final ColorStateList tint = AppCompatResources.getColorStateList(activity, android.R.color.primary_text_dark);
        // The color for an enabled state and the default color with no state; they must differ, or
        // the two filter checks could not tell the states apart.
        final int enabled = tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        final int disabled = tint.getColorForState(new int[0], 0);
        assertNotEquals(enabled, disabled);
        view.setEnabled(false);
        // PorterDuffColorFilter equality compares color and mode, so this checks that SRC_IN is
        // used with the disabled color.
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void scrimCoversTheInsets() {
        final ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80000000").build());
        // With a 100 by 200 layout and insets of 1 left, 2 top, 3 right and 4 bottom, the scrim
        // should paint four strips: top 0..2, bottom 196..200, and then left 0..1 and right
        // 97..100 between y 2 and 196.
        layout.layout(0, 0, 100, 200);
        layout.fitSystemWindows(new Rect(1, 2, 3, 4));
        final List<Rect> drawn = new ArrayList<>();
        // A canvas that only records drawRect calls, copying each rectangle so that later changes
        // to the passed object cannot alter the list.
        layout.draw(new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(new Rect(rect));
            }
        });
        assertEquals("[Rect(0, 0 - 100, 2), Rect(0, 196 - 100, 200), Rect(0, 2 - 1, 196), Rect(97, 2 - 100, 196)]",
                drawn.toString());
    }

    /**
     * Row holder that hands the decoration the selectable flag fixed for its row.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }

    @Test
    public void dividerOffsetsFollowSelectable() {
        // One flag per position; getItemViewType returns the position, so onCreateViewHolder can
        // look up the flag by view type.
        final boolean[] selectable = {false, true, false, true};
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = new View(activity);
                // A minimum height of 10 makes all four rows fit and be laid out in the 1000 pixel
                // tall list, so getChildAt(i) is row i.
                view.setMinimumHeight(10);
                return new Holder(view, selectable[viewType]);
            }

            public int getItemViewType(int position) {
                return position;
            }

            public void onBindViewHolder(Holder holder, int position) {
            }

            public int getItemCount() {
                return selectable.length;
            }
        });
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 1000);

        final SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        final int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final int line = activity.obtainStyledAttributes(new int[] {android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();
        // Expected offsets: plain rows get none; row 1 gets two paddings plus the divider height
        // on top; row 3, the last, gets one padding plus the divider on top and one padding below.
        final Rect[] expected = {
            new Rect(0, 0, 0, 0),
            new Rect(0, padding + padding + line, 0, 0),
            new Rect(0, 0, 0, 0),
            new Rect(0, padding + line, 0, padding),
        };
        for (int i = 0; i < expected.length; i++) {
            final Rect offsets = new Rect();
            // A null state is passed; the offsets are expected to depend only on the row and the
            // list.
            decoration.getItemOffsets(offsets, recycler.getChildAt(i), recycler, null);
            assertEquals("position " + i, expected[i], offsets);
        }
    }

    @Test
    public void webViewReportsToItsParentWhatItScrolled() {
        final List<Integer> reported = new ArrayList<>();
        // A parent that accepts every nested scroll and records the vertical consumed and
        // unconsumed amounts it is given.
        final FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                reported.addAll(Arrays.asList(dyConsumed, dyUnconsumed));
            }
        };
        final NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        final long now = SystemClock.uptimeMillis();
        // The down event at y 100 sets where the drag starts.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // A drag down at the top of the page: the page cannot scroll, so all 30 pixels are unconsumed.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 130, 0));
        // The move to y 130 gives dy = 100 - 130 = -30, reported entirely as unconsumed.
        assertEquals(Arrays.asList(0, -30), reported);
    }

    @Test
    public void glideAppliesTheModule() throws Exception {
        // getDecodeFormat is private, so it is read by reflection; Glide.get builds the Glide
        // instance with the app's module on first use.
        final Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(activity)));
    }
}
