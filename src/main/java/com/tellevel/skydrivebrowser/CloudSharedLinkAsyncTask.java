/*
 * Fetches a shared read link in the background while a dialog is shown, then hands it to an
 * ACTION_SEND chooser. The constructor resets the manager's cancel flag and builds the dialog, so
 * the task is created on the UI thread. A null result, whether from a missing id, a failed token
 * refresh or a reply without a link, ends in the failure toast instead.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import org.json.JSONObject;

/**
 * Gets an item's shared read link from the cloud and offers it to the apps that send text, in a
 * chooser titled with the item's title. A failure shows a message.
 */
public class CloudSharedLinkAsyncTask extends AsyncTask<Void, Void, String> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private String mItemID = null;
	private String mTitle = null;
	private ProgressDialog mLoadingDialog;

	public CloudSharedLinkAsyncTask(Activity context, SkyDriveManager manager, String itemID, String title) {
		mContext = context;
		mCloudManager = manager;
		mItemID = itemID;
		mTitle = title;

		mCloudManager.setProcessCancel(false);

		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getString(R.string.msg_get_information));
	}

	@Override
	protected void onPreExecute() {
		if(!mContext.isFinishing()){
			mLoadingDialog.show();
		}
	}

	/**
	 * The link, or null when the session is gone or the cloud gives none.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String link = null;
		if (mItemID != null && (mCloudManager.isSessionValid() || mCloudManager.refreshToken())) {
			// The request path is the item id followed by "/shared_read_link".
			JSONObject obj = mCloudManager.getJSONData(mItemID + "/shared_read_link");
			if (obj != null) {
				// With a null fallback, a reply without a "link" key gives null, which
				// onPostExecute treats as failure.
				link = obj.optString("link", null);
			}
		}
		return link;
	}

	@Override
	protected void onPostExecute(String link) {
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		if (link != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The title is both the subject extra and the chooser's title.
			intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
			intent.putExtra(Intent.EXTRA_TEXT, link);
			mContext.startActivity(Intent.createChooser(intent, mTitle));
		} else {
			Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_sharedlink));
		}
	}
}
