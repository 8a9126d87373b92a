/*
 * A web view that reports when the user scrolls near the end of its content. On each scroll change
 * it compares the scaled content height with the bottom edge of the visible area and calls the
 * registered listener when the gap is at most the minimum distance.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class ParticipantAgreementWebView extends WebView 
{
	private int mMinDistance = 0;
	public OnBottomReachedListener mOnBottomReachedListener = null;
	
	public interface OnBottomReachedListener 
	{
	    void onBottomReached(View v);
	}
	
	public ParticipantAgreementWebView(Context context) 
	{
		super(context);
	}
	
	public ParticipantAgreementWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public ParticipantAgreementWebView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnBottomReachedListener(OnBottomReachedListener listener) 
	{
		mOnBottomReachedListener = listener;
	}
	
	public void setMinDistance(int distance) 
	{
		mMinDistance = distance;
	}
	
	  @Override
	  protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	  {
	    if (mOnBottomReachedListener != null) 
	    {
	      // Example: content height 1000 at scale 1.5 gives 1500; with a measured height of 800
	      // and scrollY 690 the gap is 10, which passes a distance of 20.
	      if ((int) Math.floor(getContentHeight() * getScale()) - (getMeasuredHeight() + getScrollY()) <= mMinDistance) 
	      {
	        mOnBottomReachedListener.onBottomReached(this);
	      }
	    }
	    super.onScrollChanged(l, t, oldl, oldt);
	  }
}
