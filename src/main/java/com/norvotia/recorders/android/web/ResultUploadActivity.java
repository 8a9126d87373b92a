/*
 * Runs the last screen of a study session. It packages the recorded results, uploads them in the
 * background, and shows a post-study survey in a WebView while that happens. onCreate takes the
 * study either from the launching intent's SDK extras or from the application's current study.
 * onResume then starts the survey load, and onPostResume starts the chain that zips, checks Wi-Fi
 * and uploads. The progress bar reaching 100, together with a finished or abandoned survey, is the
 * shared condition that enables leaving, relabels the done button and may offer a rating slider.
 * Alert dialogs report back through onFinishAlertDialog, which dispatches on the fragment tag.
 */
package com.norvotia.recorders.android.web;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

/**
 * Activity for uploading a result to S3.
 */
public class ResultUploadActivity extends FragmentActivity implements AlertDialogFragment.AlertDialogListener {

    /**
     * These fragment tags tell onFinishAlertDialog which dialog answered, so each must stay
     * distinct.
     */
    private static final String TAG_WIFI_CHECK = "wifi_check";
    private static final String TAG_QUIT_PROMPT = "quit_prompt";
    private static final String TAG_LOADING_ISSUE = "loading_issue";

    /**
     * Set in onCreate from intent extras or from the application; every later step reads its
     * result id, so it must be non-null with an id other than -1.
     */
    private Study mStudy = null;
    private ProgressBar mUploadProgressBar = null;
    private Button mDoneQuestionsButton = null;
    private WebView mPostStudyWebView = null;
    private TextView mUploadingTextView = null;
    /**
     * True while the WebView is on the completed-survey page; it is evaluated again on every page
     * start.
     */
    private boolean mPostStudyQuestionsComplete = false;
    /**
     * Guards against a second UploadResultTask; the Wi-Fi check and the connection receiver only
     * start an upload while this is false.
     */
    private boolean mUploadStarted = false;
    /**
     * Keeps the Wi-Fi prompt from showing more than once while it is open; reset to false after
     * the user answers it.
     */
    private boolean mShownWifiDialog = false;
    /**
     * Set when the user gives up in the loading-timeout dialog, and then treated like a completed
     * survey when deciding whether leaving is allowed.
     */
    private boolean mGaveUpOnSurvey = false;
    /**
     * Zip state read in onPostResume: zipping starts only while both flags are false, and an
     * upload attempt follows once the zip is ready.
     */
    private boolean mFilesZippedAndReady = false;
    private boolean mZippingStarted = false;
    private boolean mPostStudyUrlLoadingBegan = false;
    private boolean mLinkToGooglePlay = false;
    private boolean mLinkToAmazonAppstore = false;
    /**
     * Set when the survey timeout fires while the activity is paused, so onPostResume can show the
     * dialog once the screen is visible again.
     */
    private boolean mShowTimeoutAlertAfterResume = false;
    /**
     * True between onPostResume and onPause; the timeout dialog and the Wi-Fi check only act while
     * it is true.
     */
    private boolean mActive = false;
    /**
     * Empty until zipping finishes, or taken from the intent on a re-upload; it is passed as the
     * single argument to UploadResultTask.
     */
    private String mZipFilePath = "";
    private String mSdkUploadPath = null;
    private boolean mReupload = false;
    private boolean mSdkUpload = false;
    private AlertDialogFragment mWiFiAlertDialogFragment = null;
    private RelativeLayout mPostStudyLoadingRelativeLayout = null;
    /**
     * These two listeners are swapped onto the WebView: the first consumes every touch during a
     * page load, and the second lets touches through again.
     */
    private OnTouchListener mEatTouchesTouchListener = null;
    private OnTouchListener mDontEatTouchesTouchListener = null;
    private Handler mTimeoutHandler = null;
    private Runnable mTimeoutRunnable = null;
    /**
     * Registered only after the user declines to upload without Wi-Fi, and unregistered in
     * onPause.
     */
    private BroadcastReceiver mBroadcastReceiver = null;
    private UploadResultTask mUploadResultTask = null;

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The payload path extra alone decides SDK mode; when it is present, every other value
        // comes from the intent instead of the application.
        mSdkUploadPath = intent.getStringExtra("NORVOTIA_SDK_PAYLOAD_PATH");
        if (mSdkUploadPath != null) {
            mSdkUpload = true;
        }

