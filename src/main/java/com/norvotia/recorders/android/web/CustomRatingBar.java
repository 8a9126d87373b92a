/*
 * Shows a horizontal row of toggle-button stars for picking a whole-number rating. The star count
 * and starting rating come from XML attributes, the three-argument constructor or the field
 * defaults, and must be set before init runs. init sizes the stars, adds one button per star and
 * checks those up to the rating. Each click handler reads its star's number from the tag, updates
 * mRating, notifies the listener and rechecks the row.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class CustomRatingBar extends LinearLayout {

	OnCustomRatingBarChangeListener mOnCustomRatingBarChangeListener;
	/**
	 * Current rating as a 1-based star number; only the constructors and star clicks change it.
	 */
	int mRating = 1;
	int mNumStars = 5;

	public CustomRatingBar(Context context) {
		super(context);
		init(context);
	}

	public CustomRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        Resources.Theme theme = context.getTheme();
        if (theme != null) {
            // The array is recycled in the finally block even if reading an attribute throws.
            TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CustomRatingBar, 0, 0);
            if (typedArray != null) {
                try {
                    // When unset, the rating defaults to 1 and the count to 5.
                    mRating = typedArray.getInt(R.styleable.CustomRatingBar_rating, 1);
                    mNumStars = typedArray.getInt(R.styleable.CustomRatingBar_numStars, 5);
                } finally {
                    if (typedArray != null)
                        typedArray.recycle();
                }
            }
        }
        init(context);
	}
	
	/**
	 * Both values are stored without range checks, and init then builds the stars from them.
	 */
	public CustomRatingBar(Context context, int numStars, int rating) {
		super(context);
		
		mNumStars = numStars;
		mRating = rating;
		
		init(context);
	}

	private void init(final Context context) {

		setOrientation(HORIZONTAL);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_rating_bar, this, true);
		
		int widthOfParentView = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		
		int emptySpacePerStar = 10;
		
		// Available width is the screen width minus the margin on both sides. For example, a 1080
		// px screen with a 20 px margin leaves 1040. With 5 stars this gives (1040 - 70) / 7 + 10
		// = 148 px per star; with 10 stars it gives (1040 - 100) / 10 + 10 = 104 px.
		int sizeOfStar = widthOfParentView
				- ((int) (context.getResources().getDimension(R.dimen.activity_margin_horizontal) * 2));
		
		// Size the stars for at least 7 of them across the available width
		if (mNumStars < 8) {
			sizeOfStar -= (emptySpacePerStar * 7);
			sizeOfStar = (sizeOfStar / 7) + emptySpacePerStar;
		} else {
			sizeOfStar -= (emptySpacePerStar * mNumStars);
			sizeOfStar = (sizeOfStar / mNumStars) + emptySpacePerStar;
		}
		
		if (sizeOfStar < 1) {
			sizeOfStar = 1;
		} else {
			// Caps the size at a fifth of the screen width on tablets and a seventh elsewhere. On
			// a 1080 px phone the cap is 154, so 148 stays.
			if (sizeOfStar > (widthOfParentView / (UiUtils.isTablet(context) ? 5 : 7))) {
				sizeOfStar = (widthOfParentView / (UiUtils.isTablet(context) ? 5 : 7));
			}
		}
		
		for (int i = 0; i < mNumStars; i++) {
			ToggleButton starButton = new ToggleButton(context);
			LayoutParams layoutParams = new LayoutParams(sizeOfStar, LayoutParams.WRAP_CONTENT);
			starButton.setLayoutParams(layoutParams);
			starButton.setText(context.getString(R.string.button_text_star));
			starButton.setTextOn(context.getString(R.string.button_text_star));
			starButton.setTextOff(context.getString(R.string.button_text_star));
			starButton.setBackgroundResource(android.R.color.transparent);
			starButton.setTextColor(context.getResources().getColorStateList(
					R.drawable.norvotia_rating_toggle_button_transparent_text_color));
			// The text size in pixels equals the button width, and the zeroed paddings and minimum
			// sizes stop the button adding space around the glyph.
			starButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeOfStar);
			starButton.setIncludeFontPadding(false);
			starButton.setCompoundDrawablePadding(0);
			starButton.setPadding(0, 0, 0, 0);
			starButton.setMinimumWidth(0);
			starButton.setMinimumHeight(0);
			// The tag holds the star's 1-based number as a string; the click handler parses it
			// back.
			starButton.setTag("" + (i + 1));
			starButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The ToggleButton has already flipped its checked state when onClick runs, so
					// isChecked gives the state after the click.
					CompoundButton checkedButton = (CompoundButton) v;
					int tagValue = Integer.parseInt((String) checkedButton.getTag());
					// Clicking the button of the current rating again would
					// uncheck it, so keep it checked
					if (!checkedButton.isChecked() && (mRating == tagValue)) {
						checkedButton.setChecked(true);
					} else {
						if (mRating != tagValue) {
							mRating = tagValue;
							mOnCustomRatingBarChangeListener.onRatingChanged(CustomRatingBar.this, mRating);
							// Check every star up to the new rating, uncheck the rest
							for (int j = 1; j < getChildCount(); j++) {
								CompoundButton currentButton = (CompoundButton) getChildAt(j);
								if (currentButton != null) {
									if (j <= mRating) {
										currentButton.setChecked(true);
									} else {
										currentButton.setChecked(false);
									}
								}
							}
						}
					}
				}
			});
			// Only the first mRating stars start checked.
			if (i + 1 <= mRating) {
				starButton.setChecked(true);
			}
			addView(starButton);
		}
		
		Typefaces.overrideFonts(context, this, Typefaces.FONT_AWESOME);
	}
	
	/**
	 * Only the stored count changes; stars already built by init are not rebuilt.
	 */
	public void setNumStars(int numStars) {
		this.mNumStars = numStars;
	}
	
	public int getRating() {
		return mRating;
	}
	
	public void setOnCustomRatingBarChangeListener(OnCustomRatingBarChangeListener onCustomRatingBarChangeListener) {
		this.mOnCustomRatingBarChangeListener = onCustomRatingBarChangeListener;
	}
	
	// Interface definition for a callback to be invoked when the rating bar
	// changes.
	public interface OnCustomRatingBarChangeListener {
		/**
		 * Notification that the rating has changed. Called only when a star
		 * other than the current rating is clicked.
		 * 
		 * @param customRatingBar
		 *            The rating bar whose rating has changed.
		 * @param rating
		 *            The new rating, between 1 and numStars, inclusively.
		 */
		void onRatingChanged(CustomRatingBar customRatingBar, int rating);
	}
	
}
