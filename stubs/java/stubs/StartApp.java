/*
 * Unlike a launcher, which leaves the app running, it then stops. It idles the main looper in 20
 * ms steps of device time, sleeping 5 ms of real time between them, until the sign-up button shows
 * or 6000 steps (120 s of device time) pass. It idles two more seconds, prints every shown button
 * and non-empty text depth first, then destroys the activity and the server.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvotia.recorders.android.web.ApiUtils;
import com.norvotia.recorders.android.web.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * The start: stands in for Android's launcher. It starts the server stand-in, launches
 * MainActivity as the launcher does (or from the link given by -Dlink), gives it the window focus,
 * runs the device while the device check and the version check go on, and prints what the screen
 * shows. Run by `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.get().onWindowFocusChanged(true);
        System.out.println("NorvoTia Web Recorder started; server stand-in on https://127.0.0.1:443 and http://127.0.0.1:" + server.httpPort());
        View signUp = controller.get().findViewById(com.norvotia.recorders.android.web.R.id.signUpButton);
        for (int i = 0; i < 6000 && signUp.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Server of the app: " + ApiUtils.URL_BASE);
        printScreen(controller.get());
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    private static void printScreen(Activity activity) {
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
