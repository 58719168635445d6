/*
 * Backs the local pane: setFolder lists one folder into mFiles and sorts it with
 * IgnoreCaseComparator, and getView draws each file with an icon from getIcon and a size from
 * getSize. Selection is a map of positions, so anything that reorders or shortens the rows must
 * clear or trim it, as setFolder and setSortBy do. The list or grid layout is chosen only when a
 * row is inflated, from mIsList.
 */
package com.tellevel.skydrivebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveUtil;

import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

/**
 * The local pane's adapter: the files of one device folder, rendered as list or grid items like
 * SkyDriveAdapter renders cloud items. Selection state is keyed by row position, not by file.
 */
public class FileListAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private Locale mLocale;
	/**
	 * A numeric date plus the time in 24-hour form.
	 */
	private int mdateFormatFlags;
	private boolean mIsList = true;
	/**
	 * Null until a folder is listed; stays null after an unreadable first path.
	 */
	private String mCurrentFolder = null;
	private LinkedList<File> mFiles = new LinkedList<File>();
	/**
	 * Maps position to true for each selected row; unselecting removes the key.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
	private int mSort = 0; /* the orders of SkyDriveAdapter: 0 name, 1 name descending, 2 older first, 3 newer first, 4 smaller first, 5 larger first */

	public FileListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocale = mContext.getResources().getConfiguration().locale;
		mdateFormatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR
				| DateUtils.FORMAT_NUMERIC_DATE;
	}

	/**
	 * Lists path in the given order; a negative order keeps the current one. A folder that cannot
	 * be listed leaves the current folder shown (the path is only taken when nothing is shown yet).
	 * bKeepSelection keeps the selected positions that still exist, else the selection is cleared.
	 */
	public void setFolder(String path, int sortOrder, boolean bKeepSelection) {
		if (sortOrder >= 0) {
			// The order is stored even if the listing below fails; it then applies at the next
			// listing or sort.
			mSort = sortOrder;
		}
		File[] files = null;
		if (path != null) {
			// listFiles gives null for a path that is not a readable folder.
			files = new File(path).listFiles();
		}
		if (files == null) {
			if (mCurrentFolder != null) {
				return;
			}
			// Nothing is shown yet, so an empty list is used and the path, even null, is taken.
			files = new File[0];
		}
		mCurrentFolder = path;
		mFiles.clear();
		Collections.addAll(mFiles, files);
		Collections.sort(mFiles, new IgnoreCaseComparator(mSort));
		if (bKeepSelection) {
			Iterator<Integer> it = mSelection.keySet().iterator();
			// Drops positions past the new end: going from 10 rows to 6 removes positions 6 to 9.
			// The kept positions may now point at different files.
			while (it.hasNext()) {
				if (it.next() >= mFiles.size()) {
					it.remove();
				}
			}
		} else {
			mSelection.clear();
		}
		notifyDataSetChanged();
	}

	public String getCurrentFolder() {
		return mCurrentFolder;
	}

	/**
	 * A negative order keeps the current one and just re-sorts. The selection is cleared, since
	 * the rows move. The caller refreshes the view.
	 */
	public void setSortBy(int sortOrder) {
		if (sortOrder >= 0) {
			mSort = sortOrder;
		}
		Collections.sort(mFiles, new IgnoreCaseComparator(mSort));
		// No notifyDataSetChanged here; the caller refreshes the view.
		mSelection.clear();
	}

	public void setViewMode(boolean bIsList) {
		mIsList = bIsList;
	}

	public void selectAll(boolean bSelect) {
		if (bSelect) {
			// Marks positions 0 to size minus 1.
			for (int i = 0; i < mFiles.size(); i++) {
				mSelection.put(i, true);
			}
		} else {
			mSelection.clear();
		}
	}

	public void setSelect(int nIndex, boolean bSelect) {
		if (bSelect) {
			mSelection.put(nIndex, true);
		} else {
			mSelection.remove(nIndex);
		}
	}

	public boolean isSelect(int nIndex) {
		return mSelection.containsKey(nIndex);
	}

	/**
	 * The map's live key set of selected positions.
	 */
	public Set<Integer> getSelection() {
		// Removing from this set unselects; changing the selection while iterating it makes
		// HashMap's iterator throw ConcurrentModificationException.
		return mSelection.keySet();
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing; getView indexes mFiles directly.
		return (position >= 0 && position < mFiles.size()) ? mFiles.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView text;
		ImageView icon;
		TextView size;
		TextView date;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView != null) {
			// A recycled view without this adapter's holder tag is replaced by a fresh inflation.
			vh = (ViewHolder) convertView.getTag();
		}
		if (vh == null) {
			// Inflated without a parent, so the layout root's XML layout params are not applied.
			convertView = mInflater.inflate(mIsList ? R.layout.list_item : R.layout.grid_item, null);
			vh = new ViewHolder();
			vh.text = (TextView) convertView.findViewById(R.id.text);
			vh.icon = (ImageView) convertView.findViewById(R.id.icon);
			vh.size = (TextView) convertView.findViewById(R.id.desc_size);
			vh.date = (TextView) convertView.findViewById(R.id.desc_date);
			convertView.setTag(vh);
		}
		File file = mFiles.get(position);
		vh.text.setText(file.getName());
		vh.text.setTextColor(mContext.getResources().getColor(
				isSelect(position) ? R.color.text_yellow : R.color.text_whitegray));
		if (vh.date != null) {
			vh.date.setText(DateUtils.formatDateTime(mContext, file.lastModified(), mdateFormatFlags));
		}
		vh.icon.setScaleType(ImageView.ScaleType.CENTER);
		// The icon resource is decoded again on every getView call.
		vh.icon.setImageBitmap(getIcon(file));
		if (vh.size != null) {
			// Folders show their entry count in both modes; files show a byte size only in list
			// mode.
			if (file.isDirectory()) {
				vh.size.setVisibility(View.VISIBLE);
				vh.size.setText(String.format(mContext.getString(R.string.number_format), getSize(file)));
			} else if (mIsList) {
				vh.size.setVisibility(View.VISIBLE);
				vh.size.setText(Formatter.formatFileSize(mContext, file.length()));
			} else {
				vh.size.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Folders, then media by MIME type, then the document kinds of SkyDriveUtil.
	 */
	private Bitmap getIcon(File file) {
		int resId = R.drawable.ic_file;
		if (file.isDirectory()) {
			resId = R.drawable.ic_folder;
		} else {
			String name = file.getName();
			String mime = null;
			int dot = name.lastIndexOf('.');
			// The extension after the last dot, lower-cased: "Photo.JPG" gives "jpg", which maps
			// to image/jpeg and ic_photo. A name without a dot keeps mime null.
			if (dot >= 0) {
				mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
			}
			if (mime != null && mime.startsWith("image/")) {
				resId = R.drawable.ic_photo;
			} else if (mime != null && mime.startsWith("video/")) {
				resId = R.drawable.ic_video;
			} else if (mime != null && mime.startsWith("audio/")) {
				resId = R.drawable.ic_music;
			} else {
				// Kinds not listed here keep ic_file.
				switch (SkyDriveUtil.acceptWebViewFileType(name)) {
				case SkyDriveManager.FILE_TYPE_WORD:
					resId = R.drawable.ic_file_word;
					break;
				case SkyDriveManager.FILE_TYPE_ONENOTE:
					resId = R.drawable.ic_file_onenote;
					break;
				case SkyDriveManager.FILE_TYPE_PPT:
					resId = R.drawable.ic_file_powerpoint;
					break;
				case SkyDriveManager.FILE_TYPE_EXCEL:
					resId = R.drawable.ic_file_excel;
					break;
				case SkyDriveManager.FILE_TYPE_PDF:
					resId = R.drawable.ic_file_pdf;
					break;
				}
			}
		}
		return BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	/**
	 * Like SkyDriveItemInfo.size: the number of entries for a folder, bytes for a file.
	 */
	private static long getSize(File file) {
		if (file.isDirectory()) {
			String[] names = file.list();
			// A folder that cannot be listed counts as 0 entries.
			return names != null ? names.length : 0;
		}
		return file.length();
	}

	/**
	 * Folders always come before files; then the order of mSort, names compared lower-cased with
	 * the locale's Collator.
	 */
	class IgnoreCaseComparator implements Comparator<File> {
		private int mSort;
		private Collator mCollator;

		public IgnoreCaseComparator(int sort) {
			mSort = sort;
			// The locale is captured when the adapter is constructed; without one, the default
			// Collator is used.
			mCollator = (mLocale != null) ? Collator.getInstance(mLocale) : Collator.getInstance();
		}

		@Override
		public int compare(File object1, File object2) {
			boolean dir1 = object1.isDirectory();
			boolean dir2 = object2.isDirectory();
			// Folders come first in every order, the descending ones included.
			if (dir1 && !dir2)
				return -1;
			if (!dir1 && dir2)
				return 1;
			if (mSort == 1) {
				// Descending by swapping the arguments.
				return mCollator.compare(object2.getName().toLowerCase(), object1.getName().toLowerCase());
			} else if (mSort == 2 || mSort == 3) {
				long t1 = object1.lastModified();
				long t2 = object2.lastModified();
				// An explicit three-way compare, because casting the long difference to int could
				// overflow and flip the sign.
				int c = (t1 < t2) ? -1 : (t1 > t2) ? 1 : 0; // older first
				return mSort == 2 ? c : -c;
			} else if (mSort == 4 || mSort == 5) {
				long s1 = getSize(object1);
				long s2 = getSize(object2);
				int c = (s1 < s2) ? -1 : (s1 > s2) ? 1 : 0; // smaller first
				// For folders the size is the entry count, so folders sort by how many entries
				// they hold.
				return mSort == 4 ? c : -c;
			} else {
				// Order 0 and any unknown value fall back to ascending names.
				return mCollator.compare(object1.getName().toLowerCase(), object2.getName().toLowerCase());
			}
		}
	}
}
