/*
 * Walks a participant through a study's overview pages and checks what the button on the last page
 * does. For a web study it creates a result on the server and opens the tasks; for an app study it
 * downloads a package and prompts to install it, offers to launch one already installed, or opens
 * another address in a browser. The overview is reached in one of three ways: open goes through
 * login, the study list and the study screen, while openAppStudy and webStudyOverview set the
 * current study on the application and build the activity directly. toLastPage, start and
 * nextStarted then drive the pager and collect the started intent.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** J10 overview pages, the web study's start and the app study's install, reached as a participant reaches them. */
public class OverviewActivityTest extends AppTest {

    /**
     * APK_URL is the download address stored with APP_PACKAGE in the installed-package preference.
     */
    static final String APK_URL = "https://app.recorder.example/files/app.apk", APP_PACKAGE = "com.example.recipebox";

    /** The overview of the study in the given row of the list, opened from the study screen. */
    OverviewActivity open(int row) throws Exception {
        logIn();
        // The participant's agreed flag is set at the server before the study list is read.
        server.participants.get(EMAIL).agreed = true;
        // Taps the given row of the list, expecting the study screen to open.
        StudyActivity study = StudyFlowTest.tap(StudyFlowTest.openList(), row, StudyActivity.class);
        study.findViewById(R.id.continueToOverviewButton).performClick();
        return startNext(study, OverviewActivity.class);
    }

    /** The overview of the app study as the list leaves it current, with the given study URL. */
    static OverviewActivity openAppStudy(String url) throws Exception {
        // Index 1 is the app study in the data file, the same one open(1) reaches through the
        // list.
        JsonObject invitation = new Gson().fromJson(Files.newBufferedReader(Paths.get("stubs/data/studies.json")), JsonObject.class)
                .getAsJsonArray("invitations").get(1).getAsJsonObject();
        // Replacing the url decides what the last button does: an address ending in an apk, or
        // some other address.
        invitation.getAsJsonObject("study").addProperty("url", url);
        // The study becomes current before the activity is built and set up.
        app().setCurrentStudy(new StudyInvite(invitation.toString()).getStudy());
        return Robolectric.buildActivity(OverviewActivity.class).setup().get();
    }

    /** The overview of web study 101, changed as given, as the study screen leaves it (sized as the list does). */
    static ActivityController<OverviewActivity> webStudyOverview(String token, Consumer<JsonObject> change) {
        JsonObject invitation = ApiUtils.typedInputToJsonElement(app().getNorvoTiaService().getStudyInvitations(token).getBody())
                .getAsJsonArray().get(0).getAsJsonObject();
        // The change is applied to the study JSON before parsing, so it reaches the Study's
        // fields.
        change.accept(invitation.getAsJsonObject("study"));
        Study study = new StudyInvite(invitation.toString()).getStudy();
        study.setScreenWidth(320);
        study.setScreenHeight(470);
        app().setCurrentStudy(study);
        // Returns the controller rather than the activity, so a test can pause and resume it.
        return Robolectric.buildActivity(OverviewActivity.class).setup();
    }

    static CustomViewPager pager(OverviewActivity overview) {
        return overview.findViewById(R.id.overviewViewPager);
    }

    static Button start(OverviewActivity overview) {
        return overview.findViewById(R.id.startButton);
    }

    /** Continue until the last page. */
    static void toLastPage(OverviewActivity overview) {
        // The last index is the page count minus one, and each press on an earlier page moves
        // forward one page.
        int last = pager(overview).getAdapter().getCount() - 1;
        // Counting from the current page means a pager that has already moved is not pushed past
        // the end; with three pages from page 0 there are two presses.
        for (int page = pager(overview).getCurrentItem(); page < last; page++) {
            start(overview).performClick();
        }
        assertEquals(last, pager(overview).getCurrentItem());
    }

    static Intent nextStarted(OverviewActivity overview) {
        // The peek waits without removing the intent; the get below returns it and removes it.
        waitUntil("a started activity", () -> shadowOf(overview).peekNextStartedActivity() != null);
        return shadowOf(overview).getNextStartedActivity();
    }

    @Test
    public void webStudyPagesThenBeginCreatesResultAndOpensTasks() throws Exception {
        OverviewActivity overview = open(0);
        // The web study has three pages and three indicator dots.
        assertEquals(3, pager(overview).getAdapter().getCount());
        assertEquals(3, ((LinearLayout) overview.findViewById(R.id.pageIndicatorLinearLayout)).getChildCount());
        start(overview).performClick();
        assertEquals(1, pager(overview).getCurrentItem());
        // Back on a later page steps back one page and leaves the activity open.
        overview.onBackPressed();
        assertEquals(0, pager(overview).getCurrentItem());
        assertFalse(overview.isFinishing());
        toLastPage(overview);
        assertEquals("Begin Study", start(overview).getText().toString());

        // On the last page the button begins the study: one result is created at the server for
        // study 101, and its id is saved in the current study.
        start(overview).performClick();
        assertEquals(TaskActivity.class.getName(), nextStarted(overview).getComponent().getClassName());
        assertEquals(1, server.results.size());
        StubServer.Result result = server.results.values().iterator().next();
        assertEquals(101, result.studyId);
        assertEquals(result.id, app().getCurrentStudy().getResultId());
        // Beginning also writes a non-empty system information file into the recordings folder.
        assertTrue(new File(ApiUtils.getStoragePath(app(), false), "system_information.json").length() > 0);
    }

