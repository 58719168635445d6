package com.tellevel.skydrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class SkyDriveUtil {

	@SuppressWarnings("unused")
	private static final String TAG = SkyDriveUtil.class.getSimpleName();
	
	/**
	 * Builds "k1=v1&k2=v2" from the Bundle's string values, URL-encoding each key and value. For
	 * example {a:"x y"} becomes "a=x+y". Pairs come in keySet order, and a null Bundle gives "".
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first)
				first = false;
			else
				sb.append("&");
			sb.append(URLEncoder.encode(key) + "=" +
					URLEncoder.encode(parameters.getString(key)));
		}
		return sb.toString();
	}

	/**
	 * This reverses encodeUrl, and null input gives an empty Bundle. A pair with no value after
	 * '=', such as "a=" (or an empty string), gets an empty value. When a key repeats, the later
	 * value wins.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
			}
		}
		return params;
	}

	/**
	 * Only '!', '#' and ',' are escaped, and every other character passes through. For example
	 * "a#b,c" becomes "a%23b%2Cc". Null comes back as null.
	 */
	public static String encodeUrl(String parameters) {
		if (parameters == null) {
			return parameters;
		}
		parameters = parameters.replace("!", "%21");
		parameters = parameters.replace("#", "%23");
		parameters = parameters.replace(",", "%2C");
		
		return parameters;
		
	}

	/**
	 * Query parameters are read first and fragment parameters are merged over them, so a fragment
	 * value replaces a query value with the same key. A malformed URL gives an empty Bundle.
	 */
	public static Bundle parseUrl(String url) {
		Bundle bundle = null;
		try {
			URL u = new URL(url);
			bundle = decodeUrl(u.getQuery());
			bundle.putAll(decodeUrl(u.getRef()));
		} catch (MalformedURLException e) {
			bundle = new Bundle();
		}
		return bundle;
	}
	
	/**
	 * Lines are joined with no separator, so line breaks are lost. The stream is closed also when
	 * reading fails.
	 */
	public static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1024);
		try {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
		} finally {
			in.close();
		}
		return sb.toString();
	}
	
	public static void clearCookies(Context context) {
		// Edge case: an illegal state exception is thrown if an instance of
		// CookieSyncManager has not be created. CookieSyncManager is normally
		// created by a WebKit view, but this might happen if you start the
		// app, restore saved state, and click logout before running a UI
		// dialog in a WebView -- in which case the app crashes
		@SuppressWarnings("unused")
		CookieSyncManager cookieSyncMngr =
				CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	private static String[] mSupportedExt = {
		".3G2",
		".3GP",
		".AI",
		".BMP",
		".CHM",
		".DOC",
		".DOCM",
		".DOCX",
		".DOT",
		".DOTX",
		".EPUB",
		".GIF",
		".JPEG",
		".JPG",
		".MP4",
		".ONE",
		".PDF",
		".PNG",
		".POT",
		".POTM",
		".POTX",
		".PPS",
		".PPSM",
		".PPSX",
		".PPT",
		".PPTM",
		".PPTX",
		".PSD",	
		".TIF",
		".TIFF",
		".TXT",
		".XLS",
		".XLSB",
		".XLSM",
		".XLSX",
		".WEBP",
		".WMV",
		".XLS",
		".XLSB",
		".XLSM",
		".XLSX"	
		};
	
	/**
	 * Order matters here. acceptWebViewFileType turns the matched index into a kind by range: 0-5
	 * Word, 6 OneNote, 7-15 PowerPoint, 16-19 Excel, 20 PDF, 21 TXT. Inserting or reordering
	 * entries means updating those thresholds.
	 */
	private static String[] mSupportedWebViewExt = {
		".DOC",
		".DOCM",
		".DOCX",
		".DOT",
		".DOTM",
		".DOTX",
		".ONE",
		".POT",
		".POTM",
		".POTX",
		".PPS",
		".PPSM",
		".PPSX",
		".PPT",
		".PPTM",
		".PPTX",
		".XLS",
		".XLSB",
		".XLSM",
		".XLSX",
		".PDF",
		".TXT"	
		};	
	
	/**
	 * The match is case-insensitive on the name's ending. For example "a.docx" gives true, and
	 * null gives false.
	 */
	public static boolean acceptSkyDriveFileType(String url) {
		boolean bRet = false;
		if (url != null) {
			for (int i = 0; i < mSupportedExt.length; i++) {
				if (url.toUpperCase().endsWith(mSupportedExt[i])) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Returns 0 for null or an unlisted ending. For example "report.pptx" matches index 15 and
	 * gives 3.
	 */
	public static int acceptWebViewFileType(String url) {
		int fileType = 0;
		if (url != null) {
			for (int i = 0; i < mSupportedWebViewExt.length; i++) {
				if (url.toUpperCase().endsWith(mSupportedWebViewExt[i])) {
					if (i <= 5) {
						fileType = SkyDriveManager.FILE_TYPE_WORD;
					} else if (i <= 6) {
						fileType = SkyDriveManager.FILE_TYPE_ONENOTE;
					} else if (i <= 15) {
						fileType = SkyDriveManager.FILE_TYPE_PPT;
					} else if (i <= 19) {
						fileType = SkyDriveManager.FILE_TYPE_EXCEL;
					} else if (i <= 20) {
						fileType = SkyDriveManager.FILE_TYPE_PDF;
					} else {
						fileType = SkyDriveManager.FILE_TYPE_TXT;

					}
					break;
				}
			}
		}
		return fileType;
	}
	
	/**
	 * Does nothing when context is null.
	 */
	public static void sendMessage(Context context, String type, int code,String msg) {
		if (context != null) {
			Intent i = new Intent(SkyDriveReurn.ACTION_SKYDRIVE_MESSAGE);
			i.putExtra(SkyDriveReurn.COMMAND_MESSAGE_TYPE, type);
			i.putExtra(SkyDriveReurn.COMMAND_MESSAGE_CODE, code);
			i.putExtra(SkyDriveReurn.COMMAND_MESSAGE_MSG, msg);
			
			context.sendBroadcast(i);
		}
		return;
	}	
}
