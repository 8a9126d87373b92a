/*
 * Drives a participant's path from the study list through the agreement screen to the study
 * screen, with the network, the device's free space and the participant's `agreed` flag on the
 * inherited `server` set by each test. `openList` builds the list activity and waits for its two
 * rows. `tap` clicks a row, waits until the list has started some activity and hands that intent
 * to `startNext`, which must find the screen the caller expects. The checks read toasts, the
 * started intents, the server's state and the saved login preferences. One test parses an
 * invitation from the stub data file and needs no activity.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** J7 study list, J8 participant agreement, J9 study screen, reached as a participant reaches them. */
public class StudyFlowTest extends AppTest {

    /** The study list of the logged-in participant, once its two rows are shown. */
    static ListView openList() {
        // `setup()` takes the activity through create, start and resume, so it begins fetching
        // invitations; the rows arrive later, which is why the count is polled rather than read at
        // once.
        ListView rows = Robolectric.buildActivity(StudyListActivity.class).setup().get().findViewById(R.id.studyListView);
        waitUntil("study rows", () -> rows.getChildCount() == 2);
        return rows;
    }

    /** Taps a row and starts the screen the list asks for once the agreement check is back. */
    static <T extends Activity> T tap(ListView rows, int row, Class<T> expected) {
        // The row's context is the list activity, whose shadow records any intent the click
        // starts.
        Activity list = (Activity) rows.getContext();
        // The row index serves as both the position and the id of the click.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Peeking leaves the intent queued so that `startNext` can take it.
        waitUntil("screen after the tap", () -> shadowOf(list).peekNextStartedActivity() != null);
        return startNext(list, expected);
    }

    static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /**
     * Compares the title trimmed, so whitespace around it does not matter, but the subtitle
     * exactly, including the four spaces between date and URL; the last check compares the type
     * label's colour with the resolved value of the given colour resource.
     */
    static void assertRow(View row, String title, String subtitle, String type, int color) {
        assertEquals(title, text(row, R.id.titleTextView).getText().toString().trim());
        assertEquals(subtitle, text(row, R.id.subtitleTextView).getText().toString());
        assertEquals(type, text(row, R.id.typeTextView).getText().toString());
        assertEquals(row.getResources().getColor(color), text(row, R.id.typeTextView).getCurrentTextColor());
    }

