/*
 * Starts CloudStubServer on the folder and key store named by the stub.data, stub.keystore and
 * stub.storepass system properties, and exposes that folder's drive and shared subfolders for
 * tests to fill and inspect. Tests call reset and signIn in their setup. finishSignIn completes
 * the sign-in dialog: it idles the main looper so the dialog exists, takes the redirect the server
 * answers with, and hands it to the dialog's WebViewClient.
 */
package com.tellevel.skydrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.shadows.ShadowDialog;

import cloudstub.CloudStubServer;

/**
 * Test support: the stand-in cloud server (started once per JVM on the build's data folder and
 * key store) and the browser's part of the sign-in.
 */
public final class StubCloud {

	private StubCloud() {
	}

	/**
	 * Every accessor goes through here, so the server is started before any folder path is used. A
	 * missing property makes new File or toCharArray throw NullPointerException.
	 */
	public static File start() {
		File data = new File(System.getProperty("stub.data"));
		CloudStubServer.start(data, new File(System.getProperty("stub.keystore")),
				System.getProperty("stub.storepass").toCharArray());
		return data;
	}

	public static File drive() {
		return new File(start(), "drive");
	}

	public static File shared() {
		return new File(start(), "shared");
	}

	/** Empties the drive and the shared folder. */
	public static void reset() {
		// Only the contents are deleted; the drive and shared folders themselves remain. listFiles
		// gives null for a folder that does not exist, so a missing folder is skipped.
		for (File dir : new File[] { drive(), shared() }) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					delete(f);
				}
			}
		}
	}

	/**
	 * Deletes depth first: children go before their folder, because File.delete fails on a
	 * non-empty directory. For a plain file, listFiles gives null and only the file is deleted.
	 * Failed deletes are ignored.
	 */
	public static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Signs the app in through SkyDriveManager.login's dialog, doing the browser's part. */
	public static void signIn(Activity activity) {
		start();
		new SkyDriveManager(activity).login(activity);
		// Passing null makes finishSignIn fetch the redirect from the server instead of using a
		// given one.
		finishSignIn(null);
	}

	/**
	 * Does the browser's part for the sign-in dialog on screen: asks the stand-in for the sign-in
	 * page and hands its redirect (or the given one) to the dialog's WebViewClient.
	 */
	public static void finishSignIn(String redirect) {
		// Runs pending main-looper work, so the dialog that login opened is showing before
		// getLatestDialog reads it.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = findWebView(dialog.getWindow().getDecorView());
		try {
			if (redirect == null) {
				HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
				// Redirects are not followed, so the Location header of the first answer can be
				// read.
				con.setInstanceFollowRedirects(false);
				redirect = con.getHeaderField("Location");
				con.disconnect();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Passes the redirect to the dialog's client as if the WebView were navigating there. The
		// following idle runs whatever work the client posts.
		web.getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth first in child order and returns the first WebView found, or null if the tree
	 * has none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
