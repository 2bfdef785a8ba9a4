/*
 * Pager over an edition's pages that stops swiping while the current page is zoomed. podeVirar
 * finds the current page's view by its id and lets touch interception and handling go through only
 * when that view is not a TouchImageView or says it can scroll. next and previous move by one
 * item.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The viewer's pager: a zoomed page pans instead of flipping, so a swipe turns the page only when
 * the current TouchImageView says it can scroll.
 */
public class CustomViewPager extends ViewPager {

	public Pagina currentPage;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean podeVirar() {
		// With no current page, or no view carrying its id, the swipe goes through.
		View v = currentPage == null ? null : findViewById(currentPage.id);
		return !(v instanceof TouchImageView) || ((TouchImageView) v).canScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Refusing interception leaves the touch to the page view, so it can pan.
		return podeVirar() && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return podeVirar() && super.onTouchEvent(ev);
	}

	public void next() {
		setCurrentItem(getCurrentItem() + 1);
	}

	public void previous() {
		setCurrentItem(getCurrentItem() - 1);
	}
}
