package com.zaltatro.framework.component.library.downloads;

import android.net.Uri;

import com.zaltatro.framework.component.library.LibraryColumns;
import com.zaltatro.framework.component.library.LibraryProvider;

public class DownloadsContract implements LibraryColumns {
	
	public static final Uri CONTENT_URI = Uri.parse(LibraryProvider.BASE_URI + "downloads");

}
