/*
 * Runs the app's start screen. It derives the server URL base from the launch intent, then runs a
 * camera calibration whose progress bar gates the log-in and sign-up buttons. RecordingsManager's
 * ready callback adds 10 percent and, when no pixelLimit is stored in preferences, starts
 * DetermineFpsTask, which calls testRecording at the full display area and then at 320x240 and
 * turns the two frame rates into a stored pixel target. Progress callbacks push the bar toward 90,
 * where CheckForNewVersionTask starts; its result either opens the update dialog or adds the last
 * 10, which fades the check panel out and the buttons in. Lifecycle methods stop the recorder and
 * tasks on pause and restart the version check on resume.
 */
package com.norvotia.recorders.android.web;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.io.IOException;
import java.util.Locale;

@SuppressWarnings("UnusedDeclaration")
public class MainActivity extends FragmentActivity
        implements FrameProgressInterface, CamcorderAspectRatioReadyNotifier, AlertDialogFragment.AlertDialogListener {
    private final boolean FORCE_HARDWARE_CHECK = false;
    /**
     * Set only when the delayed logo animation has run; until then each window-focus change
     * schedules the animation and runHardwareCheck again.
     */
    private boolean animated = false;
    /**
     * Kept so addProgress can end a still-running progress animation before starting the next one.
     */
    private ObjectAnimator progressAnimator;
    /**
     * Store flags written by CheckForNewVersionTask on its background thread and read when the
     * update dialog is built and when it is answered.
     */
    private boolean linkToAmazonAppstore = false;
    private boolean linkToGooglePlay = true;

    @InjectView(R.id.logoRelativeLayout)
    RelativeLayout logoRelativeLayout;

    @InjectView(R.id.welcomeTextView)
    TextView welcomeTextView;

    @InjectView(R.id.loginButton)
    Button logInButton;

    @InjectView(R.id.signUpButton)
    Button signUpButton;

    @InjectView(R.id.aboutButton)
    Button aboutButton;

    @InjectView(R.id.hardwareCheckRelativeLayout)
    RelativeLayout hardwareCheckRelativeLayout;

    @InjectView(R.id.cameraBackgroundTextView)
    TextView cameraBackgroundTextView;

    @InjectView(R.id.hardwareCheckCameraSurfaceView)
    SurfaceView hardwareCheckCameraSurfaceView;

    private SurfaceHolder surfaceHolder;

    @InjectView(R.id.hardwareCheckProgressBar)
    ProgressBar hardwareCheckProgressBar;

    @InjectView(R.id.progressTextView)
    TextView progressTextView;

    @InjectView(R.id.buttonsLinearLayout)
    LinearLayout buttonsLinearLayout;

    @InjectView(R.id.versionCheckProgressBar)
    ProgressBar versionCheckProgressBar;

    /**
     * Released (preventContextLeak, then null) once calibration finishes, so later lifecycle code
     * must null-check it.
     */
    private RecordingsManager recordingsManager;
    private DetermineFpsTask determineFpsTask;
    /**
     * stoppingRecording makes onPause's teardown of recorder and FPS task run once per resume;
     * cancellingFpsTask tells a running or finishing DetermineFpsTask to skip its work, and it
     * also blocks runHardwareCheck.
     */
    private boolean stoppingRecording = false;
    private boolean cancellingFpsTask = false;
    private CheckForNewVersionTask checkForNewVersionTask;
    /**
     * True while the update dialog is open, which keeps onPostResume from starting another version
     * check.
     */
    private boolean showingUpdateDialog = false;

    /**
     * Counts progress callbacks; its value divided by 5 picks the step size in
     * postProgressForFrameRecorded.
     */
    private int testFramesRecorded = 0;

    /**
     * Smallest test size, 320 x 240 = 76800 pixels; pMax, fMin and fMax use -1 to mean not
     * measured yet.
     */
    private final int pMin = 320 * 240;
    private int pMax = -1;
    private float fMin = -1.0f;
    private float fMax = -1.0f;
    /**
     * Calibrated pixel budget loaded from and saved to preferences; -1 means no calibration has
     * finished, which makes onPause finish the activity.
     */
    private int pixelLimit = -1;

    /**
     * Percent shown in the progress bar; the exact value 90 triggers the version check and 100 or
     * more triggers the final reveal.
     */
    private int hardwareCheckProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);

        Utils.LOCALE = getResources().getConfiguration().locale;

        // Sets ApiUtils' URL base and builds the service before the rest of setup.
        setupUrlBase();
        Typefaces.overrideFonts(this, cameraBackgroundTextView, Typefaces.FONT_AWESOME);
        surfaceHolder = hardwareCheckCameraSurfaceView.getHolder();

        String prefsName = ((AndroidWebRecorder)getApplication()).getPrefsName();
        SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        // A stored value of 0 or more means calibration finished on an earlier run, and the FPS
        // test is skipped.
        pixelLimit = settings.getInt("pixelLimit", -1);

        // The runnable is RecordingsManager's ready callback: it adds 10 percent, then either
        // jumps by 80 to 90, which starts the version check, or starts the first FPS pass at the
        // full display area.
        recordingsManager = new RecordingsManager(this, findViewById(R.id.mainRootRelativeLayout).getRootView(), surfaceHolder, new Runnable() {
            @Override
            public void run() {
                addProgress(10);

                if (pixelLimit >= 0) {
                    addProgress(80);
                } else {
                    determineFpsTask = new DetermineFpsTask();
                    determineFpsTask.execute(getMaxPixels());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables the buttons that handleLogInButton and handleSignUpButton disable, and clears
        // the teardown flags so the next onPause can stop things again.
        logInButton.setClickable(true);
        signUpButton.setClickable(true);
        stoppingRecording = false;
        cancellingFpsTask = false;

        ApiUtils.buildUserAgent(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Reruns the version check when the activity returns with progress parked at 90 and no
        // update dialog open, for example after the dialog was answered or after onPause cancelled
        // the earlier check; any older task is cancelled first.
        if (!showingUpdateDialog && hardwareCheckProgress == 90) {
            if (checkForNewVersionTask != null) {
                checkForNewVersionTask.cancel(true);
            }

            checkForNewVersionTask = new CheckForNewVersionTask();
            checkForNewVersionTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the recorder and cancels the FPS task at most once until onResume clears
        // stoppingRecording; cancellingFpsTask is set before cancel so the task's background and
        // post-execute code both see it.
        if (!stoppingRecording) {
            if (recordingsManager != null) {
                recordingsManager.stopRecording();
            }
            if (determineFpsTask != null) {
                cancellingFpsTask = true;
                determineFpsTask.cancel(true);
            }
            stoppingRecording = true;
        }

        if (checkForNewVersionTask != null) {
            checkForNewVersionTask.cancel(true);
        }

        hardwareCheckCameraSurfaceView.setVisibility(View.INVISIBLE);

        // A negative pixelLimit means calibration has not finished, so the activity is closed
        // rather than left paused.
        if (pixelLimit < 0) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!animated) {
            // Moves the logo so its centre lands at 3/8 of the parent's height: with a parent 800
            // high, a logo 100 high and its top at 350, deltaY = 300 - 50 - 350 = -100, so the
            // logo moves up 100 pixels.
            final float deltaY = (int) (((RelativeLayout)logoRelativeLayout.getParent()).getHeight() / 8.0f * 3.0f - logoRelativeLayout.getHeight() / 2.0f - logoRelativeLayout.getTop());
            logoRelativeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0, deltaY);
                    animation.setDuration(768);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    // setFillAfter keeps the logo drawn at the moved position after the animation,
                    // while its layout position stays unchanged.
                    animation.setFillAfter(true);
                    logoRelativeLayout.startAnimation(animation);

                    animated = true;
                }
            }, 256);

            runHardwareCheck();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.about_menu_item:
                showAboutDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onFinishAlertDialog(boolean result, AlertDialogFragment dialog) {
        aboutButton.setClickable(true); // Just in case

        // Only the update dialog is acted on; for the About dialog the only effect is the
        // re-enabled button above.
        if ("new_version_available_dialog".equals(dialog.getTag())) {
            showingUpdateDialog = false;

            Intent browserIntent;

            // Picks the store link. With both flags set, yes opens the first URI and no opens the
            // second. With only linkToAmazonAppstore set, the first URI opens for either answer.
            // Otherwise the second URI opens, even when neither store was found.
            if (linkToAmazonAppstore && (result || !linkToGooglePlay)) {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.norvotia.recorders.android.web"));
                startActivity(browserIntent);
            } else {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norvotia.recorders.android.web"));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Builds the API base URL from the launch intent's URI. A launch marked appWasReset without
     * data falls back to the URI the application saved earlier, and only a URI taken from the
     * intent is saved again.
     */
    private void setupUrlBase() {
        Uri data = getIntent().getData();
        boolean dataWasNull = false;
        boolean wasReset = getIntent().getBooleanExtra("appWasReset", false);

        if (wasReset && data == null) {
            data = ((AndroidWebRecorder) getApplication()).getIntentUri(this);
            dataWasNull = true;
        }

        if (data != null) {
            if (!dataWasNull) {
                ((AndroidWebRecorder) getApplication()).saveIntentUri(this, data);
            }

            String scheme = data.getScheme();
            String host = data.getHost();
            int port = data.getPort();
            String secure = data.getQueryParameter("secure");

            String urlBase = "";

            if (secure != null && secure.equals("true")) {
                urlBase += "https://";
            } else if (secure == null && !scheme.equals("norvotia")) {
                urlBase += scheme + "://";
            } else {
                urlBase += "http://";
            }

            urlBase += host;
            // Uri.getPort returns -1 when no port is given, so a port is appended only when the
            // URI has one.
            if (port > 0) {
                urlBase += ":" + port;
            }

            ApiUtils.setUrlBase(this, urlBase);
        } else {
            ApiUtils.setUrlBase(this, "");
        }

        // The service is built from the static URL_BASE after stripForwardSlash, not from the
        // local urlBase, so it uses whatever setUrlBase stored.
        ApiUtils.URL_BASE = ApiUtils.stripForwardSlash(ApiUtils.URL_BASE);
        ((AndroidWebRecorder) getApplication()).buildNorvoTiaService(ApiUtils.URL_BASE);
    }

    @OnClick(R.id.aboutButton)
    void showAboutDialog() {
        // Stays disabled until onFinishAlertDialog re-enables it, so repeated taps do not open
        // several About dialogs.
        aboutButton.setClickable(false);

        String versionName = "";
        // Any failure reading the package version leaves the prefix empty, and the dialog then
        // shows only the about text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = "Version " + pInfo.versionName + ", ";
        } catch (Exception ex) {
        }
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("dialogTitle", getString(R.string.about));
        arguments.putString("dialogContent", versionName + getString(R.string.about_text));
        arguments.putString("yesButtonText", getString(R.string.ok));

        alertDialogFragment.setArguments(arguments);

        // The tag "About" differs from the update tag, so closing this dialog only re-enables the
        // button.
        alertDialogFragment.show(fm, "About");
    }

    @OnClick(R.id.loginButton)
    void handleLogInButton() {
        // Both buttons are disabled so neither can start a second activity before onResume
        // re-enables them.
        logInButton.setClickable(false);
        signUpButton.setClickable(false);

        Intent nextStep = new Intent(this, LoginActivity.class);
        startActivity(nextStep);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
    }

    @OnClick(R.id.signUpButton)
    void handleSignUpButton() {
        signUpButton.setClickable(false);
        logInButton.setClickable(false);

        Intent nextStep = new Intent(this, SignUpActivity.class);
        startActivity(nextStep);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
    }

    /**
     * Fades in the hardware-check panel after 256 ms; the camera surface becomes visible only when
     * the 768 ms fade ends. Nothing is scheduled while an FPS task is being cancelled.
     */
    private void runHardwareCheck() {
        if (!cancellingFpsTask) {
            hardwareCheckRelativeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(768);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setFillAfter(true);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hardwareCheckCameraSurfaceView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    hardwareCheckRelativeLayout.setVisibility(View.VISIBLE);
                    hardwareCheckRelativeLayout.startAnimation(animation);
                }
            }, 256);
        }
    }

    /**
     * Returns the display's width times height in pixels, measured once and cached in pMax; for
     * example, 1080 x 1920 gives 2073600.
     */
    private int getMaxPixels() {
        if (pMax != -1) {
            return pMax;
        }
        else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);

            pMax = displayMetrics.widthPixels * displayMetrics.heightPixels;
            return pMax;
        }
    }

    /**
     * Runs one calibration pass: the argument is a pixel count, and the result is the frame rate
     * testRecording reports for it. onPostExecute chains a second pass at pMin after the first
     * one, then computes and stores pixelLimit.
     */
    private class DetermineFpsTask extends AsyncTask<Integer, Void, Float> {
        @Override
        protected Float doInBackground(Integer... params) {
            try {
                // A pass that starts after cancellation returns -1 without testing; an IOException
                // from testRecording is rethrown unchecked, so the task ends with an exception.
                return cancellingFpsTask ? -1.0f : recordingsManager.testRecording(params[0], 20, MainActivity.this);
            } catch (IOException e) {
                throw new RuntimeException("Unable to start determining FPS task due to an IOException", e);
            }
        }

        @Override
        protected void onPostExecute(Float fps) {
            if (!cancellingFpsTask) {
                // fMax still at -1 means this was the full-area pass; its rate becomes fMax and
                // the 320x240 pass starts next.
                if (fMax == -1.0f) {
                    fMax = fps;
                    determineFpsTask = new DetermineFpsTask();
                    determineFpsTask.execute(pMin);
                } else {
                    fMin = fps;
                    determineFpsTask = null;

                    // The recorder is released here because no further test passes run.
                    recordingsManager.preventContextLeak();
                    recordingsManager = null;

                    // The target rate is 4 x 1.5 = 6 fps, fMin is reduced by 10%, and target is
                    // clamped between fMax and fMin. The line through (fMin, pMax) and (fMax,
                    // pMin) is then read at x = fMax*fMin/target. For example, with pMax 2073600,
                    // fMax 5 and fMin 20, fMin becomes 18, target is 6 and x is 15. The slope is
                    // 1996800/13 = 153600, offset = 2073600 - 153600*18 = -691200, and pixelTarget
                    // = 153600*15 - 691200 = 1612800.
                    float fpsTarget = 4.0f;
                    fpsTarget *= 1.5;
                    fMin *= 0.9f;
                    float target = fpsTarget > fMin ? fMin : fpsTarget < fMax ? fMax : fpsTarget;
                    float x = fMax * fMin / target;
                    float offset = getMaxPixels() - ((getMaxPixels() - pMin) / (fMin - fMax)) * fMin;
                    int pixelTarget = (int) (((getMaxPixels() - pMin) / (fMin - fMax)) * x + offset);
                    Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "GRAPH LOG x: %f * %f / %f = %f", fMax, fMin, target, x));
                    Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "GRAPH LOG b: %d - ((%d - %d) / (%f - %f)) * %f = %f", getMaxPixels(), getMaxPixels(), pMin, fMin, fMax, fMin, offset));
                    Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "GRAPH LOG pixelTarget: ((%d - %d) / (%f - %f)) * %f + %f = %d", getMaxPixels(), pMin, fMin, fMax, x, offset, pixelTarget));

                    // The target never goes below 320x240.
                    if (pixelTarget < pMin) {
                        pixelTarget = pMin;
                    }

                    // Limit the pixel target by the physical screen size, counted at 110 pixels per inch
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);

                    float yInches = displayMetrics.heightPixels / displayMetrics.ydpi;
                    float xInches = displayMetrics.widthPixels / displayMetrics.xdpi;
                    int screenPixelLimit = (int) ((yInches * 110) * (xInches * 110));

                    // For 1080x1920 at 440 dpi the screen budget is 270 x 480 = 129600. The
                    // 1612800 above exceeds twice that, so the target becomes 1.5 x 129600 =
                    // 194400. Between one and two budgets the target is cut to the budget, and
                    // when the budget itself is under pMin, any larger target drops to pMin.
                    if (pixelTarget > screenPixelLimit * 2.0f && screenPixelLimit >= pMin) {
                        pixelTarget = (int) (screenPixelLimit * 1.5f);
                    } else if (pixelTarget > screenPixelLimit && screenPixelLimit >= pMin) {
                        pixelTarget = screenPixelLimit;
                    } else if (pixelTarget > screenPixelLimit) {
                        pixelTarget = pMin;
                    }

                    Utils.log(Utils.LogLevel.DEBUG, String.format(Locale.US, "Final pixel target chosen: %d", pixelTarget));

                    String prefsName = ((AndroidWebRecorder)getApplication()).getPrefsName();
                    SharedPreferences settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Saved so later launches skip calibration through the check in onCreate.
                    editor.putInt("pixelLimit", pixelTarget);
                    editor.apply();

                    pixelLimit = pixelTarget;
                }

                // Runs after each pass, including the first, so every finished pass also counts as
                // one progress step.
                postProgressForFrameRecorded();
            }
        }

        /**
         * A cancelled task gets this call instead of onPostExecute, so a cancelled pass adds no
         * progress.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Checks for a newer app version off the UI thread, then either shows the update dialog or
     * completes the progress bar.
     */
    private class CheckForNewVersionTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            versionCheckProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Fallback used only when the app's own package info can't be read.
            String currentVersion = "1.6.0";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {}

            try {
                // Whether each store package is installed sets the link flags that choose the
                // dialog buttons and the link opened in onFinishAlertDialog.
                getPackageManager().getPackageInfo("com.amazon.venezia", PackageManager.GET_META_DATA);
                linkToAmazonAppstore = true;
            } catch (PackageManager.NameNotFoundException e) {
                linkToAmazonAppstore = false;
            }

            try {
                getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);
                linkToGooglePlay = true;
            } catch (PackageManager.NameNotFoundException e) {
                linkToGooglePlay = false;
            }

            // A task cancelled before this point skips the network check and returns false.
            return !isCancelled() && ApiUtils.isNewerVersionAvailable(currentVersion, "https://assets.recorder.example/android/version_web.txt");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                // Progress stays at 90 while the dialog is open, and onPostResume reruns the check
                // later; with no update, the final 10 percent completes the bar.
                if (result) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

                    Bundle arguments = new Bundle();
                    arguments.putString("dialogTitle", getString(R.string.new_version_available));
                    arguments.putString("dialogContent", getString(R.string.new_version_available_text));
                    arguments.putInt("titleGravity", Gravity.CENTER);
                    arguments.putInt("contentGravity", Gravity.CENTER);

                    // Labels match onFinishAlertDialog: with both flags set, yes goes with
                    // linkToAmazonAppstore and no with linkToGooglePlay; with neither flag set
                    // there is only an OK button, and answering it opens the second URI.
                    if (linkToGooglePlay && linkToAmazonAppstore) {
                        arguments.putString("yesButtonText", getString(R.string.amazon));
                        arguments.putString("noButtonText", getString(R.string.google));
                    } else if (linkToGooglePlay && !linkToAmazonAppstore) {
                        arguments.putString("yesButtonText", getString(R.string.google_play));
                    } else if (!linkToGooglePlay && linkToAmazonAppstore) {
                        arguments.putString("yesButtonText", getString(R.string.amazon_appstore));
                    } else {
                        arguments.putString("yesButtonText", getString(R.string.ok));
                    }

                    alertDialogFragment.setArguments(arguments);

                    alertDialogFragment.show(fragmentManager, "new_version_available_dialog");
                    showingUpdateDialog = true;
                } else {
                    addProgress(10);
                }
            }
        }
    }

    /**
     * FrameProgressInterface callback. The activity is handed to testRecording as the listener,
     * and onPostExecute also calls it after each pass. The work is posted to the UI thread because
     * it touches views and callers may run on a background thread.
     */
    @Override
    public void postProgressForFrameRecorded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int progressToAdd = 4;

                // Steps go by groups of five calls: 4, 3, 2, 1, 2, 2, 1, 1 per call. The first 40
                // calls add 20+15+10+5+10+10+5+5 = 80, taking progress from 10 to exactly 90.
                // Calls beyond 40 add the default 4.
                switch (testFramesRecorded / 5) {
                    case 0:
                        progressToAdd = 4;
                        break;
                    case 1:
                        progressToAdd = 3;
                        break;
                    case 2:
                    case 4:
                    case 5:
                        progressToAdd = 2;
                        break;
                    case 3:
                    case 6:
                    case 7:
                        progressToAdd = 1;
                        break;
                }

                addProgress(progressToAdd);
                testFramesRecorded++;
            }
        });
    }

    /**
     * Adds to the running percent and animates the bar to it. An ObjectAnimator given one value
     * starts from the bar's current progress, so ending an unfinished animation first makes the
     * new one start from the previous target.
     */
    private void addProgress(int progress) {
        hardwareCheckProgress += progress;

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.end();
        }

        progressAnimator = ObjectAnimator.ofInt(hardwareCheckProgressBar, "progress", hardwareCheckProgress);
        progressAnimator.setDuration(256);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        progressTextView.setText(hardwareCheckProgress + "%");

        // Only an exact 90 starts the version check and hides the camera; the check then adds 10
        // to reach 100.
        if (hardwareCheckProgress == 90) {
            hardwareCheckCameraSurfaceView.setVisibility(View.INVISIBLE);

            checkForNewVersionTask = new CheckForNewVersionTask();
            checkForNewVersionTask.execute();
        } else if (hardwareCheckProgress >= 100) {
            cameraBackgroundTextView.setText(getString(R.string.check_circle_icon));
            cameraBackgroundTextView.setTextColor(Color.rgb(0, 150, 0));

            hardwareCheckRelativeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(512);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setFillAfter(true);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            hardwareCheckRelativeLayout.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    hardwareCheckRelativeLayout.startAnimation(animation);
                }
            }, 256);

            logInButton.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);

            buttonsLinearLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(512);
                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                    animation.setFillAfter(true);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    buttonsLinearLayout.setVisibility(View.VISIBLE);
                    buttonsLinearLayout.startAnimation(animation);
                }
            }, 256);
        }
    }

    /**
     * Resizes the preview so width = height / aspectRatio; for example, height 300 and ratio 0.75
     * give width 400. The same LayoutParams object is then given to the background text view, so
     * both views share that size.
     */
    @Override
    public void notifyCamcorderAspectRatioReady(float aspectRatio) {
        RelativeLayout.LayoutParams webcamLP = (RelativeLayout.LayoutParams) hardwareCheckCameraSurfaceView.getLayoutParams();
        webcamLP.width = (int) (webcamLP.height / aspectRatio);

        hardwareCheckCameraSurfaceView.setLayoutParams(webcamLP);
        cameraBackgroundTextView.setLayoutParams(webcamLP);
    }
}
