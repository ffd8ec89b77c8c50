/*
 * On the worker thread, the map from the AUDIO_CACHE extra is parcelled and its marshalled bytes
 * are written to the private file. MODE_PRIVATE replaces any earlier contents. The result goes out
 * as a broadcast with the default category, and AudioCacheLoader reverses these steps.
 */
package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled AudioCacheMap given in AUDIO_CACHE to the app's private file FILENAME and
 * answers with SAVED, CANCELLED (the service was stopped meanwhile) or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Starts as ERROR, so a missing filename, a missing map or an IOException while writing
        // all answer ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && map != null) {
            final Parcel parcel = Parcel.obtain();
            try {
                map.writeToParcel(parcel, 0);
                final FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                // Only reached once the bytes are written and the stream closed, so even a
                // CANCELLED answer leaves a complete file.
                result = (cancelled ? "CANCELLED" : "SAVED");
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // The parcel goes back to the pool on every path, including a failed write.
                parcel.recycle();
            }
        }
        final Intent reply = new Intent("com.dorvarel.reggaetonradio.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's reply, this one carries only the filename and no map.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
