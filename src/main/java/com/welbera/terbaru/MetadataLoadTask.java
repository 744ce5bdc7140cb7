/*
 * Derives the statistics URL from a stream URL by keeping the protocol, host and port and
 * replacing the path with /7.html. It fetches that page with a browser-like user agent and parses
 * the page body into TrackMetadata. Any failure is recorded as one of the ERROR_ codes and passed,
 * with the original stream URL, to onError instead of onLoaded.
 */
package com.welbera.terbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 stream's statistics page (/7.html) and reports them on the main thread.
 */
public class MetadataLoadTask extends PlaylistExpandTask<String, TrackMetadata> {

    public interface ResultListener {
        void onLoaded(TrackMetadata metadata);

        void onError(String url, int errorCode);
    }

    /** The server answered without a stats page. */
    static final int ERROR_NO_STATS_PAGE = -1;
    /** The page could not be fetched. */
    static final int ERROR_IO = -2;
    /** The page is not the stats line. */
    static final int ERROR_NOT_STATS = -3;

    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

    private final ResultListener listener;
    private String streamUrl;
    /**
     * Set during the background step and read when reporting; it only has meaning when the result
     * is null.
     */
    private int errorCode;

    public MetadataLoadTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            // v1 servers send the stream itself to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_STATS_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    // The size is checked before each write, so the buffered page stays under
                    // 65536 + 4096 bytes.
                    while ((n = in.read(buffer)) != -1 && page.size() < 65536) {
                        page.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                Matcher body = BODY.matcher(new String(page.toByteArray(), StandardCharsets.UTF_8));
                // A page with no body element, or a body that TrackMetadata.parse rejects, gives
                // null and ERROR_NOT_STATS.
                TrackMetadata metadata = body.find() ? TrackMetadata.parse(body.group(1)) : null;
                if (metadata == null) {
                    errorCode = ERROR_NOT_STATS;
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onLoaded(metadata);
        } else {
            listener.onError(streamUrl, errorCode);
        }
    }
}
