package com.ixlevan.makasarradios;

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

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand runs on the main thread. The cancel state shared between them is therefore kept
 * in volatile fields.
 */
public class FileDownloader extends IntentService {
    /** An intent sent by the downloader when the file has been downloaded successfully. */
    public static final String BROADCAST_DOWNLOADED = "com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADED";
    /** An intent sent by the downloader when an error occured while downloading. */
    public static final String BROADCAST_ERROR = "com.ixlevan.makasarradios.FileDownloader.broadcast.ERROR";
    /** An intent sent by the downloader when the task has been cancelled. */
    public static final String BROADCAST_CANCELLED = "com.ixlevan.makasarradios.FileDownloader.broadcast.CANCELLED";
    /** An intent sent by the downloader while it's busy downloading a file. */
    public static final String BROADCAST_DOWNLOADING = "com.ixlevan.makasarradios.FileDownloader.broadcast.DOWNLOADING";
    /** An intent sent by the downloader to update the download progress. */
    public static final String BROADCAST_PROGRESS = "com.ixlevan.makasarradios.FileDownloader.broadcast.PROGRESS";
    /** An intent used to cancel the download. */
    public static final String ACTION_CANCEL = "com.ixlevan.makasarradios.FileDownloader.action.CANCEL";
    /** The URI from where the file will be downloaded. */
    public static final String EXTRA_FROM_URI = "com.ixlevan.makasarradios.extra.FROM_URI";
    /** The location where the file will be saved. If this parameter is a directory name,
     * the filename will be retrieved from the URI. If this filename cannot be determined,
     * the download will fail. */
    public static final String EXTRA_TO_PATH = "com.ixlevan.makasarradios.extra.TO_PATH";
    /** The accept header passed along with the request. */
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlevan.makasarradios.extra.ACCEPT_HEADER";
    /** An array list of content types that cause the download to be rejected. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlevan.makasarradios.extra.UNACCEPTABLE_MIME_TYPES";
    /** Optional. The timestamp of the request.
     * Cancel requests older than the current request are ignored. */
    public static final String EXTRA_TIMESTAMP = "com.ixlevan.makasarradios.extra.TIMESTAMP";
    /** An optional boolean value indicating whether the process should overwrite an existing file.
     * If this parameter is set to False and the output file exists, no further action will be taken.
     * By default this parameter is set to True. */
    public static final String EXTRA_OVERWRITE = "com.ixlevan.makasarradios.extra.OVERWRITE";
    /** The URI from where the file was downloaded. */
    public static final String EXTRA_FROM_URI_RESULT = EXTRA_FROM_URI;
    /** The full path of the newly downloaded file. */
    public static final String EXTRA_TO_PATH_RESULT = EXTRA_TO_PATH;
    /** The error message sent with the error broadcast. */
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.makasarradios.extra.ERROR_MESSAGE";
    /** The current progress of the operation expressed in bytes. */
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlevan.makasarradios.extra.PROGRESS_BYTES";
    /** The total number of bytes the download operation will be transferring. */
    public static final String EXTRA_TOTAL_BYTES = "com.ixlevan.makasarradios.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /** Used to store the uri of the current file being downloaded. */
    private volatile String fromUri;
    /** Used to store the timestamp of the current request. */
    private volatile long timestamp;
    /** Used to store the cancel flag. */
    private volatile boolean cancelled;

    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Downloads a file and sends out the downloading/progress/error notifications.
     * @param fromUri The URI from where the file will be downloaded.
     * @param toPath The location where the file will be saved.
     * @param acceptHeader The accept header passed along with the request.
     * @param unacceptableMimeTypes Content types that cause the download to be rejected.
     * @param overwrite Whether the process should overwrite an existing file.
     * If this parameter is set to False and `toPath` exists, no further action will be taken.
     * @param originalIntent The original intent used to initiate this action.
     * Its extras are added to the downloading/progress/error intents.
     * @return The downloaded file as a File object or null on error. */
    private File downloadFile(String fromUri,String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri == null || toPath == null)
            return null;

        File output = new File(toPath);
        if (output.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            output = new File(output, filename);
        }
        // An existing file counts as a success. No DOWNLOADING broadcast is sent, but
        // onHandleIntent still sends DOWNLOADED for it.
        if (!overwrite && output.exists())
            return output;

