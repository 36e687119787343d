/*
 * Downloads one URL to a file per queued intent on the IntentService worker thread, and reports
 * each stage through implicit broadcasts keyed by EXTRA_FROM_URI. A CANCEL intent is acted on in
 * onStartCommand on the main thread, before it is queued. There it sets the service's cancelled
 * flag and the current DownloadProgressListener's flag, which the worker sees through the volatile
 * fields, and onDestroy sets them the same way. Each download broadcasts DOWNLOADING, then
 * PROGRESS while bytes arrive, then exactly one of DOWNLOADED, ERROR or CANCELLED, except when a
 * file is kept without downloading.
 */
package com.pelvemex.JWPOD;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL is still queued here after onStartCommand has acted on it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is on unless the caller disables it, and autoplay is only echoed back in the
		// DOWNLOADED broadcast.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File outputFile = this.downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite);

		// Cancellation is checked before the result, so a download stopped partway reports
		// CANCELLED rather than DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri);
			return;
		}

		// A null result means downloadFile already broadcast an error. A file kept because
		// overwrite was false is non-null, so it is still reported as downloaded.
		if (outputFile != null) {
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

			String outputPath = outputFile.getAbsolutePath();
			broadcastDownloaded(fromUri, outputPath, autoplay);
		}		
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(ACTION_DOWNLOADING_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		this.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();

		intent.setAction(ACTION_DOWNLOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);

		this.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();

		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		this.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long doneBytes, long totalBytes) {
		Intent intent = new Intent();

		intent.setAction(ACTION_PROGRESS_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		this.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();

		intent.setAction(ACTION_CANCELLED_BROADCAST);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		this.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread and so can stop a download in progress. A cancel with no URI stops
	 * whatever is running. A URI stops only a matching current download, so an empty URI never
	 * matches. Every intent, including the cancel, is still passed to super, which queues it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
					this.cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(this.fromUri);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The flags are raised so that a download still running on the worker sees them and stops.
		this.cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	private File downloadFile(final String fromUri, String downloadPath, final String acceptHeader, final Collection<String> unacceptable, final boolean overwrite) {
		if (fromUri == null || downloadPath == null) {
			return null;
		}

		File output = null;
		HttpURLConnection connection = null;

		// First set up our target output file
		output = new File(downloadPath);
		// A directory target gets the file name that URLUtil.guessFileName derives from the URL.
		if (output.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				output = new File(output, filename);
			}
		}

		// An existing file with overwrite off is returned at once, with no network access and no
		// broadcast from this method.
		if (!overwrite && output.exists()) {
			return output;
		}

		// Keep the Wi-Fi connection awake while downloading
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Without reference counting, a single release frees the lock however often it was
				// acquired; the finally block releases it on every path.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			this.broadcastDownloading(fromUri, output.getAbsolutePath());

			// A new listener is created for each download, and it is published in the volatile
			// field so cancel requests can reach it.
			listener = new DownloadProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A rejected content type is raised as an IOException, so it takes the same
				// error-broadcast path as network failures.
				if (unacceptable != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptable)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, output, listener);
			}			
		} catch(IOException e) {
			e.printStackTrace();
			this.broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return output;
	}

	/**
	 * Sends progress broadcasts for one download and hands the cancel flag back to HttpDownloader
	 * as the return value of onProgress. totalBytes grows through addBytes, and each progress
	 * broadcast sends its current value alongside the bytes done.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressCallback {
		private DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}
		@Override
		public boolean onProgress(long progress) {
			if (!cancelled) {
				broadcastProgress(fromUri, progress, totalBytes);
			}
			return cancelled;
		}
		@Override
		public void addBytes(long delta) {
			totalBytes += delta;
		}
		/**
		 * This flag belongs to the listener and hides the service's flag of the same name;
		 * onStartCommand and onDestroy set both.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
	}


	/**
	 * Written on the main thread and read on the worker thread, which is why these fields are
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	volatile DownloadProgressListener listener;

	public static final String EXTRA_FROM_URI = "com.pelvemex.JWPOD.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.pelvemex.JWPOD.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.pelvemex.JWPOD.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelvemex.JWPOD.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.pelvemex.JWPOD.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.pelvemex.JWPOD.extra.AUTOPLAY";
	public static final String EXTRA_PROGRESS_BYTES = "com.pelvemex.JWPOD.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.pelvemex.JWPOD.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.pelvemex.JWPOD.extra.ERROR_MESSAGE";
	public static final String ACTION_DOWNLOADING_BROADCAST = "com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED_BROADCAST = "com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_ERROR_BROADCAST = "com.pelvemex.JWPOD.FileDownloader.broadcast.ERROR";
	public static final String ACTION_CANCELLED_BROADCAST = "com.pelvemex.JWPOD.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_PROGRESS_BROADCAST = "com.pelvemex.JWPOD.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_CANCEL = "com.pelvemex.JWPOD.FileDownloader.action.CANCEL";
}
