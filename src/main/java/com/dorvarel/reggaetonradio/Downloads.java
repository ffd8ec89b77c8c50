package com.dorvarel.reggaetonradio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP work of FileDownloader.
 */
final class Downloads {
    interface ProgressCallback {
        /**
         * @param progressBytes bytes saved so far
         * @return true when the download is cancelled and must stop
         */
        boolean onProgress(long progressBytes);

        void onBytesWritten(long byteCount);
    }

    private Downloads() { }

    /**
     * Opens a GET connection to url, asking for acceptHeader (if any) and sending userAgent (if any).
     */
    static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent,
                                            final int connectTimeout, final int readTimeout) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /**
     * @return true when the response's content type (without parameters) is one of types
     */
    static boolean hasContentType(final HttpURLConnection connection, final Collection<String> types) {
        final String contentType = connection.getContentType();
        if (contentType == null) return false;
        final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (final String type : types) {
            if (mimeType.equals(type.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * Saves the response body to file, telling callback of every write. A cancelled or failed
     * download leaves no file behind.
     */
    static void saveToFile(final HttpURLConnection connection, final File file, final ProgressCallback callback) throws IOException {
        boolean cancelled = false;
        try {
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(file);
                boolean saved = false;
                try {
                    final byte[] buffer = new byte[8192];
                    long bytesSoFar = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                        callback.onBytesWritten(count);
                        cancelled = callback.onProgress(bytesSoFar);
                    }
                    saved = !cancelled;
                } finally {
                    out.close();
                    if (!saved) file.delete();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
