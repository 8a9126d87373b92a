package com.norvotia.recorders.android.web;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving to the left slide away as usual; a page leaving to the right stays in place,
 * fading out and shrinking, so that it seems to lie behind the page coming in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		if (position <= -1 || position >= 1) {
			// Off screen
			view.setAlpha(0);
		} else if (position <= 0) {
			// Moving out to the left, or the page in the middle
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else {
			// Moving out to the right: fade, counter the slide and scale down
			view.setAlpha(1 - position);
			view.setTranslationX(view.getWidth() * -position);
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		}
	}
}
