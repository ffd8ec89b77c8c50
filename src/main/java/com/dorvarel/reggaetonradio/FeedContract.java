package com.dorvarel.reggaetonradio;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables of FeedProvider: the channels (one per feed URL) and the videos of each channel.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.dorvarel.reggaetonradio.feed";

    private FeedContract() {
    }

    public static final class ChannelsTable implements BaseColumns {
        public static final String TABLE_NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String TITLE = "title";
        /** The feed URL; one channel row per link. */
        public static final String LINK = "link";
        /** FeedDateUtils timestamp of the last finished fetch, "" while a fetch runs. */
        public static final String LAST_UPDATE = "last_update";

        private ChannelsTable() {
        }
    }

    public static final class VideosTable implements BaseColumns {
        public static final String TABLE_NAME = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /** FeedDateUtils timestamp of the video's publication. */
        public static final String PUBDATE = "pubdate";
        /** Thumbnail URL. */
        public static final String THUMB = "thumb";
        /** FeedDateUtils timestamp of the fetch that stored the row. */
        public static final String LAST_UPDATE = "last_update";

        private VideosTable() {
        }
    }
}
