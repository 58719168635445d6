/*
 * Lists both transfer queues and marks the rows the transfer services are working on. Each refresh
 * re-reads the download and upload tables from the content provider, asks each bound service for
 * the _id it is handling, and passes all of it to the adapter. Refresh runs on resume, on every
 * service connect or disconnect, and on each of the six service broadcasts. The receiver and both
 * bindings are made in onResume and undone in onPause, so the service fields are null while the
 * screen is paused and stopTransfer then does nothing.
 */
package com.tellevel.skydrive.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrive.provider.ProviderConstants.DownloadDBColumns;
import com.tellevel.skydrivebrowser.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the download and upload queues with each row's status in words, marks the rows the
 * services are working on, and stops a running transfer. The lists follow the services'
 * broadcasts while the screen is in front.
 */
public class TransStatusActivity extends Activity {
	/**
	 * Created in onCreate; refresh calls setItems on it, and refresh is first reached from
	 * onResume, which always follows onCreate.
	 */
	private TransAdapter mAdapter;
	/**
	 * Set from the binder on connect and cleared on disconnect and in onPause; while it is null,
	 * runningID gives 0 for downloads.
	 */
	private IServiceInterface mDownloadService = null;
	private IServiceInterface mUploadService = null;

	/** One queue row: download or upload, its _id, name, where it goes and its status. */
	static class TransItem {
		/**
		 * True for rows read from the download table; it picks which running _id the row is
		 * compared with and whether it is labelled download or upload.
		 */
		boolean download;
		long id;
		String name;
		String target;
		/**
		 * Raw status column value, put into words by statusText.
		 */
		int status;
	}

