/*
 * Holds one user's sign-in state and the calls that change it. authorize opens the sign-in page in
 * a WebView dialog, and AuthWebViewClient catches the redirect address, parses the tokens out of
 * it and stores them through the setters before calling the listener. requestRefreshToken later
 * trades the refresh token for a new access token over HTTP. logout clears all three fields and
 * asks the service to end the session. getHttpClient is static and builds the client that the
 * cloud calls use.
 */
package com.tellevel.skydrive;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The sign-in session: signs in through the service's page in a dialog (OAuth implicit grant),
 * holds the access token, its expiry and the refresh token, renews the access token and signs
 * out.
 */
public class SkyDrive {

	private static final String TAG = SkyDrive.class.getSimpleName();

	private static final String OAUTH_AUTHORIZE_URL = "https://login.live.com/oauth20_authorize.srf";
	private static final String OAUTH_TOKEN_URL = "https://login.live.com/oauth20_token.srf";
	private static final String OAUTH_LOGOUT_URL = "https://login.live.com/oauth20_logout.srf";
	/**
	 * The service's address for applications without a web site of their own. After sign-in the
	 * page is sent here with the tokens, or the error, in the address.
	 */
	private static final String OAUTH_REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
	/**
	 * The scopes are given already percent-encoded (spaces as %20), because authorize appends this
	 * text to the address exactly as it is.
	 */
	private static final String OAUTH_SCOPE = "wl.signin%20wl.offline_access%20wl.skydrive_update";

	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_ERROR = "error";
	private static final String KEY_ERROR_DESCRIPTION = "error_description";

	/**
	 * In milliseconds: 30 s to connect and 60 s without data on the socket. getHttpClient and
	 * signOut both use these values.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 1000;

	private String mAccessToken = null;
	/**
	 * Absolute time in ms when mAccessToken stops working, 0 when unknown.
	 */
	private long mAccessExpires = 0;
	private String mRefreshToken = null;

	/**
	 * Callbacks of the sign-in dialog, on the UI thread. Exactly one of them is called for each
	 * authorize.
	 */
	public static interface DialogListener {

		/**
		 * Signed in. The values hold what the service sent, access_token, expires_in and
		 * refresh_token among them, and the session keeps the tokens already.
		 */
		public void onComplete(Bundle values);

		/**
		 * The service refused the sign-in, such as when the user denied access.
		 */
		public void onSkyDriveError(SkyDriveError e);

		/**
		 * The sign-in page could not be loaded. The code is the WebViewClient ERROR_* value.
		 */
		public void onError(SkyDriveError e);

		/**
		 * The user closed the dialog.
		 */
		public void onCancel();
	}

	public SkyDrive() {
	}

