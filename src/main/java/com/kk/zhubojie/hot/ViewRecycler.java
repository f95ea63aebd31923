/*
 * Keeps detached item views in per-type scrap heaps keyed by adapter position, so they can be
 * handed back out for reuse. setViewTypeCount must run first, because it builds the heaps that the
 * other methods read. moveActiveViewsToScrap files the active views into the heaps and trims them,
 * addScrapView files a single view, and getScrapView returns a view for a position, preferring the
 * one last shown there.
 */
package com.kk.zhubojie.hot;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class ViewRecycler {


	/**
	 * One SparseArray per view type, keyed by the position each view was scrapped from;
	 * SparseArray keeps these keys in ascending order.
	 */
	private SparseArray<View>[] scrapViews;

	private int viewTypeCount;

	/**
	 * Alias of scrapViews[0], used when there is only one view type so that lookups skip the type
	 * index.
	 */
	private SparseArray<View> currentScrapViews;

	private View[] activeViews = new View[0];
	private int[] activeViewTypes = new int[0];

	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}
		//noinspection unchecked
		SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArray<View>();
		}
		this.viewTypeCount = viewTypeCount;
		currentScrapViews = scrapViews[0];
		this.scrapViews = scrapViews;
	}


	// Override this if you need multiple types of views in the same AdapterView.
	// (e.g. for headers)
	protected boolean shouldRecycleViewType(int viewType) {
		// Views with a negative type are not put into any heap; moveActiveViewsToScrap drops them.
		return viewType >= 0;
	}

	/**
	 * @return A view from the ScrapViews collection. These are unordered.
	 */
	View getScrapView(int position, int viewType) {
		// With one type the requested viewType is ignored; with several, an out-of-range type
		// returns null rather than failing.
		if (viewTypeCount == 1) {
			return retrieveFromScrap(currentScrapViews, position);
		} else if (viewType >= 0 && viewType < scrapViews.length) {
			return retrieveFromScrap(scrapViews[viewType], position);
		}
		return null;
	}

	/**
	 * Put a view into the ScapViews list.  These views are unordered.
	 */
	void addScrapView(View scrap, int position, int viewType) {
		// Unlike getScrapView, this does not check viewType, and a value outside
		// 0..viewTypeCount-1 throws ArrayIndexOutOfBoundsException. A view already stored at the
		// same position is replaced.
		if (viewTypeCount == 1) {
			currentScrapViews.put(position, scrap);
		} else {
			scrapViews[viewType].put(position, scrap);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// setAccessibilityDelegate exists only from API 14, hence the version check; clearing
			// it means a reused view starts with no delegate.
			scrap.setAccessibilityDelegate(null);
		}
	}

	void moveActiveViewsToScrap() {
		// Dispatch any detached views to the scrap heap
		final View[] activeViews = this.activeViews;
		final int[] activeViewTypes = this.activeViewTypes;
		final boolean multipleScraps = viewTypeCount > 1;
		SparseArray<View> scrapViews = currentScrapViews;

		// Each active slot is emptied and its type reset to -1, and the view is then filed with
		// its array index as the position key.
		for (int i = activeViews.length - 1; i >= 0; i--) {
			final View victim = activeViews[i];
			if (victim != null) {
				final int whichScrap = activeViewTypes[i];

				activeViews[i] = null;
				activeViewTypes[i] = -1;

				if (!shouldRecycleViewType(whichScrap)) {
					continue;
				}

				if (multipleScraps) {
					scrapViews = this.scrapViews[whichScrap];
				}
				scrapViews.put(i, victim);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					victim.setAccessibilityDelegate(null);
				}
			}
		}

		trimScrapHeap();
	}

	/**
	 * Caps each heap at activeViews.length entries by removing the highest position keys first;
	 * five scraps with three active slots lose the two largest keys.
	 */
	private void trimScrapHeap() {
		final int childCount = activeViews.length;
		final int typeCount = viewTypeCount;
		final SparseArray<View>[] scrapViews = this.scrapViews;
		for (int j = 0; j < typeCount; j++) {
			final SparseArray<View> ssv = scrapViews[j];
			final int size = ssv.size();
			final int extras = size - childCount;
			int last = size - 1;
			for (int i = 0; i < extras; i++) {
				ssv.remove(ssv.keyAt(last--));
			}
		}
	}

	/**
	 * Returns the view scrapped from this exact position if there is one, otherwise the one with
	 * the largest position. With keys 2, 5 and 9, position 5 gets its own view and position 7 gets
	 * the view from 9. Either way the view leaves the heap, and an empty heap gives null.
	 */
	static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
		int size = scrapViews.size();
		if (size > 0) {
			// See if we still have a view for this position.
			for (int i = 0; i < size; i++) {
				int fromPosition = scrapViews.keyAt(i);
				View view = scrapViews.get(fromPosition);
				if (fromPosition == position) {
					scrapViews.remove(fromPosition);
					return view;
				}
			}
			// Otherwise hand out the last scrap view.
			final int index = size - 1;
			View r = scrapViews.valueAt(index);
			scrapViews.remove(scrapViews.keyAt(index));
			return r;
		}
		return null;
	}

}
