/*
 * Modal prompt asking whether a download should replace an existing local file. Ticking the
 * checkbox turns either button into its "all" variant. Each button stores a code from 1 to 4 and
 * dismisses the dialog, and the owner reads the code with getSelectValue from its dismiss
 * listener. setFileName fills in the clashing name before each show.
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

public class DuplicateDialog extends Dialog
{
    /**
     * Codes read by DownloadAsyncTask; this dialog itself stores only 0 through 4, and 5 serves
     * the owner as its waiting sentinel.
     */
    public static int DOWNLOAD_CANCEL               = 0;
    public static int DOWNLOAD_COPY_N_REPLACE        = 1;
    public static int DOWNLOAD_DONT_COPY            = 2;
    public static int DOWNLOAD_COPY_ALL             = 3;
    public static int DOWNLOAD_DONT_COPY_ALL        = 4;
    public static int DOWNLOAD_DUPLICATE_DISPLAY    = 5;

    /**
     * Not reset between shows; it follows the checkbox, whose ticked state stays in the view.
     */
    protected boolean mDoThisForAll = false;
    /**
     * Starts at DOWNLOAD_CANCEL and is never reset, so a reused dialog that closes without a
     * button press reports the last press, or 0.
     */
    private int mCheckOverwrite = DOWNLOAD_CANCEL;

	private TextView mFileName;

    public DuplicateDialog(Context context, int titleResId, boolean bCancel, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, bCancel, cancelListener);

        this.setTitle(titleResId);
        setContentView(R.layout.duplication);

        
        CheckBox dothisforall = (CheckBox) findViewById(R.id.check_dothisforall);
        dothisforall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mDoThisForAll = isChecked;
			}
		});

        Button copynreplace = (Button) findViewById(R.id.cloud_copynreplace);
        copynreplace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickOverwirte();
			}
		});
        
        // The "don't copy" button goes through onClickCancel, which stores the DONT_COPY codes,
        // not DOWNLOAD_CANCEL.
        Button dontcopy = (Button) findViewById(R.id.cloud_dontcopy);
        dontcopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickCancel();
			}
		});
        
        mFileName = (TextView) findViewById(R.id.duplication_name);
    }

    protected void onClickCancel()
    {
        if(mDoThisForAll)
        {
            mCheckOverwrite = DOWNLOAD_DONT_COPY_ALL;
        }
        else
        {
            mCheckOverwrite = DOWNLOAD_DONT_COPY;
        }
        dismiss();
    }

    protected void onClickOverwirte()
    {
        if(mDoThisForAll)
        {
            mCheckOverwrite = DOWNLOAD_COPY_ALL;
        }
        else
        {
            mCheckOverwrite = DOWNLOAD_COPY_N_REPLACE;
        }
        dismiss();
    }

    public int getSelectValue()
    {
        return mCheckOverwrite;
    }
    
    public void setFileName(String filename)
    {
    	if(mFileName != null)
    		mFileName.setText(filename);
    }
}
