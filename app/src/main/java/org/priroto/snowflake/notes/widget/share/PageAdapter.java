package org.priroto.snowflake.notes.widget.share;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is a page adapter for a pager. Each ViewGroup overload casts and forwards to its View
 * overload, so a subclass may override either form.
 */
public abstract class PageAdapter {

	public abstract int getCount();

	/**
	 * Determines whether a page View is associated with a specific key object
	 * as returned by {@link #instantiateItem(ViewGroup, int)}.
	 *
	 * @param view
	 *            Page View to check for association with <code> object</code>
	 * @param object
	 *            Object to check for association with <code> view</code>
	 * @return true if <code>view</code> is associated with the key object <code>object</code>
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Return the Page width for the given page position. Default is 1.f, full
	 * width.
	 */
	public float getPageWidth(int position) {
		return 1.f;
	}

	public void finishUpdate(View container) {
	}

	/**
	 * Create the page for the given position. Must be overridden by subclasses.
	 *
	 * @param container
	 *            The containing View in which the page will be shown.
	 * @param position
	 *            The page position to be instantiated.
	 * @return Returns an Object representing the new page.
	 */
	public Object instantiateItem(View container, int position) {
		// A subclass must override one instantiateItem variant, because the ViewGroup form ends up
		// here.
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	/**
	 * 获取某个item在PageAdapter中的位置
	 */
	public int getItemPosition(Object object) {
		return -1;
	}

	public void destroyItem(View container, int position, Object object) {
		// Likewise, unless a destroyItem variant is overridden, both forms throw.
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

	public void startUpdate(View container) {
	}

	public void setPrimaryItem(View container, int position, Object object) {
	}

	public void startUpdate(ViewGroup container) {
		startUpdate((View) container);
	}

	public void finishUpdate(ViewGroup container) {
		finishUpdate((View) container);
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		setPrimaryItem((View) container, position, object);
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		destroyItem((View) container, position, object);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// DataSetObservable rejects a null or already registered observer, and unregistering an
		// unknown one throws.
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public Object instantiateItem(ViewGroup container, int position) {
		return instantiateItem((View) container, position);
	}

	/**
	 * Save any instance state associated with this adapter and its pages.
	 *
	 * @return Saved state for this adapter
	 */
	public Parcelable saveState() {
		// Null means the adapter keeps no state, and restoreState then has nothing to apply.
		return null;
	}

	/**
	 * Restore any instance state associated with this adapter and its pages
	 * that was previously saved by {@link #saveState()}.
	 *
	 * @param state
	 *            State previously saved by a call to {@link #saveState()}
	 * @param loader
	 *            A ClassLoader that should be used to instantiate any restored
	 *            objects
	 */
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	private final DataSetObservable observable = new DataSetObservable();

}
