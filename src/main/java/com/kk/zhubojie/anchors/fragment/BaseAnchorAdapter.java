/*
 * Abstract base for the anchor page adapters; it keeps the constructor's Context in a protected
 * field.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;

public abstract class BaseAnchorAdapter extends BaseAdapter{
	
	protected Context context;
	private int pageSize = 10;
	private HashSet<String> uniqueIds = new HashSet<String>();
	
	public BaseAnchorAdapter(Context context) {
		this.context = context;
	}
}
