/*
 * Walks the candidates in order, queuing each File through Util.addUploadList and stopping at the
 * first failure. Rows added before the failure stay queued. Entries of other types are passed
 * over.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Queues local files and folders as upload rows into the cloud folder folderId (titled
 * folderTitle), with the manager's token row and the overwrite setting, then starts UploadService.
 */
public class UploadAddTask extends QueueAddTask {
	private ArrayList<Object> mUploadCadidates = null;
	private String mFolderId = null;
	private String mFolderTitle = null;

	public UploadAddTask(Activity context, SkyDriveManager manager, ArrayList<Object> uploadList,
			String folderId, String folderTitle) {
		super(context, manager, true);
		mUploadCadidates = uploadList;
		mFolderId = folderId;
		mFolderTitle = folderTitle;
	}

	/**
	 * Returns the last row's id, -1 when a row could not be added or nothing was given. Only File
	 * entries are queued.
	 */
	@Override
	protected int addRows(int tokenId, boolean overwriteMode) {
		// Starting at -1 means that a null list, a null folder or a list with no File reports
		// failure.
		int result = -1;
		if (mUploadCadidates != null && mFolderId != null) {
			for (Object item : mUploadCadidates) {
				if (item instanceof File) {
					result = Util.addUploadList(mContext, tokenId, (File) item, mFolderId, mFolderTitle,
							overwriteMode, ProviderConstants.STATUS_NONE);
					// On 0 or less the loop stops and returns that code; otherwise the result is
					// the last row's id.
					if (result <= 0) {
						break;
					}
				}
			}
		}
		return result;
	}
}
