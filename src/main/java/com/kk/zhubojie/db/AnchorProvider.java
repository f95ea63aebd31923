/*
 * Serves a content provider over a local SQLite database that holds a Download table, a UserBean
 * table and four cache tables for anchor, dynamic, banner and audio/video content. A static
 * UriMatcher turns each path under the zhubojiedb authority into an int code. The query, insert,
 * delete and update methods switch on that code to pick a table, and for id paths they add an _id
 * filter to the caller's selection. Inserts and updates on Download and UserBean stamp createAt
 * and modifiedAt when the caller leaves them out. LibraryProvider receives the database name,
 * version, creation and upgrade hooks and supplies readDatabase and writeDatabase.
 */
package com.kk.zhubojie.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.zhubojie.db.contract.UserTable;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.library.LibraryProvider;
import com.zaltatro.framework.component.library.downloads.DownloadsContract;

public class AnchorProvider extends LibraryProvider {
    /**
     * Match codes returned by uriMatcher. They must differ from each other and from
     * UriMatcher.NO_MATCH, because every switch below tells the paths apart by these values alone.
     */
    private static final int RENQI = 1;
    private static final int RECOMMEND = 2;
    private static final int USERS_ALL = 3;
    private static final int USERS_ID = 4;
    private static final int DOWNLOADS = 6;
    private static final int DOWNLOADS_ID = 7;
    private static final int BANNER=8;
    private static final int AUDIOVIDEO=9;

    /**
     * The provider's own base uri. The inherited BASE_URI is set only once this class is loaded,
     * which the system does before the app starts but a host may do later, on first use.
     */
    public static final String CONTENT_URI_PREFIX = "content://zhubojiedb/";