        if (mSdkUpload) {
            // In SDK mode the study is rebuilt from intent extras, and ApiUtils' static token and
            // base URL are set before the service is built, so later ApiUtils calls use the
            // caller's server.
            mStudy = new Study();
            // A missing result id extra yields -1, which the check below rejects.
            mStudy
                .setResultId(intent.getIntExtra("NORVOTIA_STUDY_RESULT_ID", -1))
                .setUploadPath(intent.getStringExtra("NORVOTIA_STUDY_RESULT_UPLOAD_PATH"))
                .setUploadKey(intent.getStringExtra("NORVOTIA_STUDY_RESULT_UPLOAD_KEY"))
                .setExpiration(intent.getStringExtra("NORVOTIA_EXPIRATION"))
                .setSecretAccessKey(intent.getStringExtra("NORVOTIA_SECRET_ACCESS_KEY"))
                .setAccessKeyId(intent.getStringExtra("NORVOTIA_ACCESS_KEY_ID"))
                .setSessionToken(intent.getStringExtra("NORVOTIA_SESSION_TOKEN"))
                 ;
            ApiUtils.AUTH_TOKEN = intent.getStringExtra("NORVOTIA_AUTH_TOKEN");
            ApiUtils.URL_BASE = intent.getStringExtra("NORVOTIA_URL_BASE");
            ApiUtils.URL_BASE = ApiUtils.stripForwardSlash(ApiUtils.URL_BASE);
            ((AndroidWebRecorder)getApplication()).buildNorvoTiaService(ApiUtils.URL_BASE);
            mStudy.storeStudyJson(this);
        } else {
            // A re-upload skips zipping: the existing zip path comes from the intent, and
            // onPostResume goes straight to the Wi-Fi check.
            mReupload = intent.getBooleanExtra("REUPLOAD", false);
            if (mReupload) {
                mZipFilePath = intent.getStringExtra("ZIPFILEPATH");
            }
            mStudy = ((AndroidWebRecorder) getApplication()).getCurrentStudy();
        }

