/*
 * Tests the crash screen that AndroidWebRecorder's uncaught-exception handler opens. crashScreen
 * builds ErrorActivity straight from the intent extras that handler sets, and posted waits for the
 * test server to receive the nth error report. The tests check four things: the report's fields,
 * the restart path, that a report which cannot be sent leaves the screen up, and which text and
 * button the screen chooses for device-check and upload crashes.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import java.security.Permission;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

public class ErrorActivityTest extends AppTest {

    static ErrorActivity crashScreen(Throwable throwable, int resultId) {
        Intent intent = new Intent(app(), ErrorActivity.class).putExtra("throwable", throwable).putExtra("resultId", resultId);
        return Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
    }

    /**
     * Counts are 1-based over every report this test has caused, so posted(3) waits for three
     * reports and returns the one at index 2.
     */
    JsonObject posted(int count) {
        waitUntil("app exception " + count + " posted", () -> server.appExceptions.size() >= count);
        return server.appExceptions.get(count - 1);
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhichReportsItAndRestartsTheApp() throws Exception {
        // The handler copies this study's result id into the "resultId" extra; without a current
        // study it sends -1.
        app().setCurrentStudy(new Study().setResultId(1234));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("recording folder vanished");
        });
        // join returns only after the default handler has run on the worker thread, so the kill
        // and the started intent can be checked right away.
        worker.start();
        worker.join();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Intent crash = shadowOf(app()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals(1234, crash.getIntExtra("resultId", -1));
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, crash).setup().get();
        JsonObject posted = posted(1);
        assertEquals(1234, posted.get("result_id").getAsInt());
        assertTrue(posted.get("exception").getAsString().startsWith("recording folder vanished\nDeviceModel: "));
        assertTrue(posted.get("stacktrace").getAsString().startsWith("java.lang.IllegalStateException: recording folder vanished"));
        assertEquals(error.getString(R.string.error_retry), error.errorContentTextView.getText().toString());

        // Every check is allowed except exit, which throws instead. This lets the restart click
        // reach System.exit without ending the test JVM; finally puts the old manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The restart intent is checked only after exit was attempted, so it must have been
            // started before that call.
            assertEquals("exit 3", assertThrows(SecurityException.class, error.restartButton::performClick).getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        Intent restart = shadowOf(error).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("appWasReset", false));
        assertNull(restart.getData());
    }

    @Test
    public void aReportThatCannotBeSentLeavesTheCrashScreenUp() throws Exception {
        offline();
        // Waiting for the pool's completed count to rise with nothing active shows that the report
        // task has finished, even though it failed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long before = pool.getCompletedTaskCount();
        ErrorActivity error = crashScreen(new IllegalStateException("recording folder vanished"), 1234);
        waitUntil("report tried", () -> pool.getCompletedTaskCount() > before && pool.getActiveCount() == 0);
        // Without this pause, a crash handled after the task ended could be missed, and the checks
        // below would pass too early.
        Thread.sleep(200); // a task that threw reaches the app's crash handling just after
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(error.isFinishing());
    }

    @Test
    public void aDeviceCheckCrashOffersExitUntilThePixelLimitExistsAndAnUploadCrashSaysSo() {
        Throwable deviceCheck = new RuntimeException("camera failed");
        deviceCheck.setStackTrace(new StackTraceElement[] {
                new StackTraceElement(MainActivity.class.getName() + "$DetermineFpsTask", "doInBackground", "MainActivity.java", 1)});
        ErrorActivity exit = crashScreen(deviceCheck, -1);
        assertEquals(exit.getString(R.string.exit_the_app), exit.restartButton.getText().toString());
        assertEquals(exit.getString(R.string.error_device_incompat), exit.errorContentTextView.getText().toString());
        // With a resultId of -1 the report carries no result_id field at all.
        assertFalse(posted(1).has("result_id"));
        exit.restartButton.performClick();
        assertTrue(exit.isFinishing());
        assertNull(shadowOf(exit).getNextStartedActivity());

        // Storing a pixel limit (320 * 240 = 76800) makes the same device-check crash show the
        // retry text instead of the exit offer.
        app().getSharedPreferences(app().getPrefsName(), 0).edit().putInt("pixelLimit", 320 * 240).commit();
        ErrorActivity later = crashScreen(deviceCheck, -1);
        assertFalse(later.getString(R.string.exit_the_app).equals(later.restartButton.getText().toString()));
        assertEquals(later.getString(R.string.error_retry), later.errorContentTextView.getText().toString());

        ErrorActivity upload = crashScreen(new RuntimeException("Unable to execute HTTP request: recorder-uploads.s3.amazonaws.com"), 1234);
        assertEquals(upload.getString(R.string.error_upload), upload.errorContentTextView.getText().toString());
        // This is the third report of this test, one for each screen built.
        assertEquals(1234, posted(3).get("result_id").getAsInt());
    }
}
