/*
 * Downloads one URL per queued request to a file or into a directory, and reports each stage as a
 * local broadcast that repeats the request's extras. onHandleIntent reads the request and calls
 * downloadFile, which holds a Wi-Fi lock around HttpDownloader.download and sends DOWNLOADING.
 * ProgressReporter sends PROGRESS while the download runs. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets the volatile flags that the worker thread checks.
 * onHandleIntent then sends either DOWNLOADED or CANCELLED once downloadFile returns.
 */
package com.mivorio.dev798675.app1001144;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private final static String NOTIFICATION_ACTION_PREFIX = "com.mivorio.dev798675.app1001144.FileDownloader.";
	public final static String ACTION_CANCEL = NOTIFICATION_ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_ACTION_PREFIX = "com.mivorio.dev798675.app1001144.FileDownloader.broadcast.";
	public final static String BROADCAST_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
	public final static String BROADCAST_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
	public final static String BROADCAST_PROGRESS = BROADCAST_ACTION_PREFIX + "PROGRESS";
	public final static String BROADCAST_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";
	public final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private final static String EXTRA_PREFIX = "com.mivorio.dev798675.app1001144.extra.";
	public final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public final static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	/**
	 * A value of 0 means unset; onStartCommand compares it with the running request's timestamp.
	 */
	public final static String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP"; // prevent honing in to earlier actions
	public final static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	public final static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	public final static String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	LocalBroadcastManager localBroadcastManager;
	ProgressReporter progressListener;
	/**
	 * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread,
	 * which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Set when onStartCommand has already broadcast CANCELLED for the running request.
	 */
	private volatile boolean cancelBroadcast;
	/**
	 * URI and timestamp of the request being handled, which onStartCommand matches against
	 * incoming cancel intents.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target on success or when an existing file is kept. Returns null for a null url
	 * or destination, or after an IOException, which is reported as ERROR. Throws if a directory
	 * destination yields no file name.
	 */
	private File downloadFile(
			String url,
			String destination,
			String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwrite,
			Intent requestIntent) {
		if (url == null || destination == null)
			return null;

		File target = new File(destination);

		if (target.isDirectory()) {
			// With no content disposition or MIME type, the name comes from the URL path; for
			// example, ".../report.pdf" becomes report.pdf inside the directory.
			String fileName = URLUtil.guessFileName(url, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			target = new File(target, fileName);
		}

		// An existing file is kept as it is unless overwriting was requested
		if (!overwrite && target.exists())
			return target;

		boolean success = false;

		Context context = getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = null;

		try {
			// The lock is not reference counted, so the single release in finally frees it. If
			// acquire fails, the failure is only logged and the download still proceeds.
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);

				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			try {
				String toPath = target.getAbsolutePath();
				Intent intent = new Intent();
				intent.setAction(BROADCAST_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// Request extras are copied first so the fixed keys written after them replace any
				// values of the same name.
				if (requestIntent != null)
					intent.putExtras(requestIntent.getExtras());

				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra(EXTRA_TO_PATH, toPath);
				localBroadcastManager.sendBroadcast(intent);

				// A new reporter is made for each request and stored in the field so the cancel
				// paths can flag it mid-download.
				progressListener = new ProgressReporter(url, new Intent(requestIntent));
				HttpDownloader.download(url, target, acceptHeader, unacceptableMimeTypes, progressListener);
				// Reached only if download returns without throwing.
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(url, e.getMessage(), requestIntent);
			}
		} finally {
			// Runs even when download throws an unchecked exception, so the lock is never left
			// held.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return success? target : null;
	}

	/**
	 * In onStartCommand the URI passed is the running request's, while the extras come from the
	 * cancel intent.
	 */
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a running download stop at its next progress callback.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents still reach this method because onStartCommand passes them to super, but
		// they were already handled there.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel of an earlier request does not carry over to this one.
		cancelBroadcast = false;
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String destination = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// When the extra is absent, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// A request missing either its URI or its path gets ERROR and no download.
		if(fromUri == null || destination == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, destination, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancellation wins over a returned file, so a cancelled request never sends DOWNLOADED.
		// CANCELLED is sent here unless onStartCommand already sent it.
		if (cancelled) {
			if (!cancelBroadcast)
				broadcastCancelled(fromUri, intent);
		} else if (file != null) {
			String toPath = file.getAbsolutePath();
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(BROADCAST_DOWNLOADED);
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null)
				downloadedIntent.putExtras(intent.getExtras());

			downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
			localBroadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean urlMatch = true;

				// A cancel is ignored when it is older than the running request. For example, a
				// running timestamp of 2000 with a cancel at 1500 is skipped; if either value is
				// 0, the cancel applies.
				if(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
					urlMatch = false;
				}

				// A cancel request without a URI cancels whatever is running
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && urlMatch)) {
					// cancelBroadcast is set before broadcasting so onHandleIntent does not send a
					// second CANCELLED. An empty URI never matches anything.
					cancelBroadcast = true;
					cancelled = true;

					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}

		// super queues every intent, cancel intents included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Progress callback for a single download; onProgress returns true once the download has been
	 * cancelled.
	 */
	private final class ProgressReporter implements HttpDownloader.ProgressListener {
		private Intent requestIntent;
		private String url;
		volatile boolean cancelled;
		private long totalBytes;

		ProgressReporter(String url, Intent requestIntent) {
			this.url = url;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize() {
			// The chunk is 5% of the total, but never less than 2 MiB. A 100 MiB file gives 5 MiB;
			// a 10 MiB file gives 0.5 MiB, so 2 MiB is used; before setTotalBytes the total is 0,
			// which also gives 2 MiB.
			return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long doneBytes) {
			// No PROGRESS is sent after cancellation.
			if (!cancelled) {
				FileDownloader.this.onProgress(url, doneBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	private void onProgress(String fromUri, long doneBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(intent);
	}
}
