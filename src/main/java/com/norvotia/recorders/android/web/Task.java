/*
 * Wraps one task's JSON. The constructor reads the display fields and the control state once, with
 * a fixed fallback for each optional key, and keeps the parsed object. start, skip, finish and
 * setStartTime then change the timestamps and skipped flag in memory only. getJsonString writes
 * that state back into the kept object before serialising it. getCompletionJson builds a separate
 * result object that also carries the body and randomization order passed in through the two
 * setters.
 */
package com.norvotia.recorders.android.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Task {
	private JsonObject taskJson;
	/**
	 * Both stay null until their setter is called, and getCompletionJson reads only their "body"
	 * and "randomization_order" keys.
	 */
	private JsonObject completionBody = null;
	private JsonObject randomizationOrder = null;
	
	private final String SKIPPED = "skipped";
	private final String START_TIMESTAMP = "start_timestamp";
	private final String END_TIMESTAMP = "end_timestamp";
	private final String BODY = "body";
	private final String RANDOMIZATION_ORDER = "randomization_order";
	private final String PROMPT = "prompt";
	private final String TYPE = "type";
	private final String URL = "url";
	private final String STIMULUS_ID = "stimulus_id";
	private final String FULLSCREEN = "fullscreen";
	private final String POSITION = "position";
	
	private String prompt;
	private String type;
	private String url;
	private int stimulusId;
	private int position;
	private boolean isFullscreen;
	
	/**
	 * Task control
	 */
	private long start_timestamp;
	private long end_timestamp;
	private boolean skipped;
	
	/**
	 * Throws if the string is not a JSON object or has neither "prompt" nor "body". Each optional
	 * key is read inside its own try, so a missing or wrongly typed value falls back to a default
	 * instead of stopping construction.
	 */
	public Task(String taskJsonString) {
		taskJson = Utils.stringToJsonElement(taskJsonString).getAsJsonObject();
		
		if (taskJson.has(PROMPT)) {
			prompt = taskJson.get(PROMPT).getAsString();
		} else {
			prompt = taskJson.get(BODY).getAsString();
		}
		
		// Replace every whitespace character with a plain space
		prompt = prompt.replaceAll("\\s", " ");
		
		try {
			type = taskJson.get(TYPE).getAsString();
		} catch (Exception ex) {
			// Same string as TaskPage.TaskType.DOING, so a task without a type gets a
			// DoingTaskPage.
			type = "DoingTask";
		}
		
		try {
			url = taskJson.get(URL).getAsString();
		} catch (Exception ex) {
			url = null;
		}
		
		try {
			stimulusId = taskJson.get(STIMULUS_ID).getAsInt();
		} catch (Exception ex) {
			stimulusId = -1;
		}
		
		try {
			position = taskJson.get(POSITION).getAsInt();
		} catch (Exception ex) {
			position = -1;
		}
		
		try {
			isFullscreen = taskJson.get(FULLSCREEN).getAsBoolean();
		} catch (Exception ex) {
			isFullscreen = false;
		}

		// Initialize task control
		start_timestamp = taskJson.has(START_TIMESTAMP) ? taskJson.get(START_TIMESTAMP).getAsLong() : -1;
		// -1 marks a timestamp not yet set, and a missing "skipped" means false. A task rebuilt
		// from its own getJsonString output therefore keeps its earlier values.
		end_timestamp = taskJson.has(END_TIMESTAMP) ? taskJson.get(END_TIMESTAMP).getAsLong() : -1;
		skipped = taskJson.has(SKIPPED) ? taskJson.get(SKIPPED).getAsBoolean() : false;
	}
	
	public void start() {
		start_timestamp = Utils.getTime();
	}
	
	public void finish() {
		end_timestamp = Utils.getTime();
	}
	
	public void setCompletionBody(JsonObject completionBody) {
		this.completionBody = completionBody;
	}
	
	public void setRandomizationOrder(JsonObject randomizationOrder) {
		this.randomizationOrder = randomizationOrder;
	}
	
	/**
	 * A skip also stamps the end time, so a skipped task still reports when it ended.
	 */
	public void skip() {
		end_timestamp = Utils.getTime();
		skipped = true;
	}
	
	public void setStartTime(long start_time) {
		start_timestamp = start_time;
	}
	
	public long getEndTime() {
		return end_timestamp;
	}
	
	public String getPrompt() {
		return prompt;
	}
	
	public String getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public int getStimulusId() {
		return stimulusId;
	}
	
	public int getPosition() {
		return position;
	}
	
	public boolean isFullscreen() {
		return isFullscreen;
	}
	
	/**
	 * Changes the kept object, so getJson returns these updated values after this call.
	 */
	public String getJsonString() {
		taskJson.addProperty(SKIPPED, skipped);
		taskJson.addProperty(START_TIMESTAMP, start_timestamp);
		taskJson.addProperty(END_TIMESTAMP, end_timestamp);
		return taskJson.toString();
	}
	
	public JsonObject getJson() {
		return taskJson;
	}
	
	public JsonObject getCompletionJson() {
		JsonObject completion = new JsonObject();
		// The concatenation stores the flag as the string "true" or "false", not as a JSON
		// boolean.
		completion.addProperty(SKIPPED, skipped + "");
		completion.addProperty(START_TIMESTAMP, start_timestamp);
		completion.addProperty(END_TIMESTAMP, end_timestamp);
		if (!skipped) {
			String body = null;
			if (completionBody != null) {
				JsonElement cBody = completionBody.get(BODY);
				// toString gives the element's JSON text, so a string body hi is stored as "hi"
				// with its quotes, and a JSON null body is left out instead of being stored as the
				// text null.
				if (cBody != null && !"null".equals(cBody.toString())) {
					body = cBody.toString();
				} else {
					body = null;
				}
			}
			if (body != null) {
				completion.addProperty(BODY, body);
			}
		}
		// Unlike the body, this is added whether or not the task was skipped.
		String rOrder = null;
		if (randomizationOrder != null) {
			JsonElement rOrderElement = randomizationOrder.get(RANDOMIZATION_ORDER);
			if (rOrderElement != null && !"null".equals(rOrderElement.toString())) {
				rOrder = rOrderElement.toString();
			} else {
				rOrder = null;
			}
		}
		if (rOrder != null) {
			completion.addProperty(RANDOMIZATION_ORDER, rOrder);
		}
		return completion;
	}
}
