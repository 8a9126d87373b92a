package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The app under Robolectric against the server stand-in, with the app's static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String EMAIL = "pat@example.com", PASSWORD = "secret12";
    StubServer server;

    @Before
    public void resetAppAndServer() throws Exception {
        server = StubServer.start();
        server.reset();
        StubServer.setVersion("0.0.0");
        ApiUtils.URL_BASE = "https://app.recorder.example";
        ApiUtils.URL_BASE_CHANGED = false;
        ApiUtils.AUTH_TOKEN = "";
        ApiUtils.THROWABLE_RECURSION_DEPTH = 0;
        ApiUtils.getStoragePath(RuntimeEnvironment.getApplication(), true);
        ApiUtils.getUploadPathBase(RuntimeEnvironment.getApplication(), true);
        Utils.setTimeOffset(0);
        online();
    }

    /** Runs what the test left posted, such as ButterKnife's re-enabling of clicks after one. */
    @After
    public void runWhatIsLeftPosted() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AndroidWebRecorder app() {
        return (AndroidWebRecorder) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with its clock, and the background threads until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The network is gone: every call of the app's service finds no server. */
    static void offline() {
        app().buildNorvoTiaService("http://127.0.0.1:1");
    }

    static void online() {
        app().buildNorvoTiaService(ApiUtils.URL_BASE);
    }

    /** The text of the toast shown last. */
    static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView)).getText().toString();
    }

    /** Signs a participant up at the stand-in, as the sign-up form would, and returns its token. */
    String signUpAtServer(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiUtils.URL_BASE + "/api/participants.json").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        String body = "{\"participant\":{\"email\":\"" + email + "\",\"password\":\"" + password
                + "\",\"first_name\":\"Pat\",\"last_name\":\"Doe\"},\"agreement\":\"true\"}";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(2, connection.getResponseCode() / 100);
        connection.getInputStream().close();
        return server.participants.get(email).token;
    }

    /** A participant signed up and logged in on this device, as the login screen leaves it. */
    String logIn() throws Exception {
        String token = signUpAtServer(EMAIL, PASSWORD);
        ApiUtils.AUTH_TOKEN = token;
        app().getSharedPreferences(app().getPrefsName(), 0).edit()
                .putString(ApiUtils.AUTH_TOKEN_KEY, token).putString(ApiUtils.USERNAME_KEY, EMAIL).commit();
        return token;
    }

    /** Starts the activity that the given one asked for, as Android would. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The dialog shown under the tag, once it is there. */
    static AlertDialogFragment dialog(FragmentActivity activity, String tag) {
        waitUntil("dialog " + tag, () -> {
            DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
        });
        return (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Presses the dialog's yes or no button, as a user would. */
    static void answer(AlertDialogFragment dialog, boolean yes) {
        dialog.getView().findViewById(yes ? R.id.yesDialogButton : R.id.noDialogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs a package of that name on the device. */
    static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
