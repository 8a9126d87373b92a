/*
 * Shows a loading overlay with text, a logo and one of two progress bars over inner and outer
 * coloured backgrounds. The XML constructor reads these settings from styled attributes; the
 * code-only constructor just inflates and binds the views, leaving the layout's defaults. Setters
 * change each part later and request a redraw and relayout. Both constructors finish by installing
 * a touch listener that consumes every touch.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingOverlayView extends RelativeLayout {

	public LoadingOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Defaults apply when an attribute is absent: no text, both colours from
		// defaultBackground, logo shown and the overlay bar kept rather than the actual one.
		String text = null;
		int innerColor = context.getResources().getColor(R.color.defaultBackground);
		int outerColor = context.getResources().getColor(R.color.defaultBackground);
		boolean showLogo = true;
		boolean showActualProgressBar = false;

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.LoadingOverlayView,
				0, 0);

		try {
			text = typedArray.getString(R.styleable.LoadingOverlayView_text);
			innerColor = typedArray.getColor(R.styleable.LoadingOverlayView_innerColor, innerColor);
			outerColor = typedArray.getColor(R.styleable.LoadingOverlayView_outerColor, outerColor);
			showLogo = typedArray.getBoolean(R.styleable.LoadingOverlayView_showLogo, true);
			showActualProgressBar = typedArray.getBoolean(R.styleable.LoadingOverlayView_showActualProgressBar, false);
		} finally {
			// Recycling returns the TypedArray to a shared pool even if reading throws; it must
			// not be read after this.
			if (typedArray != null)
				typedArray.recycle();
		}

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_loading_overlay, this, true);

        mTextView = (TextView) findViewById(R.id.loadingOverlayTextView);
        mTextView.setText(text);

        mInnerRelativeLayout = (RelativeLayout) findViewById(R.id.innerRelativeLayout);
        mInnerRelativeLayout.setBackgroundColor(innerColor);

        mOuterRelativeLayout = (RelativeLayout) findViewById(R.id.outerRelativeLayout);
        mOuterRelativeLayout.setBackgroundColor(outerColor);

        mBlueLogoImageView = (ImageView) findViewById(R.id.blueLogoImageView);
		if (showLogo) {
			mBlueLogoImageView.setVisibility(View.VISIBLE);
		} else {
			mBlueLogoImageView.setVisibility(View.GONE);
		}

		mOverlayProgressBar = (ProgressBar) findViewById(R.id.overlayProgressBar);
		mActualProgressBar = (ProgressBar) findViewById(R.id.actualProgressBar);
		// Only a true value changes visibility; otherwise both bars keep what the layout file
		// sets.
		if (showActualProgressBar) {
			mOverlayProgressBar.setVisibility(View.GONE);
			mActualProgressBar.setVisibility(View.VISIBLE);
		}

        eatAllTouches();
	}

	/**
	 * No attributes are applied here, so text, colours and visibility stay as in the layout until
	 * a setter is called.
	 */
	public LoadingOverlayView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_loading_overlay, this, true);

		mTextView = (TextView) findViewById(R.id.loadingOverlayTextView);

		mInnerRelativeLayout = (RelativeLayout) findViewById(R.id.innerRelativeLayout);

		mOuterRelativeLayout = (RelativeLayout) findViewById(R.id.outerRelativeLayout);

		mBlueLogoImageView = (ImageView) findViewById(R.id.blueLogoImageView);

		mOverlayProgressBar = (ProgressBar) findViewById(R.id.overlayProgressBar);

		mActualProgressBar = (ProgressBar) findViewById(R.id.actualProgressBar);

		eatAllTouches();
	}

	public void setText(CharSequence text)
	{
		mTextView.setText(text);

		// invalidate redraws the view, and requestLayout is needed because new text can change its
		// size.
		invalidate();
		requestLayout();
	}

	public void setOuterColor(int color)
	{
		mOuterRelativeLayout.setBackgroundColor(color);

		invalidate();
		requestLayout();
	}

	public void setInnerColor(int color)
	{
		mInnerRelativeLayout.setBackgroundColor(color);

		invalidate();
		requestLayout();
	}

	public void setShowLogo(boolean showLogo)
	{
		if (showLogo) {
			mBlueLogoImageView.setVisibility(View.VISIBLE);
		} else {
			mBlueLogoImageView.setVisibility(View.GONE);
		}

		invalidate();
		requestLayout();
	}

	public void setShowActualProgressBar(boolean showActualProgressBar)
	{
		if (showActualProgressBar) {
			mOverlayProgressBar.setVisibility(View.GONE);
			mActualProgressBar.setVisibility(View.VISIBLE);
		} else {
			mOverlayProgressBar.setVisibility(View.VISIBLE);
			mActualProgressBar.setVisibility(View.GONE);
		}

		invalidate();
		requestLayout();
	}

	public void setProgress(int progress)
	{
		// Only the actual bar receives progress, and it shows only after
		// setShowActualProgressBar(true) or the matching attribute.
		mActualProgressBar.setProgress(progress);
	}

	// Consumes every touch so views underneath the overlay receive none
	private void eatAllTouches()
	{
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Returning true also stops the overlay's own onTouchEvent from running, so it
				// never registers clicks itself.
				return true;
			}
		});
	}

	private TextView mTextView;
	private RelativeLayout mInnerRelativeLayout;
	private RelativeLayout mOuterRelativeLayout;
	private ImageView mBlueLogoImageView;
	private ProgressBar mOverlayProgressBar, mActualProgressBar;

}
