/*
 * Asks whether to skip the item whose transfer failed or to cancel the rest. The constructor wires
 * the checkbox and two buttons; each button stores its choice in mSelect and dismisses. show
 * resets the choice to cancel, so a back-key dismissal reads as cancel. Skip with the box checked
 * means skip all.
 */
package com.tellevel.skydrivebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Asks what to do about an item whose transfer failed: skip it, or cancel the rest. The caller
 * reads the choice through getSelectValue() after dismissal.
 */
public class DialogSkip extends Dialog
{
    /**
     * DOWNLOAD_CANCEL has DuplicateDialog's value, which callers also store on cancel.
     * DUPLICATE_DISPLAY is a sentinel the caller sets while waiting, and this dialog never
     * returns it.
     */
    public static int DOWNLOAD_CANCEL               = 0;
    public static int DOWNLOAD_SKIP                 = 1;
    public static int DOWNLOAD_SKIP_ALL             = 2;
    public static int DOWNLOAD_DUPLICATE_DISPLAY    = 5;

    /**
     * Follows the checkbox and is read only when skip is clicked.
     */
    protected boolean mDoThisForAll = false;
    private int mSelect = DOWNLOAD_CANCEL;

    private TextView mFileName;

    public DialogSkip(Context context, int titleResId, boolean bCancel, DialogInterface.OnCancelListener cancelListener)
    {
        // bCancel and the listener go to Dialog: whether back cancels, and who hears the cancel.
        super(context, bCancel, cancelListener);

        this.setTitle(titleResId);
        setContentView(R.layout.skip);

        CheckBox dothisforall = (CheckBox) findViewById(R.id.check_dothisforall);
        dothisforall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDoThisForAll = isChecked;
			}
		});

        Button skip = (Button) findViewById(R.id.btn_skip);
        skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: box checked and skip gives 2; unchecked gives 1.
				mSelect = mDoThisForAll ? DOWNLOAD_SKIP_ALL : DOWNLOAD_SKIP;
				dismiss();
			}
		});

        Button cancel = (Button) findViewById(R.id.btn_skip_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same value that a back-key dismissal leaves in place.
				mSelect = DOWNLOAD_CANCEL;
				dismiss();
			}
		});

        // May be null if the layout lacks this id; setFileName checks for that.
        mFileName = (TextView) findViewById(R.id.duplication_name);
    }

    /**
     * Each showing starts from cancel, so a dismissal without a click (back) means cancel.
     */
    @Override
    public void show()
    {
        mSelect = DOWNLOAD_CANCEL;
        super.show();
    }

    public int getSelectValue()
    {
        return mSelect;
    }

    public void setFileName(String filename)
    {
        if(mFileName != null)
            mFileName.setText(filename);
    }
}
