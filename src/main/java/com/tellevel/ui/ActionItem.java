/*
 * A plain holder that QuickAction reads when it adds the item: the title becomes the text, the
 * icon is drawn above or beside it, and the listener runs on a tap. Any of them may be left null.
 */
package com.tellevel.ui;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

/**
 * One entry of a QuickAction or QuickActionVertical popup: a title, an icon and what a tap does.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private OnClickListener mListener;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setOnClickListener(OnClickListener listener) {
		mListener = listener;
	}

	public OnClickListener getListener() {
		return mListener;
	}
}
