package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

/**
 * This encompasses many of the common needed elements of a form element,
 * but can also be extended to accomodate more of them. It's sort of like
 * a mini-form.
 */
public class FormEditText extends LinearLayout {
	
	@InjectView(R.id.theEditText) AutoCompleteTextView theEditText;
	@InjectView(R.id.errorLayout) RelativeLayout errorLayout;
	@InjectView(R.id.errorIconTextView) TextView errorIconTextView;
	@InjectView(R.id.errorTextView) TextView errorTextView;
	
	public FormEditText(Context context) {
		super(context);
		init(context);
	}
	
	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated into this layout before inject, so every injected id can be found.
		layoutInflater.inflate(R.layout.edit_text_form, this, true);
		
		ButterKnife.inject(this);
		
		// Skipped in the layout editor preview.
		if (!isInEditMode()) {
			Typefaces.overrideFonts(context, errorIconTextView, Typefaces.FONT_AWESOME);
		}
		
		// Set the focusable properties for the EditText
		theEditText.setFocusable(true);
		theEditText.setFocusableInTouchMode(true);
		
	}
	
	/**
	 * Shortcut method for modifying the inputType accepted by the edit text.
	 * 
	 * @param inputType	The inputType as an integer or labelled flag in
	 * {@link android.text.InputType}.
	 */
	public void setInputType(int inputType) {
		theEditText.setInputType(inputType);
	}
	
	/**
	 * Shortcut method for modifying the text hint for the edit text.
	 */
	public void setHint(CharSequence text) {
		theEditText.setHint(text);
	}
	
	/**
	 * Shortcut method for modifying the TextView error text indicating a
	 * problem with this {@link FormEditText}.
	 * 
	 * @param error	The text to display (or null to clear)
	 */
	@SuppressLint("NewApi")
	public void setError(String error) {
		
		Drawable backgroundToSet;
		
		// null clears the error and restores the normal background; any other string, even empty,
		// shows the error.
		if (error == null) {
			backgroundToSet = getResources().getDrawable(R.drawable.edit_text_form_background);
			errorLayout.setVisibility(View.GONE);
		} else {
			backgroundToSet = getResources().getDrawable(R.drawable.edit_text_form_errored_background);
			errorTextView.setText(error);
			errorLayout.setVisibility(View.VISIBLE);
		}
		
		// setBackground exists only from API 16; older versions use setBackgroundDrawable, which
		// is why NewApi is suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			theEditText.setBackgroundDrawable(backgroundToSet);
		} else {
			theEditText.setBackground(backgroundToSet);
		}
		
	}
	
	/**
	 * Sets the list of String content that will provide autocompletion hints for the edittext box.
	 */
	public void setAutocompleteContent(String[] autocompleteContent) {
		// Each call replaces the previous suggestions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, autocompleteContent);
		theEditText.setAdapter(adapter);
	}
	
	/**
	 * Sets the imeOptions for the edit text field.
	 */
	public void setImeOptions(int imeOptions) {
		theEditText.setImeOptions(imeOptions);
	}
	
	/**
	 * Shortcut method for getting the text of the edit text.
	 * @return	The edittext's text as a String
	 */
	public String getTextString() {
		return theEditText.getText().toString();
	}
	
}
