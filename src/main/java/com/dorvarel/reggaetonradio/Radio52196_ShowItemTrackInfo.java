/*
 * A Runnable that fills Radio52196's track-info fields from the AudioItem alone. Only the title
 * and description are filled, and the other fields are blanked. It then replaces progress dialog 3
 * with info dialog 2.
 */
package com.dorvarel.reggaetonradio;

final class Radio52196_ShowItemTrackInfo implements Runnable {
  final Radio52196 radio;
  final AudioItem item;

  Radio52196_ShowItemTrackInfo(Radio52196 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfoProgressIntent();
    radio.showPlaylistToast();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showMoreTrackInfoButtons();
    // This flag is set before showDialog so the dialog build can read it.
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