	/**
	 * Bound without BIND_AUTO_CREATE: this screen never starts a service, it connects while one
	 * is running.
	 */
	private ServiceConnection mDownloadConnection = new ServiceConnection() {
		// Every connect or disconnect re-reads so the running mark appears or clears at once.
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = IServiceInterface.Stub.asInterface(service);
			refresh();
		}

		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
			refresh();
		}
	};

	private ServiceConnection mUploadConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUploadService = IServiceInterface.Stub.asInterface(service);
			refresh();
		}

		public void onServiceDisconnected(ComponentName name) {
			mUploadService = null;
			refresh();
		}
	};

	/**
	 * Any of the six registered actions triggers a full re-read; the intent's contents are not
	 * looked at.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.trans_status_title);
		setContentView(R.layout.transstatus);

		mAdapter = new TransAdapter();
		ListView list = (ListView) findViewById(R.id.trans_list);
		list.setAdapter(mAdapter);
		list.setEmptyView(findViewById(R.id.trans_empty));

		findViewById(R.id.trans_stop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTransfer();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION_DOWNLOAD_STARTED);
		filter.addAction(DownloadService.ACTION_DOWNLOAD_CHANGED);
		filter.addAction(DownloadService.ACTION_DOWNLOAD_FINISHED);
		filter.addAction(UploadService.ACTION_UPLOAD_STARTED);
		filter.addAction(UploadService.ACTION_UPLOAD_CHANGED);
		filter.addAction(UploadService.ACTION_UPLOAD_FINISHED);
		registerReceiver(mReceiver, filter);
		// A service that is not yet running is connected later, when it is created, and
		// onServiceConnected then refreshes.
		bindService(new Intent(this, DownloadService.class), mDownloadConnection, 0);
		bindService(new Intent(this, UploadService.class), mUploadConnection, 0);
		// Shows the provider's rows straight away; the running marks arrive with the connection
		// callbacks.
		refresh();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		unbindService(mDownloadConnection);
		unbindService(mUploadConnection);
		// unbindService does not call onServiceDisconnected, so the binders are cleared here so
		// that a paused screen never calls a stale one.
		mDownloadService = null;
		mUploadService = null;
		super.onPause();
	}

	/**
	 * Asks every service that is running to stop; it ends after the current item.
	 */
	protected void stopTransfer() {
		try {
			// Only a value of 1 counts as running. Both calls share one try, so a RemoteException
			// from the download service skips the upload check.
			if (mDownloadService != null && mDownloadService.isRunning() == 1) {
				mDownloadService.stop();
			}
			if (mUploadService != null && mUploadService.isRunning() == 1) {
				mUploadService.stop();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** _id of the row the service is working on, 0 when none. */
	private static long runningID(IServiceInterface service) {
		// A RemoteException is treated like an idle service and gives 0.
		try {
			if (service != null && service.isRunning() == 1) {
				return service.getID();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	protected void refresh() {
		// A new list every time: downloads first, then uploads, each in _id order.
		ArrayList<TransItem> items = new ArrayList<TransItem>();
		readQueue(items, true, ProviderConstants.CONTENT_URI_DOWNLOAD);
		readQueue(items, false, ProviderConstants.CONTENT_URI_UPLOAD);
		// Example: the download service is on _id 7, so the download row with _id 7 shows as
		// running, while an upload row with _id 7 does not, because each row is compared with its
		// own service's id.
		mAdapter.setItems(items, runningID(mDownloadService), runningID(mUploadService));
	}

	/**
	 * A download row shows its cloud title and local folder; an upload row shows the local
	 * file's name and its cloud folder's title. Both tables name these columns alike.
	 */
	private void readQueue(ArrayList<TransItem> items, boolean download, Uri uri) {
		// A null projection returns every column; the upload table is sorted by the same _ID
		// constant.
		Cursor cur = getContentResolver().query(uri, null, null, null, DownloadDBColumns._ID);
		// A null cursor adds no rows from this table; the other table is still read.
		if (cur == null) {
			return;
		}
		try {
			// A missing column throws here, and the finally block still closes the cursor.
			int idColumn = cur.getColumnIndexOrThrow(DownloadDBColumns._ID);
			int titleColumn = cur.getColumnIndexOrThrow(DownloadDBColumns.COLUMN_TITLE);
			int pathColumn = cur.getColumnIndexOrThrow(DownloadDBColumns.COLUMN_FULLPATH);
			int statusColumn = cur.getColumnIndexOrThrow(DownloadDBColumns.COLUMN_STATUS);
			while (cur.moveToNext()) {
				TransItem item = new TransItem();
				item.download = download;
				item.id = cur.getLong(idColumn);
				item.status = cur.getInt(statusColumn);
				if (download) {
					item.name = cur.getString(titleColumn);
					item.target = cur.getString(pathColumn);
				} else {
					// The upload row's full path is the local file; getName keeps what follows the
					// last separator, so "/sdcard/a/b.jpg" shows as "b.jpg".
					item.name = new File(cur.getString(pathColumn)).getName();
					item.target = cur.getString(titleColumn);
				}
				items.add(item);
			}
		} finally {
			cur.close();
		}
	}

	/** The status in words; a pending row that a service names is the one in progress. */
	protected String statusText(int status, boolean running) {
		// The running check comes first, so it overrides whatever status is stored.
		if (running) {
			return getString(R.string.status_running);
		} else if (status == ProviderConstants.STATUS_NONE) {
			return getString(R.string.status_waiting);
		} else if (status == ProviderConstants.STATUS_SUCCESS) {
			return getString(R.string.status_done);
		} else if (status == ProviderConstants.STATUS_SKIP) {
			return getString(R.string.status_skipped);
		} else if (status == SkyDriveReurn.STATUS_ERROR_CANCEL) {
			return getString(R.string.status_cancelled);
		}
		// Any other code is passed into the failed text as a format argument, so the user sees the
		// number.
		return getString(R.string.status_failed, status);
	}

	private class TransAdapter extends BaseAdapter {
		private ArrayList<TransItem> mItems = new ArrayList<TransItem>();
		private long mDownloadID;
		private long mUploadID;

		void setItems(ArrayList<TransItem> items, long downloadID, long uploadID) {
			// Takes refresh's new list as it is, replacing the old one wholesale.
			mItems = items;
			mDownloadID = downloadID;
			mUploadID = uploadID;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable across refreshes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Inflates only when no view is recycled; reused views have both texts overwritten
			// below.
			if (view == null) {
				view = LayoutInflater.from(TransStatusActivity.this).inflate(R.layout.trans_item, parent, false);
			}
			TransItem item = mItems.get(position);
			// An idle service reports 0, which matches only a row whose _id is 0.
			boolean running = item.id == (item.download ? mDownloadID : mUploadID);
			String mode = getString(item.download ? R.string.download : R.string.upload);
			((TextView) view.findViewById(R.id.trans_name)).setText(item.name);
			((TextView) view.findViewById(R.id.trans_status)).setText(
					getString(R.string.trans_row_status, mode, statusText(item.status, running), item.target));
			return view;
		}
	}
}
