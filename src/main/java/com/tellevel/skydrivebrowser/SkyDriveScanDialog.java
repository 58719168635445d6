/*
 * Shows a loading dialog while a background task lists one cloud folder and fills an adapter with
 * its entries. The constructor takes a partial wake lock and a Wi-Fi lock. onCreate starts the
 * task, and the locks are released when the dialog closes, whether the task finishes or the Back
 * key cancels it. The worker thread changes the adapter only through Runnables posted to the given
 * Handler, so the clear and every addItem run on that Handler's thread in the order posted. When
 * the task ends, its status either sends an error message or re-sorts and refreshes the list.
 */
package com.tellevel.skydrivebrowser;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveScanDialog extends Dialog 
{
    /**
     * Also used as the tag of the wake lock and the Wi-Fi lock.
     */
    private static final String TAG = SkyDriveScanDialog.class.getSimpleName();
	
    protected static final int MSG_ERROR = 0;
	
    /**
     * The trailing Z accepts offsets written like +0000; a timestamp that does not match makes
     * parse throw, and the scan then keeps 0 for that time.
     */
    public static final String TIME_FORMAT="yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Every adapter change from the worker thread goes through this Handler.
     */
    public Handler mHandler;
    protected Context mContext;
    /**
     * Null until onCreate; kept so doCancel can reach the running task.
     */
    protected AsyncTask<Void, Integer, Integer> mAsyncTask;
    
    private SkyDriveManager mCloudManager;
	private SkyDriveAdapter mCloudAdapter;
	/**
	 * Passed to setCurrentFolder, and copied onto items only in the paged listing.
	 */
	private int mTopFolderType;
	/**
	 * Null selects the root listing, "me/skydrive/shared" selects the shared feed, and any other
	 * value is listed page by page.
	 */
	private String mCloudFolderID;
	
    /**
     * Each lock is set to null once released, so a second release is skipped.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * The locks are taken here rather than in onCreate, so they are held from construction until
     * dismiss() runs.
     */
    public SkyDriveScanDialog(Context context, Handler handler, SkyDriveManager manager, SkyDriveAdapter adapter, int topfoldertype, String cloudFolderID) 
    {
        super(context);
        mContext = context;
		mHandler = handler;
		mCloudManager = manager;
		mCloudAdapter = adapter;
		mTopFolderType = topfoldertype;
		mCloudFolderID = cloudFolderID;
		// keep the CPU and Wi-Fi awake while scanning
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        if(pm != null) {
        	mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        	if(mWakeLock != null)
        		mWakeLock.acquire();
        }
        
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			if(mWifiLock != null)
				mWifiLock.acquire();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.loading_progress);
		
		// A new task is built on each onCreate, and mAsyncTask points at the latest one.
		mAsyncTask = new SkyDriveScanDialogAsyncTask();
		mAsyncTask.execute();
	}

	@Override
	public void dismiss() {
		
		// Releasing and nulling first makes repeated calls harmless: doCloseDialog releases the
		// locks and then calls this method, which finds both null.
		if(mWakeLock != null){
			mWakeLock.release(); 
			mWakeLock = null;
		}
		if(mWifiLock != null) {
			mWifiLock.release(); 
			mWifiLock = null;
		}
		// The window manager throws IllegalArgumentException when the dialog's window is no longer
		// attached; catching it lets the locks above stay released without a crash.
		try{
			super.dismiss(); 
		}catch(IllegalArgumentException ex){
			Log.d(TAG, "Lost parent window : " + ex.getMessage());
		}
	}
    /**
     * Called from onPostExecute on every outcome.
     */
    public void doCloseDialog()
	{
    	if(mWakeLock != null){
			mWakeLock.release(); 
			mWakeLock = null;
		}
		if(mWifiLock != null) {
			mWifiLock.release(); 
			mWifiLock = null;
		}
		
		dismiss();
	}
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) {
   		// Back cancels the task, closes the dialog and consumes the key; other keys go to the
   		// default handling.
   		boolean used = false;
   		switch (keyCode) {   		
   		case KeyEvent.KEYCODE_BACK:
   			doCancel();
            dismiss();            
   	        used = true;
   	        break;
   		}
   		if(!used) {
   			used = super.onKeyDown(keyCode, event);
   		}
   		return used;
   	}
    /**
     * cancel(true) may interrupt the worker; after cancel, AsyncTask calls onCancelled instead of
     * onPostExecute, but Runnables already posted still run.
     */
    public void doCancel()
    {
    	if(mAsyncTask != null)
    		mAsyncTask.cancel(true);
    }
    private class SkyDriveScanDialogAsyncTask extends AsyncTask<Void, Integer, Integer>
    {
    	/**
    	 * Created in onPreExecute, which runs before doInBackground, so it is set before any
    	 * parse.
    	 */
    	SimpleDateFormat mSDF;
    	@Override
		protected void onPreExecute() {
    		mSDF = new SimpleDateFormat(SkyDriveScanDialog.TIME_FORMAT, Locale.ENGLISH);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays STATUS_FAIL unless a branch reaches its end; an exception thrown anywhere
			// below leaves it that way.
			Integer ret = SkyDriveReurn.STATUS_FAIL;	
			
			InputStream is = null;
			
			if(mCloudAdapter == null || mCloudManager == null) return ret;
			try
			{
				// The clear is posted before any item, and posts on one Handler run in order, so
				// old entries are gone before new ones appear.
				mHandler.post(new Runnable() {                
                	@Override
					public void run() {
                		mCloudAdapter.clear();
                		mCloudAdapter.notifyDataSetChanged();
                	}
                });
				// An expired session gets one refresh; if that fails, the scan stops with the
				// login-failed status before any listing request.
				if(!mCloudManager.isSessionValid())
				{
					if(!mCloudManager.refreshToken()){
						return SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;	
					}
				}
				
				JSONObject json = null;
				// The root listing adds at most two virtual folder entries rather than the
				// folder's contents.
				if(mCloudFolderID == null){
					json = mCloudManager.getJSONData("me/skydrive");
					if(json != null)
					{
						mCloudManager.setCurrentFolder(mTopFolderType, json);
						
						// The root's "count" becomes the entry's size.
						int size = json.getInt("count");
						final SkyDriveItemInfo item = new SkyDriveItemInfo();
                		item.title = json.getString("name");
                		item.filetype = SkyDriveManager.FILE_TYPE_VIRTUAL;
                		// The id holds the request path; passed back as cloudFolderID, it takes
                		// the paged branch below.
                		item.id = "me/skydrive";
                		item.fullurl = null;
                		item.type = "folder";
                		item.thumb = null;
                		item.size = size;
                		String updated_time = json.getString("updated_time");
                		long ltime = 0;
        				try{
        					Date date = mSDF.parse(updated_time);
        					ltime = date.getTime();
        				}
        				catch(ParseException e){};
        				
        				String created_time = json.getString("created_time");
                		long ltime1 = 0;
        				try{
        					Date date = mSDF.parse(created_time);
        					ltime1 = date.getTime();
        				}
        				catch(ParseException e){};
        				
                		item.updated = ltime;
                		item.created = ltime1;
                		item.topfoldertype = SkyDriveManager.CLOUD_TOP_FILE;
                		
                		mHandler.post(new Runnable() {                
                        	@Override
							public void run() {
                        		mCloudAdapter.addItem(item);
                        	}
                        });
					}
					// Fetched even when the root request returned null.
					json = mCloudManager.getJSONData("me/skydrive/shared");
					if(json != null)
					{
						// Size here is the number of entries in the feed's "data" array.
						int size = json.getJSONArray("data").length();						
						final SkyDriveItemInfo item = new SkyDriveItemInfo();
                		item.title = "Shared";
                		item.filetype = SkyDriveManager.FILE_TYPE_VIRTUAL;
                		item.id = "me/skydrive/shared";
                		item.fullurl = null;
                		item.type = "folder";
                		item.thumb = null;
                		item.size = size;
                		item.updated = 0;
                		item.created = 0;
                		item.topfoldertype = SkyDriveManager.CLOUD_TOP_SHARED;
                		
                		mHandler.post(new Runnable() {                
                        	@Override
							public void run() {
                        		mCloudAdapter.addItem(item);
                        	}
                        });
					}
					// Set even if both requests returned null, giving an empty list with no error.
					ret = SkyDriveReurn.STATUS_OK;
					
				}else if("me/skydrive/shared".equals(mCloudFolderID))
				{					
					json = mCloudManager.getJSONData(mCloudFolderID);
					if(json != null)
					{
						mCloudManager.setCurrentFolder(mTopFolderType, json);
						
						JSONArray array = json.getJSONArray("data");
						for(int i=0; i<array.length(); i++){
							JSONObject jobject = array.getJSONObject(i);
							String fileID = jobject.getString("id");
							String filetype = jobject.getString("type");
							
							String updated_time = jobject.getString("updated_time");
							long ltime = 0;
            				try{
            					Date date = mSDF.parse(updated_time);
            					if(date != null) ltime = date.getTime();
            				}
            				catch(ParseException e){};
            				
            				String created_time = jobject.getString("created_time");
	                		long ltime1 = 0;
	        				try{
	        					Date date = mSDF.parse(created_time);
	        					if(date != null) ltime1 = date.getTime();
	        				}
	        				catch(ParseException e){};
	        				
							if(mCloudAdapter == null) continue;
							
							final SkyDriveItemInfo item = new SkyDriveItemInfo();
							
                			item.title = jobject.getString("name");
                			// Zero by default; only the final else branch replaces it, from the
                			// item's title.
                			item.filetype = 0;
                			item.is_embeddable = jobject.getBoolean("is_embeddable");
                			String fullurl = null;
                			String thumnailurl = null;
                			long size = 0;
                			long when_taken = 0;
                			
                			// album and folder store the child count as size; photo, video and
                			// audio also get source, size, link and a thumbnail; any other type
                			// gets source, size, link and a file type.
                			if("album".equals(filetype) || "folder".equals(filetype)){
                				size = jobject.getLong("count");
                			}else if("photo".equalsIgnoreCase(filetype)){
                				fullurl = jobject.getString("source");
                				size = jobject.getLong("size");
                				item.link = jobject.getString("link");
                				
                				String time_taken = jobject.getString("when_taken");
                				try{
                					Date date = mSDF.parse(time_taken);
                					if(date != null) when_taken = date.getTime();
                				}
                				catch(ParseException e){};
                				
                				// the first "album" sized image is the thumbnail; fall back to "picture"
                				JSONArray images = jobject.getJSONArray("images");
                				for(int k=0; k<images.length(); k++)
                				{
                					JSONObject jsonimage = images.getJSONObject(k);
                					if(jsonimage == null) continue;
                					String type = jsonimage.getString("type");
                					if(type == null) continue;
                					if(type.equals("album")){
                						thumnailurl = jsonimage.getString("source");
                						break;
                					}
                				}
                				// Android's JSONObject.getString returns the text "null" for a
                				// JSON null, so that text counts as missing too.
                				if(thumnailurl == null || "null".equals(thumnailurl)) {
                					thumnailurl = jobject.getString("picture");
                				}
                			}else if("video".equalsIgnoreCase(filetype)){
                				fullurl = jobject.getString("source");
                				thumnailurl = jobject.getString("picture");
                				size = jobject.getLong("size");
                				item.link = jobject.getString("link");
                			}else if("audio".equalsIgnoreCase(filetype)){
                				fullurl = jobject.getString("source");
                				thumnailurl = jobject.getString("picture");
                				size = jobject.getLong("size");
                				item.link = jobject.getString("link");
                			}else{
                				fullurl = jobject.getString("source");
                				size = jobject.getLong("size");
                				item.link = jobject.getString("link");
                				item.filetype = SkyDriveUtil.acceptWebViewFileType(item.title);
                			}
                			item.id = fileID;
                			item.type = filetype;
                    		item.fullurl = fullurl;
                    		item.thumb = thumnailurl;
                    		item.size = size;
                    		
                    		item.created = ltime1;
                    		item.updated = ltime;
                    		
                    		// Shared entries are always tagged as shared, whatever mTopFolderType
                    		// is.
                    		item.topfoldertype = SkyDriveManager.CLOUD_TOP_SHARED;
                    		item.when_taken = when_taken;
                			
                			mHandler.post(new Runnable() {                
                            	@Override
								public void run() {
                            		mCloudAdapter.addItem(item);
                            	}
                            });
						}
					}//if json
					ret = SkyDriveReurn.STATUS_OK;
					
				}else{
					json = mCloudManager.getJSONData(mCloudFolderID);
					if(json != null)
					{						
						mCloudManager.setCurrentFolder(mTopFolderType, json);
						
						// Example with count 120 and limit 50: requests at offsets 0, 50 and 100,
						// and the loop ends at 150. With a count of 0, no page is fetched.
						int count = json.getInt("count");
						int limit = 50;
						int offset = 0;
						// fetch the folder contents page by page
						while(offset < count){
							json = mCloudManager.getJSONData(mCloudFolderID + "/files?limit="+limit+"&offset="+offset);
							// A null page is skipped, and offset still advances, so the loop
							// always ends.
							if(json != null)
							{
								JSONArray array = json.getJSONArray("data");
								for(int i=0; i<array.length(); i++){
									JSONObject jobject = array.getJSONObject(i);
									String fileID = jobject.getString("id");
									String filetype = jobject.getString("type");
									
									String updated_time = jobject.getString("updated_time");
									long ltime = 0;
		            				try{
		            					Date date = mSDF.parse(updated_time);
		            					ltime = date.getTime();
		            				}
		            				catch(ParseException e){};
		            				
		            				String created_time = jobject.getString("created_time");
			                		long ltime1 = 0;
			        				try{
			        					Date date = mSDF.parse(created_time);
			        					ltime1 = date.getTime();
			        				}
			        				catch(ParseException e){};
			        				
									if(mCloudAdapter == null) continue;
									
									final SkyDriveItemInfo item = new SkyDriveItemInfo();
									
		                			item.title = jobject.getString("name");
		                			item.filetype = 0;
		                			item.is_embeddable = jobject.getBoolean("is_embeddable");
		                			String fullurl = null;
		                			String thumnailurl = null;
		                			long size = 0;
		                			long when_taken = 0;
		                			
		                			if("album".equals(filetype) || "folder".equals(filetype)){
		                				size = jobject.getLong("count");
		                			}else if("photo".equalsIgnoreCase(filetype)){
		                				fullurl = jobject.getString("source");
		                				size = jobject.getLong("size");
		                				item.link = jobject.getString("link");
		                				
		                				String time_taken = jobject.getString("when_taken");
		                				try{
		                					Date date = mSDF.parse(time_taken);
		                					if(date != null) when_taken = date.getTime();
		                				}
		                				catch(ParseException e){};
		                				
		                				// the first "album" sized image is the thumbnail; fall back to "picture"
		                				JSONArray images = jobject.getJSONArray("images");
		                				for(int k=0; k<images.length(); k++)
		                				{
		                					JSONObject jsonimage = images.getJSONObject(k);
		                					if(jsonimage == null) continue;
		                					String type = jsonimage.getString("type");
		                					if(type == null) continue;
		                					if(type.equals("album")){
		                						thumnailurl = jsonimage.getString("source");
		                						break;
		                					}
		                				}
		                				if(thumnailurl == null || "null".equals(thumnailurl)) {
		                					thumnailurl = jobject.getString("picture");
		                				}
		                			}else if("video".equalsIgnoreCase(filetype)){
		                				fullurl = jobject.getString("source");
		                				thumnailurl = jobject.getString("picture");
		                				size = jobject.getLong("size");
		                				item.link = jobject.getString("link");
		                			}else if("audio".equalsIgnoreCase(filetype)){
		                				fullurl = jobject.getString("source");
		                				thumnailurl = jobject.getString("picture");
		                				size = jobject.getLong("size");
		                				item.link = jobject.getString("link");
		                			}else{
		                				// Only this branch survives a missing "source"; for an id
		                				// X it builds a URL ending in X/content.
		                				try{
		                					fullurl = jobject.getString("source");
		                				}catch(JSONException e){
		                					fullurl = "https://apis.live.net/v5.0/" + fileID + "/content";
		                				}
		                				size = jobject.getLong("size");
		                				item.link = jobject.getString("link");
		                				item.filetype = SkyDriveUtil.acceptWebViewFileType(item.title);
		                			}
		                			item.id = fileID;
		                			item.type = filetype;
		                    		item.fullurl = fullurl;
		                    		item.thumb = thumnailurl;
		                    		item.size = size;
		                    		
		                    		item.created = ltime1;
		                    		item.updated = ltime;
		                    		
		                    		// Paged entries carry the caller's top-folder type, unlike the
		                    		// fixed shared tag above.
		                    		item.topfoldertype = mTopFolderType;
		                    		item.when_taken = when_taken;
		                			
		                			mHandler.post(new Runnable() {                
		                            	@Override
										public void run() {
		                            		mCloudAdapter.addItem(item);
		                            	}
		                            });
								}
							}//if json
							
							offset += limit;
						}//while
						ret = SkyDriveReurn.STATUS_OK;
					}//json
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			finally
			{
				if(is != null){
					try{
						is.close();
					}catch (IOException e){
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			return ret;
		}

		/**
		 * Runs on the thread that started the task, after doInBackground returns.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// -1 sends the "clouddelete" message. -14 for a stored sign-in whose token refresh
			// failed sends a failed "login" message; signed out, the pane is just left empty.
			if(result == SkyDriveReurn.STATUS_FAIL) {
				doCloseDialog();
				SkyDriveUtil.sendMessage(mContext, "clouddelete", result, null);
			}else if(result == SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED && mCloudManager.isLogined()) {
				doCloseDialog();
				SkyDriveUtil.sendMessage(mContext, "login", result, mContext.getString(R.string.msg_cloud_logged_out));
			}else{		
				if(mCloudAdapter != null){
        			// Setting the current sort order again re-sorts the items added during the
        			// scan.
        			mCloudAdapter.setSortBy(mCloudAdapter.getSortBy());
        			mCloudAdapter.notifyDataSetChanged();
				}
				doCloseDialog();
			}
		}

		/**
		 * Adds nothing; the Back-key path has already released the locks and dismissed the dialog.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
    }
}
