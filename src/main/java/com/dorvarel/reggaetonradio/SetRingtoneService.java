/*
 * Reads the item, its asset folder and the sound type from the intent extras, picks the public
 * folder from the type and copies the track there under its own file name. It then inserts a media
 * store row flagged for that type and sets the row's uri as the system default of that type. An
 * IOException or RuntimeException anywhere in that sequence switches the reply to ERROR; the reply
 * broadcast is sent afterwards in either case, from the IntentService worker thread.
 */
package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.dorvarel.reggaetonradio.SetRingtoneService.AUDIO_FOLDER");
        // Missing extra means ringtone. Any value other than notification or alarm also goes to
        // the Ringtones folder, but the IS_ flags below test equality, so such a value leaves all
        // three flags false.
        final int type = intent.getIntExtra("com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as success; only the catch below replaces it.
        String action = "com.dorvarel.reggaetonradio.SetRingtoneService.RINGTONE_SET";
        try {
            final String directory;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            }
            else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            else {
                directory = Environment.DIRECTORY_RINGTONES;
            }
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored because an existing folder also gives false; a folder that
            // cannot be made makes FileOutputStream throw, which reports ERROR.
            dir.mkdirs();
            // A file of the same name in that folder is overwritten, since FileOutputStream
            // truncates it.
            final File file = new File(dir, AudioItem.getFileName(item.uri));

            // An asset lives under the playlist folder, a web link is fetched over HTTP; anything
            // else is a file URL or path.
            final InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                                 : item.isWebLink() ? Downloads.openConnection(item.uri, null, null, 30000, 60000).getInputStream()
                                                  : new FileInputStream(Uri.parse(item.uri).getPath());
            try {
                // Opened after the input; if opening fails, the outer finally still closes the
                // input.
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
            // Each flag is true only for its own type, e.g. TYPE_ALARM gives IS_ALARM true and the
            // other two false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath chooses the internal or external audio table from the file's
            // path.
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e) {
            // A file that cannot be read or written, or a media store that refuses the entry
            action = "com.dorvarel.reggaetonradio.SetRingtoneService.ERROR";
        }

        // Sent after success or a caught failure, so the caller hears back once per handled
        // intent.
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
