package com.norvotia.recorders.android.web;

import com.google.gson.JsonObject;

/**
 * One entry of a study's "stimuli" array: an id that tasks refer to and the URL it loads.
 */
public class Stimulus {

	private int id;
	private String url;

	public Stimulus(JsonObject stimulusJson) {
		id = stimulusJson.get("id").getAsInt();
		// A missing or null url gives null, which the callers check for.
		try {
			url = stimulusJson.get("url").getAsString();
		} catch (Exception ex) {
			url = null;
		}
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
