/*
 * An activity that hosts PodcastPreferencesFragment in a toolbar layout, with up navigation that
 * closes it. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE key that the fragment's
 * list edits, falling back to STREAM.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  public static PlayMode getDefaultPlayMode(Context context) {
    final PlayMode defaultPlayMode = PlayMode.STREAM;
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    if (sharedPreferences == null) {
      return defaultPlayMode;
    }
    // valueOf requires the stored string to be a PlayMode constant name. Otherwise it throws
    // IllegalArgumentException.
    return PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE",
        defaultPlayMode.name()));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    // replace, rather than add, keeps a single fragment in the container even when onCreate runs
    // again after recreation.
    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
        new PodcastPreferencesFragment()).commit();
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    // The toolbar is optional. Without it, the action bar setup below runs only if the theme
    // supplies one.
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.show();
      supportActionBar.setDisplayShowHomeEnabled(false);
      supportActionBar.setDisplayShowTitleEnabled(true);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setHomeButtonEnabled(true);
      supportActionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home finishes the activity, but the superclass's result is still returned.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // ActivityHooks is notified every time this activity stops.
    ActivityHooks.onActivityStop(this);
  }
}
