/*
 * Loads one cloud item's metadata on a background thread and shows it in a details dialog. The
 * constructor clears the manager's cancel flag and prepares a loading dialog, and onPreExecute
 * takes wake and Wi-Fi locks and shows that dialog. doInBackground fetches the item's JSON,
 * refreshing the session first when it is not valid. onPostExecute releases the locks, closes the
 * loading dialog and fills a details view from the JSON; a null result, or a missing required
 * field, gives a failure toast instead. onCancelled releases the same locks, because onPostExecute
 * does not run after a cancel.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudItemInfoAsyncTask extends AsyncTask<Void, Void, JSONObject> {
	private final static String TAG = CloudItemInfoAsyncTask.class.getSimpleName();
	
	Context mContext = null;
	SkyDriveManager mCloudManager = null;
	private String mItemID = null;
	private ProgressDialog mLoadingDialog;
	
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	/**
	 * The manager's cancel flag is reset here because onCancelled of this or another task sets it.
	 */
	public CloudItemInfoAsyncTask(Context context, SkyDriveManager manager, 
			String itemID) {
		mContext = context;
		mCloudManager = manager;
		mItemID = itemID;
		
		mCloudManager.setProcessCancel(false);
		
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_get_information));
		
	}
	
	@Override
	protected void onPreExecute() {
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (mWakeLock != null) {
					mWakeLock.acquire();
				}
			}
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if (mWifiLock != null) {
					mWifiLock.acquire();
				}
			}
			if(mContext != null && !((Activity)mContext).isFinishing()){	
				mLoadingDialog.show();
			}
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(), e);
		}		
	}
	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject jsonObject = null;

		if (mItemID != null) {
			if (mCloudManager.isSessionValid() || mCloudManager.refreshToken()) {
				jsonObject = mCloudManager.getJSONData(mItemID);
			}
		}

		return jsonObject;
	}
	
	@Override
	protected void onPostExecute(JSONObject file) {
		
		// Released here or in onCancelled, never both, since AsyncTask calls only one of them.
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();
		
		if(mLoadingDialog != null ) {
			mLoadingDialog.dismiss();
		}		

		if (file != null) {			
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				
				View d = View.inflate(mContext, R.layout.detailsview_photo, null);

				// Each getString or getLong throws JSONException on a missing key, which aborts the
				// dialog and shows the failure toast. The photo-only fields are optional: folders,
				// albums and other files lack them, and their rows are hidden.
				String name = file.getString("name");		
				TextView textView = (TextView) d.findViewById(R.id.details_title);
				textView.setText(name);				
				
				String fileType = file.getString("type");		
				TextView fileTypeValue = (TextView) d.findViewById(R.id.details_type_value);
				fileTypeValue.setText(fileType);		
				
				// Type matching ignores case, so "Folder" and "folder" both show the child "count"
				// as a formatted number. Every other type shows "size" in bytes, formatted by the
				// platform into a readable unit.
				long size = 0;	
				TextView sizeTitle = (TextView) d.findViewById(R.id.details_size_title);
				TextView sizeValue = (TextView) d.findViewById(R.id.details_size_value);
				if("folder".equalsIgnoreCase(fileType) ||
						"album".equalsIgnoreCase(fileType)){
					sizeTitle.setText(R.string.details_count);
					size = file.getLong("count");	
					sizeValue.setText(String.format(mContext.getString(R.string.number_format), size));
				}else{
					sizeTitle.setText(R.string.details_size);
					size = file.getLong("size");	
					sizeValue.setText(Formatter.formatFileSize(mContext, size));
				}				
				
				// The pattern's Z takes a numeric zone offset such as +0000. A parsed date is
				// reformatted with the device's default pattern and locale; if parsing fails, the
				// raw string is shown as is.
				String created = file.getString("created_time");	
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
				
				try {
					Date date = sdf.parse(created);
					SimpleDateFormat formatter = new SimpleDateFormat();
					created = formatter.format(date);
				}
				catch (ParseException e) {
					Log.d(TAG, "ParseException " + e.toString());
				}				
				
				TextView createdValue = (TextView) d.findViewById(R.id.details_created_value);
				createdValue.setText(created);	
				
				String updated = file.getString("updated_time");		
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
				
				try {
					Date date = sdf1.parse(updated);
					SimpleDateFormat formatter = new SimpleDateFormat();
					updated = formatter.format(date);
				}
				catch (ParseException e) {
					Log.d(TAG, "ParseException " + e.toString());
				}				
				
				TextView updatedValue = (TextView) d.findViewById(R.id.details_updated_value);
				updatedValue.setText(updated);	
				
				// A missing "when_taken" gives "", which fails to parse and so stays empty. isNull
				// is true for a missing key or a JSON null, and either case hides the row.
				String taken = file.optString("when_taken", "");		
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
				
				try {
					Date date = sdf2.parse(taken);
					SimpleDateFormat formatter = new SimpleDateFormat();
					taken = formatter.format(date);
				}
				catch (ParseException e) {
					Log.d(TAG, "ParseException " + e.toString());
				}				
				
				TextView takenValue = (TextView) d.findViewById(R.id.details_taken_value);
				takenValue.setText(taken);			
				if (file.isNull("when_taken")) hideDetailsRow(d, R.id.details_taken_row);

				// name is reused here for the camera fields after the title has been set.
				name = file.optString("camera_make", "");	
				TextView cameraValue = (TextView) d.findViewById(R.id.details_camera_maker_value);
				cameraValue.setText(name);
				if (file.isNull("camera_make")) hideDetailsRow(d, R.id.details_camera_maker_row);
				
				name = file.optString("camera_model", "");		
				cameraValue = (TextView) d.findViewById(R.id.details_camera_model_value);
				cameraValue.setText(name);
				if (file.isNull("camera_model")) hideDetailsRow(d, R.id.details_camera_model_row);
				
				builder.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				// A dialog on a finishing activity's window would fail, so it is skipped then.
				if (!((Activity) mContext).isFinishing()) {
					builder.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.details_panel_title)
					.setView(d).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Util.showToastLong(mContext, mContext.getResources().getString(R.string.msg_fail_getplayurl));
			}
		}
		else{
			Util.showToastLong(mContext, mContext.getResources().getString(R.string.msg_fail_getplayurl));
		}
	}
	
	@Override
	protected void onCancelled() {
		mCloudManager.setProcessCancel(true);
		
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();
		
		if(mLoadingDialog != null ) {
			mLoadingDialog.dismiss();
		}
		super.onCancelled();
	}

	/**
	 * Hides the whole row, so both its label and its value vanish from the dialog.
	 */
	private void hideDetailsRow(View d, int rowId) {
		d.findViewById(rowId).setVisibility(View.GONE);
	}

}
