/*
 * A resolve listener for one AudioItem. On success it passes the metadata to radio.showTrackInfo.
 * On error, only statuses -3 and -1 keep the returned HTML in radio.lastBadHtml.
 */
package com.dorvarel.reggaetonradio;

final class Radio52196_StreamResolveListener implements MediaResolver.ResolveListener {
  final Radio52196 radio;
  final AudioItem item;

  Radio52196_StreamResolveListener(Radio52196 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(TrackMetadata trackMetadata) {
    radio.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String htmlData, int errorStatus) {
    switch (errorStatus) {
      case -3:
      case -1: {
        radio.lastBadHtml = htmlData;
        break;
      }
      // All other error statuses are dropped without any effect.
      default: {
        break;
      }
    }
  }
}
