/*
 * Wraps the cloud drive REST endpoints under CLOUD_ROOT_URL for an Android app: sign-in with
 * tokens kept in default SharedPreferences, JSON listing, recursive download and upload, folder
 * creation, rename, delete, quota, and a breadcrumb list of the folder being browsed. Every
 * request goes through one DefaultHttpClient taken from SkyDrive, carrying the access token held
 * in mAuthToken. That token is mirrored into the SkyDrive object and reloaded from preferences by
 * isSessionValid when memory is empty, which is why transfer methods call isSessionValid first.
 * Progress goes to an optional Handler as PROGRESS_MAX, then PROGRESS_INIT, then
 * MSG_TRANSFER_BYTES messages, and the mCancelProcess flag stops a running transfer. Folder
 * navigation keeps mFolderHierarchy ordered from root to current folder, rebuilding it by
 * following parent_id links through getJSONData.
 */
package com.tellevel.skydrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SkyDriveManager {
	
	// application key, FILL THIS
	public static final String CLIENT_ID = "YOUR_CLIENT_SECRET";
	
	private static final String TAG = SkyDriveManager.class.getSimpleName();
	/**
	 * Context whose default SharedPreferences hold the tokens and which receives the login result
	 * messages.
	 */
	private Context mContext;
	
	private static final String ACCOUNT_PREFS_TOKEN = "SkyDriveManager_account_prefs_token";
	/**
	 * Despite its name, this key stores the token expiry as a long, written by storeAuthKeys and
	 * read by getAuthKeys.
	 */
	private static final String ACCOUNT_PREFS_AUTHKEY = "SkyDriveManager_account_prefs_authkey";
	private static final String ACCOUNT_PREFS_REFRESHTOKEN = "SkyDriveManager_account_prefs_refreshtoken";
	
	/**
	 * Holds the authorization state: storeAuthKeys reads the tokens out of it, and getAuthKeys and
	 * setAuthKeys write them into it.
	 */
	private SkyDrive mSkyDrive;
	/**
	 * Static, so it is shared by every instance; here only getJSONData and deleteFile run their
	 * execute call while holding it.
	 */
	public static final Object networkLock = new Object();
	
	/**
	 * Sent either as the access_token query parameter or as a Bearer header; null until
	 * getAuthKeys or storeAuthKeys fills it, and null again after logout.
	 */
	private String mAuthToken;
	/**
	 * Expiry value copied from mSkyDrive or from preferences; 0 when nothing is stored or after
	 * logout.
	 */
	private long mAuthExpire;
	/**
	 * Refresh token sent by refreshToken; loaded and cleared together with mAuthToken.
	 */
	private String mRefreshToken;
	
    public static final int FILE_TYPE_VIRTUAL = -1;
    public static final int FILE_TYPE_FOLDER = 0;
    public static final int FILE_TYPE_WORD = 1;
    public static final int FILE_TYPE_ONENOTE = 2;
    public static final int FILE_TYPE_PPT = 3;
    public static final int FILE_TYPE_EXCEL = 4;
    public static final int FILE_TYPE_PDF = 5;
    public static final int FILE_TYPE_TXT = 6;
    
    /**
     * Message code posted once per copied chunk during a download, with arg1 holding that chunk's
     * byte count.
     */
    public static final int MSG_TRANSFER_BYTES = 777;
    
    /**
     * Relative ids and paths are appended directly to this base, e.g. "me/skydrive/quota" becomes
     * CLOUD_ROOT_URL followed by that text.
     */
    public static final String CLOUD_ROOT_URL = "https://apis.live.net/v5.0/"; 
    public static final String CLOUD_ROOT_FOLDER = "me/skydrive";
    /**
     * Resolves to "me/skydrive/shared"; the hierarchy code uses it both as a folder id and as a
     * request path.
     */
    public static final String CLOUD_SHARED_FOLDER = CLOUD_ROOT_FOLDER + "/shared";
    public static final String CLOUD_SHARED_TITLE = "Shared";
    
    /**
     * Values for the top argument of setCurrentFolder: under CLOUD_TOP_FILE a parentless folder
     * becomes the root entry, while under any other value the walk continues into the shared
     * listing.
     */
    public static final int CLOUD_TOP_FILE = 0;
    public static final int CLOUD_TOP_SHARED = 1;
    
    public static final String CLOUD_OBJECT_NOTEBOOK = "notebook";
    public static final String CLOUD_OBJECT_ALBUM = "album";
    public static final String CLOUD_OBJECT_PHOTO = "photo";
    public static final String CLOUD_OBJECT_VIDEO = "video";
    public static final String CLOUD_OBJECT_AUDIO = "audio";
    public static final String CLOUD_OBJECT_FILE = "file";
    public static final String CLOUD_PHOTO_TYPE_ALBUM = "album";
    public static final String CLOUD_OBJECT_FOLDER = "folder";
    
    public static final String CLOUD_OBJECT_IS_EMBEDDABLE = "is_embeddable";
    
    /**
     * A missing parent is recognised either as Java null or as this text in parent_id.
     */
    public static final String CLOUD_VALUE_NULL = "null";
    
    public static final String CLOUD_PHOTO_TYPE_NORMAL = "normal";
    
    public static final String DOWNLOAD_FOLDER = "skydrive";
    
    /**
     * Page size for listing requests; existFolderOrFile and existFilesInFolder step their offset
     * by this amount.
     */
    public static final int ITEM_LIMIT_SIZE = 50;
    
    /**
     * Shared by every request in this class; the redirect handler and protocol version set on it
     * by later methods stay in effect for all following requests.
     */
    private DefaultHttpClient httpClient;
    
    private DownloadUrlRedirectHandler mRedirectHandler = new DownloadUrlRedirectHandler();
    
    /**
     * Only setProcessCancel writes this flag, and nothing in this class clears it after a cancel,
     * so callers must set it back to false before the next transfer; otherwise a download stops
     * after its first chunk and an upload reports STATUS_ERROR_CANCEL.
     */
    private boolean mCancelProcess = false;
    
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; uploadToCloud rejects any file of this length or
     * longer.
     */
    private static final long MAX_UPLOAD_SIZE = 100 * 1024 * 1024; // 100MB
    
    /**
     * Breadcrumb list: index 0 is the root-most entry and the last element is the current folder,
     * which the getCurrent and getParent accessors read.
     */
    private ArrayList<SkyDriveItemInfo> mFolderHierarchy;
    
	/**
	 * No tokens are loaded here; the first isSessionValid call pulls them from preferences.
	 */
	public SkyDriveManager(Context context) {
	    
        this.mContext = context;
        mSkyDrive = new SkyDrive();
        mFolderHierarchy = new ArrayList<SkyDriveItemInfo>();
        // Takes the client from SkyDrive, so settings changed on it here also affect SkyDrive's
        // own requests if it hands out the same object.
        httpClient = SkyDrive.getHttpClient();
	}
	
    /**
     * Always true: uploads report progress against a byte total given in PROGRESS_MAX.
     */
    public boolean getUploadProgressBySizeSupported() {
        return true;
    }
    
    public void setProcessCancel(boolean cancel) {
        mCancelProcess = cancel;
    }

    public boolean getProcessCancel() {
        return mCancelProcess;
    }
    
    // Return json object data stream.
    public JSONObject getJSONData(String url) {
        
        JSONObject result = null;

        try {
            String queryUrl = url;
            // The token is joined with "&" when the path already has a query, e.g.
            // "id/files?limit=50&offset=0" becomes
            // ".../id/files?limit=50&offset=0&access_token=...", and with "?" otherwise.
            if (queryUrl.contains("?")){
                queryUrl = CLOUD_ROOT_URL + queryUrl + "&access_token=" + mAuthToken;
            }else {
                queryUrl = CLOUD_ROOT_URL + queryUrl + "?access_token=" + mAuthToken;
            }
            
            HttpGet get = new HttpGet(queryUrl);

            // httpGet失敗
            if (get == null){
                return result;
            }
            
            HttpResponse response = null;
            // Serialises this request with deleteFile across all instances because networkLock is
            // static.
            synchronized (SkyDriveManager.networkLock)
            {
                response = httpClient.execute(get);
            }
            
            // Http Error code
            int responseCode = response.getStatusLine().getStatusCode();
            
            if (responseCode == HttpStatus.SC_OK) { 
                HttpEntity entity = response.getEntity();
                String responseBody = SkyDriveUtil.read(entity.getContent());
                
                // If the body is a JSON array, the cast throws ClassCastException before
                // assignment; the generic catch then logs it and null is returned.
                result = (JSONObject) new JSONTokener(responseBody).nextValue();
                
                // if there is a custom error object
                if (result != null) {
                    // getJSONObject throws JSONException when no "error" key exists. For a normal
                    // response that exception reaches the empty catch below, and the object
                    // already parsed into result is returned unchanged.
                    JSONObject errorObj = result.getJSONObject("error");
                    // Convert Error message Object
                    if (errorObj != null) {
                        String errorCode = errorObj.getString("code");
                        String errorMessage = errorObj.getString("message");

                        // Hande error
                        Log.d(TAG, errorCode + " : " + errorMessage);

                        // A body with an error object is reported to callers the same way as a
                        // failed request: as null.
                        result = null;
                    }
                }
            }
        }
        catch (JSONException e) { }
        catch (IOException e) { 
            Log.d(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
        return result;
    }
	
	// Is SkyDrive session token valid now?
	public boolean isSessionValid() {
	    
	    // Loads tokens from preferences only when none is in memory, then leaves the validity
	    // decision to mSkyDrive; it stays false when no token is stored at all.
	    boolean result = false;
        
        if (mAuthToken == null){
            getAuthKeys();
        }
        
        if (mAuthToken != null){
            result = mSkyDrive.isSessionValid();
        }
        
        return result;
	}
	
	/**
	 * Returns false without any request when mAuthToken has not been loaded, even if preferences
	 * hold a token, so call isSessionValid first. On success storeAuthKeys copies the new tokens
	 * from mSkyDrive into the fields and preferences.
	 */
	public boolean refreshToken() {
	    
	    if (mAuthToken == null || mSkyDrive == null){
	        return false;
	    }
	    
	    Bundle params = new Bundle();
        params.putString("refresh_token", mRefreshToken);
        if (mSkyDrive.requestRefreshToken(params)) {
            // update token in sdk and preferences
            storeAuthKeys();
            return true;
        }
        return false;
	}
   
    // Delete file from cloud
    public boolean deleteFile(String couldId){

        boolean result = false;
        
        // The id is appended unencoded, so it must already be a valid path segment.
        String queryUrl = CLOUD_ROOT_URL + couldId + "?access_token=" + mAuthToken;
        
        int responseCode = -1; 
        try {
            HttpDelete delete = new HttpDelete(queryUrl);
            HttpResponse response = null;
            synchronized (SkyDriveManager.networkLock)
            {
                response = httpClient.execute(delete);
            }
            // Http Error code
            responseCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "deleteFile status code: " + responseCode);
            
        }  catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // 200 : OK, 204 : NO_CONTENT
        if(responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_NO_CONTENT) { 
            result = true;
        }
        
        return result;
    }

	/**
	 * Lists the folder's children with one "id/files" request and no limit or offset, creates the
	 * matching local folder, recurses into folders and albums, and downloads every other item. The
	 * value returned is the result of the last child processed, so an earlier failure can be
	 * hidden, and an empty folder yields STATUS_FAIL even though the local folder was created.
	 * Malformed child nodes throw JSONException to the caller.
	 */
	public SkyDriveReurn downFolderFromCloud(String cloudFolderId, String foldername, String localFilePath, boolean doOverwrite, Handler handler) throws JSONException {
	    
	    SkyDriveReurn returnValue = new SkyDriveReurn();
        returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        
        if (cloudFolderId != null){
            // Get json data from cloud
            StringBuffer queryUrl = new StringBuffer();

            queryUrl.append(cloudFolderId);
            queryUrl.append("/");
            queryUrl.append("files");
            
            JSONObject jsonObj = getJSONData(queryUrl.toString());
            if (jsonObj != null){
                StringBuffer localfileFullPath = new StringBuffer();
                localfileFullPath.append(localFilePath);
                // Ensures exactly one separator before the name, e.g. "/sdcard/dl" and "Photos"
                // give "/sdcard/dl/Photos".
                if (!localFilePath.endsWith("/")){
                    localfileFullPath.append("/");
                }
                File parentFolder = new File(localfileFullPath.toString());
                localfileFullPath.append(foldername);
                String newlocalPath = localfileFullPath.toString();
                
                File localFolder = new File(newlocalPath);
                // A cloud name such as "../x" resolves outside the parent and ends the method with
                // STATUS_FAIL before anything is created.
                if (!isInsideFolder(parentFolder, localFolder)){
                    return returnValue;
                }
                // An existing directory is reused. A regular file with the same name gives
                // STATUS_ERROR_FOLDER_CREATE.
                if (localFolder.exists()){
                    if (!localFolder.isFile()){
                        // is directory
                    }else{
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE);
                        return returnValue;
                    }
                }else {
                    // The mkdirs result is not checked; if it fails, each child download fails
                    // later when it opens its output file.
                    localFolder.mkdirs();
                }
                
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                
                for (int j=0; j<jsonArray.length(); j++){
                    JSONObject fileNode = jsonArray.getJSONObject(j);
                    String fileID = fileNode.getString("id");
                    String fileType = fileNode.getString("type");
                    String filename = fileNode.getString("name");
                    
                    String downloadUrl = "";
                    
                    if (CLOUD_OBJECT_ALBUM.equals(fileType) || CLOUD_OBJECT_FOLDER.equals(fileType)) {
                        // Each recursive or file result replaces returnValue, so only the last one
                        // survives the loop.
                        returnValue = downFolderFromCloud(fileID, filename, newlocalPath, doOverwrite, handler);
                    }else {
                        // special case for video
                        if (CLOUD_OBJECT_PHOTO.equalsIgnoreCase(fileType)){
                            // Photos and ordinary files use the /content endpoint. Videos take the
                            // node's "source" URL, to which downFromCloud later appends the token.
                            downloadUrl = CLOUD_ROOT_URL + fileID + "/content";
                        }else if (CLOUD_OBJECT_VIDEO.equalsIgnoreCase(fileType)) {
                            downloadUrl = fileNode.getString("source");
                        }else {
                            downloadUrl = CLOUD_ROOT_URL + fileID + "/content";
                        }
                        
                        // getLong throws JSONException when "size" is missing, which ends the
                        // whole folder download.
                        Long fileSize = fileNode.getLong("size");
                        
                        returnValue = downFromCloud(downloadUrl, filename, fileSize, newlocalPath, doOverwrite, handler);
                    }
                }
            }
        }
        return returnValue;
	}
	
	/**
	 * Downloads one URL into localFilePath/filename. It reports the size and name to the handler,
	 * writes the file in 1024-byte chunks and honours the cancel flag. The result is STATUS_OK,
	 * STATUS_ALREADY_EXIST_FILE, STATUS_ERROR_CANCEL, STATUS_ERROR_FROM_CLOUD,
	 * STATUS_ERROR_LOGIN_FAILED or STATUS_ERROR_FOLDER_CREATE, and STATUS_FAIL for null arguments,
	 * rejected names or any exception.
	 */
	public SkyDriveReurn downFromCloud(String downloadUrl, String filename, Long fileSize, String localFilePath, boolean doOverwrite, Handler handler) {
        
        SkyDriveReurn returnValue = new SkyDriveReurn();
        returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        
        if ((downloadUrl != null) && (filename != null) && (localFilePath != null)){
            InputStream in = null;
            FileOutputStream out = null;
            try {
                // Called first so that tokens stored in preferences are loaded into mAuthToken
                // before the URL is built.
                if (isSessionValid() == false){
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED); // invalid session
                    return returnValue;
                    }
                
                // remove txt file quick fix -- begin
                int lastDotPos = filename.lastIndexOf('.');
                if (lastDotPos >= 0){
                    String fileExt = filename.substring(lastDotPos);
                    if (".txt".equals(fileExt)){
                        String dotRemovedFilename = filename.substring(0, lastDotPos);
                        // If remove last dot string have another dot then using remove dot string for compare.
                        // Ex : Group Codes.21.Q.txt 
                        // if it is acceptable skydrive file type.
                        if (!SkyDriveUtil.acceptSkyDriveFileType(dotRemovedFilename)){
                            if (dotRemovedFilename.lastIndexOf('.') >= 0){
                                filename = dotRemovedFilename;
                            }
                        }
                    }
                }
                // remove txt file quick fix -- end
                
                if (handler != null){
                    // PROGRESS_MAX carries the expected size as a Long and must precede
                    // PROGRESS_INIT, which carries the final local file name.
                    Message message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_MAX;
                    message.obj = fileSize;
                    handler.sendMessage(message);

                    message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_INIT;
                    message.obj = filename;
                    handler.sendMessage(message);
                }
                
                // check local file
                StringBuffer localfileFullPath = new StringBuffer();
                localfileFullPath.append(localFilePath);
                if (!localFilePath.endsWith("/")){
                    localfileFullPath.append("/");
                }
                File parentFolder = new File(localfileFullPath.toString());
                localfileFullPath.append(filename);
                File localFile = new File(localfileFullPath.toString());
                
                // A name that escapes the folder returns STATUS_FAIL without recording a local
                // path.
                if (!isInsideFolder(parentFolder, localFile)){
                    return returnValue;
                }
                
                // The path is recorded before the existence check so that a
                // STATUS_ALREADY_EXIST_FILE result still tells the caller which file clashed.
                returnValue.setLocalPath(localfileFullPath.toString());

                // Without overwrite, an existing file ends the call before any network traffic.
                if (!doOverwrite){
                    if (localFile.exists()){
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ALREADY_EXIST_FILE);
                        return returnValue;
                    }
                }
              
                // Creates the target directory itself, not the file; an existing regular file at
                // that path gives STATUS_ERROR_FOLDER_CREATE.
                File localFolder = new File(localFilePath);
                if (localFolder.exists()){
                    if (!localFolder.isFile()){
                        // is directory
                    }else{
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE);
                        return returnValue;
                    }
                }else {
                    localFolder.mkdirs();
                }
                
                // handle redirects of the download url
                httpClient.setRedirectHandler(mRedirectHandler);
                
                // Send a GET request to the download URL with the access token
                // as a query parameter.
                // e.g. GET https://apis.live.net/v5.0/{file_id}/content?access_token={access_token}
                StringBuffer queryUrl = new StringBuffer();
                queryUrl.append(downloadUrl);
                
                // Video source URLs may already carry a query, so the token is joined with "&" in
                // that case.
                if (downloadUrl.contains("?")){
                    queryUrl.append("&");
                }else{
                    queryUrl.append("?");
                }
                
                queryUrl.append("access_token=").append(mAuthToken);
                
                HttpGet get = new HttpGet(queryUrl.toString());
    
                // Unlike getJSONData and deleteFile, this request runs without networkLock.
                HttpResponse response = httpClient.execute(get);
                // Http Error code
                int responseCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "getFileFromCloud status code: " + responseCode);
        
                // 成功受け取った
                if (responseCode == HttpStatus.SC_OK) { 
                    in = response.getEntity().getContent();
                }else { // error
                    // Any status other than 200, including an unfollowed redirect, maps to
                    // STATUS_ERROR_FROM_CLOUD, and no local file is opened.
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FROM_CLOUD);
                    return returnValue;
                }
                
                // Opening the stream creates or truncates the file, so from this point an existing
                // file is overwritten.
                out = new FileOutputStream(localFile);
    
                // Each MSG_TRANSFER_BYTES message carries the size of one read, e.g. a 2500-byte
                // body gives 1024, 1024 and 452 when reads fill the buffer.
                byte[] buffer = new byte[1024]; 
                int len;
                // read runs before the cancel test, so the chunk read at the moment of
                // cancellation is discarded rather than written.
                while((len = in.read(buffer)) != -1 && getProcessCancel() == false){ 
                    out.write(buffer, 0, len); 
                    
                    if (handler != null){
                        handler.obtainMessage(MSG_TRANSFER_BYTES, len, 0, null).sendToTarget();
                    }
                }
                
                // Cancel Download?
                if (getProcessCancel()){
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
                    if (localFile.delete()){
                        Log.i(TAG, " delete : " + localFile.getAbsolutePath());
                    }
                }else {
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
                }
                
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }finally{
                if (in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                if (out != null){
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        
        return returnValue;
    }
    
    /**
     * Compares canonical paths with a trailing separator so that siblings sharing a prefix do not
     * match. Example: base "/sdcard/dl" becomes "/sdcard/dl/"; the target "/sdcard/dl/../x"
     * resolves to "/sdcard/x" and is rejected, and "/sdcard/dl2/a" is rejected too. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)){
                basePath += File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Starts interactive authorization. On success the tokens are stored and
     * SkyDriveUtil.sendMessage gets "login" with 1; on a service error it gets the error code and
     * message. onError and onCancel send nothing, so a caller waiting for a "login" message gets
     * none in those cases.
     */
    public void login(Activity activity) {

        mSkyDrive.authorize(activity, new SkyDrive.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                storeAuthKeys();
                SkyDriveUtil.sendMessage(mContext, "login", 1, null);
            }

            @Override
            public void onSkyDriveError(SkyDriveError e) {
                SkyDriveUtil.sendMessage(mContext, "login",
                        e.getErrorCode(), e.getMessage());
            }

            @Override
            public void onError(SkyDriveError e) {
            }

            @Override
            public void onCancel() {
            }
        });
    }
    
    /**
     * Ends the session through mSkyDrive and then removes all three stored values and clears the
     * fields. Failures from the remote logout are only printed, so local sign-out always proceeds.
     */
    public void logout(Context context){
        
        try {
            mSkyDrive.logout(context);
        
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(ACCOUNT_PREFS_TOKEN);
        editor.remove(ACCOUNT_PREFS_AUTHKEY);
        editor.remove(ACCOUNT_PREFS_REFRESHTOKEN);
        editor.commit();

        mAuthToken = null;
        mAuthExpire = 0;
        mRefreshToken = null;
    }
    
    /**
     * Checks only whether a token string is stored; it neither checks expiry nor loads anything
     * into memory, unlike isSessionValid.
     */
    public boolean isLogined(){
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String token = prefs.getString(ACCOUNT_PREFS_TOKEN, null);
        if (token != null){
            return true;
        }
        return false;
    }
    
    /**
     * Stores the authentication key in preferences.
     */
    private boolean storeAuthKeys() {
    	
        mAuthToken = mSkyDrive.getAccessToken();
        mAuthExpire = mSkyDrive.getAccessExpires();
        mRefreshToken = mSkyDrive.getRefreshToken();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ACCOUNT_PREFS_TOKEN, mAuthToken);
        editor.putLong(ACCOUNT_PREFS_AUTHKEY, mAuthExpire);
        editor.putString(ACCOUNT_PREFS_REFRESHTOKEN, mRefreshToken);
        return editor.commit();
    }
    
    /**
     * Retrieves the authentication key from preferences.
     */
    private void getAuthKeys() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAuthToken = prefs.getString(ACCOUNT_PREFS_TOKEN, null);
        mAuthExpire = prefs.getLong(ACCOUNT_PREFS_AUTHKEY, 0);
        mRefreshToken = prefs.getString(ACCOUNT_PREFS_REFRESHTOKEN, null);

        mSkyDrive.setAccessToken(mAuthToken);
        mSkyDrive.setAccessExpires(mAuthExpire);
        mSkyDrive.setRefreshToken(mRefreshToken);
    }
    
    /**
     * Updates only mSkyDrive, not the fields or preferences. If mAuthToken is still null, the next
     * isSessionValid call runs getAuthKeys and replaces these values with whatever is stored in
     * preferences.
     */
    public void setAuthKeys(String token, long expires, String refreshToken) {

        mSkyDrive.setAccessToken(token);
        mSkyDrive.setAccessExpires(expires);
        mSkyDrive.setRefreshToken(refreshToken);
    }
	
    /**
     * Returns the in-memory copy, which stays null until isSessionValid, login or refreshToken has
     * filled it.
     */
    public String getAccessToken() {
    	return mAuthToken;
    }
    
    public long getAccessExpires() {
    	return mAuthExpire;
    }
    
    public String getRefreshToken() {
    	return mRefreshToken;
    }
    
    /**
     * upload folder from local filepath to cloud 
     * 
     * @param localFolderPath : local folder path to be uploaded.
     * @param cloudFolderId : The ID of the parent folder.
     * @return result of the last uploaded item
     */
    public SkyDriveReurn uploadFolderToCloud(String localFolderPath, String cloudFolderId, boolean doOverwrite, Handler handler) {

        SkyDriveReurn returnValue = new SkyDriveReurn();
        returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        
        File localFileObj = new File(localFolderPath);
        if (localFileObj != null){
            if (localFileObj.exists()){
                // client : create folder
                String foldername = localFileObj.getName();
                String newFolderID = createFolder(cloudFolderId, foldername);
                if (newFolderID != null){
                    
                    // loop upload files  
                    File[] fileslist = localFileObj.listFiles();
                    for (int i=0; i< fileslist.length; i++){
                        if (fileslist[i].isDirectory()){
                            returnValue = uploadFolderToCloud(fileslist[i].getAbsolutePath(), newFolderID, doOverwrite, handler);
                        }else {
                            returnValue = uploadToCloud(fileslist[i].getAbsolutePath(), newFolderID, doOverwrite, handler);
                        }
                    }
                }   
            }
        }
        return returnValue;
    }
    
    /**
     * upload local file to cloud 
     * 
     * @param localFilePath : local file path from full path to be upload, including filename. e.g. : /Music/rain.mp3. 
     * @param folderID : The ID of the parent folder.
     * @return upload result
     */
    public SkyDriveReurn uploadToCloud(String localFilePath, String folderID, boolean doOverwrite, Handler handler) {
        
        SkyDriveReurn returnValue = new SkyDriveReurn();
        returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        
        if ((localFilePath == null) || (folderID == null)) {
            return returnValue;
        }
        
        // The session check precedes the file checks, so a missing file with no stored token
        // reports STATUS_ERROR_LOGIN_FAILED.
        if (isSessionValid() == false){
            returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED); // "SkyDrive session token is invalid!";
            return returnValue;
        }
        
        // 1.check local file
        File file2upload = new File(localFilePath);
        if (!file2upload.exists()) {
            returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FILE_NOT_EXIST);
            return returnValue;
        }

        // 2.limit file size
        if (file2upload.length() >= MAX_UPLOAD_SIZE) {
            returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_EXCEED_UPLOAD_SIZE);
            return returnValue;
        }
        
        // handle send
        String jSonResponce = "";

        if (folderID != null) {
            try {
                String filename = file2upload.getName();
                String savefilename = filename;

                if (handler != null){
                    Message message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_MAX;
                    message.obj = file2upload.length();;
                    handler.sendMessage(message);
                    
                    message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_INIT;
                    message.obj = filename;
                    handler.sendMessage(message);
                }

                // Reference in SDK docs : Uploading Files ( POST /folder_id/files )
                StringBuffer queryUrl = new StringBuffer();
                queryUrl.append(CLOUD_ROOT_URL);
                queryUrl.append(folderID);
                // Photos are sent without downsizing. overwrite=false is added only when not
                // overwriting; otherwise no overwrite parameter is sent and the service's default
                // applies.
                queryUrl.append("/files?access_token=").append(mAuthToken).append("&downsize_photo_uploads=false"); 
                
                if (doOverwrite == false){
                    queryUrl.append("&overwrite=false");
                }
                
                HttpPost post = new HttpPost(queryUrl.toString());

                // use HTTP/1.1
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                        HttpVersion.HTTP_1_1);

                // Send multpart file 
                SkyDriveMultipartEntity mpEntity = new SkyDriveMultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE, null, null, handler , this);

                // Upload to SkyDrive target file.
                FileBody fileBody = new FileBody(file2upload, savefilename,
                        "application/octet-stream", null);
                mpEntity.addPart("file", fileBody);

                post.setEntity(mpEntity);

                HttpResponse response = httpClient.execute(post);
                
                int responseCode = -999;
                // A cancel seen only here skips reading the body and gives -99, as does
                // IOCancelException leaving execute.
                if (this.getProcessCancel()) {
                    // nothing
                    responseCode = -99;
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
                }else{
                    // Http Error code
                    responseCode = response.getStatusLine().getStatusCode();
                    
                    // Only FileNotFoundException is absorbed here; any other read failure reaches
                    // the outer IOException catch and leaves STATUS_FAIL.
                    try {
                        jSonResponce = SkyDriveUtil.read(response.getEntity().getContent());
                    }
                    catch (FileNotFoundException e) {
                        jSonResponce = "";
                    }
                }
                
                Log.d(TAG, "Reponse code: " + responseCode);
                
                // Response status codes : POST /folder_id/files ( Uploading Files )
                // 201 : New resource successfully created.
                // 200 : OK,The upload was successful and file was replaced.
                if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED) { 
                    // Get resource_id
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
                    
                    String resourceID = null;
                    String cloudPath = null;
                    
                    try {
                        JSONObject jObject = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                        if (jObject != null) {
                            resourceID = jObject.getString("id");
                            cloudPath = jObject.getString("source");
                        }
                        
                        returnValue.setUniqueValue(resourceID);
                        returnValue.setCloudFilePath(cloudPath);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }else {
                    // Response body (JSON Error)
                    /*
                    {
                        "error": 
                        {
                            "code": "request_body_invalid", 
                            "message": "name is already taken"
                        }
                    }
                    */
                    String errorcode = null;
                    String errormessage = null;
                    String errorDescription = "";
                    JSONObject obj;
                    try {
                        obj = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                        if (obj != null) {
                            // Without an "error" member this throws JSONException, so only the
                            // status code decides the result and no message is set.
                            JSONObject errobj = obj.getJSONObject("error");
                            errorcode = errobj.getString("code");
                            errormessage = errobj.getString("message");
                        }
                    }
                    catch (JSONException e) {
                        Log.d(TAG, "JSONException : " + e.getMessage());
                    }
                    
                    if (errormessage != null){
                        errorDescription += errormessage;
                        returnValue.setMessage(errorDescription);
                    }
                    
                    // Statuses other than 400 and 401, such as 403 or 500, keep STATUS_FAIL but
                    // still carry the service message set above.
                    if (responseCode == 400) {
                    	if("resource_already_exists".equalsIgnoreCase(errorcode)) {
                    		returnValue.setReturnCode(SkyDriveReurn.STATUS_ALREADY_EXIST_FILE);
                    	} else {
                    		returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_BADREQUEST);
                    	}
                    }else if (responseCode == 401) {
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED); // invalid session
                    }
                }
            }catch (SkyDriveOutputStream.IOCancelException e){
                returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }
    
    /**
     * Same upload as uploadToCloud but from a caller-owned stream, which this method does not
     * close. It has no size limit, and it checks for an existing file itself. Every 400 maps to
     * STATUS_ERROR_BADREQUEST here, with no resource_already_exists case.
     */
    public SkyDriveReurn uploadToCloudByStream(InputStream localFileIS, String fileName, String folderID, boolean doOverwrite, Handler handler) {

        SkyDriveReurn returnValue = new SkyDriveReurn();
        returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        
        if ((localFileIS == null) || (folderID == null)) {
            return returnValue;
        }
        
        if (isSessionValid() == false){
            returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED); // "SkyDrive session token is invalid!";
            return returnValue;
        }
        
        // handle send
        String jSonResponce = "";

        if (folderID != null) {
            try {
                String savefilename = fileName;

                if (doOverwrite == false) {
                    // This variant checks for an existing file itself and never sends
                    // overwrite=false. The match ignores case and skips folders, so a folder with
                    // the same name does not block the upload. It looks for the encoded name that
                    // the upload below stores.
                    String fileId = existFolderOrFile(folderID, false, URLEncoder.encode(savefilename, "utf-8"));
                    if (fileId != null) {
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ALREADY_EXIST_FILE);
                        return returnValue;
                    }
                }
                
                if (handler != null){
                    Message message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_MAX;
                    // InputStream.available() returns an int estimate of readable bytes, which can
                    // be smaller than the full stream, so the progress maximum may undercount.
                    message.obj = localFileIS.available();
                    handler.sendMessage(message);
                    
                    message = Message.obtain();
                    message.what = SkyDriveReurn.PROGRESS_INIT;
                    message.obj = fileName;
                    handler.sendMessage(message);
                }

                // Reference in SDK docs : Uploading Files ( POST /folder_id/files )
                StringBuffer queryUrl = new StringBuffer();
                queryUrl.append(CLOUD_ROOT_URL);
                queryUrl.append(folderID);
                queryUrl.append("/files?access_token=").append(mAuthToken).append("&downsize_photo_uploads=false"); 
                
                // URLEncoder turns "my file.txt" into "my+file.txt" in the multipart part.
                savefilename = URLEncoder.encode(savefilename, "utf-8");
                
                HttpPost post = new HttpPost(queryUrl.toString());

                // use HTTP/1.1
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                        HttpVersion.HTTP_1_1);

                // Send multpart file 
                SkyDriveMultipartEntity mpEntity = new SkyDriveMultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE, null, null, handler , this);

                // Upload to SkyDrive target file.
                InputStreamBody fileBody = new InputStreamBody(localFileIS, "application/octet-stream", savefilename);
                mpEntity.addPart("file", fileBody);

                post.setEntity(mpEntity);

                HttpResponse response = httpClient.execute(post);
                
                int responseCode = -999;
                // Same cancel handling as uploadToCloud: a cancel seen only here ends with -99.
                if (this.getProcessCancel()) {
                    // nothing
                    responseCode = -99;
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
                }else{
                    // Http Error code
                    responseCode = response.getStatusLine().getStatusCode();
                    
                    try {
                        jSonResponce = SkyDriveUtil.read(response.getEntity().getContent());
                    }
                    catch (FileNotFoundException e) {
                        jSonResponce = "";
                    }
                }
                
                Log.d(TAG, "Reponse code: " + responseCode);
                
                // Response status codes : POST /folder_id/files ( Uploading Files )
                // 201 : New resource successfully created.
                // 200 : OK,The upload was successful and file was replaced.
                if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_CREATED) { 
                    // Get resource_id
                    returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
                    
                    String resourceID = null;
                    String cloudPath = null;
                    
                    try {
                        JSONObject jObject = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                        if (jObject != null) {
                            resourceID = jObject.getString("id");
                            cloudPath = jObject.getString("source");
                        }
                        returnValue.setUniqueValue(resourceID);
                        returnValue.setCloudFilePath(cloudPath);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }else {
                    // Response body (JSON Error)
                    /*
                    {
                        "error": 
                        {
                            "code": "request_body_invalid", 
                            "message": "name is already taken"
                        }
                    }
                    */
                    String errorcode = null;
                    String errormessage = null;
                    String errorDescription = "";
                    JSONObject obj;
                    try {
                        obj = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                        if (obj != null) {
                            JSONObject errobj = obj.getJSONObject("error");
                            errorcode = errobj.getString("code");
                            errormessage = errobj.getString("message");
                        }
                    }
                    catch (JSONException e) {
                        Log.d(TAG, "JSONException : " + e.getMessage());
                    }
                    
                    if (errormessage != null){
                        errorDescription += errormessage;
                        returnValue.setMessage(errorDescription);
                    }
                    
                    if (responseCode == 400) {
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_BADREQUEST);
                    }else if (responseCode == 401) {
                        returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED); // invalid session
                    }
                }
            }catch (SkyDriveOutputStream.IOCancelException e){
                returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }

    /**
     * Create folder recursive by converted file path.
     * 
     * @param perentID : The ID of the parent folder.
     * @param convertedFilePath : "folder1/folder2/folder3/... or  folder1/folder2/folder3/xxx.mp3"
     * @return ID of the deepest created folder, or null when not all folders were created
     */
    public String recursiveCreateFolder(Context context, String perentID, String convertedFilePath) {

        String createdFolderId = null;

        try {
            if (convertedFilePath != null) {
                // String.split drops trailing empty strings, so "a/b/" works like "a/b". A leading
                // or doubled slash ("/a", "a//b") produces an empty segment, which stops the loop
                // early and yields null.
                String[] foldernames = convertedFilePath.split("/");
                int i = 0;
                int total = foldernames.length;
                while (i < total) {
                    String filename = foldernames[i];
                    // stop at an empty string
                    if (filename == null || "".equals(filename)) {
                        break;
                    }
                    String FolderId = createFolder(perentID, foldernames[i]); // filename in fact.
                    if (FolderId == null) {
                        break;
                    } else {
                        perentID = FolderId;
                    }
                    ++i;
                }
                
                // all success
                if (i == total){
                    createdFolderId = perentID;
                }
                                
                Log.d(TAG, "created path:" + createdFolderId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return createdFolderId;
    }
    
    /**
     * Fetches the parent's "count" and then pages through its children ITEM_LIMIT_SIZE at a time,
     * comparing names case-insensitively. With bForder true it matches only folders and albums;
     * with false it matches only other items. The first match's id is returned, or null when there
     * is no match, the count is missing or a JSON error occurs.
     */
    private String existFolderOrFile(String perentID, boolean bForder, String filename){

        String foundId = null;

        if ((filename != null) && (perentID != null))
        {
            int totalitem = 0;
            try {
                JSONObject jsonObj = getJSONData(perentID);
                if (jsonObj != null){
                    totalitem = jsonObj.getInt("count");
                }

                // Example: a count of 120 gives offsets 0, 50 and 100, three requests of up to 50
                // items each. A count of 0, or a failed count request, makes no page requests.
                for (int i=0; i< totalitem; i += ITEM_LIMIT_SIZE){
                
                    StringBuffer queryUrl = new StringBuffer();
                    // Ex : GET /folder_id/files?limit=50&offset=150
                    queryUrl.append(perentID);
                    queryUrl.append("/").append("files?limit=").append(ITEM_LIMIT_SIZE).append("&offset=").append(i);
                    JSONObject obj = getJSONData(queryUrl.toString());
                    
                    if (obj != null){
                        JSONArray jsonDataArray = obj.getJSONArray("data");
                        for (int j=0; j<jsonDataArray.length(); j++){
                            JSONObject aFolderObj = jsonDataArray.getJSONObject(j);
                            String tempFilename = aFolderObj.getString("name");
                            String tempType = aFolderObj.getString("type");
                            if (bForder){
                                if ((CLOUD_OBJECT_FOLDER.equalsIgnoreCase(tempType) || CLOUD_OBJECT_ALBUM.equalsIgnoreCase(tempType))){
                                    if (filename.equalsIgnoreCase(tempFilename)){
                                        foundId = aFolderObj.getString("id");
                                        // This break leaves only the item loop; the foundId check
                                        // after the loop then ends paging.
                                        break;
                                    }
                                }
                            }else {
                                if ((CLOUD_OBJECT_FOLDER.equalsIgnoreCase(tempType) || CLOUD_OBJECT_ALBUM.equalsIgnoreCase(tempType))){
                                    // skip
                                }else if (filename.equalsIgnoreCase(tempFilename)){
                                    foundId = aFolderObj.getString("id");
                                    break;
                                }
                            }
                        }
                        
                        if (foundId != null){
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }   
        return foundId;
    }
    
    /**
     * Returns the local files whose names, compared case-insensitively, do not match any
     * non-folder item in the cloud folder. Local directories are always kept. A null perentID
     * returns all files, and a JSON error returns the list as filtered so far.
     */
    public File[] existFilesInFolder(String perentID, File[] files){

        ArrayList <File> fileArray = new ArrayList<File>(Arrays.asList(files));
        if (perentID != null)
        {
            int totalitem = 0;
            try {
                JSONObject jsonObj = getJSONData(perentID);
                if (jsonObj != null){
                    totalitem = jsonObj.getInt("count");
                }

                int countFolderCount = 0;
                for (int i=0; i< totalitem; i += ITEM_LIMIT_SIZE){
                
                    StringBuffer queryUrl = new StringBuffer();

                    queryUrl.append(perentID);
                    queryUrl.append("/").append("files?limit=").append(ITEM_LIMIT_SIZE).append("&offset=").append(i);
                    JSONObject obj = getJSONData(queryUrl.toString());
                    
                    if (obj != null){
                        JSONArray jsonDataArray = obj.getJSONArray("data");
    
                        for (int j=0; j<jsonDataArray.length(); j++){
                            JSONObject aFolderObj = jsonDataArray.getJSONObject(j);
                            String tempFilename = aFolderObj.getString("name");
                            String tempType = aFolderObj.getString("type");
                            if ((CLOUD_OBJECT_FOLDER.equalsIgnoreCase(tempType) || CLOUD_OBJECT_ALBUM.equalsIgnoreCase(tempType))){
                                // skip
                            }else {
                                // Reset for every remote file, so after the inner loop it counts
                                // the directories passed before the match, or every directory in
                                // the list when nothing matched.
                                countFolderCount = 0;
                                for (int x=0; x<fileArray.size(); x++){ // Loop find and remove same file.
                                    File temp = fileArray.get(x);
                                    if (temp.isDirectory()){
                                        ++countFolderCount;
                                        continue;
                                    }else if (temp.getName().equalsIgnoreCase(tempFilename)){
                                        // Removes only the first local match, so two local names
                                        // differing only in case need two remote items to both be
                                        // removed.
                                        fileArray.remove(x);
                                        break;
                                    }
                                }
                            }
                            
                            // Stops early once every remaining local entry is a directory.
                            // Example: [dirA, b.txt] with a remote b.txt counts dirA, removes
                            // b.txt, and leaves [dirA], with count 1 equal to size 1.
                            if (countFolderCount == fileArray.size()){
                                break; // All item is folder.
                            }
                        }
                    }
                    
                    if (countFolderCount == fileArray.size()){
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        
        // toArray copies into the pre-sized array, so the result length equals the number of files
        // kept.
        File[] result = new File[fileArray.size()];
        result = fileArray.toArray(result);
        return result;
    }
    
    /**
     * create single folder 
     * 
     * @param perentID : The ID of the parent folder.
     * @param folderName : The name of the new folder.
     * @return ID of the existing or created folder, or null
     */
	public String createFolder(String perentID, String folderName) {
        
	    String createdFolderId = null;

        try {
            
            // if exist already, just return folder id
            createdFolderId = existFolderOrFile(perentID, true, folderName);
            if(createdFolderId == null) {
                
                JSONObject jObject = new JSONObject();
                jObject.put("name", folderName); // The name of the new folder.
                
                StringEntity entity = new StringEntity(jObject.toString(), "UTF-8");
                
                // POST https://apis.live.net/v5.0/{folder_id} with a Bearer authorization header
                StringBuffer queryUrl = new StringBuffer();
                
                queryUrl.append(CLOUD_ROOT_URL + perentID);
                
                HttpPost post = new HttpPost(queryUrl.toString());
                entity.setContentType("application/json");
                post.setEntity(entity);
                // Folder creation authenticates with a Bearer header instead of the access_token
                // query parameter used elsewhere.
                post.addHeader("Authorization", "Bearer " + mAuthToken);
                
                HttpResponse res = httpClient.execute(post);

                int getStatus = res.getStatusLine().getStatusCode();
                Log.d(TAG, "createFolder getStatus() = " + getStatus);
                
                // 200 : OK, 201 : Created
                if (getStatus == HttpStatus.SC_OK || getStatus == HttpStatus.SC_CREATED) { 

                    // Get resource_id
                    String jSonResponce = null;
                    try {
                        
                        jSonResponce = SkyDriveUtil.read(res.getEntity().getContent());
                    }
                    catch (FileNotFoundException e) {
                    }
                        
                    String resourceID = null;
                    if (jSonResponce != null)
                    {
                        try {
                            JSONObject responseObj = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                            if (responseObj != null) {
                                resourceID = responseObj.getString("id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    createdFolderId = resourceID;
                    
                    // no id in the response, look the folder up again
                    if (createdFolderId == null){
                        createdFolderId = existFolderOrFile(perentID, true, folderName);
                    }

                }

		    }
		}
		catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
		}

		return createdFolderId;
	}
	
	
	/**
	 * Renames an item with a PUT of {"name": newName} and returns the id from a 200 or 201
	 * response. The result is null on any other status, an unreadable body or an exception. itemID
	 * is appended unencoded.
	 */
	public String renameItem(String itemID, String newName) {
        
        String renamedItemId = null;

        try {
            
            JSONObject jObject = new JSONObject();
            jObject.put("name", newName); // The name of the new item.
            
            StringEntity entity = new StringEntity(jObject.toString(), "UTF-8");
            
            StringBuffer queryUrl = new StringBuffer();
            
            queryUrl.append(CLOUD_ROOT_URL + itemID);
            // using put method
            HttpPut put = new HttpPut(queryUrl.toString());  
            entity.setContentType("application/json");
            put.setEntity(entity);
            put.addHeader("Authorization", "Bearer " + mAuthToken);
            
            HttpResponse res = httpClient.execute(put);

            int getStatus = res.getStatusLine().getStatusCode();
            Log.d(TAG, "renameItem getStatus() = " + getStatus);
            
            // 200 : OK, 201 : Created
            if (getStatus == HttpStatus.SC_OK || getStatus == HttpStatus.SC_CREATED) { 

                // Get resource_id
                String jSonResponce = null;
                try {
                    
                    jSonResponce = SkyDriveUtil.read(res.getEntity().getContent());
                }
                catch (FileNotFoundException e) {
                }
                    
                String resourceID = null;
                if (jSonResponce != null)
                {
                    try {
                        JSONObject responseObj = (JSONObject) new JSONTokener(jSonResponce).nextValue();
                        if (responseObj != null) {
                            resourceID = responseObj.getString("id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                renamedItemId = resourceID;
                
            }
            
	    }
		catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
		}

		return renamedItemId;
	}
	
	/**
	 * Updates the breadcrumb for a folder object in three ways. If the folder is already listed
	 * under the same top, everything after it is dropped. If its parent is listed, everything
	 * after the parent is dropped and the folder is appended. Otherwise the list is rebuilt by
	 * walking up parent_id with one getJSONData request per level. A null object clears the list.
	 */
	public void setCurrentFolder(int top, JSONObject foloderObj){
	    
	    if (foloderObj == null){
	        mFolderHierarchy.clear();
	    }else {
	        
	        try {
                String folderID = foloderObj.getString("id");
                String title = foloderObj.getString("name");
                String parentID = foloderObj.getString("parent_id");
                
                boolean isFound = false;
                int foundIndex = -1;
                for (int i=0; i<mFolderHierarchy.size(); i++){
                    SkyDriveItemInfo aItem = mFolderHierarchy.get(i);
                    if (aItem != null){
                        // Entries match only when both the top value and the exact id agree, so
                        // the same id under another top counts as absent.
                        if (top == aItem.topfoldertype && folderID.equals(aItem.id)){
                            isFound = true;
                            foundIndex = i + 1;
                            break;
                        }
                    }
                }
                
                // Example: [root, A, B] navigating to A truncates to [root, A].
                if (isFound) {
                    for (int i=mFolderHierarchy.size() - 1; i>=foundIndex; --i){
                        mFolderHierarchy.remove(i);
                    }
                    return;
                }
                
                // check whether the parent is already in the hierarchy
                isFound = false;
                foundIndex = -1;
                if (parentID != null){
                    for (int i=0; i<mFolderHierarchy.size(); i++){
                        SkyDriveItemInfo aItem = mFolderHierarchy.get(i);
                        if (aItem != null){
                            if (top == aItem.topfoldertype && parentID.equals(aItem.id)){
                                isFound = true;
                                foundIndex = i + 1;
                                break;
                            }
                        }
                    }
                }
                
                // Example: [root, A, B] navigating to C whose parent is A gives [root, A, C]. The
                // appended entry has no type or size set.
                if (isFound) {
                    for (int i=mFolderHierarchy.size() - 1; i>=foundIndex; --i){
                        mFolderHierarchy.remove(i);
                    }
                    SkyDriveItemInfo info = new SkyDriveItemInfo();
                    String fullpath = CLOUD_ROOT_URL + folderID + "/files";
                    info.id = folderID;
                    info.fullurl = fullpath;
                    info.title = title;
                    info.topfoldertype = top;
                    mFolderHierarchy.add(info);
                    return;
                }
                
                // rebuild the hierarchy by walking up the parents
                mFolderHierarchy.clear();
                long totalCount = 0;
                JSONObject obj = foloderObj;
                while(obj != null){
                    String id = obj.getString("id");
                    if(CLOUD_SHARED_FOLDER.equals(id)){
                        JSONArray jsonDataArray = obj.getJSONArray("data");
                        // For the shared listing, the entry's size is the number of items in its
                        // data array rather than a count field.
                        totalCount = jsonDataArray.length();
                        SkyDriveItemInfo info = new SkyDriveItemInfo();
                        String fullpath = CLOUD_ROOT_URL + CLOUD_SHARED_FOLDER;
                        info.id = CLOUD_SHARED_FOLDER;
                        info.type = CLOUD_OBJECT_FOLDER;
                        info.fullurl = fullpath;
                        info.title = CLOUD_SHARED_TITLE;
                        info.size = totalCount;
                        info.topfoldertype = top;
                        mFolderHierarchy.add(0, info);
                        break; // break while
                    }else {
                        id = obj.getString("id");
                        parentID = obj.getString("parent_id");
                        String type = obj.getString("type");
                        title = obj.getString("name");
                        
                        if (CLOUD_OBJECT_ALBUM.equals(type) || CLOUD_OBJECT_FOLDER.equals(type)) {
                            if ((parentID == null) || CLOUD_VALUE_NULL.equals(parentID)){
                                // Outside CLOUD_TOP_FILE a folder without a parent is added and
                                // gets the shared listing as its parent, which is fetched next.
                                // Under CLOUD_TOP_FILE it becomes the root entry with id
                                // CLOUD_ROOT_FOLDER and the walk ends.
                                if (top != CLOUD_TOP_FILE){
                                    // set parent id to shared folder
                                    parentID = CLOUD_SHARED_FOLDER;
                                }else {
                                    id = CLOUD_ROOT_FOLDER;
                                }
                            }
                            
                            SkyDriveItemInfo info = new SkyDriveItemInfo();
                            String fullpath = CLOUD_ROOT_URL + id + "/files";
                            // getLong throws JSONException when "count" is missing, which ends the
                            // walk with the entries added so far.
                            totalCount  = obj.getLong("count");
                            info.id = id;
                            info.type = type;
                            info.fullurl = fullpath;
                            info.title = title;
                            info.size = totalCount;
                            info.topfoldertype = top;
                            mFolderHierarchy.add(0, info);
                            
                            // Under CLOUD_TOP_FILE a parentless folder is the last entry added.
                            // Under other tops the walk continues into CLOUD_SHARED_FOLDER.
                            if (((parentID == null) || CLOUD_VALUE_NULL.equals(parentID)) && top == CLOUD_TOP_FILE){
                                break;
                            }
                        }else {
                            // A non-folder object, such as a file, stops the walk without being
                            // added.
                            break;
                        }
                    }
                    // A null from getJSONData ends the loop, leaving a partial breadcrumb.
                    obj = getJSONData(parentID);
                }
          
            } catch (JSONException e) {
                e.printStackTrace();
            }
	    }
	}
	
	/**
	 * Same breadcrumb update as the object version but starting from an id, which it fetches
	 * itself; it returns 1 on every path. A null id or a failed fetch clears the list.
	 */
	public int setCurrentFolder(int top, String id){
	    
	    if (id == null){
            mFolderHierarchy.clear();
        }else {
            
            boolean isFound = false;
            int foundIndex = -1;
            for (int i=0; i<mFolderHierarchy.size(); i++){
                SkyDriveItemInfo aItem = mFolderHierarchy.get(i);
                if (aItem != null){
                    // A match on id and top needs no request; the list is cut back to that entry.
                    if (top == aItem.topfoldertype && id.equals(aItem.id)){
                        isFound = true;
                        foundIndex = i + 1;
                        break;
                    }
                }
		            }
		            
		            if (isFound) {
		                for (int i=mFolderHierarchy.size() - 1; i>=foundIndex; --i){
		                    mFolderHierarchy.remove(i);
		                }
		                return 1;
		            }
		            
            JSONObject jsonObj = getJSONData(id);
            if(jsonObj == null) {
                mFolderHierarchy.clear();
                return 1;
            } 
            
		            try {
		                
		                String parentID = jsonObj.getString("parent_id");
				            
	            // check whether the parent is already in the hierarchy
	            isFound = false;
	            foundIndex = -1;
	                if (parentID != null || !CLOUD_VALUE_NULL.equals(parentID)){
	                    for (int i=0; i<mFolderHierarchy.size(); i++){
	                        SkyDriveItemInfo aItem = mFolderHierarchy.get(i);
	                        if (aItem != null){
	                            // Unlike the object version, this parent search ignores top and
	                            // compares ids case-insensitively; String.valueOf turns a null
	                            // parentID into "null".
	                            if (aItem.id.equalsIgnoreCase(String.valueOf(parentID))){
	                                isFound = true;
	                                foundIndex = i + 1;
	                                break;
	                            }
	                        }
	                    }
	                }
	                
	                if (isFound) {
	                    for (int i=mFolderHierarchy.size() - 1; i>=foundIndex; --i){
	                        mFolderHierarchy.remove(i);
	                    }
	                    
	                    // When the requested id is the shared listing, the appended entry is
	                    // titled CLOUD_SHARED_TITLE and sized by its data array.
	                    if (CLOUD_SHARED_FOLDER.equals(id)){
		                        JSONArray jsonDataArray = jsonObj.getJSONArray("data");
		                        long totalCount = jsonDataArray.length();
		                        SkyDriveItemInfo info = new SkyDriveItemInfo();
		                        String fullpath = CLOUD_ROOT_URL + CLOUD_SHARED_FOLDER;
		                        String type = SkyDriveManager.CLOUD_OBJECT_FOLDER;
		                        info.id = CLOUD_SHARED_FOLDER;
		                        info.type = type;
		                        info.fullurl = fullpath;
		                        info.title = CLOUD_SHARED_TITLE;
		                        info.size = totalCount;
		                        info.topfoldertype = top;
		                        mFolderHierarchy.add(info);
		                    }else {
		                        id = jsonObj.getString("id");
			                    String type = jsonObj.getString("type");
			                    String title = jsonObj.getString("name");
			                    // A non-folder object is not appended, but the list stays
			                    // truncated after its parent and 1 is still returned.
			                    if (CLOUD_OBJECT_ALBUM.equals(type) || CLOUD_OBJECT_FOLDER.equals(type)) {
			                        SkyDriveItemInfo info = new SkyDriveItemInfo();
			                        String fullpath = CLOUD_ROOT_URL + id + "/files";
			                        long totalCount  = jsonObj.getLong("count");
			                        info.id = id;
			                        info.type = type;
			                        info.fullurl = fullpath;
			                        info.title = title;
			                        info.size = totalCount;
			                        info.topfoldertype = top;
			                        mFolderHierarchy.add(info);
			                    }
		                    }
	                    return 1;
	                }
		            }catch (JSONException e){
		                e.printStackTrace();
		            }
	            mFolderHierarchy.clear();
	            
	            // walk up the parents, id holds the id of the current object
	            while(id != null && jsonObj != null){
	                try {
		                if(CLOUD_SHARED_FOLDER.equals(id)){
	                        JSONArray jsonDataArray = jsonObj.getJSONArray("data");
	                        long totalCount = jsonDataArray.length();
	                        SkyDriveItemInfo info = new SkyDriveItemInfo();
	                        String fullpath = CLOUD_ROOT_URL + CLOUD_SHARED_FOLDER;
	                        String type = SkyDriveManager.CLOUD_OBJECT_FOLDER;
	                        info.id = CLOUD_SHARED_FOLDER;
	                        info.type = type;
	                        info.fullurl = fullpath;
	                        info.title = CLOUD_SHARED_TITLE;
	                        info.size = totalCount;
	                        info.topfoldertype = top;
	                        mFolderHierarchy.add(0, info);
	                        // Reaching the shared listing completes the breadcrumb, so the method
	                        // returns at once.
	                        return 1;
	                    }else {
	                        String fileID = jsonObj.getString("id");
		                    id = jsonObj.getString("parent_id");
		                    String type = jsonObj.getString("type");
		                    String title = jsonObj.getString("name");
		                    
		                    if (CLOUD_OBJECT_ALBUM.equals(type) || CLOUD_OBJECT_FOLDER.equals(type)) {
		                        if ((id == null) || CLOUD_VALUE_NULL.equals(id)){
		                            if (top != CLOUD_TOP_FILE){
		                                // set parent id to shared folder
		                                id = CLOUD_SHARED_FOLDER;
		                            }else {
		                                // Under CLOUD_TOP_FILE a parentless folder is recorded
		                                // with id CLOUD_ROOT_FOLDER, so its listing URL becomes
		                                // CLOUD_ROOT_URL + "me/skydrive/files".
		                                fileID = CLOUD_ROOT_FOLDER;
		                            }
		                        }

		                        SkyDriveItemInfo info = new SkyDriveItemInfo();
		                        String fullpath = CLOUD_ROOT_URL + fileID + "/files";
		                        long totalCount  = jsonObj.getLong("count");
		                        info.id = fileID;
		                        info.type = type;
		                        info.fullurl = fullpath;
		                        info.title = title;
		                        info.size = totalCount;
		                        info.topfoldertype = top;
		                        mFolderHierarchy.add(0, info);
		                        
		                        if (((id == null) || CLOUD_VALUE_NULL.equals(id)) && top == CLOUD_TOP_FILE){
		                            break;
		                        }
		                    }else {
		                        break;
		                    }
	                    }
	                }catch (JSONException e){
		                e.printStackTrace();
		                // A JSON error keeps the entries added so far and returns.
		                return 1;
		            }
	                jsonObj = getJSONData(id);
	            }
            }
        return 1;
    }
	
	/**
	 * Joins the titles from root to current with "/", e.g. [Shared, Photos, Trip] gives
	 * "Shared/Photos/Trip"; an empty list gives "".
	 */
	public String getCurrentFolderFullPath(){
	    
	    StringBuilder fullpath = new StringBuilder();
	    for (int i=0; i<mFolderHierarchy.size(); i++){
            SkyDriveItemInfo aItem = mFolderHierarchy.get(i);
            if (aItem != null){
                if (i > 0){
                    fullpath.append("/");
                }
                fullpath.append(aItem.title);
            }
        }
	    return fullpath.toString();
	}
	
	/**
	 * Id of the last breadcrumb entry, or null when the list is empty.
	 */
	public String getCurrentFolderID(){
	    
	    String result = null;
	    
	    int ocunt = mFolderHierarchy.size();
        if (ocunt > 0){
            SkyDriveItemInfo aItem = mFolderHierarchy.get(ocunt - 1);
            if (aItem != null){
                result = aItem.id;
            }
        }
	    return result;
	}
	
	public SkyDriveItemInfo getCurrentFolderInfo(){
	    
	    SkyDriveItemInfo info = null;
        
        int ocunt = mFolderHierarchy.size();
        if (ocunt > 0){
            info = mFolderHierarchy.get(ocunt - 1);
        }
        return info;
	}
	
	/**
	 * Needs at least two entries; with only the root listed there is no parent and null is
	 * returned.
	 */
	public String getParentFolderID(){
	    
	    String result = null;
	    
	    int ocunt = mFolderHierarchy.size();
        if (ocunt > 1){
            SkyDriveItemInfo aItem = mFolderHierarchy.get(ocunt - 2);
            if (aItem != null){
                result = aItem.id;
            }
        }
	    return result;
	}
    
    public SkyDriveItemInfo getParentFolderInfo(){
        
        SkyDriveItemInfo info = null;
        
        int ocunt = mFolderHierarchy.size();
        if (ocunt > 1){
            info = mFolderHierarchy.get(ocunt - 2);
        }
        return info;
    }
    
    /**
     * Reads "quota" and "available" from the quota endpoint. The result is null when the request
     * fails or either field is missing.
     */
    public SkyDriveQuotaInfo getQuotaInfo(Context context) {
        
        try {
            SkyDriveQuotaInfo info = new SkyDriveQuotaInfo();
            JSONObject jsonObj = getJSONData(CLOUD_ROOT_FOLDER + "/quota");
            if (jsonObj != null){
                info.quota = jsonObj.getLong("quota");
                info.available  = jsonObj.getLong("available");
            }else {
                return null;
            }
            return info;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
