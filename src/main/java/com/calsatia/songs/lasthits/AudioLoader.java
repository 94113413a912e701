package com.calsatia.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads a live stream's listener statistics from the statistics page of its server,
 * http://host:port/7.html of the stream's address.
 *
 * Error codes: -1 the server answers, but not with a statistics page (a status other than 200 or
 * a content type other than text/html); -2 the page can't be fetched (bad address, no connection,
 * broken transfer); -3 an HTML page whose text is not current,status,peak,max,unique,bitrate,title.
 */
public class AudioLoader {
    static final int ERROR_NOT_STATS_PAGE = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_UNPARSEABLE = -3;

    public interface AudioLoadListener {
        void onLoaded(ListenerStats listenerStats);

        void onError(String uri, int errorCode);
    }

    /** The error code of the last load that answered null. */
    int errorCode;

    /** The statistics of the stream at uri, or null with errorCode set. */
    ListenerStats load(String uri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Such servers send the stream itself instead of the page to clients that do not
            // name themselves a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String type = connection.getContentType();
            if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK) || (type == null)
                    || !type.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                errorCode = ERROR_NOT_STATS_PAGE;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            ListenerStats stats = ListenerStats.parse(body.toString("UTF-8"));
            if (stats == null) {
                errorCode = ERROR_UNPARSEABLE;
            }
            return stats;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
