/*
 * A speaking-task page that fills itself from the speaking_task_page layout and draws the mic
 * label in the FONT_AWESOME typeface. As a TaskPage it has nothing to collect, so it always
 * reports ready and returns a response whose body is JSON null.
 */
package com.norvotia.recorders.android.web;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

public class SpeakingTaskPage extends LinearLayout implements TaskPage {
    public SpeakingTaskPage(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, inflate returns this view, so findViewById searches the
        // children just inflated into it.
        View speakingTaskPageView = inflater.inflate(R.layout.speaking_task_page, this, true);

        if (speakingTaskPageView != null) {
            TextView micTextView = (TextView) speakingTaskPageView.findViewById(R.id.micTextView);
            Typefaces.overrideFonts(context, micTextView, Typefaces.FONT_AWESOME);
        }
    }

    @Override
    public JsonObject getResponse() {
        JsonObject responseJsonObject = new JsonObject();
        // Gson stores a null passed to add as JsonNull, so the response serializes with a body of
        // null.
        responseJsonObject.add("body", null);
        return responseJsonObject;
    }

    @Override
    public boolean isResponseReady() {
        return true;
    }
}