    @Test
    public void listShowsInvitationsOpensAgreementOrStudyAndLogsOut() throws Exception {
        logIn();
        ListView rows = openList();
        // Going offline before the tap makes the agreement check fail, so the list shows a toast
        // instead of opening a screen.
        offline(); // a tap with no network asks to try again
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        waitUntil("try again", () -> app().getString(R.string.error_please_try_again).equals(toastText()));
        // A null next intent proves the failed check left the participant on the list.
        assertNull(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
        online();
        // A web study's subtitle is its date and stimulus URL, and an app study's is its date and
        // app name with version; the type label text and colour differ between the two.
        assertRow(rows.getChildAt(0), "Dinner planning", "2024-05-02    " + ApiUtils.URL_BASE + "/site/recipes.html", "Web", R.color.webStudyListColor);
        assertRow(rows.getChildAt(1), "Install the Recipe Box app and save three recipes.", "2024-05-03    Recipe Box 2.1", "App", R.color.appStudyListColor);

        // The participant has not agreed yet, so the first row leads to the agreement screen,
        // whose intent carries the agreement page URL.
        ParticipantAgreementActivity agreement = tap(rows, 0, ParticipantAgreementActivity.class);
        assertEquals(ApiUtils.URL_BASE + "/agreement.html", agreement.getIntent().getStringExtra("participantAgreementUrl"));
        // The tapped study becomes the current one even though the agreement screen, not the
        // study, opened.
        assertEquals(101, app().getCurrentStudy().getId());

        server.participants.get(EMAIL).agreed = true; // agreed since, e.g. on another device
        // With `agreed` now true on the server, the list skips the agreement and opens the study
        // screen for row 1, study 102.
        tap(rows, 1, StudyActivity.class);
        assertEquals(102, app().getCurrentStudy().getId());

        StudyListActivity list = (StudyListActivity) rows.getContext();
        // Logout is an action view, so the click goes to the view and not to the menu item.
        shadowOf(list).getOptionsMenu().findItem(R.id.logout_action_bar_item).getActionView().performClick();
        SharedPreferences prefs = app().getSharedPreferences(app().getPrefsName(), 0);
        // Logout removes both the token and the username from the preferences, empties the
        // in-memory token and finishes the list.
        assertFalse(prefs.contains(ApiUtils.AUTH_TOKEN_KEY) || prefs.contains(ApiUtils.USERNAME_KEY));
        assertEquals("", ApiUtils.AUTH_TOKEN);
        assertTrue(list.isFinishing());
    }

    @Test
    @Config(shadows = ShadowStatFs.class) // the device's storage as Robolectric has it: nearly full once registered
    public void tooLittleFreeSpaceOnlyToasts() throws Exception {
        logIn();
        // Registers 1000 blocks with 10 free and 10 available for the app's files directory, about
        // 1% free, before the list opens.
        ShadowStatFs.registerStats(app().getFilesDir(), 1000, 10, 10);
        ListView rows = openList();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        waitUntil("toast", () -> app().getString(R.string.free_some_space).equals(toastText()));
        // No screen opens; the toast asking to free space is the only outcome.
        assertNull(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
    }

    @Test
    public void emptyListShowsSorryTextUntilStudiesCome() throws Exception {
        logIn();
        server.reset(); // the server no longer knows the token: no invitations come back
        // The controller is kept so that the same activity instance can be paused and resumed
        // later.
        ActivityController<StudyListActivity> controller = Robolectric.buildActivity(StudyListActivity.class).setup();
        StudyListActivity list = controller.get();
        // An empty response shows the sorry text and hides the list view.
        waitUntil("sorry text", () -> list.findViewById(R.id.sorryTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.studyListView).getVisibility());

        logIn(); // known again: the next visit lists the studies
        // Pausing and resuming the same activity makes it fetch again, now with a token the server
        // knows.
        controller.pause().resume();
        ListView rows = list.findViewById(R.id.studyListView);
        waitUntil("study rows", () -> rows.getChildCount() == 2);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.sorryTextView).getVisibility());
    }

    @Test
    public void studyWithZuluDateAndNullUrlIsRead() throws Exception {
        // The stub file is read relative to the working directory, and only its first invitation
        // is used.
        JsonObject invitation = new Gson().fromJson(Files.newBufferedReader(Paths.get("stubs/data/studies.json")), JsonObject.class)
                .getAsJsonArray("invitations").get(0).getAsJsonObject();
        // A timestamp with a `Z` suffix must still yield the plain date `2024-05-02`.
        invitation.addProperty("created_at", "2024-05-02T12:00:00Z");
        // An explicit JSON null, not a missing key, for the study's URL.
        invitation.getAsJsonObject("study").add("url", JsonNull.INSTANCE);
        Study study = new StudyInvite(invitation.toString()).getStudy();
        assertEquals("2024-05-02", study.getDate());
        // The `{BASE}` placeholder comes back as written in the stub file, since nothing here
        // replaces it.
        assertEquals("{BASE}/site/recipes.html", study.getUrl()); // the first task's stimulus
    }

