/*
 * Holds the content URI of the users table, formed from the provider prefix plus "users".
 */
package com.kk.zhubojie.db.contract;

import android.net.Uri;

import com.kk.zhubojie.db.AnchorProvider;
import com.zaltatro.framework.component.library.LibraryColumns;

public class UserTable implements LibraryColumns {
	public static final Uri contentUri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX
		+ "users");
}
