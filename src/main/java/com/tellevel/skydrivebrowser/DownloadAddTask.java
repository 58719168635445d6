/*
 * Supplies the download rows for QueueAddTask, which calls addRows with the token row id and the
 * overwrite setting. Rows are added in list order, each with STATUS_NONE into the one store path.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.utils.Util;

import java.util.ArrayList;

/**
 * Queues the cloud items as download rows into storePath, with the manager's token row and the
 * overwrite setting, then starts DownloadService, which does the transfer.
 */
public class DownloadAddTask extends QueueAddTask {
	private ArrayList<SkyDriveItemInfo> mDownloadCadidates = null;
	private String mStorePath = null;

	public DownloadAddTask(Activity context, SkyDriveManager manager,
			ArrayList<SkyDriveItemInfo> downloadList, String storePath) {
		super(context, manager, false);
		mDownloadCadidates = downloadList;
		mStorePath = storePath;
	}

	/**
	 * Returns the last row's id, -1 when a row could not be added or nothing was given.
	 */
	@Override
	protected int addRows(int tokenId, boolean overwriteMode) {
		int result = -1;
		// A null list or path returns -1 without touching the provider; an empty list also returns
		// -1, since the loop never runs.
		if (mDownloadCadidates != null && mStorePath != null) {
			for (SkyDriveItemInfo item : mDownloadCadidates) {
				result = Util.addDownloadList(mContext, tokenId, item, mStorePath, overwriteMode, ProviderConstants.STATUS_NONE);
				// A result of 0 or less counts as failure and stops the loop; the rows added
				// before it stay queued.
				if (result <= 0) {
					break;
				}
			}
		}
		return result;
	}
}
