/*
 * Gathers the constants shared by the content provider and its callers. It gives the authority,
 * the content URIs for five paths, and the column names of the download, upload and token tables.
 * It also holds the int mode and status values that go in those tables' mode and status columns.
 * Each column class implements BaseColumns, so each table also has the _ID and _COUNT names.
 */
package com.tellevel.skydrive.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderConstants {

	// Authority and Content Uri.
	public static final String CONTENT_AUTHORITY = "com.tellevel.skydrivebrowser";
	public static final String CONTENT_BASE_URI_STRING = "content://" + CONTENT_AUTHORITY;
	
	/**
	 * The two values stored in the mode columns.
	 */
	public static final int MODE_SKIP = 0;
	public static final int MODE_OVERWRITE = 1;

	/**
	 * Stored in the status columns. NONE, SUCCESS and FAIL share the numbers 0, 1 and -1 with
	 * SkyDriveReurn's INIT, OK and FAIL, but SKIP (2) equals
	 * SkyDriveReurn.STATUS_ALREADY_EXIST_FILE. The two sets do not line up one to one.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAIL = -1;
	
	public static final int STATUS_SKIP = 2;

	
	// Content URIs.
	public static final Uri CONTENT_URI_DOWNLOAD_INFO = Uri.parse(ProviderConstants.CONTENT_BASE_URI_STRING + "/download_info");
	public static final Uri CONTENT_URI_UPLOAD_INFO = Uri.parse(ProviderConstants.CONTENT_BASE_URI_STRING + "/upload_info");  
	public static final Uri CONTENT_URI_DOWNLOAD = Uri.parse(ProviderConstants.CONTENT_BASE_URI_STRING + "/download");
	public static final Uri CONTENT_URI_UPLOAD = Uri.parse(ProviderConstants.CONTENT_BASE_URI_STRING + "/upload");
	public static final Uri CONTENT_URI_TOKEN = Uri.parse(ProviderConstants.CONTENT_BASE_URI_STRING + "/token");	

	// Column names for the database.
	public static final class DownloadDBColumns implements BaseColumns {
		    /**
		     * Has every upload column, plus type, thumbnail URL, full URL and size.
		     */
		    public static final String COLUMN_TOKEN_ID = "tokenId";
			public static final String COLUMN_CLOUD_ID = "cloudId";
			public static final String COLUMN_TITLE = "title";
			public static final String COLUMN_TYPE = "type";
			public static final String COLUMN_FULLPATH = "fullpath";
			public static final String COLUMN_MODE = "mode";
			public static final String COLUMN_THUMBURL = "thumburl";
			public static final String COLUMN_FULLURL = "fullurl";
			public static final String COLUMN_SIZE = "size";
			public static final String COLUMN_STATUS = "status";
		}
	
	// Column names for the database.
	public static final class UploadDBColumns implements BaseColumns {
		    public static final String COLUMN_TOKEN_ID = "tokenId";
			public static final String COLUMN_CLOUD_ID = "cloudId";
			public static final String COLUMN_TITLE = "title";
			public static final String COLUMN_FULLPATH = "fullpath";
			public static final String COLUMN_MODE = "mode";
			public static final String COLUMN_STATUS = "status";
		}	
	
	/**
	 * Holds an access token, a refresh token and an expiry, with no tokenId column of its own.
	 */
	public static final class TokenDBColumns implements BaseColumns {
		public static final String COLUMN_EXPIRE = "expire";
		public static final String COLUMN_REFRESHTOKEN = "refreshToken";
		public static final String COLUMN_ACCESSTOKEN= "accessToken";
	}	

}
