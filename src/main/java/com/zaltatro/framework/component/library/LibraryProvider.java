package com.zaltatro.framework.component.library;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Subclasses supply the file name, version and the create and upgrade steps; the inner helper
 * calls back into them.
 */
public abstract class LibraryProvider extends ContentProvider {
	public static String AUTHORITY = "library";
	/**
	 * Built once at class load from AUTHORITY. Reassigning AUTHORITY later does not change
	 * BASE_URI.
	 */
	public static String BASE_URI = "content://" + AUTHORITY + "/";

	private LibraryDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new LibraryDbHelper(getContext());
		// This is always true. The database file is not opened here but on the first readDatabase
		// or writeDatabase call.
		return dbHelper != null;
	}

	/** Returns a readable database. */
	protected SQLiteDatabase readDatabase() {
		return dbHelper.getReadableDatabase();
	}

	/** Returns a writable database. */
	protected SQLiteDatabase writeDatabase() {
		return dbHelper.getWritableDatabase();
	}

	/** Returns the name of the database file. */
	protected abstract String getDatabaseName();

	/** Creates the database tables for the content provider. */
	protected abstract void createTables(SQLiteDatabase database);

	/** Upgrades the database tables from one version to another. */
	protected abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

	/** Returns the database version number. */
	protected abstract int getDatabaseVersion();

	private class LibraryDbHelper extends SQLiteOpenHelper {
		public LibraryDbHelper(Context context) {
			// Name and version are read once, when the provider is created.
			super(context, LibraryProvider.this.getDatabaseName(), null, getDatabaseVersion());
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			LibraryProvider.this.createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LibraryProvider.this.upgradeTables(db, oldVersion, newVersion);
		}

		/**
		 * Left empty so that opening a file with a higher version than getDatabaseVersion does not
		 * throw and leaves the tables as they are.
		 */
		@Override
		@SuppressLint("Override")
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
