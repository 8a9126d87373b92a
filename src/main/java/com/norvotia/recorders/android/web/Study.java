/*
 * Holds one study and its upload state, built from server JSON. The two-argument constructor
 * parses the details, sorts the tasks by position, indexes the stimuli by id and then picks the
 * study URL. The one-argument constructor and the chained setters fill only the result id, upload
 * path and key, and the temporary upload credentials. uploadResult uses those fields to renew
 * near-expiry credentials, tell the server the upload starts, send the zip and report it finished.
 * getStudyJson folds the current upload fields back into the stored JSON, which storeStudyJson
 * saves and the one-argument constructor can read again.
 */
package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class Study {

    /**
     * A value of -1 marks the id and the result id as unset, and getStudyJson merges upload fields
     * only once mResultId is above -1.
     */
    private int mId = -1;
    private String mUuid = null;
    private int mResultId = -1;

    private String mUploadPath = "";

    private String mUploadKey = "";

    private String mSessionToken = "";
    private String mSecretAccessKey = "";
    private String mExpiration = "";
    private String mAccessKeyId = "";

    private String mDisplayName = null;
    private String mVersionShort = null;

    private ArrayList<Task> mTaskList; // task.position-1 is the index of the
                                       // task in taskList
    private HashMap<Integer, Stimulus> mStimuli;
    /**
     * Raw JSON text this study was built from; getStudyJson overwrites it with the merged version.
     */
    private String mStudyJSON;
    private String mTitle;
    private String mNickname;
    private String mScenario;
    private String mDate;
    /**
     * The created-at text as received, kept unparsed so storeStudyJson can save it; it stays null
     * unless the two-argument constructor runs.
     */
    private String mDateString = null;
    private String mType;
    private String mUrl;

    /**
     * Both dimensions read as -1 until a setter stores a value.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    public Study() {
        // Do nothing
    }

    /**
     * Only data available is of result id, upload key, path, session token, access key, secret key, etc.
     * @param jsonString
     */
    public Study(String jsonString) {
        mStudyJSON = jsonString;
        // Only the result and credential keys are read here, so mTaskList, mStimuli, mUrl and the
        // descriptive fields stay null.
        JsonObject toParse = Utils.stringToJsonElement(jsonString).getAsJsonObject();

        // When resultId is present, uploadKey and uploadPath must be present as well, since Gson's
        // get returns null for a missing key and the getAsString call on that null would throw.
        if (toParse.has("resultId")) {
            mResultId = toParse.get("resultId").getAsInt();
            mUploadKey = toParse.get("uploadKey").getAsString();
            mUploadPath = toParse.get("uploadPath").getAsString();
        }
        if (toParse.has("tmp_upload_credentials")) {
            JsonObject tmpUploadCredentials = toParse.getAsJsonObject("tmp_upload_credentials");
            mSessionToken = tmpUploadCredentials.get("session_token").getAsString();
            mSecretAccessKey = tmpUploadCredentials.get("secret_access_key").getAsString();
            mExpiration = tmpUploadCredentials.get("expiration").getAsString();
            mAccessKeyId = tmpUploadCredentials.get("access_key_id").getAsString();
        }
    }

    /**
     * Should get the date in a format parsable by the Date object and in Zulu format.
     *
     * @param jsonString
     * @param createdAtStr
     */
    public Study(String jsonString, String createdAtStr) {
        mStudyJSON = jsonString;
        JsonObject toParse = Utils.stringToJsonElement(jsonString).getAsJsonObject();
        // id, uuid, title, scenario and type are read without checks, while the nickname may be
        // absent or JSON null and then stays null.
        mId = toParse.get("id").getAsInt();
        mUuid = toParse.get("uuid").getAsString();
        mTitle = toParse.get("title").getAsString();
        mNickname = null;
        if (toParse.has("nickname") && !toParse.get("nickname").isJsonNull()) {
            mNickname = toParse.get("nickname").getAsString();
        }
        mScenario = toParse.get("scenario").getAsString();

        mDateString = createdAtStr;
        SimpleDateFormat betterDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // If this parse fails, mDate stays null and getDate returns null. The day is formatted
            // in the device's default time zone. A Zulu "Z" is read as the offset +0000.
            Date createdAt = betterDateFormat.parse(createdAtStr.replaceAll("Z$", "+0000"));
            mDate = format.format(createdAt);
        }
        catch (ParseException e) {
            // Date stays unset if it cannot be parsed
        }

        mType = toParse.get("type").getAsString();

        // Getting bundle name
        try {
            // A missing key makes get return null and a JSON null throws on getAsString; both
            // cases land in the catch, which stores the text "null" that getFullAppName treats as
            // absent.
            mDisplayName = toParse.get("bundle_display_name").getAsString();
        }
        catch(Exception e) {
            mDisplayName = "null";
        }

        // Getting bundle version
        try {
            mVersionShort= toParse.get("bundle_version_short").getAsString();
        }
        catch (Exception e) {
            mVersionShort = "null";
        }

        JsonArray taskJson;
        // When both arrays exist, formatted_tasks is used and tasks is ignored.
        if (toParse.has("formatted_tasks")) {
            taskJson = toParse.getAsJsonArray("formatted_tasks");
        }
        else {
            taskJson = toParse.getAsJsonArray("tasks");
        }

        mTaskList = new ArrayList<Task>();
        for (int i = 0; i < taskJson.size(); i++) {
            // Each element is turned back into JSON text for Task to parse.
            mTaskList.add(new Task(taskJson.get(i).toString()));
        }
        // Sorting makes the list index equal to the task position minus one, which getTask relies
        // on.
        sortTasksByPosition(mTaskList);

        mStimuli = new HashMap<Integer, Stimulus>();
        // Without a stimuli array the map stays empty and getStimulusById returns null for every
        // id.
        if (toParse.has("stimuli")) {
            JsonArray stimuli = toParse.getAsJsonArray("stimuli");
            for (int i=0; i<stimuli.size(); i++) {
                Stimulus stimulus = new Stimulus(stimuli.get(i).getAsJsonObject());
                mStimuli.put(stimulus.getId(), stimulus);
            }
        }
        // Same reading as the one-argument constructor, so invite JSON that already carries a
        // result also brings its upload state.
        if (toParse.has("resultId")) {
            mResultId = toParse.get("resultId").getAsInt();
            mUploadKey = toParse.get("uploadKey").getAsString();
            mUploadPath = toParse.get("uploadPath").getAsString();
        }
        if (toParse.has("tmp_upload_credentials")) {
            JsonObject tmpUploadCredentials = toParse.getAsJsonObject("tmp_upload_credentials");
            mSessionToken = tmpUploadCredentials.get("session_token").getAsString();
            mSecretAccessKey = tmpUploadCredentials.get("secret_access_key").getAsString();
            mExpiration = tmpUploadCredentials.get("expiration").getAsString();
            mAccessKeyId = tmpUploadCredentials.get("access_key_id").getAsString();
        }

        // Sets the URL of the study
        mUrl = determineStudyUrl(toParse);
    }

    /**
     * Replaces the whole task list with the same parse and sort the constructor uses, which is how
     * a study built without tasks can get them.
     */
    public void setTasks(JsonArray tasksJson) {
        mTaskList = new ArrayList<Task>();
        for (int i = 0; i < tasksJson.size(); i++) {
            mTaskList.add(new Task(tasksJson.get(i).toString()));
        }
        sortTasksByPosition(mTaskList);
    }
    
    private void sortTasksByPosition(List<Task> tasks) {
        Collections.sort(tasks, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                // Comparing with < and > rather than subtracting cannot overflow for extreme
                // positions; equal positions give 0, and Collections.sort is stable, so such tasks
                // keep their input order.
                return lhs.getPosition() < rhs.getPosition() ? -1 : (lhs.getPosition() > rhs.getPosition()) ? 1 : 0;
            }
        });
    }
    
    public int getScreenWidth() {
        return mScreenWidth;
    }
    
    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenWidth(int toSet) { mScreenWidth = toSet; }
    public void setScreenHeight(int toSet) { mScreenHeight = toSet; }

    public int getId() {
        return (mId);
    }

    public String getUuid() {
        return (mUuid);
    }

    /**
     * Returns true only when the start notice, the zip upload and the finish notice all succeed;
     * the service calls return their Response directly, so the whole sequence blocks the calling
     * thread.
     */
    public boolean uploadResult(NorvoTiaService norvoTiaService, String zipFilePath,
            ResultUploadActivity.UploadResultTask uploadResultTask) {
        // Request the result info again if the upload credentials have expired
        boolean shouldRenew = true;
        // A null or empty expiration leaves shouldRenew true, so new credentials are requested.
        if (mExpiration != null && !mExpiration.isEmpty()) {
            DateFormat expirationDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                    Locale.ENGLISH);
            expirationDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date expiration = expirationDateFormat.parse(mExpiration);
                // Subtract two hours worth of milliseconds as a buffer
                expiration.setTime(expiration.getTime() - (60 * 60 * 1000 * 2));
                Date now = new Date();
                // Check if now is before expiration minus two hours
                if (now.compareTo(expiration) == -1) {
                    shouldRenew = false;
                }
            } catch (ParseException e) {
                // Cannot check expiration date
            }
        }

        if (shouldRenew) {
            // Cannot parse expiration date or credentials have expired, so get new
            // credentials
            Response resultInfoRes = null;
            try {
                resultInfoRes =
                        norvoTiaService.getResultInfoForStudy(
                                ApiUtils.AUTH_TOKEN,
                                mId,
                                mResultId);
            } catch (RetrofitError re) {
                // Handled below like any answer without credentials
            }
            JsonObject toParse = null;
            // On no connection, a non-200 status or a body without credentials, the old
            // credentials are kept and the upload still goes ahead.
            if (resultInfoRes != null && resultInfoRes.getStatus() == 200) {
                toParse = ApiUtils.typedInputToJsonElement(
                        resultInfoRes.getBody()).getAsJsonObject();
            }

            // All four credential fields are replaced together, and only from a response that
            // contains the credentials object; the result id, upload path and key are not
            // refreshed.
            if (toParse != null && toParse.has("tmp_upload_credentials")) {
                JsonObject tmpUploadCredentials =
                        toParse.getAsJsonObject("tmp_upload_credentials");
                mSessionToken = tmpUploadCredentials.get("session_token").getAsString();
                mSecretAccessKey = tmpUploadCredentials.get("secret_access_key").getAsString();
                mExpiration = tmpUploadCredentials.get("expiration").getAsString();
                mAccessKeyId = tmpUploadCredentials.get("access_key_id").getAsString();
            }
        }

        try {
            // Notify server that uploading is starting
            JsonObject jsonObject = new JsonObject();
            // The body is an empty JSON object, and the same TypedInput is sent again with the
            // finish notice.
            TypedInput in = new TypedByteArray("application/json", jsonObject.toString().getBytes(
                    "UTF-8"));
            Response putStartingUploadRespRetrofit = null;
            boolean putStartingUploadSuccess = true;
            try {
                putStartingUploadRespRetrofit =
                        norvoTiaService.putStartUploading(ApiUtils.AUTH_TOKEN, mResultId, in);
            } catch (RetrofitError re) {
                // A 422 response still counts as success
                if (re.getResponse() == null || re.getResponse().getStatus() != 422) {
                    putStartingUploadSuccess = false;
                } else {
                    // Keeping the error's response lets the status check below accept it as the
                    // start answer.
                    putStartingUploadRespRetrofit = re.getResponse();
                    // Keep putStartingUploadSuccess true to upload zip to S3
                }
            }

            // The start step counts only with no error other than a 422, a response in hand, and a
            // status that ApiUtils rates GOOD or that equals 422; progress then jumps to 15.
            if (putStartingUploadSuccess
                    && putStartingUploadRespRetrofit != null
                    && (ApiUtils
                            .getHttpResponseStatus(putStartingUploadRespRetrofit.getStatus()) == ApiUtils.HttpResponseStatus.GOOD
                            || putStartingUploadRespRetrofit.getStatus() == 422)) {
                uploadResultTask.doProgress(15);
                putStartingUploadSuccess = true;
            } else {
                putStartingUploadSuccess = false;
            }

            boolean uploadToS3Success = false;
            // If the start step failed the zip is never sent, and uploadToS3Success stays false.
            if (putStartingUploadSuccess) {
                // Upload .zip results file
                uploadToS3Success =
                    ApiUtils.uploadToAWS(zipFilePath, mUploadPath, mUploadKey, uploadResultTask,
                        mAccessKeyId, mSecretAccessKey, mSessionToken);
            }

            // Starts true because it only matters once the zip was sent; otherwise
            // uploadToS3Success already makes the result false.
            boolean putFinishedUploadingSuccess = true;
            if (uploadToS3Success) {
                // Notify server that uploading is finished
                Response putFinishedUploadingRespRetrofit = null;
                try {
                    putFinishedUploadingRespRetrofit =
                            norvoTiaService.putFinishUploading(ApiUtils.AUTH_TOKEN, mResultId,
                                            in);
                } catch (RetrofitError re) {
                    // A 422 response still counts as success
                    if (re.getResponse() == null || re.getResponse().getStatus() != 422) {
                        putFinishedUploadingSuccess = false;
                    } else {
                        putFinishedUploadingRespRetrofit = re.getResponse();
                        // Keep putFinishedUploadingSuccess true
                    }
                }

                if (putFinishedUploadingSuccess
                        && putFinishedUploadingRespRetrofit != null
                        && (ApiUtils.getHttpResponseStatus(putFinishedUploadingRespRetrofit
                                .getStatus()) == ApiUtils.HttpResponseStatus.GOOD || putFinishedUploadingRespRetrofit.getStatus() == 422)) {
                    // The local zip is cleaned up and progress set to 100 only after the server
                    // accepts the finish notice, so on any failure this method leaves the zip file
                    // in place.
                    ApiUtils.cleanUpUpload(zipFilePath);
                    uploadResultTask.doProgress(100);
                } else {
                    putFinishedUploadingSuccess = false;
                }
            }

            return (putStartingUploadSuccess && uploadToS3Success && putFinishedUploadingSuccess);
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }
    }

    public String getTitle() {
        return mTitle;
    }
    
    public String getNickname() {
        return mNickname;
    }

    /**
     * Each setter returns this so calls can chain, for example to fill a study built with the
     * no-argument constructor.
     */
    public Study setUploadPath(String uploadPath) {
        mUploadPath = uploadPath;
        return this;
    }

    public Study setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
        return this;
    }

    public Study setSecretAccessKey(String secretAccessKey) {
        mSecretAccessKey = secretAccessKey;
        return this;
    }

    public Study setExpiration(String expiration) {
        mExpiration = expiration;
        return this;
    }

    public Study setAccessKeyId(String accessKeyId) {
        mAccessKeyId = accessKeyId;
        return this;
    }

    public Study setUploadKey(String uploadKey) {
        mUploadKey = uploadKey;
        return this;
    }

    public Study setResultId(int resId) {
        mResultId = resId;
        return this;
    }

    public String getScenario() {
        return mScenario;
    }

    public String getDate() {
        return mDate;
    }

    public String getType() {
        return mType;
    }

    /**
     * For example, a display name "Recorder" with version "2.1" gives "Recorder 2.1"; a name with
     * a missing version gives just the name, and a missing name gives "" even when a version
     * exists.
     */
    public String getFullAppName() {
        String toReturn = "";
        if (mDisplayName != null && !"null".equals(mDisplayName)) {
            toReturn += mDisplayName;
            if (mVersionShort != null && !"null".equals(mVersionShort)) {
                toReturn += " " + mVersionShort;
            }
        }
        return toReturn;
    }


    /**
     * Both type values count as web, and StudyActivity uses this to show either the study URL or
     * the app name.
     */
    public boolean isWeb() {
        return "MobileStudy".equals(mType) || "MobileWebStudy".equals(mType);
    }

    /**
     * Keys are "0", "1" and so on by sorted index, so key n holds the task at position n+1; a null
     * task list gives an empty object.
     */
    public JsonObject getTaskCompletionsJson() {
        JsonObject tasks = new JsonObject();
        for (int i = 0; mTaskList != null && i < mTaskList.size(); i++) {
            tasks.add("" + i, mTaskList.get(i).getCompletionJson());
        }
        return tasks;
    }
    
    /**
     * Positions start at 1, so position n maps to index n-1; any position above the task count
     * returns null.
     */
    public Task getTask(int i) {
        return (i > mTaskList.size())  ? null: mTaskList.get(i-1);
    }
    
    public Stimulus getStimulusById(int stimulusId) {
        return mStimuli.get(stimulusId);
    }
    
    public int getNumTasks() {
        return (mTaskList.size());
    }

    /**
     * Set URL that the study goes to
     * 
     * @param studyJson
     * @return the studyURL or a default blank page if the study doesn't give us one
     */
    private String determineStudyUrl(JsonObject studyJson) {
        // isBlank compares mUrl with this same default literal, so the two must stay identical.
        String url = "http://blank-page.example/blank.html";
        if (studyJson.has("url") && !studyJson.get("url").isJsonNull() && !studyJson.get("url").getAsString().isEmpty()) {
            // The study gives its URL directly
            url = studyJson.get("url").getAsString();
        } else if (studyJson.has("stimuli")) {
            // Otherwise use the URL of the first task's stimulus
            int firstStimulusId = mTaskList.get(0).getStimulusId();

            if (firstStimulusId > 0) {
                String potentialUrl = mStimuli.get(firstStimulusId).getUrl();
                if (potentialUrl != null) {
                    url = potentialUrl;
                }
            }
        }
        return url;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getStudyJson(Activity activity) {
        // Without a result id the stored JSON is returned unchanged, which is null for a study
        // built with the no-argument constructor.
        if (mResultId > -1) {
            JsonObject study;
            if (mStudyJSON != null) {
                study = Utils.stringToJsonElement(mStudyJSON).getAsJsonObject();
            } else {
                study = new JsonObject();
            }
            // These keys match the ones the one-argument constructor reads, so the saved JSON can
            // rebuild the upload state; environment and username are added as well.
            study.addProperty("resultId", mResultId);
            study.addProperty("uploadPath", mUploadPath);
            study.addProperty("uploadKey", mUploadKey);
            study.addProperty("environment", ApiUtils.URL_BASE);
            study.addProperty("username", ApiUtils.getUsername(activity));
            JsonObject tmpUploadCredentials = new JsonObject();
            tmpUploadCredentials.addProperty("session_token", mSessionToken);
            tmpUploadCredentials.addProperty("secret_access_key", mSecretAccessKey);
            tmpUploadCredentials.addProperty("expiration", mExpiration);
            tmpUploadCredentials.addProperty("access_key_id", mAccessKeyId);
            study.add("tmp_upload_credentials", tmpUploadCredentials);
            // Saving the merged text lets later calls start from it.
            mStudyJSON = study.toString();
        }
        return mStudyJSON;
    }

    public void storeStudyJson(Activity activity) {
        String studyJson = getStudyJson(activity);
        AndroidWebRecorder app = (AndroidWebRecorder) activity.getApplication();
        String prefs_name = app.getPrefsName();
        String current_study_pref = app.getCurrentStudyPref();
        String current_study_date_pref = app.getCurrentStudyDatePref();
        Context context = app.getApplicationContext();
        // With no application context nothing is saved.
        if(context != null) {
            SharedPreferences settings = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(current_study_pref, studyJson);
            // mDateString is null unless the two-argument constructor ran, and SharedPreferences
            // treats a null string as removing that key; apply writes in the background.
            editor.putString(current_study_date_pref, mDateString);
            editor.apply();
        }
    }

    public int getResultId() {
        return (mResultId);
    }

    public boolean isBlank() {
        return (mUrl.equals("http://blank-page.example/blank.html"));
    }
}
