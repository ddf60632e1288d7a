/*
 * Makes the floating image shown while a list row is dragged: a bitmap copy of the row, shown in
 * one ImageView that is reused from drag to drag. The bitmap is freed when the list destroys the
 * float view, and onDragFloatView does nothing here.
 */
package org.priroto.snowflake.notes.widget.dragsortlistview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class FloatViewManager implements DragSortListView.FloatViewCallback {
	private ListView listView;
    private Bitmap floatBitmap;
    private ImageView floatView;
	private int backgroundColor;
	public FloatViewManager(ListView view) {
		backgroundColor = Color.BLACK;
		listView = view;
	}
	
	@Override
	public void onDestroyFloatView(View view) {
        ((ImageView) view).setImageDrawable(null);
        // Needs the bitmap made by onCreateFloatView for this drag. The image is detached first,
        // so the view never draws a recycled bitmap.
        floatBitmap.recycle();
        floatBitmap = null;
	}

	@Override
	public void onDragFloatView(View floatView, Point position, Point touch) {
	}

    @Override
    public View onCreateFloatView(int position) {
        // The position excludes headers, so it is turned into a child index: data position 3 with
        // 1 header and first visible position 2 gives child 2. A row that is off screen gives
        // null.
        View item = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
        if (item == null) {
            return null;
        }
        item.setPressed(false);
        item.setDrawingCacheEnabled(true);
        // The bitmap is copied, so the drawing cache can be turned off again right away.
        floatBitmap = Bitmap.createBitmap(item.getDrawingCache());
        item.setDrawingCacheEnabled(false);
        if (floatView == null) {
            floatView = new ImageView(listView.getContext());
        }
        floatView.setBackgroundColor(backgroundColor);
        floatView.setPadding(0, 0, 0, 0);
        floatView.setImageBitmap(floatBitmap);
        floatView.setLayoutParams(new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));
        return floatView;
    }


    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }
}
