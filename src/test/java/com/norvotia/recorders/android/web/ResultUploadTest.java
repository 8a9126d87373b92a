/*
 * Covers the upload of a finished study's recordings. They are zipped together with a details file
 * into an upload folder, sent to the test server's bucket with temporary credentials, and followed
 * by a survey in a web view. Tests build a study with a server result, write fixed recording
 * files, then start ResultUploadActivity, the study list, or ApiUtils.zipUpAndMoveFiles directly.
 * They check the server's result marks, its count of credential key ids and the stored zip,
 * through assertZipHoldsRecordings. Several tests lower the static StubServer.credentialMinutes so
 * that credentials must be renewed, and the After method restores it for the next test; wifiOn
 * lets the upload start without the Wi-Fi question.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;
import stubs.server.StubServer;

/** J12 (ResultUploadActivity), J13 (re-upload from StudyListActivity), J14 (upload for another app). */
public class ResultUploadTest extends AppTest {
    /**
     * Every name writeRecordings writes and every zip must hold; assertZipHoldsRecordings allows
     * only these and params.json.
     */
    static final String[] RECORDINGS = {"RECORDING_START", "SCREEN_WEBCAM_OFFSET", "screen.webm",
            "system_information.json", "ui_events.jsv", "urls_visited.csv", "webcam.mp4"};

    @After
    public void restoreCredentialLifetime() {
        // 12 * 60 is 720 minutes, the lifetime restored after each test.
        StubServer.credentialMinutes = 12 * 60;
    }

