/*
 * Free-text task page. It inflates an edit field into itself and reports the typed text as its
 * response once any text exists.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

public class TypingTaskPage extends LinearLayout implements TaskPage {
	EditText mTextPageEditText;
	public TypingTaskPage(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because the view attaches to this, the returned view is this layout, and the lookup
		// searches the inflated children.
		View textTaskPageView = inflater.inflate(R.layout.typing_task_page, this, true);
		if (textTaskPageView != null) {
			mTextPageEditText = (EditText)textTaskPageView.findViewById(R.id.textPageEditText);
		}
	}

	@Override
	public JsonObject getResponse() {
		JsonObject responseJsonObject = new JsonObject();
		// If the edit field was not found, the NullPointerException is caught and the text counts
		// as empty.
		String text = "";
		try {
			text = mTextPageEditText.getText().toString();
		} catch (NullPointerException ex) { }
		// Empty text gives null instead of an empty object. Any other text, even only spaces,
		// becomes {"body": text}.
		if (!text.isEmpty()) {
			responseJsonObject.addProperty("body", text);
		} else {
			responseJsonObject = null;
		}
		return responseJsonObject;
	}
	
	@Override
	public boolean isResponseReady() {
		boolean ready = false;
		try {
			String text = mTextPageEditText.getText().toString();
			if (!text.isEmpty())  {
				ready = true;
			}
		} catch (NullPointerException ex) { }
		return ready;
	}
}
