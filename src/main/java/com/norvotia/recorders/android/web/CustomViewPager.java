/*
 * A ViewPager whose touch handling can be switched off, and whose internal scroller is swapped by
 * reflection for a ScrollerCustom so callers can scale the page-scroll duration. The allowSwipe
 * attribute or setAllowSwipe controls the touch switch, and both constructors call init to install
 * the scroller.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
	
	private ScrollerCustom mScrollerCustom = null;
	boolean mAllowSwipe = true;
	
    public CustomViewPager(Context context) {
        super(context);
        init();
    }

    /**
     * Reads the allowSwipe attribute for the CustomViewPager.
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomViewPager, 0, 0);
        try {
            // Swiping stays on when the attribute is absent.
            mAllowSwipe = typedArray.getBoolean(R.styleable.CustomViewPager_allowSwipe, true);
        } finally {
            if (typedArray != null) typedArray.recycle();
        }
        
        init();
    }

    public void setAllowSwipe(boolean allowSwipe) {
        mAllowSwipe = allowSwipe;
    }
    
    public boolean getAllowSwipe() {
    	return mAllowSwipe;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off this returns false without calling super, so the pager neither consumes
        // nor intercepts touches, and gestures do not move pages.
        return mAllowSwipe && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mAllowSwipe && super.onInterceptTouchEvent(event);
    }
    
    /**
     * Override the Scroller instance with our own class so we can change the
     * duration
     */
    private void init() {
        try {
            Field scroller;
            // Reads ViewPager's private scroller field and its interpolator; sInterpolator is
            // static, so it is read with a null target. If a field is missing or inaccessible, the
            // error is logged and the default scroller stays.
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator;
            interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            mScrollerCustom = new ScrollerCustom(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScrollerCustom);
        } catch (IllegalAccessException e) {
        	Utils.log(Utils.LogLevel.ERROR, "Unable to initialize the custom ViewPager - IllegalAccessException", e);
        } catch (NoSuchFieldException e) {
        	Utils.log(Utils.LogLevel.ERROR, "Unable to initialize the custom ViewPager - NoSuchFieldException", e);
        }
    }
    
    /**
     * Set the factor by which the duration will change
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Forwards to the scroller that init installed.
        mScrollerCustom.setScrollDurationFactor(scrollFactor);
    }
    
}
