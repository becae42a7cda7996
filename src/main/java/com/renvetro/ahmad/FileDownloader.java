/*
 * Downloads one HTTP resource per intent on the IntentService worker thread, so requests run one
 * after another. It skips the network when the target exists and OVERWRITE is not set. It rejects
 * non-2xx responses and any listed MIME type, streams the body into a .part file next to the
 * target, then moves that file into place. Progress and results go out as local broadcasts that
 * copy all of the request's extras, so receivers can match each broadcast to its request.
 */
package com.renvetro.ahmad;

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
import java.util.List;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Every broadcast carries the
 * request's extras: DOWNLOADING, PROGRESS while bytes arrive, then DOWNLOADED, or ERROR with
 * ERROR_MESSAGE. The bytes go to a partial file that replaces TO_PATH only once complete.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.app.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts, which bounds how often receivers run during a
     * download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }

        final String fromUri = request.getStringExtra("com.example.app.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.example.app.extra.TO_PATH");
        // The parent folder is not created here, so a missing folder ends in ERROR when the
        // partial file is opened.
        final File target = new File(toPath);

        // An existing file is kept unless the request asks to overwrite it.
        if (target.exists() && !request.getBooleanExtra("com.example.app.extra.OVERWRITE", false)) {
            // Reported as DOWNLOADED without a DOWNLOADING broadcast.
            broadcast(request, "DOWNLOADED");
            return;
        }

        broadcast(request, "DOWNLOADING");

        // Writing to a separate file keeps a half-downloaded body from ever sitting at TO_PATH.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it is
            // reported as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String accept = request.getStringExtra("com.example.app.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request, so the Accept header must be set before this
            // line.
            int code = connection.getResponseCode();

            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String type = connection.getContentType();
            // Parameters after the first semicolon are dropped, so audio/mpeg; charset=x compares
            // as audio/mpeg. With no Content-Type the type is the empty string.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            List<String> unacceptable = request.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");

            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + ": " + fromUri);
            }

            // -1 when the server sends no length; received then never equals total, and only the
            // interval triggers progress.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 makes the first chunk always report, since the current time is far
            // more than 250 ms past the epoch.
            long lastProgress = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];

                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;

                    long now = System.currentTimeMillis();

                    // With a chunk every 100 ms starting at time t, reports go out at t, t+300,
                    // t+600 and so on, plus one when the last byte of a known length arrives.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || received == total) {
                        lastProgress = now;

                        Intent progress = newBroadcast(request, "PROGRESS");
                        progress.putExtra("com.example.app.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }

            // The streams are already closed here. An existing target is deleted first because
            // renameTo may not replace it; a failed delete or rename ends in ERROR.
            if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }

            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            // Removes whatever was written so a later attempt starts clean; a missing partial file
            // is ignored.
            partial.delete();

            Intent error = newBroadcast(request, "ERROR");
            // String.valueOf turns a null message into the text null, so the extra is always
            // present.
            error.putExtra("com.example.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(Intent request, String action) {
        Intent i = new Intent(PREFIX + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including FROM_URI and TO_PATH.
        i.putExtras(request);
        return i;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, action));
    }
}
