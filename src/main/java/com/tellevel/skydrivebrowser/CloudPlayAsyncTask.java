/*
 * Resolves a playable media address for a cloud item on a background thread, then hands it to
 * another app through a view intent. An https address is used as is. Any other address is
 * requested with a GET whose redirect handler records where the server sent it, and that address
 * is used when the final status is 200. A loading dialog and wake and Wi-Fi locks cover the work
 * and are released in onPostExecute or onCancelled. A result of 1 means an address was found; -1
 * means it was not.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.tellevel.skydrive.DownloadUrlRedirectHandler;
import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.utils.Util;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CloudPlayAsyncTask extends AsyncTask<Void, Void, Integer> {
	private final static String TAG = CloudPlayAsyncTask.class.getSimpleName();
	
	Context mContext = null;
	private String mOrgUrl = null;
	private ProgressDialog mLoadingDialog;
	private URI mPlayUri = null;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private String mUrlType = null;
	
	public CloudPlayAsyncTask(Context context, 
			String orgUrl, String urlType) {
		mContext = context;
		mOrgUrl = orgUrl;
		mUrlType = urlType;
		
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
	protected Integer doInBackground(Void... params) {
		int result = -1;
		int code = -1;
		
		if (mOrgUrl != null ) {
			String encodeurl = SkyDriveUtil.encodeUrl(mOrgUrl);
			
			if (encodeurl != null) {
				// https addresses skip the network request entirely.
				if(encodeurl.startsWith("https:")){
					mPlayUri = URI.create(encodeurl);
					result = 1;
					
				}else{
					// Resolve the final media location by following the redirect
					DownloadUrlRedirectHandler playRedirect = new DownloadUrlRedirectHandler();
					DefaultHttpClient client = new DefaultHttpClient();
					client.setRedirectHandler(playRedirect);
					
					try {
						HttpGet get = new HttpGet(encodeurl);
						HttpResponse response = client.execute(get);
						 code = response.getStatusLine().getStatusCode();
						 Log.d(TAG,"CloudPlayAsyncTask status code: "+code);
						
						 // Only status 200 counts; any other code, or a caught protocol or I/O
						 // error, leaves the result at -1.
						 if(code == 200){
							 mPlayUri = playRedirect.getUri();
							 result = 1;						 
						 }
						
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}	
					// Runs after both success and caught errors, closing this one-off client's
					// connections.
					client.getConnectionManager().shutdown();
				}
				  
			} 
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();
		if(mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		
		// Both checks are needed, since the redirect handler may hand back a null address even
		// when the result is 1.
		if( postResult == 1 && mPlayUri !=null){

			
			// The java.net.URI is converted to an Android Uri through its string form.
			Uri uri = Uri.parse(mPlayUri.toString());
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Types other than video and audio get no MIME type; only the data address is set.
			if("video".equalsIgnoreCase(mUrlType)){
				intent.setDataAndType(uri, "video/*");
		    }else if("audio".equalsIgnoreCase(mUrlType)){		    
		    	intent.setDataAndType(uri, "audio/*");
		    }
			try{
				mContext.startActivity(intent);
		    }catch(ActivityNotFoundException anfe){
		    	Toast.makeText(mContext, R.string.msg_unsupported_file, Toast.LENGTH_SHORT).show();		    	
		    }
			
		}else{
			Util.showToastShort(mContext, mContext.getString(R.string.msg_fail_getplayurl));
		}
	}
	
	@Override
	protected void onCancelled() {
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();
		if(mLoadingDialog != null ) {
			mLoadingDialog.dismiss();
		}
		
		super.onCancelled();
	}

}
