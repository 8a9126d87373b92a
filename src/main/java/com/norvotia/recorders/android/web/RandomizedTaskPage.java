/*
 * Declares accessors for a randomization string and a JSON randomization order.
 */
package com.norvotia.recorders.android.web;

import com.google.gson.JsonObject;

public interface RandomizedTaskPage 
{
	public String getRandomization();
	public JsonObject getRandomizationOrder();
}
