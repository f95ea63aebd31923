package com.kk.component.views;

/**
 * What a pull-to-refresh list asks of its screen: reload the first page, or load the next one.
 * The screen answers with stopRefresh / stopLoadMore when the data is in.
 */
public interface OnListLoadListener {

	void onRefresh();

	void onLoadMore();

}
