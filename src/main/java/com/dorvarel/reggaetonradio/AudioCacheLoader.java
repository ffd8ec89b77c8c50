/*
 * Runs on the IntentService worker thread: the file named by the FILENAME extra is read whole into
 * memory, its bytes are handed to a Parcel, and the map is rebuilt through AudioCacheMap.CREATOR.
 * The outcome goes out as a broadcast with the default category. The reply's action suffix comes
 * from two things: whether a map was built, and the cancelled flag that onDestroy sets from the
 * main thread.
 */
package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver in the app's private file FILENAME and answers
 * with LOADED (the map in AUDIO_CACHE), CANCELLED (the service was stopped meanwhile) or ERROR,
 * carrying FILENAME. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A null or empty filename skips all reading and leaves map null, so the reply is ERROR,
        // carrying that same filename.
        if (filename != null && filename.length() > 0) {
            final Parcel parcel = Parcel.obtain();
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final FileInputStream in = openFileInput(filename);
                try {
                    // Reads in 8192-byte chunks until read returns -1; a 20000-byte file takes
                    // reads of 8192, 8192 and 3616 bytes.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                final byte[] data = bytes.toByteArray();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data, so it must go back to 0
                // before CREATOR reads the entry count.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (FileNotFoundException ex) {
                map = new AudioCacheMap();
            } catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        // ERROR is checked before cancelled, so a map that did load still answers CANCELLED when
        // the service was stopped, and it is still attached.
        final Intent reply = new Intent("com.dorvarel.reggaetonradio.AudioCacheLoader.broadcast."
                + (map == null ? "ERROR" : (cancelled ? "CANCELLED" : "LOADED")));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (map != null) reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
