/*
 * Works out which activity to start, from the system property or from the manifest's launcher
 * entry, binds the app's services through AppHost and builds the activity. It waits for startup
 * work to settle, lays the window out at a fixed 480 by 800, then prints the text of each row of
 * the first RecyclerView it finds and draws the window into a PNG.
 */
package com.dorvarel.reggaetonradio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, as the README says: the launcher activity of the manifest (or the
 * activity named by -Dactivity=...), prints the rows its list shows and writes a screenshot to
 * target/screenshot-&lt;activity&gt;.png. Not part of the test suite; run with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // An empty property means no activity was named, and the launcher entry is looked up.
        String name = System.getProperty("activity", "");
        final Intent intent;
        if (name.isEmpty()) {
            // The package is set so that only this app's launcher activity can resolve.
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = launcher.activityInfo.name;
        }
        else {
            // A named activity is started with an empty intent, with no action or category.
            intent = new Intent();
        }
        // Services are bound before the activity is built, so the activity can connect to them
        // while it starts.
        AppHost.bindServices();
        // Class.forName throws if the name is unknown, and asSubclass throws if the class is not
        // an Activity.
        final Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        System.out.println("Started " + name);

        // Let the services and their broadcasts settle.
        AppHost.settle(3000);
        final View root = activity.getWindow().getDecorView();
        final RecyclerView list = findList(root);
        // A fixed exact size gives a layout that matches the bitmap below, whatever the host
        // screen is.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        // Rows are printed only when the window holds a RecyclerView; the screenshot is written
        // either way.
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        final File file = new File("target", "screenshot-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first search in child order; returns the first RecyclerView found, or null if there is
     * none.
     */
    private static RecyclerView findList(final View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A TextView gives its own text, a group joins the non-empty texts of its children with " | ",
     * and any other view gives an empty string; a row holding TextViews "A" and "B" prints "A |
     * B".
     */
    private static String texts(final View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    sb.append((sb.length() > 0) ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
