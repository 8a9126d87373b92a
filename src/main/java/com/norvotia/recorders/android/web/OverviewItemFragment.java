/*
 * Builds one overview page from its fragment arguments: a title string, a content string and a
 * drawable resource id are read, then bound into the two text views and the image view of an
 * inflated layout.
 */
package com.norvotia.recorders.android.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class OverviewItemFragment extends Fragment
{
	private String mTitle;
	private String mContent;
	private int mImageId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Bundle args = getArguments();
		// Each key is copied only when present, so an absent key leaves the field at its earlier
		// value or default (null text, id 0).
		if (args.get("title") != null) mTitle = (String)args.get("title");
		if (args.get("content") != null) mContent = (String)args.get("content");
		if (args.get("imageId") != null) mImageId = (Integer)args.get("imageId");
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_overview_item, container, false);
		TextView titleTextView = (TextView)rootView.findViewById(R.id.overviewItemTitleTextView);
		titleTextView.setText(mTitle);
		ImageView imageView = (ImageView)rootView.findViewById(R.id.overviewItemImageView);
		imageView.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(mImageId));
		TextView contentTextView = (TextView)rootView.findViewById(R.id.overviewItemContentTextView);
		contentTextView.setText(mContent);
		
		return rootView;
	}

}
