/*
 * An Android adapter that keeps a linked list of SkyDrive item records and shows each one as a
 * list row or a grid cell with its name, date, size and icon. It also tracks which positions are
 * selected. Items are added one at a time, cleared together with the selection, or re-sorted with
 * the inner comparator, which puts directories ahead of files in every mode. Selection is keyed by
 * position, so clear and setSortBy both drop it rather than let indices point at items that have
 * moved. setViewMode only affects views inflated after it is called; file icons come from bitmaps
 * decoded once or from a thumbnail download.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.ImageDownloader;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class SkyDriveAdapter extends BaseAdapter{
	private final static String TAG = SkyDriveAdapter.class.getSimpleName();
	private Context 	mContext;
	private LayoutInflater mInflater;
	private Locale mLocale;
    private int mdateFormatFlags;
    private Bitmap mdefaultIcon = null;
    private Bitmap mdefaultDocIcon = null;
    private Bitmap mdefaultXclIcon = null;
    private Bitmap mdefaultPptIcon = null;
    private Bitmap mdefaultNotetIcon = null;
    private Bitmap mdefaultPdfIcon = null;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	private boolean mIsList;
	private LinkedList<SkyDriveItemInfo> mFeedItems = new LinkedList<SkyDriveItemInfo>();
	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
	/**
	 * The comparator treats any value other than 1 to 5 as name ascending, so 7 sorts the same as
	 * 0.
	 */
	private int mSort = 0; /*0:name ascending 1:name descending 2:modify date ascending 3:modify date descending 4:size ascending 5:size descending*/
	
	/**
	 * Decodes the default file-type bitmaps once so getView can reuse them; the date flags give a
	 * numeric date with 24-hour time.
	 */
	SkyDriveAdapter(Context context){
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocale = mContext.getResources().getConfiguration().locale;
        mdateFormatFlags =  DateUtils.FORMAT_SHOW_DATE | 
		DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_NUMERIC_DATE;
        mdefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file);
        mdefaultDocIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_word);
        mdefaultXclIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_excel);
        mdefaultPptIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_powerpoint);
        mdefaultNotetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_onenote);
        mdefaultPdfIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_file_pdf);
	}
	
	/**
	 * Returns the adapter's own list, so changes made through it show up in getView.
	 */
	public LinkedList<SkyDriveItemInfo> getFeed()
	{
		return mFeedItems;
	}	
	
	/**
	 * Appends under the list's lock, then notifies so the attached view redraws.
	 */
	public void addItem(SkyDriveItemInfo item)
	{
		synchronized(mFeedItems) {
			mFeedItems.add(item);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Empties items and selection under one lock but does not notify, so the view refreshes only
	 * on a later notify or addItem.
	 */
	public void clear()
	{
		if(mFeedItems != null){
			synchronized(mFeedItems){
				mFeedItems.clear(); 
				mSelection.clear();
			}
		}
	}
	/**
	 * A negative sortOrder keeps the current mode and just re-sorts with it; selection is cleared
	 * because positions change.
	 */
	public void setSortBy(int sortOrder){
		if(sortOrder >= 0)
			mSort = sortOrder;
		IgnoreCaseComparator cc = new IgnoreCaseComparator(mSort);
		synchronized(mFeedItems){
			Collections.sort(mFeedItems, cc);    
			mSelection.clear();
		}
	}
	public int getSortBy(){
		return mSort;
	}	
	/**
	 * Holds a row's child views in the view's tag so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
        TextView text;//file name  	
        ImageView icon;
        TextView size;
        TextView date;
    }
	/**
	 * findViewById returns null for ids the inflated layout lacks; getView checks size and date
	 * for null before using them.
	 */
	private ViewHolder newHolderAndSetView(View convertView){
        ViewHolder vh = new ViewHolder();
        vh.text = (TextView) convertView.findViewById(R.id.text);  
        vh.icon = (ImageView) convertView.findViewById(R.id.icon);
        vh.size = (TextView) convertView.findViewById(R.id.desc_size);
        vh.date = (TextView) convertView.findViewById(R.id.desc_date);
        convertView.setTag(vh);        
        return vh;
	}
	
	@Override
	public int getCount() {
		return mFeedItems != null ? mFeedItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mFeedItems != null && position < mFeedItems.size()) ?
				mFeedItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id changes after a sort.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean bNormalRow = false;
        ViewHolder vh;
        SkyDriveItemInfo item = null;
        // The bounds check leaves item null for a position past the end instead of throwing.
        if (position < mFeedItems.size()) {        	
        	synchronized(mFeedItems){
        		item = mFeedItems.get(position);
			}
        }       
        
        // With no item, the passed view is returned with no data bound to it.
        if (item == null) {
            vh = newHolderAndSetView(convertView);
        } else {
        	int layoutResId = R.layout.list_item;
        	if(mIsList == false){
        		layoutResId = R.layout.grid_item;
        	}
            if (convertView == null) {
                convertView = mInflater.inflate(layoutResId, null);
                vh = newHolderAndSetView(convertView);
            } else {
                // A recycled view that carries no holder tag is replaced by a fresh inflation of
                // the current layout.
                vh = (ViewHolder) convertView.getTag();
                if(vh == null){
                	convertView = mInflater.inflate(layoutResId, null);
                	vh = newHolderAndSetView(convertView);
                }
            }

            bNormalRow = true;
        }

        if (bNormalRow && item != null && position < mFeedItems.size()) {
        	// Selected rows show their title in yellow, and all others in white-gray.
        	boolean bSelect = isSelect(position);
        	vh.text.setText(item.title);
        	if(bSelect){
        		vh.text.setTextColor(mContext.getResources().getColor(R.color.text_yellow));
        	}
        	else{
        		vh.text.setTextColor(mContext.getResources().getColor(R.color.text_whitegray));        		
        	}
         	if(vh.date != null)
        		vh.date.setText(DateUtils.formatDateTime(mContext, item.updated, mdateFormatFlags));            
        	// Directories use the folder icon and show size as a plain number through
        	// number_format, not as a byte size.
        	if(item.isDirectory()){
        		vh.icon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_folder));
        		vh.icon.setScaleType(ImageView.ScaleType.CENTER);
        		if(vh.size != null){
        			vh.size.setVisibility(View.VISIBLE);
        			vh.size.setText(String.format(mContext.getString(R.string.number_format), item.size));
        		}
        	}
        	else{
        		// The type string is checked first (photo, video, audio, notebook), then the
        		// filetype constants, then the generic icon; for example, an item with another
        		// type and FILE_TYPE_PDF gets the PDF icon.
        		Bitmap defaultIcon = null;
        		vh.icon.setScaleType(ImageView.ScaleType.CENTER);
	       		if("photo".equals(item.type)){
	       			defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_photo);
	       		}else if("video".equals(item.type)){
	       			defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_video);
	       		}else if("audio".equals(item.type)){
	       			defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_music);
	       		}else if("notebook".equals(item.type)){
	       			defaultIcon = mdefaultNotetIcon;
	       		}else if(item.filetype == SkyDriveManager.FILE_TYPE_WORD){
	       			defaultIcon = mdefaultDocIcon;
	       		}else if(item.filetype == SkyDriveManager.FILE_TYPE_EXCEL){
	       			defaultIcon = mdefaultXclIcon;
	       		}else if(item.filetype == SkyDriveManager.FILE_TYPE_PPT){
	       			defaultIcon = mdefaultPptIcon;
	       		}else if(item.filetype == SkyDriveManager.FILE_TYPE_PDF){
	       			defaultIcon = mdefaultPdfIcon;
	       		}else{
	       			defaultIcon = mdefaultIcon;
	       		}
	       		// The chosen default icon is passed to the downloader along with the thumbnail
	       		// address.
	       		if(item.thumb != null){
		       		imageDownloader.download(mContext, item.thumb, vh.icon, defaultIcon);
	       		}else{
	       			vh.icon.setImageBitmap(defaultIcon);
	       		}		
	       		// File sizes appear in byte units only in list mode; in grid mode the size view is
	       		// hidden.
	       		if(mIsList && vh.size != null){
	       			vh.size.setVisibility(View.VISIBLE);
	       			vh.size.setText(Formatter.formatFileSize(mContext, item.size));
	       		}else if(vh.size != null){
	       			vh.size.setVisibility(View.GONE);
	       		}
        	}
        }

        return convertView;
	}
	
	/**
	 * Selecting stores true for every index from 0 to size-1; deselecting empties the map, so
	 * getSelection then returns an empty set.
	 */
	public void selectAll(boolean bSelect){
		if(mSelection != null){
			if(bSelect == true){
				for(int i= 0; i<mFeedItems.size(); i++)
					mSelection.put(i, bSelect);
			}else{
				mSelection.clear();
			}
		}
	}
	/**
	 * Deselecting removes the key instead of storing false, so the map's keys are exactly the
	 * selected positions.
	 */
	public void setSelect(int nIdex, boolean bSelect){
		if(mSelection != null){
			if(bSelect == true){
				mSelection.put(nIdex, bSelect);
			}else{
				mSelection.remove(nIdex);
			}			
		}		
	}
	public boolean isSelect(int nIndex){
		if(mSelection != null && mSelection.containsKey(nIndex)){
			return mSelection.get(nIndex);
		}else
			return false;
	}
	/**
	 * Returns the map's live key set, which later select and clear calls change.
	 */
	public Set<Integer> getSelection(){
		return mSelection != null ? mSelection.keySet() : null;
	}
	public void setViewMode(boolean bIsList){
		mIsList = bIsList;
	}
	/**
	 * Every mode first orders directories before files, then compares by title, update time or
	 * size.
	 */
	class IgnoreCaseComparator implements Comparator<SkyDriveItemInfo> {
		private int mSort  = 0;
		public IgnoreCaseComparator(int sort)
		{
			if(sort >= 0)
				mSort = sort;
		}

		@Override
		public int compare(SkyDriveItemInfo object1, SkyDriveItemInfo object2) {
			// Sort directories first
			if (object1.isDirectory() && !object2.isDirectory())
				return -1;
			if (!object1.isDirectory() && object2.isDirectory())
				return 1;

			// Sort the rest by the chosen order
			Collator collator;
			// The locale is the one read from resources in the constructor, and titles are
			// lowercased before collation, so case does not affect order.
			if(mLocale != null)
				collator = Collator.getInstance(mLocale);
			else
				collator = Collator.getInstance();
			if(mSort == 1){
				return collator.compare(object2.title.toLowerCase(), object1.title.toLowerCase());
			}else if(mSort == 2){
				// With updated values 100 and 200, object1 is older, object2.updated >
				// object1.updated yields -1, and object1 sorts first.
				return ((object2.updated < object1.updated) ? 1 :(object2.updated > object1.updated)? -1 : 0); //older first
			}else if(mSort == 3){
				return ((object1.updated < object2.updated) ? 1 :(object1.updated > object2.updated)? -1 : 0); //newer first
		    }else if(mSort == 4){
				// Equal sizes return 0, so the sort keeps those items in their current relative
				// order.
				return ((object2.size < object1.size) ? 1 :(object2.size > object1.size)? -1 : 0); //smaller first
			}else if(mSort == 5){
				return ((object1.size < object2.size) ? 1 :(object1.size > object2.size)? -1 : 0); //larger first
			}else{
				// Mode 0 and any unrecognized mode use locale-aware ascending title order.
				return collator.compare(object1.title.toLowerCase(), object2.title.toLowerCase());
			}
		}
	}


}
