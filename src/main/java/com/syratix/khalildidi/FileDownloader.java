/*
 * An IntentService that downloads one URL per queued intent into a file or directory, holds a WiFi
 * lock while it runs, and reports each stage through local broadcasts. onHandleIntent reads the
 * request extras, downloadFile resolves the target file and streams it through HttpDownloader, and
 * the inner ProgressReporter turns its callbacks into progress broadcasts. A cancel intent is
 * handled in onStartCommand on the main thread, which sets the volatile cancelled flags on both
 * the service and the current reporter. The reporter then hands its flag back to HttpDownloader as
 * the stop signal. broadcastManager must be set in onCreate before any broadcast goes out.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by onHandleIntent for the request being handled, so that onStartCommand can match cancel
     * intents against it.
     */
    private volatile String url;
    /**
     * Timestamp of the current request, 0 when the request carried none, which makes any matching
     * cancel apply.
     */
    private volatile long timestamp;
    /**
     * Replaced for each download so that a cancel can flag the reporter of the transfer now
     * running.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when url or filePath is null or when an IOException was
     * broadcast as an error. Example: a directory path "dir" with a URL ending in "/a.pdf"
     * resolves to dir/a.pdf.
     */
    private File downloadFile(String url, String filePath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extras) {
        if (url == null || filePath == null) {
            return null;
        }

        File file = new File(filePath);

        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);

            // guessFileName gets no content disposition or MIME type, so the name comes from the
            // URL alone; the IllegalArgumentException thrown here is not caught by the IOException
            // handler below.
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // With overwrite false, an existing file counts as success: no request is made, no
        // DOWNLOADING broadcast is sent, and onHandleIntent still broadcasts DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Establish the WiFi lock.
        final WifiManager manager = ((WifiManager)getApplicationContext().
                getSystemService(Context.WIFI_SERVICE));
        final WifiManager.WifiLock wifiLock = manager.
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        if (wifiLock != null) {
            // Not reference counted, so the single release in finally frees the lock however many
            // times acquire ran.
            wifiLock.setReferenceCounted(false);

            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // A failed acquire is only logged, and the download goes on without the lock.
                e.printStackTrace();
            }
        }

        // Download the file
        try {
            String toPath = file.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (extras != null) {
                // The request's own extras are copied into every broadcast, so receivers get back
                // whatever the caller attached.
                intent.putExtras(extras.getExtras());
            }

            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent);

            // new Intent(extras) copies the request intent; a fresh reporter starts with its own
            // cancelled flag false.
            progressListener = new ProgressReporter(url, new Intent(extras));

            if (url == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection = HttpDownloader.openConnection(url, acceptHeader, null,
                    30000, 60000);

            if (connection != null) {
                // A response whose content type is on the rejected list is treated as a missing
                // file, so the IOException handler below broadcasts ERROR with this message.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpDownloader.download(connection, file, progressListener);
            }

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), extras);
        } finally {
            // Runs on every exit path, including the return inside try and any thrown exception.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Connects HttpDownloader callbacks to this service: it keeps the total given by
     * setTotalBytes, sizes chunks from it, and broadcasts progress until its own cancelled flag is
     * set.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {
        ProgressReporter(String url, Intent extras) {
            this.url = url;
            this.extras = extras;
        }

        @Override
        public final int getChunkSize() {
            // Chunks are 5% of the total but never below 2097152 bytes: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000, so 2097152 is used instead. Before
            // setTotalBytes runs, totalBytes is 0, which also gives 2097152.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // This cancelled is the reporter's own field, which shadows the service's;
            // onStartCommand and onDestroy set both.
            if(!cancelled) {
                FileDownloader.this.broadcastProgress(url, progressBytes, totalBytes, extras);
            }

            return cancelled; // Inform the download task whether we have been cancelled
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private String url;
        private long totalBytes;
        private Intent extras;
        volatile boolean cancelled;
    }

    /**
     * totalBytes is 0 in the broadcast if setTotalBytes was never called.
     */
    private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes,
            Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (extras != null) {
            intent.putExtras(extras.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * message can be null when the exception carried none.
     */
    private void broadcastError(String fromUrl, String message, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (extras != null) {
            intent.putExtras(extras.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from onStartCommand when a cancel matches and again from onHandleIntent once the
     * interrupted download returns, so receivers may see two for one request.
     */
    private void broadcastCancelled(String fromUrl, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (extras != null) {
            intent.putExtras(extras.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this being set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so a download still in progress on the
        // worker thread sees the cancel at its next publishProgress.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // url and timestamp go into the shared fields, so cancel intents that arrive during the
        // download can be matched against this request.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

        // A cancel takes precedence over the result: even a file that finished downloading is
        // reported as CANCELLED.
        if (cancelled) {
            broadcastCancelled(url, intent);
        } else {
            if (file != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, url);
                broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why a cancel is acted on here instead of waiting in the queue behind the download.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    // A cancel without FROM_URI cancels whatever is running, while an empty
                    // FROM_URI never matches.
                    String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A matching cancel intent is honoured only if either it or the instance has
                    // no timestamp, or if the cancel intent's timestamp is not older than the
                    // instance's.
                    boolean shouldCancel = (cancelTimestamp == 0 || timestamp == 0 ||
                            cancelTimestamp >= timestamp);

                    // Cancel the download if the cancel intent has no URL, or if the intent's URL
                    // matches the URL we're downloading and its timestamp allows it
                    if (fromUrl == null || (fromUrl.length() > 0 &&
                            fromUrl.equals(url) && shouldCancel)) {
                        // Set the cancelled flag. This will stop publishProgress() from
                        // broadcasting any updates.
                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        // Reports the running request's url together with the cancel intent's
                        // extras.
                        broadcastCancelled(url, intent);
                        // Stopping leads to onDestroy, which sets the same flags again.
                        stopSelf();
                    }
                }
            }
        }

        // The cancel intent is still passed on and queued like any other; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sent to the service to cancel; every intent with another action is treated as a download
     * request.
     */
    public static final String ACTION_CANCEL =
            "com.syratix.khalildidi.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING_ACTION =
            "com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS_ACTION =
            "com.syratix.khalildidi.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED_ACTION =
            "com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR_ACTION =
            "com.syratix.khalildidi.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED_ACTION =
            "com.syratix.khalildidi.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI =
            "com.syratix.khalildidi.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.syratix.khalildidi.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.syratix.khalildidi.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.syratix.khalildidi.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.syratix.khalildidi.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.syratix.khalildidi.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.syratix.khalildidi.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.syratix.khalildidi.extra.OVERWRITE";
    /**
     * Carried by both requests and cancels, read as 0 when absent, and compared in onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.syratix.khalildidi.extra.TIMESTAMP";
}
