/*
 * Shows a star rating bar with mRange stars and a text showing the chosen value, and returns the
 * rating as the response. init inflates the layout, inserts a CustomRatingBar at the top of
 * ratingLinearLayout, and adds a listener that keeps the text in step with the rating. A rating of
 * 0 counts as no answer: getResponse writes a JSON null body and isResponseReady returns false.
 */
package com.norvotia.recorders.android.web;

import android.app.Service;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Locale;

public class RatingTaskPage extends LinearLayout implements TaskPage {

	CustomRatingBar mCustomRatingBar;
	TextView mRatingTextView;
	
	/**
	 * Number of stars and denominator of the label; 5 unless the constructor is given another
	 * value.
	 */
	int mRange = 5;
	
	public RatingTaskPage(Context context) {
		super(context);
		init(context);
	}
	
	public RatingTaskPage(Context context, int range) {
		super(context);
		mRange = range;
		init(context);
	}
	
	private void init(Context context) {
	    setOrientation(LinearLayout.VERTICAL);
	    
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(R.layout.rating_task_page, this, true);
	    
	    if ( v != null ) {
	    	mCustomRatingBar = new CustomRatingBar(context, mRange, 0);
	    	mRatingTextView = (TextView) v.findViewById(R.id.ratingTextView);
	    	mCustomRatingBar.setNumStars(mRange);
	    	LinearLayout.LayoutParams ratingBarParams =
	    			new LinearLayout.LayoutParams(
	    					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	ratingBarParams.gravity = Gravity.CENTER_HORIZONTAL;
	    	LinearLayout ratingLinearLayout = (LinearLayout) v.findViewById(R.id.ratingLinearLayout);
	    	// Index 0 puts the bar before the layout's other children.
	    	ratingLinearLayout.addView(mCustomRatingBar, 0);
	    	mCustomRatingBar.setLayoutParams(ratingBarParams);
	    	
	    	mCustomRatingBar.setOnCustomRatingBarChangeListener(new CustomRatingBar.OnCustomRatingBarChangeListener() {
	    		public void onRatingChanged(CustomRatingBar customRatingBar, int rating) {
	    			// A rating of 3 out of 5 shows "3/5"; Locale.US keeps the digit format the
	    			// same on every device locale.
	    			mRatingTextView.setText(String.format(Locale.US, "%d/%d", rating, mRange));
	    		}
	    	});
	    }
	}	
	
	public JsonObject getResponse() {
		JsonObject responseJsonObject = new JsonObject();
		
		int rating = mCustomRatingBar.getRating();
		if (rating > 0)
			responseJsonObject.addProperty("body", rating);
		else
			responseJsonObject.add("body", null);
		
		return responseJsonObject;
	}
	
	public boolean isResponseReady() {
		return mCustomRatingBar.getRating() > 0;
	}
	
}
