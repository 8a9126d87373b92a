package com.norvotia.recorders.android.web;

import com.google.gson.JsonObject;

/**
 * A StudyInvite gets the data from an invite and creates a Study model with that data.
 */
public class StudyInvite {
    private Study mStudy;
    
    public StudyInvite(String jsonString) {
        JsonObject toParse = Utils.stringToJsonElement(jsonString).getAsJsonObject();
        String createdAt = toParse.get("created_at").getAsString();
        // The nested study object is serialized back to a string because Study parses from text.
        String studyString = toParse.get("study").toString();

        // created_at becomes the study's date and the date string stored with it.
        mStudy = new Study(studyString, createdAt);
    }
    
    public Study getStudy() {
        return (mStudy);
    }
}