    @Test
    public void agreeAtTheBottomRecordsAgreementAndOpensStudy() throws Exception {
        logIn();
        ParticipantAgreementActivity agreement = tap(openList(), 0, ParticipantAgreementActivity.class);
        ParticipantAgreementWebView page = agreement.participantAgreementWebView;
        // The web view loads the URL the list put in the agreement screen's intent.
        assertEquals(ApiUtils.URL_BASE + "/agreement.html", shadowOf(page).getLastLoadedUrl());
        // A finished page load alone does not enable Agree; the participant must scroll to the
        // bottom first.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        assertFalse(agreement.iAgreeButton.isEnabled());

        page.scrollTo(0, 400); // the page has no height here, so any scroll reaches its bottom
        assertTrue(agreement.iAgreeButton.isEnabled());
        offline(); // with no network, Agree says so and can be pressed again
        agreement.iAgreeButton.performClick();
        // Both conditions are awaited: the toast and the button being enabled again after the
        // failed request.
        waitUntil("try again", () -> app().getString(R.string.error_please_try_again).equals(toastText()) && agreement.iAgreeButton.isEnabled());
        // The failed request left the server's record unchanged.
        assertFalse(server.participants.get(EMAIL).agreed);
        online();
        agreement.iAgreeButton.performClick();
        waitUntil("study screen", () -> shadowOf(agreement).peekNextStartedActivity() != null);
        // The successful Agree is recorded on the server before the study screen is checked.
        assertTrue(server.participants.get(EMAIL).agreed);
        startNext(agreement, StudyActivity.class);
    }

    @Test
    public void failedPageKeepsAgreeOffUntilRefreshAndDisagreeOrBackLeave() throws Exception {
        // The agreement screen is built straight from an intent, so no login or list is needed.
        Intent intent = new Intent(app(), ParticipantAgreementActivity.class)
                .putExtra("participantAgreementUrl", ApiUtils.URL_BASE + "/agreement.html");
        ParticipantAgreementActivity agreement = Robolectric.buildActivity(ParticipantAgreementActivity.class, intent).setup().get();
        ParticipantAgreementWebView page = agreement.participantAgreementWebView;
        // Reports the platform's host-lookup error code for the agreement page, as the engine
        // would on a failed load.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", ApiUtils.URL_BASE + "/agreement.html");
        page.scrollTo(0, 400);
        // After a load error, reaching the bottom does not enable Agree.
        assertFalse(agreement.iAgreeButton.isEnabled());

        page.loadUrl("about:blank"); // so that the refresh's load shows
        shadowOf(agreement).getOptionsMenu().findItem(R.id.refresh_action_bar_item).getActionView().performClick();
        // The refresh reloads the URL from the intent, not whatever the view showed last.
        assertEquals(ApiUtils.URL_BASE + "/agreement.html", shadowOf(page).getLastLoadedUrl());
        page.scrollTo(0, 800);
        // No load callback is simulated after the refresh, so the refresh alone lets a scroll
        // enable Agree again.
        assertTrue(agreement.iAgreeButton.isEnabled());

        agreement.iDisagreeButton.performClick();
        assertTrue(agreement.isFinishing());
        // A second instance is built because the first is already finishing.
        ParticipantAgreementActivity other = Robolectric.buildActivity(ParticipantAgreementActivity.class, intent).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void studyScreenShowsStudyAndContinues() throws Exception {
        logIn();
        // Having agreed, the participant goes from a row straight to the study screen.
        server.participants.get(EMAIL).agreed = true;
        ListView rows = openList();
        StudyActivity web = tap(rows, 0, StudyActivity.class);
        // The window's decor view is searched so that every view on the screen can be found by id.
        View screen = web.getWindow().getDecorView();
        assertEquals("Dinner planning", text(screen, R.id.studyNickname).getText().toString());
        assertEquals("2024-05-02", text(screen, R.id.studyDate).getText().toString());
        assertEquals(ApiUtils.URL_BASE + "/site/recipes.html", text(screen, R.id.studyUrl).getText().toString());
        assertEquals("You are planning a pasta dinner for four friends.", text(screen, R.id.studyScenario).getText().toString().trim());
        web.findViewById(R.id.continueToOverviewButton).performClick();
        // Continue leads on to the overview screen.
        startNext(web, OverviewActivity.class);

        screen = tap(rows, 1, StudyActivity.class).getWindow().getDecorView(); // the app study has no nickname
        // The nickname field falls back to the study's date, and the date field is then made
        // invisible.
        assertEquals("2024-05-03", text(screen, R.id.studyNickname).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.studyDate).getVisibility());
        // For the app study the URL field shows the app's name and version.
        assertEquals("Recipe Box 2.1", text(screen, R.id.studyUrl).getText().toString());
    }
}
