package com.dorvarel.reggaetonradio;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (http://host:port/7.html). Its body text is the line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * Any failure gives null.
 */
public class MediaResolver extends MetadataTask<String> {
    public interface ResolveListener {
        void onResolved(TrackMetadata trackMetadata);

        void onError(String htmlData, int errorStatus);
    }

    public MediaResolver(final MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(final String... uris) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The song title may itself hold commas, so it takes the rest of the line.
            final String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return null;
            }
            return new TrackMetadata(fields[6], Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()));
        }
        catch (final Exception e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
