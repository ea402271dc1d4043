/*
 * Handles each request intent in turn on the IntentService's worker thread. Without OVERWRITE, an
 * existing TO_PATH counts as finished and no request is made; otherwise FROM_URI is fetched into a
 * ".part" side file while PROGRESS reports are throttled, and the side file is then renamed into
 * place. A bad status, an unwanted content type and any I/O failure all end in a single ERROR with
 * a message. broadcast() builds each outgoing intent, so receivers can match a reply to its
 * request by the echoed extras.
 */
package com.cylevel.com;

import android.app.IntentService;
import android.app.PendingIntent;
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

/**
 * Downloads FROM_URI to TO_PATH, broadcasting DOWNLOADING, PROGRESS and then DOWNLOADED, or ERROR
 * with ERROR_MESSAGE. Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME as given.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.player.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File destination = new File(toPath);
        // In this case DOWNLOADING is never sent; the receiver gets DOWNLOADED straight away.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && destination.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));

        // The bytes go to a side file first, so TO_PATH only ever holds a complete download.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it
            // also ends in ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204/100 is 2 and passes, while 304/100
            // is 3, 404/100 is 4, and -1 (no valid HTTP reply) gives 0, so all of these fail.
            if (status / 100 != 2) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }

            // This is -1 when the server sends no length, and that -1 is passed on unchanged in
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk report progress at once.
            long nextProgress = 0;
            // try-with-resources closes both streams before the rename, so the side file is
            // complete and closed when it moves.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS goes out per 250 ms; for example, chunks at 0, 100 and
                    // 260 ms report only at 0 and 260. The last bytes may get no PROGRESS of their
                    // own, and DOWNLOADED follows instead.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the same cleanup and ERROR path.
            if (!partial.renameTo(destination)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Removes a partly written side file; a complete file already at TO_PATH is left as it
            // was.
            partial.delete();
            broadcastError(intent, e.toString());
        } finally {
            // connection is still null when building or opening the URL failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Carries the request's AUTOPLAY flag (false when absent) and AUTOPLAY_INTENT (null when
     * absent) along with the reply.
     */
    private void broadcastDownloaded(Intent request) {
        Intent downloaded = broadcast(request, "DOWNLOADED");
        downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        send(downloaded);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * Each echoed extra is null when the request lacked it.
     */
    private static Intent broadcast(Intent request, String name) {
        Intent broadcast = new Intent("com.example.player.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
