/*
 * Stores the transfer queue in one SQLite database and serves it through a ContentProvider. Each
 * Uri maps through sUriMatcher to one table or view. The three tables accept insert, update and
 * delete, while the two info views only answer queries. Every change is announced on the Uri used
 * and, for download and upload rows, also on the matching info view. query registers its cursor on
 * the Uri it was asked with, so cursors over a view refresh when the table under it changes.
 */
package com.tellevel.skydrive.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tellevel.skydrive.provider.ProviderConstants.DownloadDBColumns;
import com.tellevel.skydrive.provider.ProviderConstants.TokenDBColumns;
import com.tellevel.skydrive.provider.ProviderConstants.UploadDBColumns;

/**
 * The transfer queue: download and upload rows and the tokens they are sent with.
 * download_info and upload_info are views of a transfer row joined to its token row
 * (tokenId = the token's _id), read-only.
 */
public class TransferProvider extends ContentProvider {

	private static final String DATABASE_NAME = "transfer.db";
	/**
	 * Raising this number runs onUpgrade, which drops every table and view.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DOWNLOAD = "download";
	private static final String TABLE_UPLOAD = "upload";
	private static final String TABLE_TOKEN = "token";
	private static final String VIEW_DOWNLOAD_INFO = "download_info";
	private static final String VIEW_UPLOAD_INFO = "upload_info";

	private static final int DOWNLOAD = 1;
	private static final int UPLOAD = 2;
	private static final int TOKEN = 3;
	private static final int DOWNLOAD_INFO = 4;
	private static final int UPLOAD_INFO = 5;

	/**
	 * Only the bare paths are registered, with no "#" id pattern. A Uri with a row id appended
	 * matches nothing, so single rows are picked through selection.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = ProviderConstants.CONTENT_AUTHORITY;
		sUriMatcher.addURI(authority, TABLE_DOWNLOAD, DOWNLOAD);
		sUriMatcher.addURI(authority, TABLE_UPLOAD, UPLOAD);
		sUriMatcher.addURI(authority, TABLE_TOKEN, TOKEN);
		sUriMatcher.addURI(authority, VIEW_DOWNLOAD_INFO, DOWNLOAD_INFO);
		sUriMatcher.addURI(authority, VIEW_UPLOAD_INFO, UPLOAD_INFO);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Token rows are referred to by their _id from the tokenId column of each transfer
			// row.
			db.execSQL("CREATE TABLE " + TABLE_TOKEN + " ("
					+ TokenDBColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ TokenDBColumns.COLUMN_ACCESSTOKEN + " TEXT,"
					+ TokenDBColumns.COLUMN_EXPIRE + " INTEGER,"
					+ TokenDBColumns.COLUMN_REFRESHTOKEN + " TEXT);");

			// mode, size and status default to 0 when an insert leaves them out.
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " ("
					+ DownloadDBColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ DownloadDBColumns.COLUMN_TOKEN_ID + " INTEGER,"
					+ DownloadDBColumns.COLUMN_CLOUD_ID + " TEXT,"
					+ DownloadDBColumns.COLUMN_TITLE + " TEXT,"
					+ DownloadDBColumns.COLUMN_TYPE + " TEXT,"
					+ DownloadDBColumns.COLUMN_FULLPATH + " TEXT,"
					+ DownloadDBColumns.COLUMN_MODE + " INTEGER DEFAULT 0,"
					+ DownloadDBColumns.COLUMN_THUMBURL + " TEXT,"
					+ DownloadDBColumns.COLUMN_FULLURL + " TEXT,"
					+ DownloadDBColumns.COLUMN_SIZE + " INTEGER DEFAULT 0,"
					+ DownloadDBColumns.COLUMN_STATUS + " INTEGER DEFAULT 0);");

			db.execSQL("CREATE TABLE " + TABLE_UPLOAD + " ("
					+ UploadDBColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ UploadDBColumns.COLUMN_TOKEN_ID + " INTEGER,"
					+ UploadDBColumns.COLUMN_CLOUD_ID + " TEXT,"
					+ UploadDBColumns.COLUMN_TITLE + " TEXT,"
					+ UploadDBColumns.COLUMN_FULLPATH + " TEXT,"
					+ UploadDBColumns.COLUMN_MODE + " INTEGER DEFAULT 0,"
					+ UploadDBColumns.COLUMN_STATUS + " INTEGER DEFAULT 0);");

			// The transfer row keeps its own _id; the token adds its three columns.
			db.execSQL("CREATE VIEW " + VIEW_DOWNLOAD_INFO + " AS SELECT " + TABLE_DOWNLOAD + ".*, "
					+ tokenColumns() + " FROM " + TABLE_DOWNLOAD + " LEFT OUTER JOIN " + TABLE_TOKEN
					+ " ON " + TABLE_DOWNLOAD + "." + DownloadDBColumns.COLUMN_TOKEN_ID + " = "
					+ TABLE_TOKEN + "." + TokenDBColumns._ID + ";");
			// With LEFT OUTER JOIN, a transfer whose tokenId matches no token row still appears,
			// with its three token columns null.
			db.execSQL("CREATE VIEW " + VIEW_UPLOAD_INFO + " AS SELECT " + TABLE_UPLOAD + ".*, "
					+ tokenColumns() + " FROM " + TABLE_UPLOAD + " LEFT OUTER JOIN " + TABLE_TOKEN
					+ " ON " + TABLE_UPLOAD + "." + UploadDBColumns.COLUMN_TOKEN_ID + " = "
					+ TABLE_TOKEN + "." + TokenDBColumns._ID + ";");
		}

		/**
		 * The AS names give the token columns the same names in the views as in the token table,
		 * so readers can use TokenDBColumns in both places.
		 */
		private static String tokenColumns() {
			return TABLE_TOKEN + "." + TokenDBColumns.COLUMN_ACCESSTOKEN + " AS " + TokenDBColumns.COLUMN_ACCESSTOKEN + ", "
					+ TABLE_TOKEN + "." + TokenDBColumns.COLUMN_EXPIRE + " AS " + TokenDBColumns.COLUMN_EXPIRE + ", "
					+ TABLE_TOKEN + "." + TokenDBColumns.COLUMN_REFRESHTOKEN + " AS " + TokenDBColumns.COLUMN_REFRESHTOKEN;
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Views go before the tables they read from. Every queued transfer and token is lost,
			// and onCreate then builds empty tables.
			db.execSQL("DROP VIEW IF EXISTS " + VIEW_DOWNLOAD_INFO);
			db.execSQL("DROP VIEW IF EXISTS " + VIEW_UPLOAD_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKEN);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is made here. The database file is opened, or created, on the first
		// query or change.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The table or view of a Uri.
	 */
	private static String getTable(Uri uri) {
		// Every operation passes through here or through the same matcher, so an unknown Uri fails
		// with IllegalArgumentException before the database is touched.
		switch (sUriMatcher.match(uri)) {
		case DOWNLOAD:
			return TABLE_DOWNLOAD;
		case UPLOAD:
			return TABLE_UPLOAD;
		case TOKEN:
			return TABLE_TOKEN;
		case DOWNLOAD_INFO:
			return VIEW_DOWNLOAD_INFO;
		case UPLOAD_INFO:
			return VIEW_UPLOAD_INFO;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every path has a directory type. For example, the download path gives
		// vnd.android.cursor.dir/vnd.tellevel.download.
		return "vnd.android.cursor.dir/vnd.tellevel." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = getTable(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor is registered on the requested Uri, so a query over download_info is
		// refreshed by the view notice that notifyChange sends.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		// Views cannot take rows, so they are rejected here along with unknown paths.
		if (match != DOWNLOAD && match != UPLOAD && match != TOKEN)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(getTable(uri), null, values);
		// db.insert returns -1 on failure. The caller then gets null, and no change is announced.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			notifyChange(uri);
			return rowUri;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The view check comes before getTable. Any other unmatched Uri still throws there.
		if (sUriMatcher.match(uri) == DOWNLOAD_INFO || sUriMatcher.match(uri) == UPLOAD_INFO)
			throw new IllegalArgumentException("Read-only URI " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(getTable(uri), values, selection, selectionArgs);
		// An update that touched no rows sends no notice. delete below follows the same rule.
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (sUriMatcher.match(uri) == DOWNLOAD_INFO || sUriMatcher.match(uri) == UPLOAD_INFO)
			throw new IllegalArgumentException("Read-only URI " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(getTable(uri), selection, selectionArgs);
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	/**
	 * A change of a transfer table also reaches the observers of its info view.
	 */
	private void notifyChange(Uri uri) {
		// The Uri passed in is announced first. For the download and upload tables, their view is
		// announced second. Token changes reach only the token Uri, even though the views show
		// token columns.
		getContext().getContentResolver().notifyChange(uri, null);
		String table = getTable(uri);
		if (TABLE_DOWNLOAD.equals(table))
			getContext().getContentResolver().notifyChange(ProviderConstants.CONTENT_URI_DOWNLOAD_INFO, null);
		else if (TABLE_UPLOAD.equals(table))
			getContext().getContentResolver().notifyChange(ProviderConstants.CONTENT_URI_UPLOAD_INFO, null);
	}
}
