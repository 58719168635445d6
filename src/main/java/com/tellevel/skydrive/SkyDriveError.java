/*
 * Carries a sign-in failure to DialogListener. The message is meant for display, and getErrorCode
 * tells the source apart: the login-failed status for a refusal from the service, or a
 * WebViewClient ERROR_* code for a page that failed to load.
 */
package com.tellevel.skydrive;

/**
 * An error met while signing in. getMessage() is the text for the user and getErrorCode() an int
 * code. The codes given here are negative, apart from a "login" message's 1 for success.
 */
public class SkyDriveError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed by the constructor and never changed afterwards.
	 */
	private int mErrorCode;

	/**
	 * An error that the sign-in service answered with: the error name and its description. The
	 * message is the description, or the name when there is no description. The code is
	 * SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED (-14).
	 */
	public SkyDriveError(String error, String description) {
		super(description != null ? description : error);
		mErrorCode = SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
	}

	/**
	 * An error with a code of its own, such as a WebViewClient ERROR_* value when the page could
	 * not be loaded.
	 */
	public SkyDriveError(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
