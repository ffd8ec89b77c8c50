/*
 * A track-details callback that replaces dialog 3 with dialog 2. The dialog shows the item's title
 * and description plus the artist, album and year from the loaded TrackDetails.
 */
package com.dorvarel.reggaetonradio;

final class Radio52196_TrackDetailsCallback implements TrackInfoCallback {
  final Radio52196 radio;
  final AudioItem item;

  Radio52196_TrackDetailsCallback(Radio52196 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackDetails trackDetails) {
    radio.removeDialog(3);
    radio.clearTrackInfoProgressIntent();
    radio.trackInfoTitle = item.title;
    // Null details leave artist, album and year blank, and the shoutcast field is always blank.
    // The dialog is still shown.
    if (trackDetails != null) {
      radio.trackInfoArtist = trackDetails.artist;
      radio.trackInfoAlbum = trackDetails.album;
      radio.trackInfoYear = trackDetails.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.showMoreTrackInfoButtons();
    radio.showingTrackInfo = true;
    // Unlike Radio52196_ShowItemTrackInfo, the toast is shown here after the buttons are prepared.
    radio.showPlaylistToast();
    radio.showDialog(2);
  }
}
