/*
 * Abstract base that stores the given Context in a protected field for subclasses.
 */
package com.zaltatro.framework.component.library;

import android.content.Context;

public abstract class ContextHolder<T> {
	protected Context context;

	public ContextHolder(Context context) {
		super();
		this.context = context;
	}
}