        // Let's acquire the WiFi lock...
        WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            try {
                if (lock != null) {
                    // Without reference counting, the single release in the finally block fully
                    // undoes this acquire.
                    lock.setReferenceCounted(false);
                    try {
                        // This may throw an exception on some platforms
                        lock.acquire();
                    } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
                }

                String absolutePath = output.getAbsolutePath();
                Intent msg = new Intent();
                msg.setAction(BROADCAST_DOWNLOADING);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    msg.putExtras(originalIntent.getExtras());
                msg.putExtra(EXTRA_FROM_URI, fromUri);
                msg.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(msg);

                // Kept in a field so that onDestroy and a cancel request can flag the running
                // reporter.
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.download(connection, output, progressReporter);
                }
                result = output;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Result stays null, so onHandleIntent sends no DOWNLOADED broadcast for this
                // request.
                notifyError(fromUri, ex.getMessage(), originalIntent);
            }
        } finally {
            // ... and release it when done.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return result;
    }

    /** Utility method: sends out a cancellation notification. */
    private void notifyCancelled(String fromUri, Intent originalIntent) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            msg.putExtras(originalIntent.getExtras());
        msg.putExtra(EXTRA_FROM_URI_RESULT, fromUri);
        broadcastManager.sendBroadcast(msg);
    }
    /** Utility method: sends out an error notification. */
    private void notifyError(String fromUri, String errorMsg, Intent originalIntent) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            msg.putExtras(originalIntent.getExtras());
        msg.putExtra(EXTRA_FROM_URI_RESULT, fromUri);
        msg.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(msg);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Both flags are set so progress broadcasts stop and the next onProgress call reports the
		// cancellation.
		cancelled = true;
        if (progressReporter != null)
		    progressReporter.cancelled = true;
        super.onDestroy();
	}

	/////////////////////////////////////////////////////////////////
	// IntentService methods
	/////////////////////////////////////////////////////////////////
	
	@Override
	protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand and is no download of its own.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields so onStartCommand can match a cancel request against the request in
        // progress. A timestamp of 0 means none was given.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            notifyError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Delegate the actual operations to a helper method
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success branch, so a cancelled run sends CANCELLED rather than
        // DOWNLOADED. The flag is never cleared here, so it stays set for every later intent this
        // instance handles.
        if (cancelled) {
			notifyCancelled(fromUri, intent);
			return;
		}

        if (file != null) {
            // Downloaded...
            String absolutePath = file.getAbsolutePath();
            Intent msg = new Intent();
            msg.setAction(BROADCAST_DOWNLOADED);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                msg.putExtras(intent.getExtras());
            msg.putExtra(EXTRA_FROM_URI_RESULT, fromUri);
            msg.putExtra(EXTRA_TO_PATH_RESULT, absolutePath);
            broadcastManager.sendBroadcast(msg);
        }
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// First test for cancellation...
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current request is ignored
				boolean isNewer = (cancelStamp == 0 || timestamp == 0 || cancelStamp >= timestamp);
                // A null URI cancels whatever is running. An empty URI cancels nothing. Any other
                // URI must equal the current one and be newer.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isNewer)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    notifyCancelled(fromUri, intent);
                    // Stop if downloading the same file
                    stopSelf();
                }
			}
		}

		// Proceed as usual...
		return super.onStartCommand(intent, flags, startId);
	}

    final class ProgressReporter implements HttpUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressInterval() {
            // The interval is 5% of the total, but never below 2 MiB (2097152 bytes). A
            // 100,000,000-byte file reports every 5,000,000 bytes, and a 10 MiB file every 2 MiB.
            // Before setTotalBytes runs, the total is 0, so the interval is 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long transferred) {
            if (!cancelled) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PROGRESS);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    msg.putExtras(originalIntent.getExtras());

                msg.putExtra(EXTRA_FROM_URI, fromUri);
                msg.putExtra(EXTRA_PROGRESS_BYTES, transferred);
                msg.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(msg);
            }
            // Once the flag is set, the caller gets true and no further progress broadcasts are
            // sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }
}
