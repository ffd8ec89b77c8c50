/*
 * A Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dorvarel.reggaetonradio;

import android.widget.Toast;

final class Radio52196_TrackInfoErrorToast implements Runnable {
  final Radio52196 radio;

  Radio52196_TrackInfoErrorToast(Radio52196 radio) {
    this.radio = radio;
  }

  @Override  // java.lang.Runnable
  public final void run() {
    radio.removeDialog(3);
    // The Radio52196 instance serves as the toast's Context.
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
