/*
 * Splits note text into plain runs and inline img tags, handing each to a PreviewListener in order
 * while counting the images still to load. render sends message 7 to the handler if the count is
 * zero when it ends. loadImage's listener lowers the count and, once it reaches zero, sends 7
 * after a success or 10 after a cancel or failure. The count only falls through loadImage, so each
 * onImage needs one loadImage call before the final message can be sent.
 */
package org.priroto.snowflake.notes.widget.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.priroto.snowflake.notes.util.TextUtil;

public class PreviewRenderer {

	public interface PreviewListener {
		void onText(LayoutInflater inflater, String text);

		void onImage(LayoutInflater inflater, String src, int height);
	}

	private PreviewListener listener;

	private String text;
	private Context context;
	private Handler handler;
	/**
	 * Raised once per tag in render and lowered once per finished load; it is not reset between
	 * renders.
	 */
	private int pendingImages = 0;

	public PreviewRenderer(Context context, Handler handler, String text) {
		this.context = context;

		this.handler = handler;
		this.text = text;
	}

	private String trimTrailingNewlines(String text) {
		// Stops at one char, so a text that is only "\n" stays as it is.
		while (text.length() > 1 && text.charAt(text.length() - 1) == '\n') {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	private void notifyRendered() {
		if (handler == null) {
			return;
		}
		if (pendingImages == 0) {
			// Any queued 7 is removed before sending, so this path leaves a single 7 in the queue.
			if (handler.hasMessages(7)) {
				handler.removeMessages(7);
			}
			handler.sendEmptyMessage(7);
		}
	}

	public void render() {
		String text = trimTrailingNewlines(this.text);
		if (TextUtils.isEmpty(text)) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		int mark = 0;

		// Each value runs lazily up to the next keyword, so a tag must list w, h, alt and src in
		// that order, with one space between each.
		String keyword = "<img w=.*? h=.*? alt=.*? src=.*?>";
		Pattern pattern = Pattern.compile(keyword);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();

			String html = text.substring(start, end);

			String widthKeyword = "w=";
			String heightKeyword = "h=";
			String altKeyword = "alt=";
			String srcKeyword = "src=";

			// Each index points just past its keyword, and a value ends one char before the next
			// keyword, which skips the space. Example: in <img w=10 h=20 alt=x src=a.png>,
			// heightIndex is 12 and altIndex - 5 is 14, which gives "20".
			int widthIndex = html.indexOf(widthKeyword) + widthKeyword.length();
			int heightIndex = html.indexOf(heightKeyword)
					+ heightKeyword.length();
			int altIndex = html.indexOf(altKeyword) + altKeyword.length();
			int srcIndex = html.indexOf(srcKeyword) + srcKeyword.length();

			int imageHeight = 0;
			String src = "";
			int htmlLength = html.length();

			int heightKeywordLength = heightKeyword.length();
			int altKeywordLength = altKeyword.length();
			int srcKeywordLength = srcKeyword.length();
			// width and alt are parsed but their values are not used
			if (heightIndex - heightKeywordLength - 1 > widthIndex) {
				Integer.parseInt(html.substring(widthIndex, heightIndex
						- heightKeywordLength - 1));
			}

			if (altIndex - altKeywordLength - 1 > heightIndex) {
				// A height that is not an integer makes parseInt throw NumberFormatException out
				// of render.
				imageHeight = Integer.parseInt(html.substring(heightIndex, altIndex
						- altKeywordLength - 1));
			}

			if (srcIndex - srcKeywordLength - 1 > altIndex) {
				TextUtil.unescapeHtml(html.substring(altIndex, srcIndex
						- srcKeywordLength - 1));
			}

			if (htmlLength - 1 > srcIndex) {
				src = html.substring(srcIndex, htmlLength - 1);
			}

			if (mark < start && listener != null) {
				listener.onText(inflater, text.substring(mark, start));
			}

			// Counted before onImage, so a load that finishes inside that call already sees the
			// raised count.
			pendingImages++;
			if (handler != null) {
				handler.removeMessages(1);
			}

			if (listener != null) {
				listener.onImage(inflater, src, imageHeight);
			}

			mark = end;
		}

		if (mark < text.length() && listener != null) {
			listener.onText(inflater, text.substring(mark, text.length()));
		}

		// With no tags the count is unchanged, so 7 is sent at once if nothing is pending.
		notifyRendered();
	}

	public void loadImage(final ImageView imageView, final Uri uri) {
		ImageLoader.getInstance().displayImage(uri.toString(), imageView,
				new ImageLoadingListener() {
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						pendingImages--;
						if (handler != null && pendingImages == 0) {
							handler.sendEmptyMessage(10);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						pendingImages--;
						notifyRendered();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						pendingImages--;
						if (handler != null && pendingImages == 0) {
							handler.sendEmptyMessage(10);
						}
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
				});
	}

	public void setListener(PreviewListener l) {
		this.listener = l;
	}
}
