/*
 * Runs the task screen of web study 101 end to end, from the overview's Start button to the upload
 * of the recording. `begin` logs in, opens the overview (optionally changing the study JSON
 * first), presses Start and builds `TaskActivity` from the intent the overview started; it keeps
 * the activity in `begun`, and the `@After` method stops that activity's recording. `click` waits
 * until a view is enabled, clicks it and runs the main looper's pending work, so each check sees
 * the click's effects. `page` and `shownOrder` read the current task page and the order of its
 * choices. The main test answers nine tasks and then checks the posted answers, the files in the
 * storage directory and the zip sent by the upload screen.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** J11: the task screen of web study 101, begun from the overview as a participant would. */
public class TaskActivityTest extends AppTest {
    /**
     * Null until `begin` runs, so the cleanup skips tests that never reached the task screen.
     */
    TaskActivity begun;

    /** Stops the recording a test leaves running, so that its capture thread does not slow the next test. */
    @After
    public void stopLeftRecording() {
        if (begun != null) {
            begun.stopRecording();
        }
    }

    /**
     * Begins with the study exactly as the server lists it.
     */
    ActivityController<TaskActivity> begin() throws Exception {
        return begin(study -> {});
    }

    /** Logs in, picks study 101 (changed as given) from the stand-in's invitations and taps through the overview to Begin. */
    ActivityController<TaskActivity> begin(Consumer<JsonObject> change) throws Exception {
        // The result of `logIn()` goes to the overview helper together with the study change.
        OverviewActivity overview = OverviewActivityTest.webStudyOverview(logIn(), change).get();
        // Start is pressed three times, and `click` waits before each press until the button is
        // enabled.
        for (int i = 0; i < 3; i++) {
            click(overview.findViewById(R.id.startButton));
        }
        waitUntil("task screen", () -> shadowOf(overview).peekNextStartedActivity() != null);
        // Reusing the intent the overview started gives the task screen the same extras it would
        // get on a device.
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, shadowOf(overview).getNextStartedActivity()).setup();
        // Stored before returning, so the cleanup stops the recording even if the test fails
        // later.
        begun = controller.get();
        return controller;
    }

    static void click(View view) {
        // The view's own string names it in the wait's description.
        waitUntil("enabled " + view, view::isEnabled);
        view.performClick();
        // Running the main looper until it is idle makes work posted by the click happen before
        // the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the task shown in the drawer. */
    static View page(TaskActivity a) {
        CustomViewPager pager = a.findViewById(R.id.taskViewPager);
        // Asks the pager's adapter for the fragment at the current item and returns that
        // fragment's task page as a view.
        return (View) ((TaskPageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getTaskPage();
    }

    /** The choices' tags (their indexes) in the order the page shows them, e.g. "[2,0,1]". */
    static String shownOrder(View view) {
        List<Object> tags = new ArrayList<>();
        collectTags(view, tags);
        // `List.toString` gives `[2, 0, 1]`; removing the spaces gives `[2,0,1]`, the form the
        // posted `randomization_order` is compared against.
        return tags.toString().replace(" ", "");
    }

    static void collectTags(View view, List<Object> tags) {
        // Only Integer and String tags are collected; views with other tags or no tag add nothing.
        if (view.getTag() instanceof Integer || view.getTag() instanceof String) {
            tags.add(view.getTag());
        }
        // Walks the children depth first in their drawn order; the children of an `AdapterView`
        // such as a Spinner are skipped, so only the spinner's own tag counts.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof AdapterView) && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTags(((ViewGroup) view).getChildAt(i), tags);
        }
    }

    static String task(TaskActivity a) {
        return ((TextView) a.findViewById(R.id.currentTaskTextView)).getText().toString();
    }

    static void touch(TaskActivity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are the same moment, sent through
        // the activity so that its touch recording sees it.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String read(File dir, String name) throws Exception {
        // The bytes are decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void webStudyIsRecordedAndItsAnswersPosted() throws Exception {
        TaskActivity a = begin().get();
        WebView web = a.findViewById(R.id.primaryWebView);
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        String site = ApiUtils.URL_BASE + "/site/";
        // Indexed by task 0 to 8; tasks with no randomized choices keep null, matching a
        // completion without `randomization_order`.
        String[] orders = new String[9]; // the order each randomized page shows its choices in
        assertEquals(site + "recipes.html", shadowOf(web).getLastLoadedUrl());
        File dir = new File(ApiUtils.getStoragePath(a, false));
        // The recording runs in the background, so the test waits for its screen file to appear
        // before the page callbacks.
        waitUntil("screen recording", () -> new File(dir, "screen.webm").exists());
        shadowOf(web).getWebViewClient().onPageStarted(web, site + "recipes.html", null); // the engine's callbacks
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "recipes.html");
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        click(a.findViewById(R.id.beginTaskButton)); // 1 DoingTask: Begin closes the drawer
        // Begin closes the drawer, after which the Skip and Next bar shows.
        waitUntil("Skip and Next", () -> !drawer.isDrawerOpen(Gravity.START) && a.findViewById(R.id.skipNextLinearLayout).getVisibility() == View.VISIBLE);
        // Three touches, expected later as began, moved and ended lines in `ui_events.jsv`.
        touch(a, MotionEvent.ACTION_DOWN, 100, 500);
        touch(a, MotionEvent.ACTION_MOVE, 120, 450);
        touch(a, MotionEvent.ACTION_UP, 120, 450);
        // This Next completes task 1, which needs no answer.
        click(a.findViewById(R.id.nextTaskButton));
        click(a.findViewById(R.id.nextTaskButton)); // 2 SingleChoiceTask, unanswered: Next does not pass it
        // The header still ends with `[2/9]`, which shows the unanswered task was not passed.
        assertTrue(task(a), task(a).endsWith("[2/9]"));
        orders[1] = shownOrder(page(a));
        // Choosing tag 1 is posted as the body `1`.
        page(a).findViewWithTag(1).performClick();
        click(a.findViewById(R.id.nextTaskButton));
        orders[2] = shownOrder(page(a)); // 3 MultiChoiceTask
        page(a).findViewWithTag(0).performClick();
        // Tags 0 and 2 together are posted as `[0,2]`.
        page(a).findViewWithTag(2).performClick();
        click(a.findViewById(R.id.nextTaskButton));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START)); // 4 full-screen LikertTask
        // The Likert choice tagged `4` is posted as `4`.
        page(a).findViewWithTag("4").performClick();
        click(a.findViewById(R.id.nextTaskButton));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START)); // 5 MultiLikertTask, stimulus 2
        // Task 5 uses the second stimulus, so the web view loads the shop page.
        assertEquals(site + "shop.html", shadowOf(web).getLastLoadedUrl());
        orders[4] = shownOrder(page(a));
        // The spinners are tagged `0` to `2`; positions 2, 3 and 6 are selected, and the expected
        // body `[2,3,-1]` shows that position 6 is posted as -1.
        for (int i = 0; i < 3; i++) {
            ((Spinner) page(a).findViewWithTag("" + i)).setSelection(i == 2 ? 6 : i + 2); // 2, 3, N/A
        }
        click(a.findViewById(R.id.nextTaskButton));
        // The order is read before skipping: the skipped task still posts its randomization order
        // but no body.
        orders[5] = shownOrder(page(a)); // 6 RankingTask, skipped
        click(a.findViewById(R.id.skipTaskButton));
        page(a).findViewWithTag("4").performClick(); // 7 RatingTask
        click(a.findViewById(R.id.nextTaskButton));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.START)); // 8 TypingTask
        ((EditText) page(a).findViewById(R.id.textPageEditText)).setText("Bigger photos");
        // The typed text is posted as a JSON string, quotes included.
        click(a.findViewById(R.id.nextTaskButton));
        click(a.findViewById(R.id.beginTaskButton)); // 9 SpeakingTask
        // On the last task Next reads Done.
        assertEquals("Done", ((Button) a.findViewById(R.id.nextTaskButton)).getText().toString());
        click(a.findViewById(R.id.nextTaskButton));

        // The result is looked up by the current study's result id.
        StubServer.Result result = server.results.get(app().getCurrentStudy().getResultId());
        // Both are awaited: the task completions reaching the server and the upload screen being
        // started.
        waitUntil("upload screen", () -> result.taskCompletions != null && shadowOf(a).peekNextStartedActivity() != null);
        Intent uploadIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultUploadActivity.class.getName(), uploadIntent.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The server has a `start_tasks` mark for this result.
        assertTrue(result.marks.containsKey("start_tasks"));
        // The expected body of each task, null where the completion has no body: tasks 1 and 9,
        // the speaking task, and task 6, the skipped one.
        String[] bodies = {null, "1", "[0,2]", "4", "[2,3,-1]", null, "4", "\"Bigger photos\"", null};
        for (int i = 0; i < 9; i++) {
            JsonObject completion = result.taskCompletions.getAsJsonObject("" + i);
            // The boolean `skipped` is read as its string form; only index 5 is true.
            assertEquals("task " + i, i == 5 ? "true" : "false", completion.get("skipped").getAsString());
            assertEquals("task " + i, bodies[i], completion.has("body") ? completion.get("body").getAsString() : null);
            assertEquals("task " + i, orders[i], completion.has("randomization_order") ? completion.get("randomization_order").getAsString() : null);
        }

        // The screen file's integers are read little-endian.
        ByteBuffer screen = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "screen.webm").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("NTVF", new String(screen.array(), 0, 4));
        // The two ints after the four-byte header, multiplied together and by 4, give the size
        // every frame must have.
        int frameSize = screen.getInt(4) * screen.getInt(8) * 4, frames = 0;
        // Each record is an 8-byte value, an int equal to the frame size and that many bytes; a
        // record shorter than it declares would make `position()` throw.
        for (screen.position(12); screen.hasRemaining(); frames++) {
            screen.getLong();
            assertEquals(frameSize, screen.getInt());
            screen.position(screen.position() + frameSize);
        }
        // More than one frame must have been written, each of a non-zero size.
        assertTrue(frameSize > 0 && frames > 1);
        // The webcam file starts with the same four-byte header.
        assertTrue(read(dir, "webcam.mp4").startsWith("NTVF"));
        assertTrue(new File(dir, "system_information.json").exists());
        List<String> touches = Files.readAllLines(new File(dir, "ui_events.jsv").toPath());
        // Exactly one line per dispatched touch.
        assertEquals(3, touches.size());
        assertTrue(touches.get(0).contains("\"phase\":\"began\",\"position\":{\"x\":100.0"));
        assertTrue(touches.get(1).contains("\"phase\":\"moved\",\"position\":{\"x\":120.0"));
        assertTrue(touches.get(2).contains("\"phase\":\"ended\""));
        String urls = read(dir, "urls_visited.csv");
        // The shop page has only a began entry, since no finish callback was simulated for it.
        for (String visit : new String[] {"began " + site + "recipes.html", "finished " + site + "recipes.html", "began " + site + "shop.html"}) {
            assertTrue(urls, urls.contains(visit));
        }
        // The recording start is a positive integer and a newline; the offset may be negative or
        // zero.
        assertTrue(read(dir, "RECORDING_START").matches("[1-9]\\d*\n"));
        assertTrue(read(dir, "SCREEN_WEBCAM_OFFSET").matches("-?\\d+\n"));

        // J12: the upload screen sends this very recording, with params.json
        Set<String> recorded = new TreeSet<>(Arrays.asList(dir.list()));
        // The expected set adds `params.json` to the files in the directory, since the upload
        // includes it.
        recorded.add("params.json");
        ResultUploadActivity upload = Robolectric.buildActivity(ResultUploadActivity.class, uploadIntent).setup().get();
        // Agrees to the Wi-Fi check, so the upload goes ahead.
        answer(dialog(upload, "wifi_check"), true);
        // The zip is stored under the stub bucket and the result's key.
        String object = StubServer.BUCKET + "/" + result.key;
        waitUntil("upload", () -> server.objects.containsKey(object));
        Set<String> zipped = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.objects.get(object)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                zipped.add(entry.getName());
            }
        }
        // Equal sets mean no file was left out of the zip and none was added besides
        // `params.json`.
        assertEquals(recorded, zipped);
    }

    @Test
    public void browserControlsAndHint() throws Exception {
        TaskActivity a = begin().get();
        WebView web = a.findViewById(R.id.primaryWebView);
        EditText url = a.findViewById(R.id.urlEditText);
        Button refresh = a.findViewById(R.id.refreshButton);
        View hint = a.findViewById(R.id.hintTextView);
        String site = ApiUtils.URL_BASE + "/site/";
        // Closing the drawer with the task button shows the hint.
        click(a.findViewById(R.id.taskButton)); // closing the drawer shows the hint, which hides itself
        waitUntil("hint", hint::isShown);
        waitUntil("hint hidden", () -> hint.getVisibility() == View.GONE);

        url.setText("example.org/a b");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/a%20b", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://example.org/a%20b", url.getText().toString());
        click(refresh);
        // At 50% progress the page counts as loading, so the refresh button turns into stop.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50); // loading: refresh turns into stop
        assertEquals(a.getString(R.string.button_text_stop), refresh.getText().toString());
        click(refresh);
        // Only the first press reloaded; the second press, made as stop, did not add a reload.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Two history entries allow Back and then Forward, and `click` waits for each to be
        // enabled.
        shadowOf(web).pushEntryToHistory(site + "recipes.html"); // the engine's history and callbacks
        shadowOf(web).pushEntryToHistory(site + "shop.html");
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "shop.html");
        click(a.findViewById(R.id.backButton));
        shadowOf(web).getWebViewClient().onPageFinished(web, site + "recipes.html");
        click(a.findViewById(R.id.forwardButton));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        click(a.findViewById(R.id.findButton));
        View search = a.findViewById(R.id.searchRelativeLayout);
        // The find button shows the search bar.
        assertTrue(search.isShown());
        ((EditText) a.findViewById(R.id.searchEditText)).setText("pasta");
        click(a.findViewById(R.id.searchButton));
        a.onBackPressed(); // Back closes the search bar first
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void aTaskWithoutAStimulusLoadsItsOwnUrl() throws Exception {
        String tips = ApiUtils.URL_BASE + "/site/tips.html";
        TaskActivity a = begin(study -> {
            // The second task loses its stimulus and gets its own URL instead.
            JsonObject second = study.getAsJsonArray("tasks").get(1).getAsJsonObject();
            second.remove("stimulus_id");
            second.addProperty("url", tips);
        }).get();
        click(a.findViewById(R.id.beginTaskButton));
        click(a.findViewById(R.id.nextTaskButton));
        assertTrue(task(a), task(a).endsWith("[2/9]"));
        // Moving to task 2 loads that task's own URL into the web view.
        assertEquals(tips, shadowOf((WebView) a.findViewById(R.id.primaryWebView)).getLastLoadedUrl());
    }

    @Test
    public void quitDialogLeavesOnYesOnly() throws Exception {
        TaskActivity a = begin().get();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        a.onBackPressed(); // the open drawer closes first
        waitUntil("drawer closed", () -> !drawer.isDrawerOpen(Gravity.START));
        // With the drawer closed, Back opens the quit dialog.
        a.onBackPressed();
        click(dialog(a, "fragment_alert_dialog").getView().findViewById(R.id.noDialogButton));
        // Answering No keeps the activity running.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        AlertDialogFragment quit = dialog(a, "fragment_alert_dialog");
        assertEquals(a.getString(R.string.quit_study_text), ((TextView) quit.getView().findViewById(R.id.dialogTitleTextView)).getText().toString());
        click(quit.getView().findViewById(R.id.yesDialogButton));
        // Answering Yes to the quit question finishes the activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausingMidStudyOffersOnlyTheReturnToTheList() throws Exception {
        ActivityController<TaskActivity> controller = begin();
        TaskActivity a = controller.get();
        assertFalse(a.isFinishing());
        File dir = new File(ApiUtils.getStoragePath(a, false));
        waitUntil("screen recording", () -> new File(dir, "screen.webm").exists());
        // Pausing must close the recording before it returns, which the start file's presence then
        // shows.
        controller.pause();
        assertTrue("recording closed by the time the pause returns", new File(dir, "RECORDING_START").exists());
        controller.resume();
        // Resuming shows a dialog saying that resuming is not supported.
        AlertDialogFragment resume = dialog(a, "resume_dialog");
        assertEquals(a.getString(R.string.resuming_not_supported), ((TextView) resume.getView().findViewById(R.id.dialogContentTextView)).getText().toString());
        click(resume.getView().findViewById(R.id.yesDialogButton));
        // Its Yes button finishes the task screen.
        assertTrue(a.isFinishing());
    }
}
