package com.norvotia.recorders.android.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

/**
 * A {@link TaskPage} that only shows content text; its response is always ready.
 */
public class DoingTaskPage extends LinearLayout implements TaskPage {

	/**
	 * Constructor takes in the {@link Context} to start it up. No content
	 * is given in the constructor. In this case, just do the basic startup of
	 * this {@link LinearLayout}.
	 */
	public DoingTaskPage(Context context) {
		// The content text is left as the layout defines it.
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.doing_task_page, this, true);
		
	}
	
	/**
	 * This constructor takes in the {@link Context} to start it up. It also has
	 * a {@link String} that is put into the contentTextView.
	 */
	public DoingTaskPage(Context context, String content) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.doing_task_page, this, true);
		
		// A null content keeps the layout's own text.
		if (content != null) {
			TextView contentTextView = (TextView) findViewById(R.id.contentTextView);
			contentTextView.setText(content);
		}
		
	}
	
	/**
	 * @see com.norvotia.recorders.android.web.TaskPage#getResponse()
	 */
	@Override
	public JsonObject getResponse() {
		JsonObject responseJsonObject = new JsonObject();
		// Gson stores a null value as JsonNull, so this serializes as {"body":null}.
		responseJsonObject.add("body", null);
		return responseJsonObject;
	}
	
	/** @see com.norvotia.recorders.android.web.TaskPage#isResponseReady() */
	@Override
	public boolean isResponseReady() {
		// There is nothing to answer on this page, so it never holds up progress.
		return true;
	}
	
}
