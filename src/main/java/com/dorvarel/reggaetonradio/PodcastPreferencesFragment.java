/*
 * Loads the podcast preference screen and keeps each list preference's summary showing its
 * selected entry. The change listener is registered in onResume and removed in onPause, so it is
 * active only while the fragment is resumed. The summary is also refreshed on resume, to cover
 * changes the listener did not see.
 */
package com.dorvarel.reggaetonradio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preferences for Podcasts
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // onResume dereferences this field, so podcast_preferences must define a ListPreference with
    // this key.
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences == null) {
      return;
    }
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The summary is set here because changes made while paused were not delivered to the
    // listener.
    playModePreference.setSummary(
        playModePreference.getEntry().toString());
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences == null) {
      return;
    }
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    Preference pref = findPreference(key);
    // Keys with no preference on this screen yield null, and non-list preferences are skipped.
    // Both fail the instanceof check.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
