package com.dorvarel.reggaetonradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title an audio file in assets/ carries in its own metadata. A file that cannot be read
 * gives null.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(final MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), 0, 0, 0, 0, 0, 0);
        }
        catch (final RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
                files[0].close();
            }
            catch (final Exception e) {
                // Nothing left to free.
            }
        }
    }
}