    /**
     * Shared by every CRUD method and filled once in the static block. A '#' segment matches only
     * a number, so users/7 gives USERS_ID and users/abc gives no match.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // authority and base uri are declared by LibraryProvider
        AUTHORITY = "zhubojiedb";
        BASE_URI = "content://" + AUTHORITY + "/";
        uriMatcher.addURI(AUTHORITY, "users", USERS_ALL);
        uriMatcher.addURI(AUTHORITY, "users/#", USERS_ID);
        // The renqiAnchor path is served by anchorTable.
        uriMatcher.addURI(AUTHORITY, "renqiAnchor", RENQI);
        uriMatcher.addURI(AUTHORITY, "downloads", DOWNLOADS);
        uriMatcher.addURI(AUTHORITY, "downloads/#", DOWNLOADS_ID);
        // The dynamic path maps to RECOMMEND, which is served by dynamicTable.
        uriMatcher.addURI(AUTHORITY, "dynamic", RECOMMEND);
        uriMatcher.addURI(AUTHORITY, "banner",BANNER);
        uriMatcher.addURI(AUTHORITY, "audiovideo",AUDIOVIDEO);
    }

    @Override
    protected String getDatabaseName() {
        return "zhubojie.db";
    }

    @Override
    protected int getDatabaseVersion() {
        // Schema version handed to LibraryProvider; upgradeTables receives it as newVersion.
        return 2;
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases SQLite's rowid, so db.insert returns this value and the
        // downloads/# paths filter on it.
        String sql = "CREATE TABLE IF NOT EXISTS Download ("
                + "_id INTEGER PRIMARY KEY" // 自增加的本地Id
                + ",key TEXT"
                + ",filePath TEXT" // 下载的本地路径
                + ",fileName TEXT" // 文件名
                + ",fileSize INTEGER" // 文件大小
                + ",haveRead INTEGER" // 是否已读
                + ",mimeType TEXT" // ‘.mp3’等格式
                + ",state INTEGER" // 下载状态
                + ",classid INTEGER" // 类别
                + ",ext1 TEXT" // 扩展列1
                + ",ext2 TEXT" // 扩展列2
                + ",ext3 TEXT" // 扩展列3
                + ",ext4 TEXT" // 扩展列4
                + ",ext5 TEXT" // 扩展列5
                + ",createAt INTEGER"// 创建时间
                + ",modifiedAt INTEGER" // 修改时间
                + ");";
        db.execSQL(sql);

        // UserBean is created with IF NOT EXISTS and is never dropped in upgradeTables, so user
        // rows outlive an upgrade while the other tables are rebuilt.
        db.execSQL("CREATE TABLE IF NOT EXISTS UserBean ("
                + "_id INTEGER PRIMARY KEY"
                + ",user_id INTEGER"
                + ",nickname TEXT"
                + ",contact TEXT"
                + ",gender TEXT"
                + ",age INTEGER"
                + ",userHeadUrl TEXT"
                + ",session_id TEXT"
                + ",sessionExpiresTime TEXT"
                + ",accessToken TEXT"
                + ",userIp TEXT"
                + ",userType INTEGER"
                + ",userDescription TEXT"
                + ",anchorId INTEGER"
                + ",anchorPlatName TEXT"
                + ",thirdOpenId TEXT"
                + ",thirdPartnerId TEXT"
                + ",followingAnchorCount INTEGER"
                + ",noticeCount INTEGER"
                + ",messageCount INTEGER"
                + ",inviteCode TEXT"
                + ",likeCount INTEGER"
                + ",followerCount INTEGER"
                + ",playNotifyStatus TEXT"
                + ",playStartTime TEXT"
                + ",createAt TEXT"
                + ",modifiedAt TEXT"
                + ");");

        // These four statements have no IF NOT EXISTS, so createTables runs cleanly only once
        // upgradeTables has dropped them first. Because renqiId is UNIQUE, a second insert with
        // the same renqiId fails and db.insert returns -1.
        db.execSQL("CREATE TABLE anchorTable(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "anchor_content TEXT,renqiId INTEGER UNIQUE);");
        // userId UNIQUE keeps at most one cached dynamic row per user.
        db.execSQL("CREATE TABLE dynamicTable(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "dynamic_content TEXT,type TEXT,userId INTEGER UNIQUE);");
        db.execSQL("CREATE TABLE bannerTable(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "banner_content TEXT,type INTEGER);");
        // url UNIQUE keys each cached audio/video entry by its url, so inserting a url that is
        // already stored fails.
        db.execSQL("CREATE TABLE audioVideoTable(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "url TEXT UNIQUE," +
                "filePath TEXT," +
                "type INTEGER," +
                "totalSize INTEGER," +
                "cacheSize INTEGER," +
                "status INTEGER);");
    }

    @Override
    protected void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks every version from 1 to newVersion, whatever oldVersion is. Only step 1 does work,
        // and the hasColumn check stops the ALTER from running twice. Example: going from 1 to 2,
        // version 1 adds inviteCode if it is missing and version 2 matches no case.
        for (int version = 1; version <= newVersion; version++) {
            switch (version) {
                case 1:
                    if (!ToolUtils.hasColumn(db, "UserBean", "inviteCode")) {
                        db.execSQL("ALTER TABLE UserBean ADD COLUMN inviteCode text default '0'");
                    }
                    break;
            }
        }
        // After the column step, every table except UserBean is dropped, so downloads and cached
        // content are lost on each upgrade. createTables then rebuilds them, and its IF NOT EXISTS
        // leaves UserBean as it was.
        db.execSQL("DROP TABLE IF EXISTS Download");
        db.execSQL("DROP TABLE IF EXISTS anchorTable");
        db.execSQL("DROP TABLE IF EXISTS dynamicTable");
        db.execSQL("DROP TABLE IF EXISTS bannerTable");
        db.execSQL("DROP TABLE IF EXISTS audioVideoTable");
        createTables(db);
    }
    @Override
    public String getType(Uri uri) {
        // Only the user paths have MIME types; any other uri, downloads included, throws.
        switch (uriMatcher.match(uri)) {
            case USERS_ALL: {
                return "vnd.android.cursor.dir/zhubojiedb.user";
            }
            case USERS_ID: {
                return "vnd.android.cursor.item/zhubojiedb.user";
            }
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sortOrder is used only for the user and download paths, where it defaults to _id. For
        // the cache tables it is ignored and orderBy stays null.
        String orderBy = null;
        String table = null;
        // An unmatched uri has no case here, so table is still null when it reaches db.query.
        switch (uriMatcher.match(uri)) {
            case RENQI:
                table = "anchorTable";
                break;
            case RECOMMEND:
                table = "dynamicTable";
                break;
            case BANNER:
                table = "bannerTable";
                break;
            case USERS_ALL:
                table = "UserBean";
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
                break;
            // Falls through on purpose into DOWNLOADS, which supplies the table and ordering.
            // Example: downloads/5 with selection "state=1" becomes "(state=1) AND _id=5".
            case DOWNLOADS_ID:
                selection = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
                        : "(" + selection + ") AND " + "_id=" + ContentUris.parseId(uri);
            case DOWNLOADS:
                table = "Download";
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
                break;
            case USERS_ID:
                // Builds the same id filter as DOWNLOADS_ID, written out again because this case
                // has no shared case to fall into.
                selection = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
                        : "(" + selection + ") AND " + "_id=" + ContentUris.parseId(uri);
                table = "UserBean";
                orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
                break;
            case AUDIOVIDEO:
                table = "audioVideoTable";
                break;
        }
        SQLiteDatabase db = readDatabase();
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor on the requested uri, so the notifyChange calls in insert, update
        // and delete can signal it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = null;
        final int match = uriMatcher.match(uri);
        // The writable database is opened before the match is checked, so an unknown uri still
        // opens it before the exception is thrown.
        SQLiteDatabase db = writeDatabase();
        switch (match) {
            case RENQI:
                table = "anchorTable";
                break;
            case RECOMMEND:
                table = "dynamicTable";
                break;
            case BANNER:
                table = "bannerTable";
                break;
            // Works on a copy, so the caller's ContentValues stays unchanged; null values become
            // an empty set that holds only the timestamps.
            case DOWNLOADS: {
                // Create our content values.
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                // Get the current time
                long now = System.currentTimeMillis();
                // Set createAt if it hasn't been set yet.
                if (!finalValues.containsKey("createAt")) {
                    // Example: {state=1} becomes {state=1, createAt=now, modifiedAt=now}; a
                    // timestamp the caller supplied is kept.
                    finalValues.put("createAt", now);
                }
                // Set modifiedAt if it hasn't been set yet.
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                // Do the insert on the table we find.
                values = finalValues;
                table = "Download";
                break;
            }
            // Same copy-and-stamp steps as DOWNLOADS, applied to UserBean.
            case USERS_ALL: {
                // Create our content values.
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                // Get the current time
                long now = System.currentTimeMillis();
                // Set createAt if it hasn't been set yet.
                if (!finalValues.containsKey("createAt")) {
                    finalValues.put("createAt", now);
                }
                // Set modifiedAt if it hasn't been set yet.
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                // Do the insert on the table we find.
                values = finalValues;
                table = "UserBean";
                break;
            }
            case AUDIOVIDEO:
                table = "audioVideoTable";
                break;
            default: {
                throw new IllegalArgumentException("Failed to insert row into " + uri);
            }
        }

        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate renqiId, userId or url;
        // the check below turns that into a null return.
        long rowId = db.insert(table, null/* nullColumnHack */, values);

        // Only a successful insert returns a uri
        if (rowId > 0) {
            Uri uriResult = null;
            // Only downloads and users get a row uri and a change notification. For the cache
            // tables the request uri is returned as given and no notification is sent.
            switch (match) {
                case DOWNLOADS: {
                    // Example: row 12 gives DownloadsContract.CONTENT_URI with /12 appended.
                    uriResult = ContentUris.withAppendedId(DownloadsContract.CONTENT_URI, rowId);
                    break;
                }
                case USERS_ALL: {
                    uriResult = ContentUris.withAppendedId(UserTable.contentUri, rowId);
                    break;
                }
            }
            if (uriResult != null) {
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(uriResult, null);
                return uriResult;
            }
            return uri;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selections, String[] selectionArgs) {
        String table = null;
        // Starts from the caller's filter; only the id paths replace it.
        String selection = selections;
        final int match = uriMatcher.match(uri);
        SQLiteDatabase db = writeDatabase();
        switch (match) {
            case RENQI:
                table = "anchorTable";
                break;
            case RECOMMEND:
                table = "dynamicTable";
                break;
            case DOWNLOADS_ID:
                // The id filter comes first. Example: downloads/5 with "state=1" gives "_id=5 AND
                // (state=1)".
                selection = "_id=" + ContentUris.parseId(uri)
                        + (TextUtils.isEmpty(selections) ? "" : " AND (" + selections + ")");
                table = "Download";
                break;
            case DOWNLOADS: {
                table = "Download";
                selection = selections;
                break;
            }
            case USERS_ID:
                // Same order as downloads: users/3 with no selection gives just "_id=3".
                selection = "_id=" + ContentUris.parseId(uri)
                        + (TextUtils.isEmpty(selections) ? "" : " AND (" + selections + ")");
                table = "UserBean";
                break;
            case USERS_ALL: {
                selection = selections;
                table = "UserBean";
                break;
            }
            case BANNER:
                table = "bannerTable";
                break;
            case AUDIOVIDEO:
                table = "audioVideoTable";
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri + " Matcher : " + match);
        }
        // Returns the number of rows removed; a null selection deletes every row in the chosen
        // table.
        int count = db.delete(table, selection, selectionArgs);

        ContentResolver resolver = getContext().getContentResolver();
        // Sent on the uri as given, even when count is 0.
        resolver.notifyChange(uri, null);

        return count;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only Download and UserBean updates get modifiedAt stamped; cache-table updates pass
        // values through unchanged.
        int count;
        String table = null;
        SQLiteDatabase db = writeDatabase();
        switch (uriMatcher.match(uri)) {
            case RENQI:
                table = "anchorTable";
                count = db.update(table, values, selection, selectionArgs);
                break;
            case RECOMMEND:
                table = "dynamicTable";
                count = db.update(table, values, selection, selectionArgs);
                break;
            case BANNER:
                table = "bannerTable";
                count = db.update(table, values, selection, selectionArgs);
                break;
            case DOWNLOADS: {
                table = "Download";
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                long now = System.currentTimeMillis();
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                count = db.update(table, finalValues, selection, selectionArgs);
                break;
            }
            case DOWNLOADS_ID: {
                table = "Download";
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                long now = System.currentTimeMillis();
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                // The id is written into the SQL as a literal, so selectionArgs still bind only to
                // the placeholders in the caller's selection.
                selection = "_id=" + ContentUris.parseId(uri)
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                count = db.update(table, finalValues, selection, selectionArgs);
                break;
            }
            case USERS_ID: {
                table = "UserBean";
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                long now = System.currentTimeMillis();
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                selection = "_id=" + ContentUris.parseId(uri)
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                count = db.update(table, finalValues, selection, selectionArgs);
                break;
            }
            case USERS_ALL: {
                table = "UserBean";
                ContentValues finalValues = (values != null) ? new ContentValues(values)
                        : new ContentValues();
                long now = System.currentTimeMillis();
                if (!finalValues.containsKey("modifiedAt")) {
                    finalValues.put("modifiedAt", now);
                }
                count = db.update(table, finalValues, selection, selectionArgs);
                break;
            }
            case AUDIOVIDEO:
                table = "audioVideoTable";
                count = db.update(table, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        ContentResolver resolver = getContext().getContentResolver();
        // Sent on the request uri whether or not any row matched.
        resolver.notifyChange(uri, null);
        return count;
    }
}
