package com.dorvarel.reggaetonradio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title a web audio file carries in its own metadata. A file that cannot be read gives
 * null.
 */
public class UrlMetadataTask extends MetadataTask<String> {
    public UrlMetadataTask(final MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), 0, 0, 0, 0, 0, 0);
        }
        catch (final RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (final Exception e) {
                // Nothing left to free.
            }
        }
    }
}
