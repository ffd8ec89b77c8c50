package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, its toolbar as the action bar and
 * Up to the first parent class that exists, and adds the options shared by every screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        if ((actionBar != null) && isParentReachable() && (getParentClass() != null)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The swatch is handed over once the subclass's onCreate has built its views. -1 tells the
        // subclass that the theme gives no toolbar colour; no accent is handed over.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(resolveColor(R.attr.colorPrimary), -1);
            }
        });
    }

    protected void setToolbarTitle(final int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean detail) {
        // Detail screens keep their menu to their own items.
        if (!detail) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isDetailActivity());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case android.R.id.home: {
                final Class<?> parent = getParentClass();
                if (parent != null) {
                    startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected void onToolbarSwatchReady(final int swatchColor, final int swatchAccent) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    private Class<?> getParentClass() {
        for (final String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            }
            catch (final ClassNotFoundException e) {
                // Not part of this build; try the next one.
            }
        }
        return null;
    }

    private int resolveColor(final int attr) {
        final TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(attr, value, true)
                && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return -1;
    }

    public static class ThemeHelper {
        /**
         * Material themes need Android 5.0 (API 21); no other theme family is supported.
         */
        public boolean isThemeSupported(final Context context, final String themeName) {
            return "material".equals(themeName) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        }
    }
}