        // Both invariants fail fast here, because the rest of the activity assumes a study with a
        // real result id.
        if (mStudy == null) {
            throw new RuntimeException(String.format(Locale.US, 
                    "Study is null in ResultUpload. This should never happen. mSdkUpload = %b, mReupload = %b",
                    mSdkUpload, mReupload));
        } else if (mStudy.getResultId() == -1) {
            throw new RuntimeException("Study does not have a result id in ResultUpload. This should never happen.");
        }

        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result_upload);

        mUploadProgressBar = (ProgressBar) findViewById(R.id.uploadProgressBar);
        mDoneQuestionsButton = (Button) findViewById(R.id.doneQuestionsButton);
        mPostStudyWebView = (WebView)findViewById(R.id.postStudyWebView);
        mUploadingTextView = (TextView)findViewById(R.id.uploadingTextView);
        mPostStudyLoadingRelativeLayout = (RelativeLayout) findViewById(R.id.postStudyLoadingRelativeLayout);

        mPostStudyWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Software rendering is only set on API levels that have layer types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mPostStudyWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        // Clearing the cache makes the survey load from the server each time the activity is
        // created.
        mPostStudyWebView.clearCache(true);
        WebSettings webSettings = mPostStudyWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // JavaScript must be on, because the page-finished and button handlers inject script
        // through javascript: URLs.
        webSettings.setJavaScriptEnabled(true);

        mEatTouchesTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        mDontEatTouchesTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };
        mTimeoutHandler = new Handler();
        // Posted 60000 ms after a survey page starts loading and removed when it finishes; if it
        // fires, the load is treated as stuck and the user can retry or give up.
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is only shown while the activity is active; otherwise the
                        // flag defers it until onPostResume reposts this runnable after 100 ms.
                        if (mActive) {
                            FragmentManager fm = getSupportFragmentManager();
                            AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("dialogTitle", getString(R.string.error));
                            args.putString("dialogContent", getString(R.string.error_loading_survey_text));
                            args.putString("yesButtonText", getString(R.string.try_again));
                            args.putString("noButtonText", getString(R.string.give_up));
                            alertDialogFragment.setArguments(args);
                            alertDialogFragment.show(fm, TAG_LOADING_ISSUE);
                            mShowTimeoutAlertAfterResume = false;
                        } else {
                            mShowTimeoutAlertAfterResume = true;
                        }
                    }
                });
            }
        };

        // Every navigation decides completion by URL: a page counts as the completed survey when
        // its URL contains the completion URL for this result id.
        mPostStudyWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The overlay and the touch-eating listener block input until the page has
                // finished loading and another 128 ms have passed.
                mPostStudyLoadingRelativeLayout.setVisibility(View.VISIBLE);
                mPostStudyWebView.setOnTouchListener(mEatTouchesTouchListener);
                if (url.contains(ApiUtils.getPostStudyCompletedUrl(mStudy.getResultId()))) {
                    mPostStudyQuestionsComplete = true;
                } else {
                    // Any other page resets completion, relabels and disables the button, and arms
                    // the timeout.
                    mPostStudyQuestionsComplete = false;
                    mDoneQuestionsButton.setText(R.string.continue_string);
                    mDoneQuestionsButton.setEnabled(false);
                    // Each non-completion page start posts another 60 s timeout, but
                    // onPageFinished removes all pending callbacks, so only a load that never
                    // finishes brings up the dialog.
                    mTimeoutHandler.postDelayed(mTimeoutRunnable, 60000);
                }
                updateInstructionsLabelAndButton();
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!mPostStudyQuestionsComplete) {
                    // Hides the page's own buttons so the native button below is the only way to
                    // submit; this is skipped on the completion page.
                    mPostStudyWebView.loadUrl("javascript:$('.btn').hide();");
                }
                mShowTimeoutAlertAfterResume = false;
                // Passing null removes every pending callback and message on this handler,
                // including timeouts posted by earlier page starts.
                mTimeoutHandler.removeCallbacksAndMessages(null);
                // The overlay stays 128 ms longer before it hides and touches are restored; on the
                // completion page touches stay blocked and the button is left as
                // updateInstructionsLabelAndButton set it.
                mPostStudyLoadingRelativeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPostStudyLoadingRelativeLayout.setVisibility(View.GONE);
                        if (!mPostStudyQuestionsComplete) {
                            mPostStudyWebView.setOnTouchListener(mDontEatTouchesTouchListener);
                            mDoneQuestionsButton.setEnabled(true);
                        }
                    }
                }, 128);
            };
        });

        mDoneQuestionsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The button leaves only when the upload is at 100 and the survey is done or
                // abandoned; otherwise it submits the page's form through injected script. For
                // example, progress 100 with an unfinished survey submits the form.
                if(mUploadProgressBar.getProgress() == 100 && 
                        (mPostStudyQuestionsComplete || mGaveUpOnSurvey)) {
                    finish();
                } else {
                    mPostStudyWebView.loadUrl("javascript:$('form').submit();");
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void updateInstructionsLabelAndButton() {
        int progress = mUploadProgressBar.getProgress();
        // Survey done but upload still running: the button stays disabled until the bar reaches
        // 100.
        if (progress < 100 && 
                (mPostStudyQuestionsComplete || mGaveUpOnSurvey)) {
            mDoneQuestionsButton.setEnabled(false);
            mUploadingTextView.setText(R.string.wait_for_upload_text);
        } else if (progress == 100 && 
                (mPostStudyQuestionsComplete || mGaveUpOnSurvey)) {
            // Both done: the button now finishes the activity, labelled differently for SDK and
            // in-app use.
            mDoneQuestionsButton.setEnabled(true);
            mDoneQuestionsButton.setText(mSdkUpload ? R.string.complete_study : R.string.return_to_study_list);
            mUploadingTextView.setText(R.string.thank_you_for_participating);
            mUploadingTextView.setVisibility(View.GONE);

            AndroidWebRecorder androidWebRecorder = (AndroidWebRecorder)getApplication();
            String prefsName = androidWebRecorder.getPrefsName();
            String ratedPref = androidWebRecorder.getRatedPref();
            final SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
            // The rating slider is offered only until the stored flag is set, which happens when
            // either of its buttons is tapped.
            if (!settings.getBoolean(ratedPref, false)) {
                try {
                    // Each store app is probed by package name; any lookup failure counts as
                    // absent.
                    getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
                    mLinkToGooglePlay = true;
                } catch(Exception e) {
                    mLinkToGooglePlay = false;
                }
                try {
                    getPackageManager().getPackageInfo("com.amazon.venezia", PackageManager.GET_META_DATA);
                    mLinkToAmazonAppstore = true;
                } catch(Exception e) {
                    mLinkToAmazonAppstore = false;
                }

                // Exclusive or: the slider appears only when exactly one store is installed. For
                // example, true and false links to the first store, while true and true, or false
                // and false, show nothing.
                if ((mLinkToGooglePlay && !mLinkToAmazonAppstore) || (!mLinkToGooglePlay && mLinkToAmazonAppstore)) {
                    TextView ratingTextView = (TextView) findViewById(R.id.ratingTextView);
                    final RelativeLayout bottomRatingRelativeLayout = (RelativeLayout) findViewById(R.id.bottomRatingRelativeLayout);
                    ratingTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Slides the panel down by its own height, keeps it there with
                            // fill-after, and opens the matching store page once the slide ends.
                            final int originalHeight = bottomRatingRelativeLayout.getHeight();
                            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, originalHeight);
                            animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The done button is disabled for the length of the slide and
                                    // enabled again after the store page is launched.
                                    mDoneQuestionsButton.setEnabled(false);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                            (mLinkToGooglePlay ? 
                                                    "https://play.google.com/store/apps/details?id=com.norvotia.recorders.android.web" :
                                                        "http://www.amazon.com/gp/mas/dl/android?p=com.norvotia.recorders.android.web&showAll=1")));
                                    startActivity(browserIntent);
                                    mDoneQuestionsButton.setEnabled(true);
                                }
                            });
                            bottomRatingRelativeLayout.startAnimation(animation);
                            // The flag is saved at tap time, before the animation ends, so the
                            // slider is not offered again even if the store page never opens.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(ratedPref, true);
                            editor.apply();
                        }
                    });

                    Button closeRatingSliderButton = (Button) findViewById(R.id.closeRatingSliderButton);
                    // Applies the font from Typefaces to the close button.
                    Typefaces.overrideFonts(ResultUploadActivity.this, closeRatingSliderButton, Typefaces.FONT_AWESOME);
                    closeRatingSliderButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing slides the panel away the same way but opens nothing; it
                            // still sets the flag, so the slider does not come back.
                            final int originalHeight = bottomRatingRelativeLayout.getHeight();
                            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, originalHeight);
                            animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());
                            animation.setFillAfter(true);
                            bottomRatingRelativeLayout.startAnimation(animation);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(ratedPref, true);
                            editor.apply();
                        }
                    });

                    // The height is read before the panel becomes visible and is used as the start
                    // offset, so the panel slides up into place from below.
                    final int originalHeight = bottomRatingRelativeLayout.getHeight();
                    bottomRatingRelativeLayout.setVisibility(View.VISIBLE);
                    TranslateAnimation animation = new TranslateAnimation(0, 0, originalHeight, 0);
                    animation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setFillAfter(true);
                    bottomRatingRelativeLayout.startAnimation(animation);
                }
            }
        } else if (progress == 100) {
            // Upload done but survey not finished: prompt the user to complete the questions.
            mUploadingTextView.setText(R.string.complete_questions_text);
        } else if (progress < 100) {
            // Neither done: ask the user to wait for the upload and answer the questions.
            mUploadingTextView.setText(R.string.wait_for_upload_and_questions_text);
        }
    }

    @SuppressLint("NewApi")
    private void beginUpload() {
        // Starts the upload with the current zip path and marks it started. Most callers check
        // mUploadStarted first; the Wi-Fi dialog's yes answer calls this directly, and that dialog
        // is only shown before an upload starts.
        mUploadResultTask = new UploadResultTask();
        
        // On API levels that have executeOnExecutor, the pool executor lets this task run next to
        // other tasks instead of queueing behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mUploadResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mZipFilePath);
        } else {
            mUploadResultTask.execute(mZipFilePath);
        }
        mUploadStarted = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // Outside SDK mode the token is reloaded on every resume; in SDK mode the token from the
        // intent is kept.
        if (!mSdkUpload) {
            ApiUtils.reloadToken(this);
        }
        // Fetches the study again if it was lost, then fails fast if none exists.
        if (mStudy == null) {
            mStudy = ((AndroidWebRecorder) getApplication()).getCurrentStudy();
        }
        if (mStudy == null) {
            throw new RuntimeException("Study is null in ResultUpload. This should never happen.");
        }
        if (mDoneQuestionsButton.getVisibility() != View.VISIBLE) {
            mDoneQuestionsButton.setVisibility(View.VISIBLE);
        }
        // The survey URL is loaded once per activity instance; later resumes leave the WebView's
        // current page alone.
        if(!mPostStudyUrlLoadingBegan) {
            mPostStudyUrlLoadingBegan = true;
            mPostStudyWebView.loadUrl(ApiUtils.getPostStudyUrl(mStudy.getResultId()));
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set after resume completes, so the dialogs that need mActive can appear from here on.
        mActive = true;
        // There are three cases. Nothing zipped and no zip started begins the zip task, or on a
        // re-upload sets the bar to 10 and checks Wi-Fi. A ready zip retries the Wi-Fi check. A
        // zip already in progress does nothing here, because the task's completion calls the check
        // itself.
        if (!mFilesZippedAndReady && !mZippingStarted) {
            if (!mReupload) {
                ZipResultTask zipResultTask = new ZipResultTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    zipResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    zipResultTask.execute();
                }
            } else {
                mUploadProgressBar.setProgress(10);
                checkForWifiAndBeginUploading();
            }
        } else if (mFilesZippedAndReady) {
            checkForWifiAndBeginUploading();
        }
        // Reposts the deferred timeout after 100 ms so the dialog appears on the now-active
        // screen.
        if (mShowTimeoutAlertAfterResume) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler.postDelayed(mTimeoutRunnable, 100);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        ((AndroidWebRecorder)getApplication()).setCurrentStudy(null);
        // The application's current study is cleared before the superclass teardown, so later
        // reads of it get null.
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Marking the activity inactive makes a firing timeout defer its dialog. Dropping the
        // receiver means a declined upload will not start from a connection broadcast while
        // paused.
        mActive = false;
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Acts only while the activity is active and no upload has started. Without Wi-Fi it shows the
     * prompt once; with Wi-Fi it dismisses any open prompt and uploads. For example, no Wi-Fi with
     * the prompt already up does nothing until the user answers.
     */
    private void checkForWifiAndBeginUploading() {
        if (mActive) {
            if (!Utils.isWifiConnected(getApplicationContext()) && !mUploadStarted && !mShownWifiDialog) {
                FragmentManager fm = getSupportFragmentManager();
                mWiFiAlertDialogFragment = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("dialogTitle", getString(R.string.wifi));
                args.putString("dialogContent", getString(R.string.wifi_uploading_prompt));
                args.putString("yesButtonText", getString(R.string.begin_uploading));
                mWiFiAlertDialogFragment.setArguments(args);
                mWiFiAlertDialogFragment.show(fm, TAG_WIFI_CHECK);
                mShownWifiDialog = true;
            } else if (Utils.isWifiConnected(getApplicationContext()) && !mUploadStarted) {
                if (mShownWifiDialog) {
                    // The prompt can still be open here if Wi-Fi connected after it was shown.
                    mWiFiAlertDialogFragment.dismiss();
                }
                beginUpload();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. Leaving is considered only when everything is done
        // or there is no history. Then an unfinished upload gets the uploading warning, a finished
        // or abandoned survey leaves directly, and anything else gets the questions warning.
        if((mUploadProgressBar.getProgress() >= 100 && 
                (mPostStudyQuestionsComplete || mGaveUpOnSurvey))
                || !mPostStudyWebView.canGoBack()) {
            if (mUploadProgressBar.getProgress() < 100) {
                FragmentManager fm = getSupportFragmentManager();
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("dialogTitle", getString(R.string.quit_study_text));
                args.putString("dialogContent", getString(R.string.quit_uploading_prompt));
                args.putString("yesButtonText", getString(R.string.yes));
                args.putString("noButtonText", getString(R.string.no));
                alertDialogFragment.setArguments(args);
                alertDialogFragment.show(fm, TAG_QUIT_PROMPT);
            } else if(mPostStudyQuestionsComplete) {
                super.onBackPressed();
            } else if(mGaveUpOnSurvey) {
                super.onBackPressed();
            } else {
                FragmentManager fm = getSupportFragmentManager();
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                Bundle args = new Bundle();
                args.putString("dialogTitle", getString(R.string.quit_study_text));
                args.putString("dialogContent", getString(R.string.quit_questions_prompt));
                args.putString("yesButtonText", getString(R.string.yes));
                args.putString("noButtonText", getString(R.string.no));
                alertDialogFragment.setArguments(args);
                alertDialogFragment.show(fm, TAG_QUIT_PROMPT);
            }
        } else {
            mPostStudyWebView.goBack();
        }
    }

    /**
     * Dispatches on the dialog's tag. Quitting cancels any running upload before leaving. The
     * Wi-Fi answer either uploads now or waits for a connection broadcast. The loading answer
     * reloads the survey, or marks it abandoned so leaving becomes possible once the upload ends.
     */
    @Override
    public void onFinishAlertDialog(boolean yes, AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if(TAG_QUIT_PROMPT.equals(tag)) {
            if(yes) {
                if(mUploadResultTask != null) {
                    // Cancelling with interruption makes the framework call onCancelled instead of
                    // onPostExecute, so a cancelled upload never reaches the success or failure
                    // handling.
                    mUploadResultTask.cancel(true);
                    mUploadResultTask = null;
                }
                // The superclass back handling is used so this class's prompts are not shown a
                // second time.
                super.onBackPressed();
            }
        } else if(TAG_WIFI_CHECK.equals(tag)) {
            if (yes) {
                beginUpload();
            } else {
                UiUtils.toast(getApplicationContext(), getString(R.string.wifi_uploading_toast), Toast.LENGTH_LONG);
                IntentFilter intentFilter = new IntentFilter();
                // Listening for Wi-Fi network state changes lets the upload start by itself once a
                // connection comes up.
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                mBroadcastReceiver = new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        final String action = intent.getAction();
                        // This action fires on every network state change. Only a connected state
                        // starts the upload, after a 1000 ms delay, unless one has started by then.
                        if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                            NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            boolean connected = info.isConnected();
                            if(connected){
                                mUploadProgressBar.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!mUploadStarted) {
                                            beginUpload();
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    }
                };
                registerReceiver(mBroadcastReceiver, intentFilter);
            }
            // Cleared after either answer, so a later check may show the prompt again.
            mShownWifiDialog = false;
        } else if (TAG_LOADING_ISSUE.equals(tag)) {
            if (yes) {
                // Reloading starts a new page load, which arms the timeout again in onPageStarted.
                mPostStudyWebView.reload();
            } else {
                // Giving up counts like completing the survey, both for leaving and for the button
                // state.
                mGaveUpOnSurvey = true;
                updateInstructionsLabelAndButton();
            }
        }
    }

    /**
     * Task for zipping the files to send to S3 in the background.
     */
    public class ZipResultTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            // Set at the start of the background work so later resumes see that zipping has begun.
            mZippingStarted = true;
            try {
                String path = ApiUtils.getStoragePath(ResultUploadActivity.this, false);
                // SDK mode zips from the caller's payload path instead of the app's storage path.
                if (mSdkUpload) {
                    path = mSdkUploadPath;
                }
                // The progress bar is passed so the zip step can report progress; the returned
                // path is what the upload task later receives.
                mZipFilePath = ApiUtils.zipUpAndMoveFiles(mStudy, ResultUploadActivity.this, path, mUploadProgressBar);
            } catch (IOException e) {
                // An IOException becomes a RuntimeException, so onPostExecute never runs for a
                // failed zip.
                throw new RuntimeException("Error zipping up files due to an IOException", e);
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread. If the activity is paused the check does nothing, but the
            // ready flag lets the next onPostResume retry it.
            mFilesZippedAndReady = true;
            checkForWifiAndBeginUploading();
        }
    }

    /**
     * Task for uploading the resulting zip files to S3.
     */
    public class UploadResultTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Last published progress; starting at 0 means an initial report of 0 is not published.
         */
        private int mProgress = 0;

        /**
         * {@inheritDoc}
         */
        @Override
        protected Boolean doInBackground(String... zipFilePathParam) {
            // The task passes itself so Study.uploadResult can report progress through doProgress;
            // the boolean it returns reaches onPostExecute.
            return mStudy.uploadResult(((AndroidWebRecorder)getApplication()).getNorvoTiaService(), zipFilePathParam[0], this);
        }

        /**
         * Publishes the upload progress when it has changed.
         */
        public void doProgress(Integer progress) {
            // Unboxes the Integer for the comparison and skips repeats, so reports of 37, 37 and
            // 38 publish only 37 and then 38.
            if(mProgress != progress) {
                mProgress = progress;
                publishProgress(progress);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // A false result ends in a RuntimeException on the UI thread; a true one refreshes the
            // label and button for the final progress.
            if (!success) { 
                throw new RuntimeException("Failed to upload to amazonaws s3");
            } else {
                updateInstructionsLabelAndButton();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Hiding the bar at 100 leaves its progress value intact, and the done-state checks
            // still read it.
            mUploadProgressBar.setProgress(progress[0]);
            if (mUploadProgressBar.getProgress() == 100) {
                mUploadProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onCancelled() {
        }
    }

}
