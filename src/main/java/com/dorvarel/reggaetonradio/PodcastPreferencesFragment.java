package com.dorvarel.reggaetonradio;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preferences for Podcasts
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  /**
   * Loads the preference screen and caches the play mode list. Throws if the manager is not yet
   * set up by super.onCreate.
   */
  @Override
  public final void a() {
    if (a_4 == null) {
      throw new RuntimeException(
          "This should be called after super.onCreate.");
    }

    final PreferenceScreen newRoot = a_4.a(d_3, a_4.c_3);
    boolean result = false;

    android.support.v7.preference.PreferenceManager preferenceManager = a_4;
    // The old root is detached only when a different root replaces it; result marks that a new
    // screen was installed.
    if (newRoot != preferenceManager.c_3) {
      if (preferenceManager.c_3 != null) {
        preferenceManager.c_3.l();
      }
      preferenceManager.c_3 = newRoot;
      result = true;
    }

    if (result && newRoot != null) {
      b = true;
      // Posts only when no such message is pending, so repeated calls queue at most one.
      if (c_3 && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // This key must match the one read by PodcastPreferences.getDefaultPlayMode.
    playModePreference = (ListPreference) a_4.c_3.b("DEFAULT_PLAY_MODE");

  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences == null) {
      return;
    }
    // Paired with registration in onResume, so no listener remains while the fragment is paused.
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    playModePreference.a(
        (CharSequence) playModePreference.f().toString());
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences == null) {
      return;
    }
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    Preference pref = a(key);
    // Only list preferences react to a change; other keys are ignored.
    if (pref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }
}
