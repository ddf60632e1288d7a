package org.priroto.snowflake.notes.widget.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.android.memo.R;

/**
 * Draws a centred row of page dots with one highlighted. Nothing is drawn for fewer than two
 * pages, and at most 25 dots are drawn.
 */
public class IndicatorView extends View {

	private int pageCount = 0;
	private int highlightIndex = 0;

	private Bitmap highlightBitmap;
	private Bitmap indicatorBitmap;

	private int itemWidth;

	public IndicatorView(Context context) {
		this(context, null);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		highlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_highlight);
		indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
		// The highlight bitmap's width is used as both the step and the height, so both bitmaps
		// are treated as square.
		itemWidth = highlightBitmap.getWidth();
	}

	/**
	 * Decodes the bitmaps again when a detach recycled them, as pagers and lists re-attach views.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (highlightBitmap.isRecycled()) {
			highlightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_highlight);
			indicatorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		highlightBitmap.recycle();
		indicatorBitmap.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageCount < 0) {
			return;
		}
		// This clamp writes back to the field, so a later call to setPageCount(int) keeps the capped
		// count.
		if (pageCount > 25) {
			pageCount = 25;
		}
		if (highlightIndex < 0) {
			highlightIndex = 0;
		}
		// With pageCount 0 this gives -1. No dot is drawn then, so the value never picks a bitmap.
		if (highlightIndex >= pageCount) {
			highlightIndex = pageCount - 1;
		}
		if (pageCount > 1) {
			// For a 300px view, 20px dots and 5 pages: (300 - 100) / 2 = 100, so the dots span 100
			// to 200.
			int startX = (getWidth() - itemWidth * pageCount) / 2;
			int startY = (getHeight() - itemWidth) / 2;
			for (int i = 0; i < pageCount; i++) {
				canvas.drawBitmap(i == highlightIndex ? highlightBitmap : indicatorBitmap, startX, startY, null);
				startX = startX + itemWidth;
			}
		}
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		invalidate();
	}

	public void setPageCount(int pageCount, int highlightIndex) {
		this.pageCount = pageCount;
		this.highlightIndex = highlightIndex;
		invalidate();
	}
}
