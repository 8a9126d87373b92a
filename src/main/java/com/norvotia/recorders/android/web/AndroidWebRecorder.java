package com.norvotia.recorders.android.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * The application: holds the preference names, the REST service for the current URL base and the
 * study being done. An uncaught exception anywhere opens ErrorActivity in a new task and ends
 * the crashed process.
 */
public class AndroidWebRecorder extends Application {

    // ApiUtils.getUniqueDeviceId reads this name literally.
    private static final String PREFS_NAME = "NorvoTiaPrefs";
    private static final String CURRENT_STUDY_PREF = "currentStudy";
    private static final String CURRENT_STUDY_DATE_PREF = "currentStudyDate";
    private static final String RATED_PREF = "rated";
    private static final String INTENT_URI_PREF = "intentUri";

    private NorvoTiaService mNorvoTiaService;
    private Study mCurrentStudy;

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Utils.log(Utils.LogLevel.ERROR, "Uncaught exception", throwable);
                Intent errorIntent = new Intent(AndroidWebRecorder.this, ErrorActivity.class);
                errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("throwable", throwable);
                errorIntent.putExtra("resultId", mCurrentStudy != null ? mCurrentStudy.getResultId() : -1);
                startActivity(errorIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    public String getPrefsName() {
        return PREFS_NAME;
    }

    public String getCurrentStudyPref() {
        return CURRENT_STUDY_PREF;
    }

    public String getCurrentStudyDatePref() {
        return CURRENT_STUDY_DATE_PREF;
    }

    public String getRatedPref() {
        return RATED_PREF;
    }

    /**
     * Remembers the link that chose the server, so a restart after a crash finds it again.
     */
    public void saveIntentUri(Activity activity, Uri uri) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(INTENT_URI_PREF, uri.toString());
        editor.apply();
    }

    public Uri getIntentUri(Activity activity) {
        String uri = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(INTENT_URI_PREF, null);
        return uri == null ? null : Uri.parse(uri);
    }

    public void buildNorvoTiaService(String urlBase) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(urlBase)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("User-Agent", ApiUtils.USER_AGENT);
                    }
                })
                .build();
        mNorvoTiaService = restAdapter.create(NorvoTiaService.class);
    }

    public NorvoTiaService getNorvoTiaService() {
        // A process started afresh (e.g. for ErrorActivity after a crash) has no service yet: it
        // is built on the URL base that ApiUtils.setUrlBase last stored.
        if (mNorvoTiaService == null) {
            buildNorvoTiaService(getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(ApiUtils.URL_BASE_KEY, ApiUtils.URL_BASE));
        }
        return mNorvoTiaService;
    }

    public Study getCurrentStudy() {
        return mCurrentStudy;
    }

    public void setCurrentStudy(Study study) {
        mCurrentStudy = study;
    }
}
