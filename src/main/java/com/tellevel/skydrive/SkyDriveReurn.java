/*
 * Holds the outcome of one cloud drive operation: a return code, which starts at STATUS_INIT until
 * setReturnCode is called, plus a message, a cloud id, a cloud path and a local path. It also
 * defines the int codes for status, progress and download events, and the Intent action and extra
 * keys that SkyDriveUtil.sendMessage uses to broadcast a type, code and message.
 */
package com.tellevel.skydrive;

public class SkyDriveReurn {
	
	/**
	 * OK is 1 and the plain failure is -1, so a caller can tell success from failure by sign.
	 */
	final static public int STATUS_INIT = 0;
	final static public int STATUS_OK = 1;
	final static public int STATUS_FAIL = -1;
	
	/**
	 * Positive, so it is not counted as a failure by a sign check.
	 */
	final static public int STATUS_ALREADY_EXIST_FILE = 2;

	/**
	 * Every error code here is negative.
	 */
	final static public int STATUS_ERROR_FOLDER_CREATE = -2;
	final static public int STATUS_ERROR_EXCEED_UPLOAD_SIZE = -3;
	final static public int STATUS_ERROR_NOT_SUPPORTFILE = -4;
	final static public int STATUS_ERROR_FILE_NOT_EXIST = -5;
	
	final static public int STATUS_ERROR_LOGIN_FAILED = -14;	
	final static public int STATUS_ERROR_CANCEL = -99;	
	final static public int STATUS_ERROR_BADREQUEST = -400;
	
	final static public int STATUS_ERROR_FROM_CLOUD = -999;
	
	/**
	 * These values run from 10 to 16, so none of them equals a status code in this class.
	 */
	final static public int PROGRESS_MAX = 10;
	final static public int PROGRESS_INIT = 11;
	final static public int PROGRESS_MESSAGE = 12;
	final static public int DOWNLOAD_DUPLICATE_CONFIRM = 13;
	final static public int DOWNLOAD_UPDATE_DISPLAY = 14;
	final static public int DOWNLOAD_UPDATE_DISPLAY_PARAM= 15;
	final static public int DOWNLOAD_SKIP_CONFIRM = 16;
	
	private String mMessage;
	private int mReturnCode = STATUS_INIT;
	private String mCloudID;
	private String mCloudPath;
	private String mLocalPath;

	public void setReturnCode(int code) {
		this.mReturnCode = code;
	}
	
	public int getReturnCode() {
		return this.mReturnCode;
	}

	public void setMessage(String msg) {
		this.mMessage = msg;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * The id is stored in mCloudID and read back through getUniqueValue.
	 */
	public void setUniqueValue(String id) {
		this.mCloudID = id;
	}
	
	public String getUniqueValue() {
		return mCloudID;
	}

	public void setCloudFilePath(String source) {
		this.mCloudPath = source;
	}
	
	public String getCloudFilePath() {
		return mCloudPath;
	}
	
	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}
	
	public String getLocalPath() {
		return this.mLocalPath;
	}

	/**
	 * sendMessage puts the type string, the int code and the message under these three keys; a
	 * receiver must read them with the same keys.
	 */
	final static public String ACTION_SKYDRIVE_MESSAGE = "bolero.intent.action.SKYDRIVEMESSAGE";
	final static public String COMMAND_MESSAGE_TYPE = "type";
	final static public String COMMAND_MESSAGE_CODE = "code";
	final static public String COMMAND_MESSAGE_MSG = "msg";

	// Value
	
	final static public String COMMAND_MESSAGE_TYPE_LOGIN = "login";
	/**
	 * These strings are sent under COMMAND_MESSAGE_TYPE to say which operation the code and
	 * message belong to.
	 */
	final static public String COMMAND_MESSAGE_TYPE_UPLOAD = "upload";
	final static public String COMMAND_MESSAGE_TYPE_UPLOAD_ADD = "upload_add";
	final static public String COMMAND_MESSAGE_TYPE_RENAME = "rename";
	final static public String COMMAND_MESSAGE_TYPE_DELETE = "delete";
	final static public String COMMAND_MESSAGE_TYPE_CLOUDNEWFOLDER = "newfolder";
	final static public String COMMAND_MESSAGE_TYPE_CLOUDNRENAME = "cloudrename";
	final static public String COMMAND_MESSAGE_TYPE_CLOUDDELETE = "clouddelete";
	final static public String COMMAND_MESSAGE_TYPE_DOWNLOAD = "download";
	
	/**
	 * Negative like the other errors, and one above STATUS_ERROR_CANCEL (-99).
	 */
	final static public int STATUS_ERROR_WIFI_IS_NOT_AVAILABLE = -98;	
	

	
}