    @Test
    public void beginWithoutNetworkRetriesThenSaysItCannotBegin() throws Exception {
        // The no-op change leaves study 101 as the server serves it.
        OverviewActivity overview = webStudyOverview(logIn(), study -> {}).get();
        toLastPage(overview);
        // Offline, the result can't be created: the toast appears, the button is enabled again and
        // nothing starts.
        offline();
        start(overview).performClick();
        waitUntil("unable to begin", () -> overview.getString(R.string.unable_to_begin_study).equals(toastText()));
        assertTrue(start(overview).isEnabled());
        assertNull(shadowOf(overview).getNextStartedActivity());
    }

    @Test
    public void pausedWhileBeginningHidesTheOverlayAndBeginningAgainKeepsTheResult() throws Exception {
        ActivityController<OverviewActivity> controller = webStudyOverview(logIn(), study -> {});
        OverviewActivity overview = controller.get();
        toLastPage(overview);
        start(overview).performClick();
        Study study = app().getCurrentStudy();
        // Loops until the result id is above zero or 60000 ms pass, with the main looper left
        // still.
        for (long end = System.currentTimeMillis() + 60000; study.getResultId() <= 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5); // the main looper stays still, so the task can't finish before the pause
        }
        // Pausing before the task's completion has run on the main thread must hide the overlay.
        controller.pause();
        waitUntil("overlay hidden", () -> overview.studyWillBeginOverlayView.getVisibility() == View.GONE);
        controller.resume();
        // Beginning again after resume must reuse the saved result: the server still holds just
        // one, under that id.
        start(overview).performClick();
        assertEquals(TaskActivity.class.getName(), nextStarted(overview).getComponent().getClassName());
        assertEquals(1, server.results.size());
        assertTrue(server.results.containsKey(study.getResultId()));
    }

    @Test
    public void appStudyDownloadsApkAndPromptsInstall() throws Exception {
        OverviewActivity overview = open(1);
        // The app study has four pages.
        assertEquals(4, pager(overview).getAdapter().getCount());
        toLastPage(overview);
        assertEquals("Install App", start(overview).getText().toString());
        start(overview).performClick();
        assertInstallPrompt(nextStarted(overview));
    }

    static void assertInstallPrompt(Intent intent) throws Exception {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent carries the package archive type and a file path under the apks folder, and
        // the file's bytes must equal the expected body.
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("file", intent.getData().getScheme());
        assertTrue(intent.getData().getPath().endsWith("/NorvoTia/apks/app.apk"));
        assertEquals("stand-in apk\n", new String(Files.readAllBytes(Paths.get(intent.getData().getPath())), "UTF-8"));
    }

    @Test
    public void installedAppOffersReinstallOrLaunch() throws Exception {
        // An earlier download of this study's apk was installed as APP_PACKAGE.
        app().getSharedPreferences(app().getPrefsName(), 0).edit()
                .putString(ApiUtils.APK_PREFS_STRING, "{\"" + APK_URL + "\": \"" + APP_PACKAGE + "\"}").commit();
        // The package and a launcher activity are registered on the shadow package manager, so the
        // app can be found and launched.
        installPackage(APP_PACKAGE);
        ComponentName launcher = new ComponentName(APP_PACKAGE, APP_PACKAGE + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // The study's url equals the stored APK_URL, so the overview finds the recorded package
        // installed.
        OverviewActivity overview = openAppStudy(APK_URL);
        toLastPage(overview);
        start(overview).performClick();
        // Answering yes on the installed dialog downloads the package again and prompts to install
        // it.
        answer(dialog(overview, "apk_already_installed_dialog"), true);
        assertInstallPrompt(nextStarted(overview));

        // The button is enabled again after the first choice, so the dialog can be reached a
        // second time.
        assertTrue(start(overview).isEnabled());
        start(overview).performClick();
        // Answering no launches the installed package's launcher activity.
        answer(dialog(overview, "apk_already_installed_dialog"), false);
        assertEquals(launcher, nextStarted(overview).getComponent());
    }

    @Test
    public void otherUrlOpensBrowserAndBackOnFirstPageLeaves() throws Exception {
        // An address with no scheme that is not an apk opens in a browser as an http address.
        OverviewActivity overview = openAppStudy("store.example/recipe-box");
        toLastPage(overview);
        start(overview).performClick();
        Intent browser = nextStarted(overview);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://store.example/recipe-box"), browser.getData());

        OverviewActivity leaving = openAppStudy(APK_URL);
        // Back on the first page finishes the activity.
        leaving.onBackPressed();
        assertTrue(leaving.isFinishing());
    }
}
