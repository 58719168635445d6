/*
 * Shows a transfer with two bars: the first tracks bytes added up against a total on a 0–1000
 * scale, and the second shows an item index against a count given at construction. Callers set the
 * byte total with setProgressMax before initProgress, which then picks determinate or
 * indeterminate mode, and then report each chunk to setProgress.
 */
package com.tellevel.skydrivebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TransferDialog extends Dialog {
	private TextView mDisplayMsg;
	private ProgressBar mProgress;
	/**
	 * Zero until setProgressMax; while it is zero, the first bar stays indeterminate and
	 * setProgress leaves it unchanged.
	 */
	private long mMax;
	private long mCurrent;
	
	private TextView mDisplayMsg2;
	private ProgressBar mProgress2;

	public TransferDialog(Context context, int resID, int size, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twoline_progress);
		
		TextView title = (TextView)findViewById(R.id.download_title);
		title.setText(resID);
		
		mDisplayMsg = (TextView)findViewById(R.id.message);
		mProgress = (ProgressBar)findViewById(R.id.scan_progress);
		
		mDisplayMsg2 = (TextView)findViewById(R.id.message2);
		mProgress2 = (ProgressBar)findViewById(R.id.scan_progress2);
		
		// A scale of 1000 gives tenths of a percent.
		mProgress.setMax(1000);
		mProgress.setProgress(0);
		
		mProgress2.setMax(size);
		mProgress2.setProgress(0);
		
		mCurrent = 0;
	}
	
	/**
	 * Also resets the running total, so a new transfer starts from zero.
	 */
	public void setProgressMax(Long max){
		mMax = max;
		mCurrent = 0;
	}
	public void initProgress(String msg){
		if(mDisplayMsg != null) {
			mDisplayMsg.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mDisplayMsg.setSingleLine(); // this is required for ellipsize to work
			mDisplayMsg.setSelected(true); // selected state starts the marquee
			mDisplayMsg.setHorizontalFadingEdgeEnabled(true);
			mDisplayMsg.setText(msg);
		}
		if(mMax>0){
			mProgress.setIndeterminate(false);
			mProgress.setMax(1000);
			mProgress.setProgress(0);

		}else {
			mProgress.setProgress(0);
			mProgress.setIndeterminate(true);
		}
	}
	
	public void setMessage(String msg) {
		if(mDisplayMsg != null) mDisplayMsg.setText(msg);
	}
	public void setMessage2(String msg) {
		if(mDisplayMsg2 != null) mDisplayMsg2.setText(msg);
	}
	/**
	 * The argument is an increment, not a position: with mMax 4000, two calls of 1000 give
	 * mCurrent 2000, and 2000*1000/4000 = 500, half the bar.
	 */
	public void setProgress(long current) {
		if(mProgress != null) {
			mCurrent += current;
			if(mMax>0){
				int percent = (int)(mCurrent*1000/mMax);
				mProgress.setProgress(percent);
			}
		}
	}
	public void setProgress2Max(int size){
		if(mProgress2 != null) mProgress2.setMax(size);
	}
	public void setProgress2(int current) {
		if(mProgress2 != null) mProgress2.setProgress(current);
	}
}
