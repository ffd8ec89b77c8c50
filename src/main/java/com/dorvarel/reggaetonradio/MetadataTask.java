package com.dorvarel.reggaetonradio;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to the listener on the UI thread. A
 * cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    public interface Listener {
        /**
         * @param metadata null when the lookup failed
         */
        void onMetadataReady(TrackMetadata metadata);
    }

    private final Listener listener;

    protected MetadataTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        listener.onMetadataReady(metadata);
    }
}
