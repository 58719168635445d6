/*
 * Downloads a list of remote items into a local directory on an AsyncTask worker thread, keeping
 * the CPU and Wi-Fi awake while it runs. doInBackground walks the list. It hands plain files to
 * SkyDriveManager.downFromCloud and albums or folders to the recursive downFolderFromCloud, which
 * fetches each folder's listing page by page. All UI work goes through mHandler on the thread that
 * built the task: progress, toasts, and the duplicate and skip prompts. The worker learns the
 * user's answers only by polling the volatile mCheckOverwrite and mCheckSkip fields after posting
 * a prompt. closeDialog ends the run from both onPostExecute and onCancelled.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.utils.MediaScanner;
import com.tellevel.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no parameters and publishes no progress values; the Integer result is a SkyDriveReurn code
 * that is handed to closeDialog.
 */
public class DownloadAsyncTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String TAG = DownloadAsyncTask.class.getSimpleName();

	/**
	 * Must be an Activity, since onPreExecute and the confirm cases cast it to check isFinishing.
	 */
	Context mContext;
	/**
	 * Shared with the caller; the constructor clears its cancel flag and cancelDownload sets it.
	 */
	SkyDriveManager mCloudManager;

	private String mStorePath;
	private boolean mbOpen;
	private List<SkyDriveItemInfo> mDownloadCadidates = null;

	/**
	 * Raised on the main thread for each STATUS_OK message, which doInBackground posts after each
	 * top-level file or folder that ends OK.
	 */
	private int mSuccessCount;
	/**
	 * Items handled so far for the "n of total" line, including items kept or skipped; it is
	 * guarded by the task's monitor because both threads increment it.
	 */
	private int mProgressCount;
	/**
	 * Files finished inside folders; together with mSuccessCount it decides whether closeDialog
	 * and cancelDownload send a result message.
	 */
	private int mSubSuccessCount;
	/**
	 * Local path of the latest top-level file result; only the file branch of doInBackground sets
	 * it, and closeDialog opens it.
	 */
	private String mLocalPath;

	private DuplicateDialog mDuplicateDialog;
	private TransferDialog mDownloadingDialog;
	private DialogSkip mSkipDialog;

	/**
	 * Overwrite choice shared across threads: -1 before any prompt, then DuplicateDialog codes.
	 * COPY_ALL and DONT_COPY_ALL stay for the rest of the run, so later duplicates are settled
	 * without a dialog.
	 */
	private volatile int mCheckOverwrite = -1;
	/**
	 * Skip choice, read the same way; once it is DialogSkip.DOWNLOAD_SKIP_ALL, later failures are
	 * skipped without asking.
	 */
	private volatile int mCheckSkip = -1;

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	
	private MediaScanner mMediaScanner;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the task; that must be the main thread because its cases touch dialogs and
	 * toasts.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SkyDriveReurn.STATUS_ERROR_CANCEL:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_download));
				break;
			case SkyDriveReurn.STATUS_FAIL:
			case SkyDriveReurn.STATUS_ERROR_FROM_CLOUD:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_download));
				break;
			// Has no break, so it falls through to DOWNLOAD_UPDATE_DISPLAY and shows the new count
			// at once.
			case SkyDriveReurn.STATUS_OK:
				synchronized (DownloadAsyncTask.this) {
					mSuccessCount++;
					mProgressCount++;
				}
				
			case SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setProgress2(mProgressCount);
					// Keeps the text from reading past the total, such as 4 of 3; the bar itself
					// is still set.
					if (mProgressCount <= mDownloadCadidates.size()) {
						String str = String.format(mContext.getString(R.string.downloading),
								mProgressCount, mDownloadCadidates.size());
						mDownloadingDialog.setMessage2(str);
					}
				}
				break;
			case SkyDriveReurn.PROGRESS_INIT:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.initProgress((String)msg.obj);
				}
				break;
			// Byte progress for the current file, carried in arg1.
			case SkyDriveManager.MSG_TRANSFER_BYTES:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setProgress(msg.arg1);
				}
				break;
			case SkyDriveReurn.PROGRESS_MAX:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setProgressMax((Long) msg.obj);
				}
				break;
			// Folder progress: arg1 items done, arg2 the folder's count and obj its name, giving
			// e.g. "Photos - " followed by the downloading text for 3 of 10.
			case SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM:
		        if (mDownloadingDialog != null)
		        {
		        	mDownloadingDialog.setProgress2Max(msg.arg2);
		        	mDownloadingDialog.setProgress2(msg.arg1);

					String folderName = (String) msg.obj;
					String str = folderName + " - " + String.format(mContext.getString(R.string.downloading),
							msg.arg1, msg.arg2);
					mDownloadingDialog.setMessage2(str);
		       	}
				break;
			case SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM:
				// Assumes mContext is an Activity. The worker polls until this dialog's dismiss
				// listener stores a choice. A finishing activity shows no dialog, so cancel is
				// stored for it and the run ends.
				if (mContext != null && !((Activity) mContext).isFinishing()) {
					mDuplicateDialog.setFileName((String) msg.obj);
					mDuplicateDialog.show();
				} else {
					mCheckOverwrite = DuplicateDialog.DOWNLOAD_CANCEL;
				}
				break;
			case SkyDriveReurn.DOWNLOAD_SKIP_CONFIRM:
				if (mContext != null && !((Activity) mContext).isFinishing()) {
					mSkipDialog.setFileName((String) msg.obj);
					mSkipDialog.show();
				} else {
					mCheckSkip = DialogSkip.DOWNLOAD_CANCEL;
				}
				break;
			}
		}
	};

	/**
	 * Builds all three dialogs up front, so the worker never creates views, and clears the
	 * manager's cancel flag that an earlier cancelDownload may have left set.
	 */
	public DownloadAsyncTask(Context context, SkyDriveManager cloudManager,
			List<SkyDriveItemInfo> downloadCadidates, String storePath,
			boolean open) {
		super();
		this.mContext = context;
		this.mCloudManager = cloudManager;
		this.mDownloadCadidates = downloadCadidates;
		this.mStorePath = storePath;
		this.mbOpen = open;

		mCloudManager.setProcessCancel(false);

		int titleResId = R.string.download;
		if (this.mbOpen) {
			titleResId = R.string.downloadandopen;
		}
		// The second progress bar spans the number of top-level items; cancelling this dialog
		// cancels the whole task.
		this.mDownloadingDialog = new TransferDialog(this.mContext, titleResId,
				this.mDownloadCadidates.size(), true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DownloadAsyncTask.this.cancelDownload();
					}
				});
		this.mDownloadingDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
					}
				});
		// Duplicate prompt; its dismiss listener copies the chosen code into mCheckOverwrite,
		// which ends the worker's wait.
		this.mDuplicateDialog = new DuplicateDialog(this.mContext, titleResId,
				true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stores DOWNLOAD_CANCEL; dismissing the dialog afterwards also triggers
						// the dismiss listener below.
						DownloadAsyncTask.this.mCheckOverwrite = DuplicateDialog.DOWNLOAD_CANCEL;
						if (DownloadAsyncTask.this.mDuplicateDialog != null) {
							DownloadAsyncTask.this.mDuplicateDialog.dismiss();
						}
					}
				});
		this.mDuplicateDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						DownloadAsyncTask.this.mCheckOverwrite = DownloadAsyncTask.this.mDuplicateDialog
								.getSelectValue();
					}
				});
		// Skip prompt for failed items, wired the same way to mCheckSkip.
		this.mSkipDialog = new DialogSkip(this.mContext, R.string.error, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						DownloadAsyncTask.this.mCheckSkip = DialogSkip.DOWNLOAD_CANCEL;
						if (DownloadAsyncTask.this.mSkipDialog != null) {
							DownloadAsyncTask.this.mSkipDialog.dismiss();
						}
					}
				});
		this.mSkipDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						DownloadAsyncTask.this.mCheckSkip = DownloadAsyncTask.this.mSkipDialog
								.getSelectValue();
					}
				});
	}

	/**
	 * Runs on the main thread before the worker. It takes the locks, resets the counters and shows
	 * the progress dialog. An exception here becomes a STATUS_FAIL toast, and doInBackground still
	 * runs afterwards.
	 */
	protected void onPreExecute() {
		try {
			//	스크린이 잠겨도 백그라운드에서 다운로드가 가능하도록 파워매니저를 취득한다.
			PowerManager pm = (PowerManager) this.mContext
					.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// closeDialog releases this lock and the Wi-Fi lock.
				this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (this.mWakeLock != null) {
					this.mWakeLock.acquire();
				}
			}
			
			//	WIFI의 절전 상태를 잠그고 동작하도록 와이파이매니저를 취득한다.
			WifiManager wm = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				this.mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if (this.mWifiLock != null) {
					this.mWifiLock.acquire();
				}
			}
			
			// Resetting here makes each run start at 0 of the list size.
			mSuccessCount = 0;
			mProgressCount = 0;
			mSubSuccessCount = 0;

			if (this.mDownloadingDialog != null) {
				String msg = String.format(this.mContext.getString(R.string.downloading),
						this.mProgressCount, this.mDownloadCadidates.size());
				
				this.mDownloadingDialog.setMessage2(msg);
			}
			// When the activity is finishing, no dialog appears and mMediaScanner stays null, so
			// files from this run are not queued for scanning.
			if (this.mContext != null && !((Activity) this.mContext).isFinishing()) {
				this.mDownloadingDialog.show();
				//	미디어스캔 준비
				this.mMediaScanner = new MediaScanner(this.mContext);
			}
		} catch (Exception e) {
			this.mHandler.sendEmptyMessage(SkyDriveReurn.STATUS_FAIL);
            Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns the last item's result code: -1 when the list or store path is null, and -14 when
	 * the token refresh fails. A folder result below 1 stops the whole run. A file stops it only
	 * if the duplicate or skip dialog answers cancel.
	 */
	protected Integer doInBackground(Void... params) {
		// Because of this start value, an empty list also returns STATUS_FAIL: the loop never runs
		// and never assigns result.
		int result = SkyDriveReurn.STATUS_FAIL;
		SkyDriveReurn rValue = null;
		try {
			if ((this.mDownloadCadidates == null) || (this.mStorePath == null)) {
				return result;
			}
			for (Iterator<SkyDriveItemInfo> iter = this.mDownloadCadidates.iterator(); iter.hasNext(); ) {
				// Checked only between top-level items; inside a folder, downFolderFromCloud
				// checks it for each entry.
				if (isCancelled()) {
					break;
				}
				
				// Checked before every item, so a token that expires partway through the list is
				// refreshed before the next download.
				if (!this.mCloudManager.isSessionValid()) {
					if (!this.mCloudManager.refreshToken()) {
						result = SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
						break;
					}
				}
				
				SkyDriveItemInfo entity = iter.next();
				// The folder's final code is posted, so a STATUS_OK folder counts as one item in
				// the progress.
				if (("album".equals(entity.type)) || ("folder".equals(entity.type))) {
					rValue = downFolderFromCloud(entity.id, entity.title, this.mStorePath);
					result = rValue.getReturnCode();
					this.mHandler.sendEmptyMessage(result);
					if (result < 1) {
						break;
					}
				}
				else
				{
					// Overwrite is forced up front only after an earlier "copy all"; otherwise a
					// clash comes back as STATUS_ALREADY_EXIST_FILE and is settled below.
					boolean bOverwrite = false;
					if (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
						bOverwrite = true;
					}
					
					// A name that resolves outside mStorePath is not requested; it is treated as a
					// plain failure and goes through the skip prompt.
					if (isInsideFolder(this.mStorePath, entity.title)) {
						rValue = this.mCloudManager.downFromCloud(entity.fullurl, entity.title, entity.size, 
									this.mStorePath, bOverwrite, this.mHandler);
						result = rValue.getReturnCode();
					} else {
						rValue = new SkyDriveReurn();
						rValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
						result = SkyDriveReurn.STATUS_FAIL;
					}
					
					if (result == SkyDriveReurn.STATUS_ALREADY_EXIST_FILE) {
						// Set even for an existing file, so closeDialog can open that file when
						// the run ends on this code.
						this.mLocalPath = rValue.getLocalPath();
						if ((this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)
								|| (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_DONT_COPY_ALL)) {
						} else {
							// The DUPLICATE_DISPLAY sentinel is set before the dialog is posted to the
							// main thread, then the worker spins in 1 ms sleeps until a listener (or
							// the handler, for a finishing activity) replaces it.
							this.mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
							Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM, 0, 0, entity.title).sendToTarget();
							while (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						// Replace and replace-all download again with overwrite forced, and the
						// new code goes through the checks below.
						if ((this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE) 
								|| (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)) {
							rValue = this.mCloudManager.downFromCloud(entity.fullurl, entity.title, entity.size, 
									this.mStorePath, true, this.mHandler);
							result = rValue.getReturnCode();
						} else {
							if (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) {
								// Cancel ends the run without asking to skip.
								result = SkyDriveReurn.STATUS_ERROR_CANCEL;
								this.mHandler.sendEmptyMessage(result);
								break;
							} else {
								// Don't copy, single or all, keeps the existing file and only
								// advances the progress count.
								synchronized (this) {
									this.mProgressCount += 1;
								}
								this.mHandler.sendEmptyMessage(SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY);
							}
						}
					}
					// Only successful files reach the media scanner, and mLocalPath then points at
					// the new copy.
					if (result == SkyDriveReurn.STATUS_OK) {
						this.mLocalPath = rValue.getLocalPath();
						if (this.mMediaScanner != null) {
							this.mMediaScanner.addScanFile(rValue.getLocalPath());
						}
					}

					// Posting the code lets the handler count STATUS_OK or show a failure toast
					// before any skip prompt appears.
					this.mHandler.sendEmptyMessage(result);
					// Any failure asks whether to skip unless "skip all" was chosen. A skip
					// advances the progress and moves on; cancel ends the loop.
					if (result < 1) {
						if (this.mCheckSkip != DialogSkip.DOWNLOAD_SKIP_ALL) {
							this.mCheckSkip = DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY;
							Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_SKIP_CONFIRM, 0, 0, entity.title).sendToTarget();
							while (this.mCheckSkip == DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY) {
								try {
									Thread.sleep(1L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						if (this.mCheckSkip == DialogSkip.DOWNLOAD_CANCEL) {
							break;
						}
						synchronized (this) {
							this.mProgressCount += 1;
						}
						this.mHandler.sendEmptyMessage(SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY);
					}
				}
			}
		} catch (Exception e) {
			// The last code reached is posted and returned, e.g. STATUS_FAIL if the first item
			// throws.
			this.mHandler.sendEmptyMessage(result);
            Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Resolves both paths with getCanonicalPath, which removes ".." and follows symbolic links,
	 * and accepts the name only if the result lies strictly under folder. For folder /data/d,
	 * "a.jpg" gives /data/d/a.jpg and passes, while "../x" gives /data/x and fails. Null input or
	 * an IOException rejects the name.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if (folder == null || name == null) {
			return false;
		}
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			// The trailing separator stops a sibling such as /data/dd from matching base /data/d;
			// a base of / already ends with one.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Recreates a remote folder locally, recursing into subfolders. Codes: 1 done or empty (a
	 * skipped failure counts as done), -1 default or rejected name, -2 a file blocks the folder
	 * name, -99 cancelled, which also ends the later pages. When no folder info or count comes
	 * back, count stays 0 and the result is 1.
	 */
	private SkyDriveReurn downFolderFromCloud(String folderID, String foldername, String localFilePath) throws JSONException {
		int count = 0;
		
		SkyDriveReurn returnValue = new SkyDriveReurn();
		returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
        if (folderID != null)
        {
        	if (!isInsideFolder(localFilePath, foldername))
        	{
        		return returnValue;
        	}
        	StringBuffer localfileFullPath = new StringBuffer();
			localfileFullPath.append(localFilePath);
			if (!localFilePath.endsWith("/"))
			{
				localfileFullPath.append("/");
			}
			localfileFullPath.append(foldername);
			String newlocalPath = localfileFullPath.toString();
			
			File localFolder = new File(newlocalPath);
			// An existing directory is reused, and its files go through the same duplicate prompt.
			if (localFolder.exists())
			{
				//	같이 생성되어 있는 파일은 에러 리턴
				if (localFolder.isFile())
				{
					returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE);
	            	return returnValue;
				}
			}
			else
			{
				localFolder.mkdirs();
			}
			
			// The folder's own JSON supplies the item count; the listing is then fetched
			// separately in pages.
			JSONObject folderInfo = this.mCloudManager.getJSONData(folderID);
			if (folderInfo != null)
			{
				count = folderInfo.getInt("count");
			}
			if (count > 0)
			{
				int successCount = 0;
		
				Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, successCount, count, foldername).sendToTarget();
				
				// Pages of 50 by offset, so a count of 120 gives offsets 0, 50 and 100. A break
				// inside a page ends only that page; the next page still loads unless the code is
				// cancel.
				for (int offset = 0; offset < count && returnValue.getReturnCode() != SkyDriveReurn.STATUS_ERROR_CANCEL; offset += 50)
				{
		            StringBuilder url_fileList = new StringBuilder();
		            url_fileList.append(folderID).append("/files?limit=").append(50).append("&offset=").append(offset);
			        JSONObject files = this.mCloudManager.getJSONData(url_fileList.toString());
			        if (files != null)
			        {
			        	JSONArray filedatas = files.getJSONArray("data");
	
			        	// An empty page marks the folder as done.
			        	if (filedatas.length() == 0) {
		                    returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
			            }
			            for (int j = 0; j < filedatas.length(); j++)
			            {
			            	if (isCancelled())
			            	{
			                    // -99 leaves this page and stops the page loop.
			                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
			                    break;
			            	}
			            	
			            	JSONObject file = filedatas.getJSONObject(j);
			            	
			            	String fileID = file.getString("id");
							String fileType = file.getString("type");
							String filename = file.getString("name");
							
							// Subfolders recurse with this folder's path as their parent; a result
							// below 1 stops this page.
							if (("album".equals(fileType)) || ("folder".equals(fileType)))
			            	{
			                    returnValue = downFolderFromCloud(fileID, filename, newlocalPath);
								int result = returnValue.getReturnCode();
			                    if (result < 1)
			                    {
			                    	break;
			                    }
			                }
			                else
			                {
			                	final String fileUrl;
			                	// Videos download from the listing's source field; photos and all
			                	// other types use the content endpoint built from the id.
			                	if("photo".equalsIgnoreCase(fileType))
								{
									fileUrl = "https://apis.live.net/v5.0/" + fileID + "/content";
								}
								else if("video".equalsIgnoreCase(fileType))
								{
									fileUrl = file.getString("source");
								}
								else
								{
									fileUrl = "https://apis.live.net/v5.0/" + fileID + "/content";
								}
								
								final long size = file.getLong("size");
			                	
			                	boolean bOverwrite = false;
			                	if (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)
								{
									bOverwrite = true;
								}

			                	int result;
			                	if (isInsideFolder(newlocalPath, filename))
			                	{
			                		returnValue = this.mCloudManager.downFromCloud(fileUrl, filename, size, 
											newlocalPath, bOverwrite, this.mHandler);
									result = returnValue.getReturnCode();
			                	}
			                	else
			                	{
			                		returnValue = new SkyDriveReurn();
			                		returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
			                		result = SkyDriveReurn.STATUS_FAIL;
			                	}
								// Same overwrite handling as the top-level file branch, except
								// that the wait sleeps 50 ms and also watches isCancelled,
								// returning -99 at once.
								if (result == SkyDriveReurn.STATUS_ALREADY_EXIST_FILE)
								{
									if ((this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)
											|| (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_DONT_COPY_ALL)) {
									}
									else
									{
										
										this.mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
										Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM, 0, 0, filename).sendToTarget();
										while (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY)
										{
											try
											{
												if (isCancelled())
												{
								                    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
								                    return returnValue;
										    	}
												Thread.sleep(50L);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}

									if ((this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE) 
											|| (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL)) {
										returnValue = this.mCloudManager.downFromCloud(fileUrl, filename, size, 
												newlocalPath, true, this.mHandler);
										result = returnValue.getReturnCode();
									}
									else if (this.mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL)
									{
										// Cancel ends the download without asking to skip.
										result = SkyDriveReurn.STATUS_ERROR_CANCEL;
										returnValue.setReturnCode(result);
										this.mHandler.sendEmptyMessage(result);
										break;
									}
								}
			                    // The failure code is posted to the handler before the skip prompt
			                    // is shown.
			                    if (result < 1) {
			                        this.mHandler.sendEmptyMessage(result);
			                        if (this.mCheckSkip != DialogSkip.DOWNLOAD_SKIP_ALL) {
			                            this.mCheckSkip = DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY;
			                            Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_SKIP_CONFIRM, 0, 0, filename).sendToTarget();
			                            while (this.mCheckSkip == DialogSkip.DOWNLOAD_DUPLICATE_DISPLAY) {
			                                try {
			                                    Thread.sleep(1L);
			                                } catch (InterruptedException e) {
			                                    e.printStackTrace();
			                                }
			                            }
			                        }
			                        
			                        if (this.mCheckSkip == DialogSkip.DOWNLOAD_CANCEL) {
			                            returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
			                            break;
			                        }
			                        // Skipped failures still advance the folder counter, so it can
			                        // reach count, and leave the folder's result at done.
			                        returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
			                        successCount++;
			                        Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, successCount, count, foldername).sendToTarget();
			                    }
			                    else
			                    {
			                    	// Successful files also raise mSubSuccessCount, and the folder
			                    	// line moves to successCount of count.
			                    	if (this.mMediaScanner != null) {
										this.mMediaScanner.addScanFile(returnValue.getLocalPath());
									}
			                    	mSubSuccessCount++;
			                    	successCount++;
			                        Message.obtain(this.mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, successCount, count, foldername).sendToTarget();
			                    }
			                }
			            }
			        }
				}
			}
			else
			{
	            returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
			}
        }
        
        return returnValue;
	}

	/**
	 * AsyncTask calls this on the main thread only when the task was not cancelled.
	 */
	protected void onPostExecute(Integer result) {
		// closeDialog also opens the downloaded file when requested
		this.closeDialog(result);
	}
	
	/**
	 * Runs instead of onPostExecute after cancel; 0 is passed as the code because doInBackground's
	 * result is not given here.
	 */
	@Override
	protected void onCancelled() {
		this.closeDialog(0);
		super.onCancelled();
	}

	/**
	 * Shared by both endings, so every resource is null-checked in case onPreExecute did not
	 * create it.
	 */
	private void closeDialog(int resultValue) {
		if (this.mWakeLock != null) {
			this.mWakeLock.release();
		}
		if (this.mWifiLock != null) {
			this.mWifiLock.release();
		}
		if (this.mMediaScanner != null) {
			this.mMediaScanner.disconnect();
			this.mMediaScanner = null;
		}
		
		// dismiss can throw IllegalArgumentException once the activity's window is gone; that is
		// logged, and the rest still runs.
		try {
			if (this.mDuplicateDialog != null) {
				this.mDuplicateDialog.dismiss();
			}
			if (this.mDownloadingDialog != null) {
				this.mDownloadingDialog.dismiss();
			}
			if (this.mSkipDialog != null) {
				this.mSkipDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Lost parent window : " + e.getMessage());
		}

		// A result message is sent only if at least one file or folder succeeded, at the top level
		// or nested.
		if ((this.mSuccessCount > 0) || (this.mSubSuccessCount > 0)) {
			SkyDriveUtil.sendMessage(this.mContext, "download", resultValue, null);

		}
		
        // Open the downloaded file
        if(this.mbOpen && this.mLocalPath != null)
        {
        	// mLocalPath is set only by top-level files, so a run made of folders alone opens
        	// nothing.
        	if(resultValue == SkyDriveReurn.STATUS_OK || resultValue == SkyDriveReurn.STATUS_ALREADY_EXIST_FILE)
        	{
        		File file = new File(this.mLocalPath);
        		Util.launchLocalFile(this.mContext, file);
        	}
        }
	}

	/**
	 * Called from the progress dialog's cancel. It sets the manager's cancel flag, then cancels
	 * the task with interruption, so isCancelled turns true for the worker's checks.
	 */
	protected void cancelDownload() {
		this.mCloudManager.setProcessCancel(true);
		cancel(true);
		
		// Reports the partial result as cancelled when something was already saved.
		if ((this.mSuccessCount > 0) || (this.mSubSuccessCount > 0)) {
			SkyDriveUtil.sendMessage(this.mContext, "download", SkyDriveReurn.STATUS_ERROR_CANCEL, null);
		}
	}
}
