/*
 * Builds its content from the oneline_progress layout with no window title. It shows the title
 * text resID in download_title, a message line, and a bar whose maximum is the item count. The
 * caller moves it on the UI thread with setProgress and setMessage while the work runs.
 */
package com.tellevel.skydrivebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog with one bar counting items, the single-line twin of TransferDialog.
 */
public class OneLineDialog extends Dialog {
	private TextView mDisplayMsg;
	private ProgressBar mProgress;

	/**
	 * size is the bar's maximum, the number of items; resID is the title's string resource.
	 */
	public OneLineDialog(Context context, int resID, int size, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		// requestWindowFeature has to come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oneline_progress);

		TextView title = (TextView)findViewById(R.id.download_title);
		title.setText(resID);

		mDisplayMsg = (TextView)findViewById(R.id.message);
		mProgress = (ProgressBar)findViewById(R.id.scan_progress);

		mProgress.setMax(size);
		mProgress.setProgress(0);
	}

	public void setProgressMax(Long max) {
		// The Long is narrowed with intValue(), which keeps only its low 32 bits.
		if(mProgress != null) mProgress.setMax(max.intValue());
	}

	/**
	 * current is the absolute position on the bar, not a delta.
	 */
	public void setProgress(int current) {
		if(mProgress != null) mProgress.setProgress(current);
	}

	public void setMessage(String msg) {
		if(mDisplayMsg != null) mDisplayMsg.setText(msg);
	}
}
