/*
 * Work runs once per started intent on the IntentService worker thread: onHandleIntent sends the
 * starting broadcast, readFeed downloads and pull-parses the whole feed into a list of
 * ContentValues, and storeVideos matches that list against the channel's stored rows by video id
 * and submits every insert, update and delete in a single applyBatch call. The feed is read
 * completely before the provider is touched. A caught network, parsing or batch failure is only
 * logged, and the closing broadcast still follows, so a listener waiting for the end of a refresh
 * hears about it.
 */
package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.dorvarel.reggaetonradio.FeedContract.VideosTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the YouTube channel feed named by extra URL (Atom) and stores its videos for the channel
 * CHANNEL_ID: a video already stored (same video id) is updated, a new one inserted, and with
 * REMOVE_ITEMS_NOT_IN_FEED the channel's videos missing from the feed are deleted. Broadcasts
 * FEED_STARTING before and FEED_PROCESSED (URL, STARTING false) after, also when the fetch failed.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";
    private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

    public YouTubeService() {
        // The name only labels the worker thread that IntentService creates for onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String url = intent.getStringExtra("URL");
        // -1 when the extra is missing; storeVideos then reads and writes rows under channel -1
        // instead of failing.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Sent before any network work, so a listener can show progress from the start;
        // FEED_PROCESSED is sent after the try block, not inside it.
        broadcast("com.dorvarel.reggaetonradio.intent.action.FEED_STARTING", url, true);
        try {
            // readFeed finishes before storeVideos starts, so a failed download or parse leaves
            // the stored videos unchanged; without the extra the flag is false and videos absent
            // from the feed are kept.
            storeVideos(channelId, readFeed(url), intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        } catch (final IOException | XmlPullParserException | RemoteException | OperationApplicationException e) {
            // Swallowed on purpose, so that control reaches the closing broadcast below.
            Log.w(TAG, "Cannot refresh the feed " + url, e);
        }
        broadcast("com.dorvarel.reggaetonradio.intent.action.FEED_PROCESSED", url, false);
    }

    /**
     * STARTING gives receivers the phase as an extra as well as by action, and URL lets them match
     * the broadcast to the feed they asked for.
     */
    private void broadcast(final String action, final String url, final boolean starting) {
        final Intent intent = new Intent(action);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    /**
     * One ContentValues per entry: video id, title, published date, description, thumbnail.
     */
    private static List<ContentValues> readFeed(final String url) throws IOException, XmlPullParserException {
        // The connection is disconnected in the finally block whether parsing ends normally or
        // throws.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        final List<ContentValues> videos = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            // Null while outside an entry, so fields are collected only into the entry being
            // built.
            ContentValues video = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Each entry start tag begins a fresh ContentValues; a nested entry would replace
                // the one in progress.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    video = new ContentValues();
                } else if (event == XmlPullParser.START_TAG && video != null) {
                    // The feed's own title and dates come before the first entry and are skipped.
                    // Names are local (the parser processes namespaces); media:title is not the title.
                    switch (parser.getName()) {
                        case "videoId":
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the loop's next() carries on after the element.
                            video.put(VideosTable.VIDEO_ID, parser.nextText());
                            break;
                        case "title":
                            if (ATOM_NAMESPACE.equals(parser.getNamespace())) {
                                video.put(VideosTable.TITLE, parser.nextText());
                            }
                            break;
                        case "published": {
                            // The date is normalised through FeedDateUtils; when it cannot be
                            // parsed (null) the raw text is stored rather than dropping the field.
                            final String published = parser.nextText();
                            final Date date = FeedDateUtils.parse(published);
                            video.put(VideosTable.PUBDATE, date != null ? FeedDateUtils.format(date) : published);
                            break;
                        }
                        case "description":
                            video.put(VideosTable.DESCRIPTION, parser.nextText());
                            break;
                        case "thumbnail":
                            // The thumbnail's address is an attribute, not element text; a
                            // thumbnail without a url attribute stores null.
                            video.put(VideosTable.THUMB, parser.getAttributeValue(null, "url"));
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    // Added only at the end tag; an entry with no videoId element is still added,
                    // without a VIDEO_ID value.
                    videos.add(video);
                    video = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        return videos;
    }

    private void storeVideos(final long channelId, final List<ContentValues> videos,
                             final boolean removeItemsNotInFeed)
            throws RemoteException, OperationApplicationException {
        final ContentResolver cr = getContentResolver();
        // video id -> _id of the channel's stored videos
        final Map<String, Long> stored = new HashMap<>();
        // Only this channel's rows are loaded, so videos of other channels are never matched,
        // updated or deleted by this method.
        final Cursor cursor = cr.query(VideosTable.CONTENT_URI,
                new String[] { VideosTable._ID, VideosTable.VIDEO_ID }, VideosTable.CHANNEL_ID + " = ?",
                new String[] { Long.toString(channelId) }, null);
        // A null cursor counts as an empty channel: every feed video then becomes an insert.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Indexes follow the projection: column 1 is VIDEO_ID, column 0 is _ID; if two
                // rows share a video id, the later one read wins.
                stored.put(cursor.getString(1), cursor.getLong(0));
            }
            cursor.close();
        }

        // One timestamp for the whole refresh, so every row written by this batch has the same
        // LAST_UPDATE.
        final String now = FeedDateUtils.currentTimestamp();
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (final ContentValues video : videos) {
            video.put(VideosTable.CHANNEL_ID, channelId);
            video.put(VideosTable.LAST_UPDATE, now);
            // remove rather than get: each matched id leaves the map, so what remains afterwards
            // is exactly the stored videos missing from the feed, and a video id repeated in the
            // feed updates once and is then inserted as a new row.
            final Long id = stored.remove(video.getAsString(VideosTable.VIDEO_ID));
            operations.add((id == null ? ContentProviderOperation.newInsert(VideosTable.CONTENT_URI)
                    : ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VideosTable.CONTENT_URI, id)))
                    .withValues(video).build());
        }
        // Without the flag the leftover map entries are simply ignored and those rows stay.
        if (removeItemsNotInFeed) {
            for (final long id : stored.values()) {
                operations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(VideosTable.CONTENT_URI, id)).build());
            }
        }
        // With the flag set, an empty feed gives only deletes, removing all of the channel's
        // stored videos.
        cr.applyBatch(FeedContract.AUTHORITY, operations);
    }
}
