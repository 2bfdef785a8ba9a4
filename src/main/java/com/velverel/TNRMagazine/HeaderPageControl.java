/*
 * Horizontal row of page-indicator images, where one child shows the active drawable and the rest
 * show the inactive one.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HeaderPageControl extends LinearLayout {
	
	private int activeIndex = -1;
	
	public HeaderPageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setSize(int size) {
		// Caps the dots at 10, so setSize(25) builds ten children.
		int _size = Math.min(size, 10);
		removeAllViews();
		activeIndex = -1;
		for (int  i = 0 ; i < _size ; i++) {
			ImageView img = new ImageView(getContext());
			img.setImageResource(R.drawable.page_control_inactive);
			img.setPadding(0, 0, 10, 0);
			addView(img, i);
		}
		if (_size > 0)
			setSelected(0);
	}

	public void setSelected(int index) {
		// activeIndex is -1 right after setSize clears the views, so there is no previous dot to
		// reset.
		if (activeIndex != -1)
			((ImageView)this.getChildAt(activeIndex)).setImageResource(R.drawable.page_control_inactive);
		((ImageView)this.getChildAt(index)).setImageResource(R.drawable.page_control_active);
		activeIndex = index;
	}
	
}
