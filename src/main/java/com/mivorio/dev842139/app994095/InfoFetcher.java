package com.mivorio.dev842139.app994095;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's status page, /7.html on the stream's host.
 * The page's body is one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title.
 */
public class InfoFetcher extends InfoTask<String, ShoutcastInfo> {
    /** The server has no status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The status page cannot be read, or is not a status line. */
    static final int ERROR_UNREADABLE = -3;

    public interface TrackLoadListener {
        void onTrackInfo(ShoutcastInfo info);

        /**
         * url is the stream's URL; with ERROR_NO_STATUS_PAGE or ERROR_UNREADABLE the page does not
         * ask for it again.
         */
        void onError(String url, int code);
    }

    private final TrackLoadListener listener;
    private String url;
    private int error;

    public InfoFetcher(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Stream servers send the stream, not the page, unless a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                // The page is short; a longer answer is cut off rather than read on.
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buffer = new char[4096];
                int length = 0;
                int count;
                while (length < buffer.length && (count = reader.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
                ShoutcastInfo info = parse(new String(buffer, 0, length));
                if (info == null) {
                    error = ERROR_UNREADABLE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_UNREADABLE;
            return null;
        }
    }

    /**
     * Reads the status line inside the page's body. Null when there is no body or its line does not
     * hold six numbers and a title. The title may hold commas.
     */
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * An error is told first, so that the page keeps the URL as bad, then the page gets
     * ShoutcastInfo.empty() and shows the track without stream status.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