	/**
	 * A new client for the cloud calls. A transfer stopped by SkyDriveOutputStream's cancel is not
	 * sent again, so its IOCancelException leaves execute. As in the client Android ships, a
	 * connection still held by an answer whose body was not read is taken back by the next request.
	 */
	public static DefaultHttpClient getHttpClient() {
		// This client is built only to lend its params and scheme registry. The client that is
		// returned is the second one, built on the manager below.
		DefaultHttpClient base = new DefaultHttpClient();
		HttpParams params = base.getParams();
		ClientConnectionManager manager = new SingleClientConnManager(params,
				base.getConnectionManager().getSchemeRegistry()) {
			@Override
			public synchronized ManagedClientConnection getConnection(HttpRoute route, Object state) {
				revokeConnection();
				// Clearing the field after revoking makes the base class treat the old connection
				// as returned, so super hands out a new one instead of refusing.
				managedConn = null;
				return super.getConnection(route, state);
			}
		};
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		// params is the same object that client holds, so timeouts set after it was built still
		// apply to it.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler() {
			@Override
			public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
				if (exception instanceof SkyDriveOutputStream.IOCancelException) {
					return false;
				}
				return super.retryRequest(exception, executionCount, context);
			}
		});
		return client;
	}

	/**
	 * Shows the service's sign-in page in a dialog. When the page is sent on to the redirect
	 * address, the dialog closes and the listener hears of the result.
	 */
	public void authorize(Activity activity, final DialogListener listener) {

		// cookies of the sign-in page
		CookieSyncManager.createInstance(activity);

		// The token comes back in the redirect address itself (response_type=token), so no code
		// exchange follows.
		StringBuilder url = new StringBuilder();
		url.append(OAUTH_AUTHORIZE_URL);
		url.append("?client_id=").append(SkyDriveManager.CLIENT_ID);
		url.append("&scope=").append(OAUTH_SCOPE);
		url.append("&response_type=token");
		url.append("&redirect_uri=").append(OAUTH_REDIRECT_URI);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(activity);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AuthWebViewClient(dialog, listener));

		dialog.setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// back key or a touch outside; a dismiss after a result does not come here
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});

		// The WebViewClient is set before loading starts, so even an immediate redirect is caught.
		webView.loadUrl(url.toString());
		dialog.show();
	}

	/**
	 * Watches the sign-in page for the redirect address and ends the dialog on it or on a load
	 * failure. The first result wins: a redirect seen both in shouldOverrideUrlLoading and in
	 * onPageStarted is handled once.
	 */
	private class AuthWebViewClient extends WebViewClient {

		private final Dialog mDialog;
		private final DialogListener mListener;
		/**
		 * Set by whichever result comes first. A load error that arrives after the redirect, or a
		 * second sighting of the redirect, then changes nothing, and dismiss is not called twice.
		 */
		private boolean mDone = false;

		AuthWebViewClient(Dialog dialog, DialogListener listener) {
			mDialog = dialog;
			mListener = listener;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the redirect address.
			if (url != null && url.startsWith(OAUTH_REDIRECT_URI)) {
				handleRedirect(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (url != null && url.startsWith(OAUTH_REDIRECT_URI)) {
				// Loads started by loadUrl do not pass through shouldOverrideUrlLoading, so the
				// redirect address is caught here too. Stopping the load keeps it from being
				// shown.
				view.stopLoading();
				handleRedirect(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed page load also ends the sign-in. The code is the WebViewClient ERROR_*
			// value, and those values are negative.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (mDone) {
				return;
			}
			mDone = true;
			mDialog.dismiss();
			mListener.onError(new SkyDriveError(description, errorCode));
		}

		private void handleRedirect(String url) {
			if (mDone) {
				return;
			}
			mDone = true;
			// The dialog is dismissed before the listener is called. dismiss does not fire the
			// cancel listener, so onCancel is not called as well.
			mDialog.dismiss();

			// parseUrl turns the redirect address into key/value pairs, such as access_token,
			// expires_in and refresh_token, or error and error_description.
			Bundle values = SkyDriveUtil.parseUrl(url);

			String error = values.getString(KEY_ERROR);
			String accessToken = values.getString(KEY_ACCESS_TOKEN);
			// Three cases. An error key always leads to onSkyDriveError, even if a token came with
			// it. A token without an error is stored. Neither one gives invalid_response.
			if (error == null && accessToken != null) {
				setAccessToken(accessToken);
				// For example, expires_in "3600" sets the expiry to now + 3,600,000 ms.
				setAccessExpiresIn(values.getString(KEY_EXPIRES_IN));
				setRefreshToken(values.getString(KEY_REFRESH_TOKEN));
				mListener.onComplete(values);
			} else if (error != null) {
				mListener.onSkyDriveError(new SkyDriveError(error, values.getString(KEY_ERROR_DESCRIPTION)));
			} else {
				mListener.onSkyDriveError(new SkyDriveError("invalid_response",
						"The sign-in answer held no access token."));
			}
		}
	}

	/**
	 * A token that is set and has not expired. A token without a known expiry counts as expired.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	/**
	 * Asks the token address for a new access token with params' "refresh_token". On success the
	 * new tokens are kept (the refresh token only when a new one came) and true comes back; on any
	 * failure the old ones stay and the answer is false. Makes a network call, so not on the UI
	 * thread.
	 */
	public boolean requestRefreshToken(Bundle params) {

		// Without a refresh token, the method returns false and no request is sent.
		String refreshToken = (params != null) ? params.getString(KEY_REFRESH_TOKEN) : null;
		if (refreshToken == null) {
			return false;
		}

		try {
			Bundle form = new Bundle();
			form.putString("client_id", SkyDriveManager.CLIENT_ID);
			form.putString("redirect_uri", OAUTH_REDIRECT_URI);
			form.putString("grant_type", "refresh_token");
			form.putString(KEY_REFRESH_TOKEN, refreshToken);

			// The form is sent as a urlencoded body, with the refresh token and redirect address
			// as the service expects for this grant.
			StringEntity entity = new StringEntity(SkyDriveUtil.encodeUrl(form), "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");

			HttpPost post = new HttpPost(OAUTH_TOKEN_URL);
			post.setEntity(entity);

			HttpResponse response = getHttpClient().execute(post);
			int responseCode = response.getStatusLine().getStatusCode();
			// The body is read whatever the status, so the answer's content is consumed before any
			// return. A missing entity leaves the body empty.
			String body = "";
			if (response.getEntity() != null) {
				body = SkyDriveUtil.read(response.getEntity().getContent());
			}
			Log.d(TAG, "requestRefreshToken status code: " + responseCode);

			if (responseCode != HttpStatus.SC_OK) {
				return false;
			}

			// nextValue also accepts a bare string or number, hence the type check. An empty body
			// throws JSONException and ends in false.
			Object value = new JSONTokener(body).nextValue();
			if (!(value instanceof JSONObject)) {
				return false;
			}
			JSONObject obj = (JSONObject) value;
			String accessToken = optString(obj, KEY_ACCESS_TOKEN);
			// An error key counts as a failure even when an access token came with it.
			if (obj.has(KEY_ERROR) || accessToken == null) {
				return false;
			}

			// The access token is stored first. A missing or unreadable expires_in then leaves the
			// expiry at 0, which makes isSessionValid false.
			setAccessToken(accessToken);
			setAccessExpiresIn(optString(obj, KEY_EXPIRES_IN));
			String newRefreshToken = optString(obj, KEY_REFRESH_TOKEN);
			if (newRefreshToken != null) {
				setRefreshToken(newRefreshToken);
			}
			return true;

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * The value as text, or null when it is missing or JSON null (org.json's optString would give
	 * the text "null" for that).
	 */
	private static String optString(JSONObject obj, String name) {
		// isNull is true both for a missing key and for JSON null.
		if (obj.isNull(name)) {
			return null;
		}
		// With a null fallback, optString returns non-string values as their text, for example the
		// number 3600 as "3600".
		return obj.optString(name, null);
	}

	/**
	 * Clears the sign-in page's cookies, forgets the tokens and signs out at the service. Android
	 * refuses network calls on the UI thread, so there the sign-out request is sent from a thread
	 * of its own and its failures are only logged.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {

		SkyDriveUtil.clearCookies(context);

		// The tokens are cleared before any request is made, so this session counts as signed out
		// even when the service cannot be reached.
		setAccessToken(null);
		setAccessExpires(0);
		setRefreshToken(null);

		final URL url = new URL(OAUTH_LOGOUT_URL + "?client_id=" + SkyDriveManager.CLIENT_ID
				+ "&redirect_uri=" + OAUTH_REDIRECT_URI);

		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						signOut(url);
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}).start();
		} else {
			// Off the UI thread, the caller waits for the request and receives its IOException.
			signOut(url);
		}
	}

	private static void signOut(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(SOCKET_TIMEOUT);
			// getResponseCode sends the request and waits for the status.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "logout status code: " + responseCode);
			// HttpURLConnection's getInputStream throws for statuses of 400 and above, so the
			// error stream is read then. The error stream may be null, hence the check below.
			InputStream in = (responseCode < 400) ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				SkyDriveUtil.read(in);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * expiresIn is in seconds from now, as the service sends it. Null or unreadable leaves no
	 * known expiry (0).
	 */
	private void setAccessExpiresIn(String expiresIn) {
		long expires = 0;
		if (expiresIn != null) {
			try {
				// trim lets " 3600" parse. For example, with now = 1,000,000 ms and "3600", the
				// expiry is 1,000,000 + 3,600,000 = 4,600,000 ms.
				expires = System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000;
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		setAccessExpires(expires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/**
	 * Absolute time in ms.
	 */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	/**
	 * A value of 0 means no known expiry, and isSessionValid treats that as expired.
	 */
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public void setRefreshToken(String token) {
		mRefreshToken = token;
	}
}
