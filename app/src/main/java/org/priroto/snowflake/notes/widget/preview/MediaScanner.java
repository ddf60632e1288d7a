/*
 * Runs one media scan per call: scanPath stores the path and connects, the connected callback
 * scans that path, and completion disconnects before passing the path and Uri to the callback, if
 * one is set.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	public interface ScanCallback {
		void onScanned(String path, Uri uri);
	}

	private ScanCallback callback;

	/**
	 * Read only once the connection comes up, so a second scanPath before then replaces the path
	 * that gets scanned.
	 */
	private String pendingPath;
	private Context context;
	private MediaScannerConnection connection;

	public MediaScanner(Context context) {
		this.context = context;

		if (connection == null) {
			connection = new MediaScannerConnection(this.context
					.getApplicationContext(), this);
		}
	}

	public void scanPath(String path) {
		pendingPath = path;
		connection.connect();
	}

	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(pendingPath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
		if (callback != null) {
			callback.onScanned(path, uri);
		}
	}
}
