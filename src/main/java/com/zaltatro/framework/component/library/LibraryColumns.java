/*
 * Marker interface inheriting the standard _ID and _COUNT column names from BaseColumns.
 */
package com.zaltatro.framework.component.library;

import android.provider.BaseColumns;

public interface LibraryColumns extends BaseColumns {
}
