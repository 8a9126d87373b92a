/*
 * Shows a list of text items as rows that the user can reorder with up and down arrow buttons, and
 * reports the final order as original item indices. init builds one row for each entry of a
 * randomization array and tags each row with the index of the item it shows. rearrange moves a row
 * one slot and calls updateButtonsAndLabel to refresh the number label and the arrows of both rows
 * that changed place. getResponse reads the row tags in their current order, while
 * getRandomizationOrder reports the order first shown. Rows and their children are found by
 * position, so the order in which init adds views must be kept.
 */
package com.norvotia.recorders.android.web;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class RankingTaskPage extends LinearLayout implements TaskPage, RandomizedTaskPage {

	/**
	 * Holds the item rows; the order of its children is the ranking that getResponse reports.
	 */
	LinearLayout mItemsLinearLayout;
	/**
	 * Source texts; the number in each row's tag indexes into this list.
	 */
	ArrayList<String> mItems;
	
	/**
	 * Passed to Utils.generateIntArrayRandomization to choose the display order.
	 */
	String randomization = "none";
	/**
	 * Display order chosen in init: screen position i shows mItems.get(indecesToUse[i]). It is
	 * kept unchanged for getRandomizationOrder.
	 */
	int[] indecesToUse;
	
	/**
	 * Last highlight animation, kept so that rearrange can end it before the next move starts.
	 */
	ObjectAnimator mCurrentAnimator;
	
	public RankingTaskPage(Context context) {
		super(context);
		mItems = new ArrayList<String>();
		init(context);
	}
	
	public RankingTaskPage(Context context, ArrayList<String> items) {
		super(context);
		mItems = items;
		init(context);
	}
	
	public RankingTaskPage(Context context, ArrayList<String> items, String randomization) {
		super(context);
		mItems = items;
		this.randomization = randomization;
		init(context);
	}
	
	@SuppressLint("NewApi")
	private void init(final Context context) {
	    setOrientation(LinearLayout.VERTICAL);
	    
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	    // Attaches the inflated layout to this view; the rows go into its itemsLinearLayout.
	    View v = inflater.inflate(R.layout.ranking_task_page, this, true);
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Service.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	    float pixelDensity = dm.densityDpi;
	    // Converts dp to pixels using densityDpi; half of this value (about 5dp) is used for row
	    // margins and padding.
	    int tenDpInPx = UiUtils.dpToPx(10, pixelDensity);
	    
	    
	    if ( v != null ) {
	    	mItemsLinearLayout = (LinearLayout) v.findViewById(R.id.itemsLinearLayout);
	    	
	    	//Generates randomization order
	    	indecesToUse = Utils.generateIntArrayRandomization(mItems.size(), randomization);
	    	
	    	//For each item, inflates child view
	    	for (int i = 0; i < indecesToUse.length; i++) {
	    		//Container rows
	    		final RelativeLayout itemRelativeLayout = new RelativeLayout(context);
	    		// Stores the original item index as a string; getResponse parses it back, so the
	    		// tag must stay a numeric string.
	    		itemRelativeLayout.setTag(""+indecesToUse[i]);
	    		LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(
	    				LinearLayout.LayoutParams.MATCH_PARENT,
	    				LinearLayout.LayoutParams.WRAP_CONTENT); 	
	    		relativeLayoutParams.leftMargin = tenDpInPx / 2;
	    		relativeLayoutParams.rightMargin = tenDpInPx / 2;
	    		itemRelativeLayout.setPadding(tenDpInPx / 2, 0, tenDpInPx / 2, 0);
	    		itemRelativeLayout.setLayoutParams(relativeLayoutParams);
	    		// Odd positions get the dark stripe, so rows 1 and 3 of a four-row list are dark.
	    		// rearrange and its animation apply the same rule by position.
	    		if (i % 2 == 1)
	    			itemRelativeLayout.setBackgroundResource(R.drawable.list_item_dark_background);
	    		mItemsLinearLayout.addView(itemRelativeLayout);
	    		
	    		//Item down button
	    		Button itemDownButton = new Button(context);
	    		itemDownButton.setText(context.getString(R.string.button_text_arrow_down));
	    		itemDownButton.setBackgroundColor(Color.TRANSPARENT);
	    		itemDownButton.setTextColor(context.getResources().getColorStateList(R.drawable.norvotia_button_transparent_text_color));
	    		itemDownButton.setId(UiUtils.generateViewId());
	    		itemDownButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_button));
	    		// The button carries its row rather than a position, because positions change as
	    		// rows move.
	    		itemDownButton.setTag(itemRelativeLayout);
	    		RelativeLayout.LayoutParams itemDownButtonLayoutParams 
	    			= new RelativeLayout.LayoutParams(
	    					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		itemDownButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
	    		itemDownButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    		itemDownButton.setLayoutParams(itemDownButtonLayoutParams);
	    		// The down button must be child 0 of the row, because updateButtonsAndLabel reads
	    		// it by position.
	    		itemRelativeLayout.addView(itemDownButton);
	    		// The bottom row cannot move down; INVISIBLE hides the button but keeps its space,
	    		// so the up button and the text stay aligned with other rows.
	    		if( i == mItems.size() - 1) {
	    			itemDownButton.setEnabled(false);
		    		itemDownButton.setVisibility(View.INVISIBLE);
	    		}
	    		itemDownButton.setOnClickListener(
	    			    new View.OnClickListener() {
	    			        @Override public void onClick(View v) {
	    			        	rearrange(context, v, false);
	    			        }
	    			    }
	    		);
	    		Typefaces.overrideFonts(context, itemDownButton, Typefaces.FONT_AWESOME);
	    		
	    		//Item up button
	    		Button itemUpButton = new Button(context);
	    		itemUpButton.setText(context.getString(R.string.button_text_arrow_up));
	    		itemUpButton.setBackgroundColor(Color.TRANSPARENT);
	    		itemUpButton.setTextColor(context.getResources().getColorStateList(R.drawable.norvotia_button_transparent_text_color));
	    		itemUpButton.setId(UiUtils.generateViewId());
	    		itemUpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_button));
	    		itemUpButton.setTag(itemRelativeLayout);
	    		RelativeLayout.LayoutParams itemUpButtonLayoutParams 
    				= new RelativeLayout.LayoutParams(
	    					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		itemUpButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    		// Places the up button to the left of the down button, so the down button's id
	    		// must already be set here.
	    		itemUpButtonLayoutParams.addRule(RelativeLayout.LEFT_OF, itemDownButton.getId());
	    		itemUpButton.setLayoutParams(itemUpButtonLayoutParams);
	    		// The up button is child 1 of the row.
	    		itemRelativeLayout.addView(itemUpButton);
	    		if( i == 0) {
	    			itemUpButton.setEnabled(false);
	    			itemUpButton.setVisibility(View.INVISIBLE);
	    		}
	    		itemUpButton.setOnClickListener(
	    			    new View.OnClickListener() {
	    			        @Override public void onClick(View v) {
	    			        	rearrange(context, v, true);
	    			        }
	    			    }
	    		);
	    		Typefaces.overrideFonts(context, itemUpButton, Typefaces.FONT_AWESOME);
	    		
	    		//Item number label
	    		TextView itemNumberTextView = new TextView(context);
	    		RelativeLayout.LayoutParams itemNumberParams = new RelativeLayout.LayoutParams(
	    				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		itemNumberParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    		itemNumberParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    		itemNumberTextView.setId(UiUtils.generateViewId());
	    		itemNumberTextView.setLayoutParams(itemNumberParams);
	    		itemNumberTextView.setText((i+1) + ":  ");
	    		itemNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
	    		// The number label is child 2, which is where updateButtonsAndLabel looks for it;
	    		// the item text becomes child 3.
	    		itemRelativeLayout.addView(itemNumberTextView);
	    		
	    		//Item Label
	    		TextView itemTextView = new TextView(context);
	    		RelativeLayout.LayoutParams itemTextParams = new RelativeLayout.LayoutParams(
	    				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    		itemTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    		// The item text fills the space between the number label and the up button.
	    		itemTextParams.addRule(RelativeLayout.LEFT_OF, itemUpButton.getId());
	    		itemTextParams.addRule(RelativeLayout.RIGHT_OF, itemNumberTextView.getId());
	    		itemTextView.setLayoutParams(itemTextParams);
	    		itemTextView.setText(mItems.get(indecesToUse[i]));
	    		itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
	    		itemRelativeLayout.addView(itemTextView);
	    	}
	    }
	    
	}	

	@SuppressLint("NewApi")
	private void rearrange(Context context, View v, boolean up) {
		// Ending the previous animation snaps that row to its final colour before another row
		// moves.
		if (mCurrentAnimator != null && mCurrentAnimator.isRunning())
			mCurrentAnimator.end();
		
		// The clicked button's tag is the row it was attached to in init.
		RelativeLayout targetItemRelativeLayout = (RelativeLayout) v.getTag();
		int index = mItemsLinearLayout.indexOfChild(targetItemRelativeLayout);
		int newIndex;
		if (up) newIndex = index - 1;
		else newIndex = index + 1;
		// The neighbour that swaps places with the target; getChildAt gives null when there is no
		// child at that position.
		RelativeLayout otherItemRelativeLayout = (RelativeLayout) mItemsLinearLayout.getChildAt(index + (up ? -1 : 1));
		
		if (otherItemRelativeLayout != null) {
			// The neighbour takes over the target's old position, so it gets that number, arrows
			// and stripe. Example: moving row 2 up gives the neighbour index 2, label "3:  " and a
			// transparent background.
			updateButtonsAndLabel(index, otherItemRelativeLayout);
			if (index % 2 == 1)
				otherItemRelativeLayout.setBackgroundResource(R.drawable.list_item_dark_background);
			else
				otherItemRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Removing the row and re-adding it at newIndex pushes the neighbour into the old index,
		// which completes the swap.
		mItemsLinearLayout.removeView(targetItemRelativeLayout);
		mItemsLinearLayout.addView(targetItemRelativeLayout, newIndex);
		updateButtonsAndLabel(newIndex, targetItemRelativeLayout);
		// ObjectAnimator needs API 11 or later; older devices get the stripe set directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Fades from the focused blue to the stripe colour of the new position over 1.5
			// seconds.
			mCurrentAnimator = ObjectAnimator.ofObject(
					targetItemRelativeLayout, "backgroundColor", new ArgbEvaluator(), 
					context.getResources().getColor(R.color.buttonBlueFocused), 
					context.getResources().getColor(newIndex % 2 == 1 ? R.color.taskDrawerListDarkerBackground : R.color.buttonBlueFocusedTransparent)
					);
			mCurrentAnimator.setDuration(1500);
			mCurrentAnimator.start();
		}
		else {
			if (newIndex % 2 == 1)
				targetItemRelativeLayout.setBackgroundResource(R.drawable.list_item_dark_background);
			else
				targetItemRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Sets the label to index+1 and shows only the arrows that can move the row: the top row hides
	 * up and the bottom row hides down.
	 */
	private void updateButtonsAndLabel(int index, RelativeLayout itemRelativeLayout) {
		// Relies on the child order from init: 0 is the down button, 1 the up button, 2 the number
		// label.
		TextView itemNumberTextView = (TextView) itemRelativeLayout.getChildAt(2);
		if (itemNumberTextView != null) {
			itemNumberTextView.setText((index+1) + ":  ");
		}
		
		Button itemDownButton = (Button) itemRelativeLayout.getChildAt(0);
		Button itemUpButton = (Button) itemRelativeLayout.getChildAt(1);
		if (itemDownButton != null && itemUpButton != null) {
			
			if(index == 0) {
				itemDownButton.setEnabled(true);
				itemDownButton.setVisibility(View.VISIBLE);
				itemUpButton.setEnabled(false);
				itemUpButton.setVisibility(View.INVISIBLE);
			}
			else if(index == mItems.size() - 1) {
				itemDownButton.setEnabled(false);
				itemDownButton.setVisibility(View.INVISIBLE);
				itemUpButton.setEnabled(true);
				itemUpButton.setVisibility(View.VISIBLE);
			}
			else {
				itemDownButton.setEnabled(true);
				itemDownButton.setVisibility(View.VISIBLE);
				itemUpButton.setEnabled(true);
				itemUpButton.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * Example: items A, B, C shown in the order 2, 0, 1; moving the top row down gives a body of
	 * [0, 2, 1].
	 */
	public JsonObject getResponse() {
		JsonObject responseJsonObject = new JsonObject();
		
		List<Integer> responseIndices = new ArrayList<Integer>();
		for (int i = 0; i < mItemsLinearLayout.getChildCount(); i++) {
			View v = mItemsLinearLayout.getChildAt(i);
			if (v != null) {
				// The tag was set in init as the item index in string form.
				responseIndices.add(Integer.parseInt((String) v.getTag()));
			}
		}
		responseJsonObject.add("body", new GsonBuilder().create().toJsonTree(responseIndices));
		
		return responseJsonObject;
	}
	
	/**
	 * Always ready, because the initial order already counts as an answer.
	 */
	public boolean isResponseReady() {
		return true;
	}

	@Override
	public JsonObject getRandomizationOrder() {
		JsonObject randomizationJsonObject = new JsonObject();
		
		List<Integer> randomizationOrder =  new ArrayList<Integer>();
		// Copies the display order chosen in init, not the current order after any moves.
		for (int i : indecesToUse) {
			randomizationOrder.add(i);
		}
		randomizationJsonObject.add("randomization_order", new GsonBuilder().create().toJsonTree(randomizationOrder));
		
		return randomizationJsonObject;
	}
	
	public String getRandomization() {
		return this.randomization;
	}
}
