/*
 * Performs one preview action on a file chosen from a list given in enum order. Saving scans the
 * file into the media store and shows its path in a toast, while sharing sends it as an image
 * stream through a chooser. The constructor only picks and wraps the file, and run() does the
 * work, so the runner can be posted wherever the caller likes.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.dalrira.android.memo.R;

import java.io.File;

import org.priroto.snowflake.notes.util.FileCopier;
import org.priroto.snowflake.notes.util.TextUtil;

/**
 * Acts on the one file whose index is action.ordinal().
 */
public class PreviewActionRunner implements Runnable {
	private Uri fileUri;
	private final PreviewAction action;
	private final Context context;

	public PreviewActionRunner(Context context, PreviewAction action,
			File... files) {
		// Expects exactly one file per action, in enum order.
		if (files.length != PreviewAction.values().length) {
			throw new IllegalArgumentException("Argument length mismatch");
		}

		this.context = context;
		this.action = action;
		// The file at the action's enum position is the one acted on, and the other files are
		// ignored.
		this.fileUri = Uri.fromFile(files[action.ordinal()]);
	}

	private boolean hasFileUri() {
		return fileUri != null
				&& ("file".equals(fileUri.getScheme()) || "content"
						.equals(fileUri.getScheme()));
	}

	@Override
	public void run() {
		// Only file and content URIs are handled. Any other scheme makes run() return without
		// doing anything.
		if (!hasFileUri()) {
			return;
		}

		switch (action) {
		case SAVE_LOCAL: {
			MediaScanner scanner = new MediaScanner(context);
			scanner.setCallback(new MediaScanner.ScanCallback() {
				@Override
				public void onScanned(final String path, Uri uri) {
					// The scan result arrives off the UI thread, and a toast appears only when
					// context is an Activity.
					if (context instanceof Activity) {
						((Activity) context).runOnUiThread(new Runnable() {
							@SuppressLint("StringFormatInvalid")
							@Override
							public void run() {
								Toast toast = Toast.makeText(context, context
										.getString(R.string.save_to_path, path),
										Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}
			});

			// Only this local holds the scanner, and it disconnects itself once the scan
			// completes.
			scanner.scanPath(fileUri.getPath());

			break;

		}
		case SHARE: {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// From Android N, passing a file URI to another app is rejected, so the file
					// is offered as a content URI with read permission for the receiver.
					fileUri = FileCopier.toContentUri(fileUri, context);
					// setFlags replaces every flag, so it must come before the addFlags call
					// below.
					shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser is what context starts, and context may not be an Activity.
				context.startActivity(Intent.createChooser(shareIntent,
						TextUtil.getShareLabel()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown PreviewAction -> "
					+ action);
		}
		}
	}
}
