/*
 * onStartCommand runs on the main thread and acts on a CANCEL at once, while every other request
 * is queued to onHandleIntent on the single worker thread. The two share runningDownloads, keyed
 * by source URI, which holds the flag of the download now running. The copy loop polls that flag,
 * so a cancel stops the download between reads and its partial file is deleted.
 */
package com.calsatia.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP, one request at a time, into a temporary file beside TO_PATH and
 * then moves it to TO_PATH. It answers with local broadcasts that carry the request's extras:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR
 * (ERROR_MESSAGE). Action CANCEL stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Extras are named EXTRA plus a key, and answers BROADCAST plus a status, so a DOWNLOADED
     * answer has the action ending in broadcast.DOWNLOADED.
     */
    private static final String EXTRA = "com.calsatia.songs.lasthits.extra.";
    private static final String BROADCAST = "com.calsatia.songs.lasthits.FileDownloader.broadcast.";
    private static final String CANCEL_ACTION = "com.calsatia.songs.lasthits.FileDownloader.action.CANCEL";
    /** A PROGRESS broadcast goes out after each this many bytes. */
    private static final int PROGRESS_STEP = 64 * 1024;

    private LocalBroadcastManager broadcastManager;
    /** Downloads run on the worker thread; CANCEL arrives on the main thread. */
    private final Map<String, Cancellable> runningDownloads = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** The file a download to the path writes until it is complete. */
    static String tempPathOf(String path) {
        // The partial file sits in the target's own directory, so the final renameTo only renames
        // it within that directory.
        return path + ".part";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is done here, before super queues the intent, because the worker thread is
        // busy with the very download it must stop.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A missing FROM_URI, or one with no running download (still queued or already
            // finished), makes the cancel do nothing.
            Cancellable download = (fromUri != null) ? runningDownloads.get(fromUri) : null;
            if (download != null) {
                download.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent also reaches the queue after the download it stopped, and is dropped
        // there.
        if ((intent == null) || CANCEL_ACTION.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target without OVERWRITE is answered DOWNLOADED with no network access.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
            return;
        }
        Cancellable cancellable = new CancelFlag();
        // The flag is registered before connecting, so a CANCEL sent while the connection opens
        // already finds it.
        runningDownloads.put(fromUri, cancellable);
        File temp = new File(tempPathOf(target.getPath()));
        HttpURLConnection connection = null;
        try {
            broadcastManager.sendBroadcast(answer("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, becomes an ERROR answer carrying code
            // and message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared, so text/html; charset=UTF-8 matches an
            // entry text/html.
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("the answer is " + type);
            }
            // -1 when the length is unknown, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                // A chunk read after the cancel is not written; the file is deleted anyway.
                for (int n; ((n = in.read(buffer)) != -1) && !cancellable.isCancelled(); ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 8192-byte reads, the first PROGRESS goes out after 8 reads, at
                    // 65536 bytes.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastManager.sendBroadcast(answer("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancellable.isCancelled()) {
                temp.delete();
                broadcastManager.sendBroadcast(answer("CANCELLED", intent));
            } else if (temp.renameTo(target)) {
                broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
            } else {
                // A failed rename reaches the catch below and is answered ERROR.
                throw new IOException("unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // The partial file is removed on every I/O failure, a malformed URL included.
            temp.delete();
            broadcastManager.sendBroadcast(answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri, e.getMessage())));
        } finally {
            // The entry is removed whatever the outcome, so a later CANCEL for this URI finds
            // nothing.
            runningDownloads.remove(fromUri);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent answer(String what, Intent request) {
        // The request's extras are copied so receivers can match an answer to its request by
        // FROM_URI or TO_PATH.
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