    @Test
    public void zipsUploadsAndShowsTheSurvey() throws Exception {
        logIn();
        StubServer.credentialMinutes = 60; // within the app's two-hour renewal margin
        Study study = studyWithResult(ApiUtils.AUTH_TOKEN);
        app().setCurrentStudy(study);
        // The recordings folder, the storage path with false, is what the activity zips, and it
        // must be gone once zipping ends.
        File recordings = writeRecordings(new File(ApiUtils.getStoragePath(app(), false)));
        // With the store installed, the rating area can show after the survey.
        installPackage("com.android.vending");
        ActivityController<ResultUploadActivity> controller = Robolectric.buildActivity(ResultUploadActivity.class).setup();
        ResultUploadActivity upload = controller.get();
        WebView web = upload.findViewById(R.id.postStudyWebView);
        String survey = ApiUtils.getPostStudyUrl(study.getResultId());
        // The survey starts loading at once, before the upload has finished.
        assertEquals(survey, shadowOf(web).getLastLoadedUrl());

        AlertDialogFragment wifi = dialog(upload, "wifi_check"); // not on Wi-Fi: asked once zipped
        // The upload base holds one folder per result, and only this one exists here.
        File[] moved = new File(ApiUtils.getUploadPathBase(app(), false)).listFiles();
        assertFalse(recordings.exists());
        assertEquals(1, moved.length);
        String[] names = moved[0].list();
        Arrays.sort(names);
        // The folder holds just the zip and the details file.
        assertArrayEquals(new String[] {"RESULT_DETAILS", "payload.zip"}, names);
        // RESULT_DETAILS keeps the result id, user and server base, which the study list reads
        // when it re-uploads a folder left behind.
        JsonObject details = Utils.stringToJsonElement(new String(Files.readAllBytes(new File(moved[0], "RESULT_DETAILS").toPath()))).getAsJsonObject();
        assertEquals(study.getResultId(), details.get("resultId").getAsInt());
        assertEquals(EMAIL, details.get("username").getAsString());
        assertEquals(ApiUtils.URL_BASE, details.get("environment").getAsString());
        answer(wifi, true);
        RuntimeEnvironment.setQualifiers("+land"); // the device turns while it uploads
        // configurationChange re-creates an activity unless it handles the change itself, so
        // getting the same object back shows that it does.
        controller.configurationChange();
        assertEquals(upload, controller.get());

        StubServer.Result result = server.results.get(study.getResultId());
        ProgressBar bar = upload.findViewById(R.id.uploadProgressBar);
        waitUntil("upload", () -> uploaded(upload));
        assertEquals(100, bar.getProgress());
        assertTrue(result.marks.containsKey("finish_uploading"));
        assertTrue(result.marks.containsKey("start_uploading"));
        // Two key ids mean the original credentials plus one renewal, since 60 minutes falls
        // inside the renewal margin.
        assertEquals(2, result.accessKeyIds.size()); // renewed before uploading
        JsonObject params = assertZipHoldsRecordings(server.objects.get(StubServer.BUCKET + "/" + result.key));
        // 480 is the width studyWithResult set, carried into the zipped params.
        assertEquals(480, params.getAsJsonObject("client_metadata").getAsJsonObject("screen_dimensions").get("width").getAsInt());
        assertEquals(9, params.getAsJsonObject("task_completions").entrySet().size());
        // The upload folder is deleted once it has been sent.
        assertFalse(moved[0].exists());

        Button done = upload.findViewById(R.id.doneQuestionsButton);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The web client is driven by hand, and the survey page's start followed by its finish
        // enables Done.
        client.onPageStarted(web, survey, null);
        client.onPageFinished(web, survey);
        waitUntil("survey usable", done::isEnabled);
        done.performClick(); // submits the survey form
        // On the survey page Done submits the form through JavaScript instead of leaving.
        assertEquals("javascript:$('form').submit();", shadowOf(web).getLastLoadedUrl());
        assertFalse(upload.isFinishing());
        // The completed-survey address with the answers as its query; loading it turns Done into
        // the return button and shows the rating area.
        String finish = ApiUtils.getPostStudyCompletedUrl(study.getResultId()) + "?ease=easy&comments=";
        client.onPageStarted(web, finish, null);
        client.onPageFinished(web, finish);
        assertTrue(done.isEnabled());
        assertEquals(upload.getString(R.string.return_to_study_list), done.getText().toString());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.bottomRatingRelativeLayout).getVisibility());
        done.performClick();
        // A second press on Done finishes the activity.
        assertTrue(upload.isFinishing());
    }

    @Test
    public void quitPromptsAndSurveyLoadingIssue() throws Exception {
        logIn();
        Study study = studyWithResult(ApiUtils.AUTH_TOKEN);
        app().setCurrentStudy(study);
        writeRecordings(new File(ApiUtils.getStoragePath(app(), false)));
        ActivityController<ResultUploadActivity> controller = Robolectric.buildActivity(ResultUploadActivity.class).setup();
        ResultUploadActivity upload = controller.get();
        upload.onBackPressed(); // the upload waits for the Wi-Fi question
        AlertDialogFragment quit = dialog(upload, "quit_prompt");
        // Before the upload, the quit prompt uses the uploading text, and answering no keeps the
        // activity.
        assertEquals(upload.getString(R.string.quit_uploading_prompt), content(quit));
        answer(quit, false);
        AlertDialogFragment wifi = dialog(upload, "wifi_check");
        wifiOn(); // Wi-Fi comes while the question is open: the next resume closes it and uploads
        controller.pause().resume();
        StubServer.Result result = server.results.get(study.getResultId());
        waitUntil("upload", () -> uploaded(upload));
        assertTrue(result.marks.containsKey("finish_uploading"));
        // A null dialog shows that the Wi-Fi question was dismissed.
        assertNull(wifi.getDialog());
        assertFalse(upload.isFinishing());

        // The survey page starts loading but does not finish within a minute.
        WebView web = upload.findViewById(R.id.postStudyWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String survey = ApiUtils.getPostStudyUrl(study.getResultId());
        client.onPageStarted(web, survey, null);
        // Idling past 60 seconds lets the timer raise the loading-issue dialog, and answering yes
        // reloads the page once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        answer(dialog(upload, "loading_issue"), true);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        upload.onBackPressed(); // uploaded, survey not answered
        quit = dialog(upload, "quit_prompt");
        // Once the upload is done, the quit prompt switches to the questions text.
        assertEquals(upload.getString(R.string.quit_questions_prompt), content(quit));
        answer(quit, false);
        assertFalse(upload.isFinishing());
        client.onPageStarted(web, survey, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        answer(dialog(upload, "loading_issue"), false); // gives up on the survey
        Button done = upload.findViewById(R.id.doneQuestionsButton);
        assertTrue(done.isEnabled());
        assertEquals(View.INVISIBLE, upload.findViewById(R.id.bottomRatingRelativeLayout).getVisibility()); // no store

        upload.onBackPressed(); // uploaded and given up on: Back leaves
        assertTrue(upload.isFinishing());
    }

    @Test
    public void studyListReuploadsAnInterruptedUploadAndCleansUpOldOnes() throws Exception {
        logIn();
        // A leftover upload folder named 1000 whose details file is 41 days old; 41L keeps the
        // product in long, since 41 * 24 * 3600 * 1000 is 3,542,400,000, above the int maximum of
        // 2,147,483,647.
        File old = new File(ApiUtils.getUploadPathBase(app(), false), "1000");
        old.mkdirs();
        Files.write(new File(old, "payload.zip").toPath(), new byte[] {1});
        File oldDetails = new File(old, "RESULT_DETAILS");
        Files.write(oldDetails.toPath(), "{}".getBytes());
        oldDetails.setLastModified(System.currentTimeMillis() - 41L * 24 * 3600 * 1000);
        File unzipped = new File(ApiUtils.getUploadPathBase(app(), false), "1001"); // left off before its zip was moved in
        unzipped.mkdirs();
        Files.write(new File(unzipped, "RESULT_DETAILS").toPath(), "{}".getBytes());
        ActivityController<StudyListActivity> listController = Robolectric.buildActivity(StudyListActivity.class).setup();
        StudyListActivity list = listController.get();
        // The list deletes the old folder once it starts.
        waitUntil("old upload cleaned up", () -> !old.exists());
        // No dialog, so neither the old folder nor the unzipped 1001 is offered for re-upload.
        assertNull(list.getSupportFragmentManager().findFragmentByTag("fragment_alert_dialog"));

        // A study whose upload is left off at the Wi-Fi question, with credentials to renew.
        listController.pause();
        StubServer.credentialMinutes = 60;
        Study study = studyWithResult(ApiUtils.AUTH_TOKEN);
        app().setCurrentStudy(study);
        writeRecordings(new File(ApiUtils.getStoragePath(app(), false)));
        // This activity zips the recordings, stops at the Wi-Fi question and is destroyed, leaving
        // a zipped folder behind with no marks at the server.
        ActivityController<ResultUploadActivity> left = Robolectric.buildActivity(ResultUploadActivity.class).setup();
        dialog(left.get(), "wifi_check");
        left.pause().stop().destroy();
        StubServer.Result result = server.results.get(study.getResultId());
        assertTrue(result.marks.isEmpty());

        wifiOn();
        // On resume with Wi-Fi the list offers the left-over upload, and answering yes opens the
        // upload screen.
        listController.resume();
        answer(dialog(list, "fragment_alert_dialog"), true);
        ResultUploadActivity upload = startNext(list, ResultUploadActivity.class);
        waitUntil("re-upload", () -> result.marks.containsKey("finish_uploading"));
        // One renewal happens during the re-upload.
        assertEquals(2, result.accessKeyIds.size());
        assertZipHoldsRecordings(server.objects.get(StubServer.BUCKET + "/" + result.key));
        assertEquals(ApiUtils.getPostStudyUrl(study.getResultId()), shadowOf((WebView) upload.findViewById(R.id.postStudyWebView)).getLastLoadedUrl());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid())); // the folder without a zip was passed over
    }

    @Test
    public void uploadGoesOnWithTheOldCredentialsWhenRenewalFails() throws Exception {
        logIn();
        StubServer.credentialMinutes = 60;
        Study study = studyWithResult(ApiUtils.AUTH_TOKEN);
        app().setCurrentStudy(study);
        writeRecordings(new File(ApiUtils.getStoragePath(app(), false)));
        NorvoTiaService service = app().getNorvoTiaService();
        // The application's private service field is swapped, by reflection, for a proxy that
        // fails only getResultInfoForStudy.
        Field field = AndroidWebRecorder.class.getDeclaredField("mNorvoTiaService");
        field.setAccessible(true);
        field.set(app(), Proxy.newProxyInstance(NorvoTiaService.class.getClassLoader(), new Class<?>[] {NorvoTiaService.class}, (proxy, method, args) -> {
            if (method.getName().equals("getResultInfoForStudy")) { // the network drops just then
                throw RetrofitError.networkError(ApiUtils.URL_BASE, new IOException("connection reset"));
            }
            // Every other call is forwarded to the saved real service.
            return method.invoke(service, args);
        }));
        wifiOn();
        ResultUploadActivity upload = Robolectric.buildActivity(ResultUploadActivity.class).setup().get();
        StubServer.Result result = server.results.get(study.getResultId());
        waitUntil("upload", () -> uploaded(upload));
        // One key id: the renewal failed, and the upload used the original credentials.
        assertEquals(1, result.accessKeyIds.size());
        assertTrue(result.marks.containsKey("finish_uploading"));
        assertZipHoldsRecordings(server.objects.get(StubServer.BUCKET + "/" + result.key));
    }

    @Test
    public void aZipLeftUnfinishedIsMadeAgain() throws Exception {
        logIn();
        Study study = studyWithResult(ApiUtils.AUTH_TOKEN);
        File recordings = writeRecordings(new File(ApiUtils.getStoragePath(app(), false)));
        File folder = new File(recordings, "photos"); // can't be read as a file: zipping fails part way
        folder.mkdir();
        // A plain activity and a progress bar are all that zipUpAndMoveFiles needs as its context
        // and bar.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ProgressBar bar = new ProgressBar(activity);
        // The first call throws part way through; once the folder is removed, the second call's
        // zip must hold exactly the recordings and params.json.
        assertThrows(IOException.class, () -> ApiUtils.zipUpAndMoveFiles(study, activity, recordings.getPath(), bar));
        folder.delete();
        String zip = ApiUtils.zipUpAndMoveFiles(study, activity, recordings.getPath(), bar);
        assertZipHoldsRecordings(Files.readAllBytes(new File(zip).toPath()));
    }

    @Test
    public void uploadsAFolderForAnotherApp() throws Exception {
        // The token belongs to a participant made only at the server; nothing is logged in within
        // the app.
        String token = signUpAtServer(EMAIL, PASSWORD); // the other app's participant and result
        StubServer.credentialMinutes = 60;
        // c holds the temporary credentials from the create-result answer.
        JsonObject made = createResult(token, 101), c = made.getAsJsonObject("tmp_upload_credentials");
        int id = made.get("id").getAsInt();
        StubServer.Result result = server.results.get(id);
        File payload = writeRecordings(new File(app().getFilesDir(), "sdk-payload"));
        // Everything the upload needs arrives as extras: the payload path, the result id, the
        // bucket and key, the credentials, the token and the server base.
        Intent intent = new Intent(app(), ResultUploadActivity.class)
                .putExtra("NORVOTIA_SDK_PAYLOAD_PATH", payload.getAbsolutePath())
                .putExtra("NORVOTIA_STUDY_RESULT_ID", id)
                .putExtra("NORVOTIA_STUDY_RESULT_UPLOAD_PATH", StubServer.BUCKET)
                .putExtra("NORVOTIA_STUDY_RESULT_UPLOAD_KEY", result.key)
                .putExtra("NORVOTIA_EXPIRATION", c.get("expiration").getAsString())
                .putExtra("NORVOTIA_ACCESS_KEY_ID", c.get("access_key_id").getAsString())
                .putExtra("NORVOTIA_SECRET_ACCESS_KEY", c.get("secret_access_key").getAsString())
                .putExtra("NORVOTIA_SESSION_TOKEN", c.get("session_token").getAsString())
                .putExtra("NORVOTIA_AUTH_TOKEN", token)
                .putExtra("NORVOTIA_URL_BASE", "https://app.recorder.example/");
        wifiOn();
        ResultUploadActivity upload = Robolectric.buildActivity(ResultUploadActivity.class, intent).setup().get();
        waitUntil("upload", () -> result.marks.containsKey("finish_uploading"));
        assertTrue(result.marks.containsKey("start_uploading"));
        // The credentials from the extras are still renewed before the upload, since they were
        // made with a 60-minute lifetime.
        assertEquals(2, result.accessKeyIds.size());
        assertZipHoldsRecordings(server.objects.get(StubServer.BUCKET + "/" + result.key));
        // The survey address uses the base from the extra, without doubling its trailing slash,
        // with the token as t.
        assertEquals("https://app.recorder.example/results/" + id + "/survey/start?t=" + token,
                shadowOf((WebView) upload.findViewById(R.id.postStudyWebView)).getLastLoadedUrl());
    }

    /** Study 101 with a result created at the stand-in, as OverviewActivity leaves it (sized as the study list does). */
    Study studyWithResult(String token) throws Exception {
        // Takes the first invitation, study 101.
        Study study = new StudyInvite(ApiUtils.typedInputToJsonElement(app().getNorvoTiaService().getStudyInvitations(token)
                .getBody()).getAsJsonArray().get(0).toString()).getStudy();
        JsonObject json = createResult(token, study.getId());
        JsonObject place = json.getAsJsonObject("upload_url"), c = json.getAsJsonObject("tmp_upload_credentials");
        // substring(1) drops the first character of upload_path before it is stored.
        study.setResultId(json.get("id").getAsInt()).setUploadPath(place.get("upload_path").getAsString().substring(1))
                .setUploadKey(place.get("key").getAsString()).setSessionToken(c.get("session_token").getAsString())
                .setSecretAccessKey(c.get("secret_access_key").getAsString()).setExpiration(c.get("expiration").getAsString())
                .setAccessKeyId(c.get("access_key_id").getAsString());
        // 480x800 is read back from params.json in zipsUploadsAndShowsTheSurvey.
        study.setScreenWidth(480);
        study.setScreenHeight(800);
        return study;
    }

    /** POST create result, as OverviewActivity sends it; the stand-in's answer. */
    static JsonObject createResult(String token, int studyId) {
        // Sends an empty JSON body and returns the parsed answer, which holds id, upload_url and
        // tmp_upload_credentials.
        return ApiUtils.typedInputToJsonElement(app().getNorvoTiaService().postCreateStudyResult(token, studyId,
                new TypedString("{}")).getBody()).getAsJsonObject();
    }

    /** The upload task has ended: the screen asks for the survey's answers. */
    static boolean uploaded(ResultUploadActivity upload) {
        // Compares the uploading text with the completion-questions string.
        return upload.getString(R.string.complete_questions_text).equals(
                ((TextView) upload.findViewById(R.id.uploadingTextView)).getText().toString());
    }

    static File writeRecordings(File dir) throws Exception {
        dir.mkdirs();
        for (String name : RECORDINGS) {
            // Each file's body is "recorded " followed by its name, so the zip check can tell the
            // files apart.
            Files.write(new File(dir, name).toPath(), ("recorded " + name).getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /** Checks that the zip holds the recordings and params.json, and returns params.json's result. */
    static JsonObject assertZipHoldsRecordings(byte[] zip) throws Exception {
        // A TreeMap keeps names sorted, so the leftover key list prints in a fixed order.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        for (String name : RECORDINGS) {
            // remove checks each recording and takes it out, leaving only the extra entries.
            assertEquals("recorded " + name, entries.remove(name));
        }
        // Exactly params.json must be left.
        assertEquals("[params.json]", entries.keySet().toString());
        return Utils.stringToJsonElement(entries.get("params.json")).getAsJsonObject().getAsJsonObject("result");
    }

    /** Robolectric's device starts on mobile data; this connects its Wi-Fi. */
    static void wifiOn() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    static String content(AlertDialogFragment dialog) {
        // Reads the content text through the fragment's view, not its dialog window.
        return ((TextView) dialog.getView().findViewById(R.id.dialogContentTextView)).getText().toString();
    }
}
