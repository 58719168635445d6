/*
 * Uses a vertical track in a ScrollView and overrides getPosition to place it beside the anchor.
 * Capping the window's height there is what makes a long list scroll inside the ScrollView.
 */
package com.tellevel.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A popup list of action items beside the anchor: to its left when the anchor is in the right half
 * of the screen, else to its right, from the anchor's top down, kept on the screen and below the
 * status bar. A list taller than the room there scrolls.
 */
public class QuickActionVertical extends QuickAction {
	private int mStatusBarHeight;

	public QuickActionVertical(View anchor, int statusBarHeight) {
		super(anchor, LinearLayout.VERTICAL, new ScrollView(anchor.getContext()));
		mStatusBarHeight = statusBarHeight;
	}

	@Override
	protected int[] getPosition(Rect anchor, int width, int height, int screenWidth, int screenHeight) {
		// Example: a 200-wide list for an anchor centred at 400 on a 480 screen goes to the
		// anchor's left, at x = anchor.left - 200.
		int x = (anchor.centerX() > screenWidth / 2) ? anchor.left - width : anchor.right;
		x = Math.max(0, Math.min(x, screenWidth - width));
		int room = screenHeight - mStatusBarHeight;
		if (height > room) {
			height = room;
			mWindow.setHeight(room);
		}
		// The list's top is aligned with the anchor's top, raised if the list would pass the
		// screen's bottom, but never above the status bar.
		int y = Math.min(anchor.top, screenHeight - height);
		y = Math.max(y, mStatusBarHeight);
		return new int[] { x, y };
	}
}
