/*
 * Draws the source view into one bitmap on the loader's background thread and saves it as a PNG
 * for each PreviewAction, returning the files indexed by ordinal. Each start forces a fresh load,
 * stopping cancels it, and results reach the base class through deliverFiles.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.AsyncTaskLoader;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.priroto.snowflake.notes.data.CacheManager;
import org.priroto.snowflake.notes.util.BitmapUtils;
import org.priroto.snowflake.notes.util.StorageUtils;

public class PreviewImageLoader extends AsyncTaskLoader<File[]> {

	private Context context;
	private View sourceView;

	private final SimpleDateFormat fileNameFormat = new SimpleDateFormat(
			"yyyy_MM_dd_HH_mm_ss", Locale.getDefault());

	public PreviewImageLoader(Context context, View view) {
		super(context);
		this.context = context;
		this.sourceView = view;
	}

	public void deliverFiles(File[] files) {
		super.deliverResult(files);
	}

	public File[] buildPreviewFiles() {
		// A finishing activity yields null, with nothing drawn or written.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}

		Bitmap bitmap = BitmapUtils.createBitmapForView(this.sourceView);
		Canvas canvas = BitmapUtils.drawViewToCanvas(this.sourceView, bitmap);

		PreviewAction[] actions = PreviewAction.values();
		// Filled by ordinal, so index 0 is SHARE and index 1 is SAVE_LOCAL.
		File[] files = new File[actions.length];

		for (PreviewAction action : actions) {
			File file;

			switch (action) {
			case SAVE_LOCAL: {
				// Second precision: two saves within one second get the same name.
				file = new File(StorageUtils.getAppStorageDir(), "Notes_"
						+ fileNameFormat.format(new Date()) + ".png");
				break;
			}

			case SHARE: {
				file = CacheManager.getShareCacheFile("Notes_Share_Cache_"
						+ System.currentTimeMillis() + ".png");
				break;
			}

			default: {
				throw new IllegalArgumentException("Unknown PreviewAction -> "
						+ action);
			}
			}

			files[action.ordinal()] = file;
			// Both files are written from the same bitmap, so it is recycled only after the loop
			// ends.
			BitmapUtils.saveBitmapToFile(bitmap, file, false);
		}

		if (canvas != null) {
			// The canvas lets go of the bitmap before the bitmap is recycled.
			canvas.setBitmap(null);
		}
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return files;
	}

	@Override
	public void deliverResult(File[] data) {
		deliverFiles(data);
	}

	@Override
	public File[] loadInBackground() {
		return buildPreviewFiles();
	}

	@Override
	protected void onReset() {
		super.onReset();
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// forceLoad runs loadInBackground on every start, even if a result was delivered before.
		forceLoad();
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
		cancelLoad();
	}
}
