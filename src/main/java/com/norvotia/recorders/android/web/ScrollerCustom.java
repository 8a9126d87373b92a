package com.norvotia.recorders.android.web;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scroll durations are multiplied by a factor, so that CustomViewPager can page
 * slower or faster than ViewPager does.
 */
public class ScrollerCustom extends Scroller {

	private double mScrollFactor = 1;

	public ScrollerCustom(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setScrollDurationFactor(double scrollFactor) {
		mScrollFactor = scrollFactor;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollFactor));
	}
}
