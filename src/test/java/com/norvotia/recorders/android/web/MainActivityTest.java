/*
 * Checks the app's first screen: the device check on a first start, the server chosen by a link,
 * the about dialog, and the new-version notice that links to a store. startAndCheck builds
 * MainActivity with an intent, gives it window focus and waits until either the Log in and Sign up
 * buttons or the version dialog appear; most tests go through it. The static helpers read the
 * stored pixel limit and dialog texts. The version tests set the version the server reports and,
 * for the store ones, write a pixel limit before the activity starts.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import retrofit.mime.TypedString;

import stubs.server.StubServer;

public class MainActivityTest extends AppTest {
    /**
     * The store address the notice opens when the Play store is chosen, and also when no store is
     * installed.
     */
    static final String PLAY = "https://play.google.com/store/apps/details?id=com.norvotia.recorders.android.web";

    /** Launches MainActivity with the intent, gives it the window focus and waits for Log in and Sign up. */
    static MainActivity startAndCheck(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The activity is told it has window focus directly after setup.
        main.onWindowFocusChanged(true);
        // Either outcome ends the wait, since the version dialog can appear in place of the
        // buttons.
        waitUntil("Log in and Sign up", () -> main.signUpButton.getVisibility() == View.VISIBLE
                || main.getSupportFragmentManager().findFragmentByTag("new_version_available_dialog") != null);
        return main;
    }

    static int pixelLimit() {
        // Gives -1 when no limit has been stored.
        return app().getSharedPreferences(app().getPrefsName(), 0).getInt("pixelLimit", -1);
    }

    static String text(AlertDialogFragment dialog, int id) {
        // Reads a text view by id from the dialog's own window.
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartChecksTheDeviceAndLaterStartsSkipTheCheck() throws Exception {
        MainActivity main = startAndCheck(new Intent(Intent.ACTION_MAIN));
        assertEquals("100%", main.progressTextView.getText().toString());
        assertEquals(100, main.hardwareCheckProgressBar.getProgress());
        assertEquals(View.VISIBLE, main.logInButton.getVisibility());
        File recordings = new File(ApiUtils.getStoragePath(app(), false));
        assertEquals("one start line per test recording", 2, Files.readAllLines(new File(recordings, "RECORDING_START").toPath()).size());
        // The default screen, 320x470 px at 160 dpi, is below 320x240 at 110 pixels per inch: the check keeps 320x240.
        assertEquals(320 * 240, pixelLimit());

        // getStoragePath with true names a second folder; no screen.webm there shows that the
        // second start made no screen recording.
        File later = new File(ApiUtils.getStoragePath(app(), true));
        MainActivity again = startAndCheck(new Intent(Intent.ACTION_MAIN));
        // The skipped check still reads 100%, and the stored pixel limit keeps its value.
        assertEquals("100%", again.progressTextView.getText().toString());
        assertFalse(new File(later, "screen.webm").exists());
        assertEquals(320 * 240, pixelLimit());
        // Each button opens its own screen; startNext takes each started intent, so the sign-up
        // check sees only its own.
        again.logInButton.performClick();
        startNext(again, LoginActivity.class);
        again.signUpButton.performClick();
        startNext(again, SignUpActivity.class);
    }

    @Test
    public void aLinkChoosesTheServerAndARestartAfterACrashKeepsIt() throws Exception {
        // The link's host and port with the plain scheme, which URL_BASE must become.
        String base = "http://127.0.0.1:" + server.httpPort();
        // A norvotia link with no secure parameter maps to http.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("norvotia://127.0.0.1:" + server.httpPort()))).setup();
        assertEquals(base, ApiUtils.URL_BASE);
        // A sign-up followed by an invitations fetch through the service shows that requests now
        // go to the chosen server, whose invitations name pages under that base.
        app().getNorvoTiaService().postSignUp(new TypedString("{\"participant\":{\"email\":\"" + EMAIL + "\",\"password\":\""
                + PASSWORD + "\",\"first_name\":\"Pat\"},\"agreement\":\"true\"}"));
        String token = server.participants.get(EMAIL).token;
        String invitations = new String(app().getNorvoTiaService().getStudyInvitations(token).getBody().in().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(invitations, invitations.contains(base + "/site/recipes.html"));

        ApiUtils.URL_BASE = "https://app.recorder.example"; // as a new process starts
        // With appWasReset set, the chosen base must replace the value reassigned above.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("appWasReset", true)).setup();
        assertEquals(base, ApiUtils.URL_BASE);

        // secure=true switches the scheme to https, keeping the host and port.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("norvotia://127.0.0.1:" + server.httpPort() + "?secure=true"))).setup();
        assertEquals("https://127.0.0.1:" + server.httpPort(), ApiUtils.URL_BASE);
        // An https link gives its host as the base, with the trailing slash dropped.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.recorder.example/"))).setup();
        assertEquals("https://app.recorder.example", ApiUtils.URL_BASE);
    }

    @Test
    public void aboutDialogFromTheButtonAndTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.aboutButton.performClick();
        // The button stays unclickable while the dialog is open, so a second press can't open
        // another.
        assertFalse(main.aboutButton.isClickable());
        AlertDialogFragment about = dialog(main, "About");
        assertEquals("About", text(about, R.id.dialogTitleTextView));
        // The content begins with the version name, followed by the about text.
        assertEquals("Version 1.6.0, " + main.getString(R.string.about_text), text(about, R.id.dialogContentTextView));
        answer(about, true);
        waitUntil("About closed", () -> main.getSupportFragmentManager().findFragmentByTag("About") == null);
        assertTrue(main.aboutButton.isClickable());

        // The menu item opens the same dialog, whose yes button reads OK.
        shadowOf(main).clickMenuItem(R.id.about_menu_item);
        about = dialog(main, "About");
        assertEquals("OK", ((TextView) about.getDialog().findViewById(R.id.yesDialogButton)).getText().toString());
    }

    @Test
    public void aNewerVersionOffersTheStore() {
        // With the Play store package installed, the notice's yes button names the store.
        installPackage("com.android.vending");
        // A version higher than 1.6.0 makes the notice appear.
        StubServer.setVersion("1.7.0");
        app().getSharedPreferences(app().getPrefsName(), 0).edit().putInt("pixelLimit", 320 * 240).commit();
        MainActivity main = startAndCheck(new Intent(Intent.ACTION_MAIN));
        AlertDialogFragment notice = dialog(main, "new_version_available_dialog");
        assertEquals(main.getString(R.string.new_version_available), text(notice, R.id.dialogTitleTextView));
        assertEquals("Google Play", text(notice, R.id.yesDialogButton));
        answer(notice, true);
        // Answering yes starts a view intent for the store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PLAY, store.getDataString());
    }

    @Test
    public void theStoreLinkFollowsTheInstalledStoresAndTheSameVersionShowsNoNotice() {
        // 1.6.1 is newer only in its last part, which is still enough for the notice.
        StubServer.setVersion("1.6.1");
        app().getSharedPreferences(app().getPrefsName(), 0).edit().putInt("pixelLimit", 320 * 240).commit();
        MainActivity main = startAndCheck(new Intent(Intent.ACTION_MAIN));
        AlertDialogFragment notice = dialog(main, "new_version_available_dialog");
        // With no store installed, the button reads OK and still opens the Play page.
        assertEquals("OK", text(notice, R.id.yesDialogButton));
        answer(notice, true);
        assertEquals(PLAY, shadowOf(main).getNextStartedActivity().getDataString());

        // With both stores installed, yes leads to the second store's page and no to the Play
        // page.
        installPackage("com.android.vending");
        installPackage("com.amazon.venezia");
        // Each pass starts a fresh activity, so each button is tried on a notice of its own.
        for (int button : new int[] {R.id.yesDialogButton, R.id.noDialogButton}) {
            MainActivity both = startAndCheck(new Intent(Intent.ACTION_MAIN));
            notice = dialog(both, "new_version_available_dialog");
            assertEquals("Amazon", text(notice, R.id.yesDialogButton));
            assertEquals("Google", text(notice, R.id.noDialogButton));
            notice.getDialog().findViewById(button).performClick();
            assertEquals(button == R.id.yesDialogButton ? "http://www.amazon.com/gp/mas/dl/android?p=com.norvotia.recorders.android.web" : PLAY,
                    shadowOf(both).getNextStartedActivity().getDataString());
        }

        // An equal version shows no notice, and the login button appears.
        StubServer.setVersion("1.6.0");
        MainActivity same = startAndCheck(new Intent(Intent.ACTION_MAIN));
        assertNull(same.getSupportFragmentManager().findFragmentByTag("new_version_available_dialog"));
        assertEquals(View.VISIBLE, same.logInButton.getVisibility());
    }
}
