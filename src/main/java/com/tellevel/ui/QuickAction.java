/*
 * The constructor builds the content once: a LinearLayout track inside a scrolling root, set in a
 * focusable PopupWindow. addActionItem appends one TextView per item to the track. show() measures
 * the root, asks getPosition where to put it and shows the window there. A subclass can change the
 * orientation, the root and getPosition.
 */
package com.tellevel.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup row of action items at an anchor view: above it when there is room, else below it.
 * Tapping an item runs the item's listener; the popup stays until dismiss() or a touch outside.
 */
public class QuickAction {
	protected final View mAnchor;
	protected final Context mContext;
	protected final PopupWindow mWindow;
	protected final FrameLayout mRoot;
	protected final LinearLayout mTrack;
	private int mAnimStyle = 0;

	public QuickAction(View anchor) {
		this(anchor, LinearLayout.HORIZONTAL, new HorizontalScrollView(anchor.getContext()));
	}

	protected QuickAction(View anchor, int orientation, FrameLayout root) {
		mAnchor = anchor;
		mContext = anchor.getContext();
		mTrack = new LinearLayout(mContext);
		mTrack.setOrientation(orientation);
		mRoot = root;
		mRoot.setBackgroundColor(0xEE303030);
		mRoot.addView(mTrack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mWindow = new PopupWindow(mContext);
		// A background lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Being focusable lets the popup take key events such as Back, which dismisses it.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	public void addActionItem(final ActionItem action) {
		TextView view = new TextView(mContext);
		view.setText(action.getTitle());
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setPadding(12, 8, 12, 8);
		view.setCompoundDrawablePadding(4);
		// A horizontal row puts the icon above the text. A vertical list puts it on the left and
		// centres the text vertically.
		if (mTrack.getOrientation() == LinearLayout.HORIZONTAL) {
			view.setCompoundDrawablesWithIntrinsicBounds(null, action.getIcon(), null, null);
		} else {
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		}
		view.setBackgroundResource(android.R.drawable.list_selector_background);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The title and icon are copied when the item is added, but the listener is read
				// at tap time, so one set afterwards still takes effect. A null listener makes the
				// tap do nothing.
				if (action.getListener() != null) {
					action.getListener().onClick(v);
				}
			}
		});
		mTrack.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 0 shows the popup without animation; any other value uses the platform's dialog animation.
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void show() {
		int[] location = new int[2];
		// These are screen coordinates, matching showAtLocation with NO_GRAVITY, which puts the
		// window's top-left corner at the given point.
		mAnchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1]
				+ mAnchor.getHeight());
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// AT_MOST with the screen's size lets the root take its natural size but no more than the
		// screen, and getPosition needs that size to place it.
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
		int[] pos = getPosition(anchorRect, mRoot.getMeasuredWidth(), mRoot.getMeasuredHeight(), dm.widthPixels,
				dm.heightPixels);
		mWindow.setAnimationStyle(mAnimStyle == 0 ? 0 : android.R.style.Animation_Dialog);
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, pos[0], pos[1]);
	}

	/**
	 * Centred on the anchor and kept on the screen; above the anchor when it fits there.
	 */
	protected int[] getPosition(Rect anchor, int width, int height, int screenWidth, int screenHeight) {
		// Example: on a 480 screen, a 300-wide popup for an anchor centred at x 100 gives 100 -
		// 150 = -50, clamped to 0. An anchor centred at 450 gives 300, clamped to 480 - 300 = 180.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, screenWidth - width));
		// The popup goes above when the space over the anchor's top holds its whole height.
		// Otherwise it starts at the anchor's bottom edge, with no further clamp.
		int y = (anchor.top >= height) ? anchor.top - height : anchor.bottom;
		return new int[] { x, y };
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
