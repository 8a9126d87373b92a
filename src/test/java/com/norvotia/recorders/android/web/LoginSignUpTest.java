/*
 * Drives the login and sign-up screens through their own views under Robolectric and checks what
 * reaches the test server and the app's shared preferences. Each test builds an activity, types
 * into fields or presses buttons, then polls with waitUntil until a started activity, a field
 * error, a toast or an overlay state appears, because the outcome of a request arrives after the
 * click has returned. The private helpers fill the sign-up form field by field, press sign in, and
 * read strings and preferences from the application under test. assertRejected expects a form that
 * fillForm has completed, so that only the one field a test breaks is wrong.
 */
package com.norvotia.recorders.android.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer.Participant;

/** J5 (LoginActivity) and J6 (SignUpActivity). */
public class LoginSignUpTest extends AppTest {

    @Test
    public void logInStoresTokenAndOpensStudyList() throws Exception {
        // The account is created at the server directly, so the form only has to log in, and the
        // token returned here is the value the activity must store.
        String token = signUpAtServer(EMAIL, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, EMAIL, PASSWORD);
        // peekNextStartedActivity looks without removing the intent, so startNext below can still
        // take it.
        waitUntil("study list", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Both the server's token and the typed email must be stored under the keys ApiUtils
        // defines.
        assertEquals(token, prefs().getString(ApiUtils.AUTH_TOKEN_KEY, null));
        assertEquals(EMAIL, prefs().getString(ApiUtils.USERNAME_KEY, null));
        startNext(login, StudyListActivity.class);
    }

    @Test
    public void loginFormErrorsShowOnTheFields() throws Exception {
        signUpAtServer(EMAIL, "abc"); // the server would take this password: the form must not send it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
        // With both fields empty, a single press marks each field with the required-field error.
        signIn(login, "", "");
        assertEquals(s(R.string.error_field_required), String.valueOf(email.getError()));
        assertEquals(s(R.string.error_field_required), String.valueOf(password.getError()));
        // An address without an email shape marks only the email field; the password error from
        // the previous press is cleared, as the null check shows.
        signIn(login, "pat", PASSWORD);
        assertEquals(s(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertNull(password.getError());
        // A well-formed email with the short password moves the error to the password field.
        signIn(login, EMAIL, "abc");
        assertNull(email.getError());
        assertEquals(s(R.string.error_invalid_password), String.valueOf(password.getError()));
        // A hidden overlay shows that none of the three presses started a login request.
        assertEquals(View.GONE, login.findViewById(R.id.loginStatusLoadingOverlayView).getVisibility());
        // a password the server refuses, sent from the keyboard's action
        password.setText("wrong123");
        // onEditorAction with R.id.login is the keyboard's action key, a second path into the same
        // sign-in as the button.
        password.onEditorAction(R.id.login);
        // The refusal comes back from the server later, so the error is polled for instead of read
        // at once.
        waitUntil("incorrect password", () -> s(R.string.error_incorrect_password).equals(String.valueOf(password.getError())));
        // getNextStartedActivity returns null, so no screen opened, and no token was saved for the
        // refused password.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs().contains(ApiUtils.AUTH_TOKEN_KEY));
    }

    @Test
    public void storedLoginSkipsTheFormOnlyWhenTheServerConfirmsIt() throws Exception {
        // After logIn a stored login exists, so create alone already shows the checking overlay.
        logIn();
        // Only create runs here, so the overlay can be seen before start and resume let the stored
        // login be checked.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity login = controller.get();
        View overlay = login.findViewById(R.id.loginStatusLoadingOverlayView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(s(R.string.checking_login), ((TextView) overlay.findViewById(R.id.loadingOverlayTextView)).getText().toString());
        controller.start().resume().visible();
        waitUntil("study list", () -> shadowOf(login).peekNextStartedActivity() != null);
        startNext(login, StudyListActivity.class);

        // An unknown token replaces the good one; the server refuses it, so the form must return
        // with the overlay gone and no screen started.
        prefs().edit().putString(ApiUtils.AUTH_TOKEN_KEY, "stale").commit();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("form", () -> again.findViewById(R.id.loginStatusLoadingOverlayView).getVisibility() == View.GONE);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsRequestedForTheTypedEmail() throws Exception {
        signUpAtServer(EMAIL, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        // The address has no account, so the server declines and the toast says the password can't
        // be recovered.
        email.setText("nobody@example.com");
        login.findViewById(R.id.forgot_password_button).performClick();
        waitUntil("not sent", () -> s(R.string.cant_recover_password).equals(toastText()));
        email.setText(EMAIL);
        login.findViewById(R.id.forgot_password_button).performClick();
        waitUntil("sent", () -> s(R.string.password_email_sent).equals(toastText()));
        // The server's list holds just the registered email, once.
        assertEquals(List.of(EMAIL), server.passwordRequests);
    }

    @Test
    public void signUpFromLoginCarriesEmailAndPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_up_button).performClick();
        // The sign-up screen opened from login must carry over both typed values into its own
        // fields.
        SignUpActivity signUp = startNext(login, SignUpActivity.class);
        assertEquals(EMAIL, signUp.emailEditText.getTextString());
        assertEquals(PASSWORD, signUp.passwordEditText.getTextString());
    }

    @Test
    public void signUpSendsTheParticipantAndOpensStudyList() throws Exception {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp.participantAgreementToggleButton.performClick();
        signUp.fullParticipantAgreementButton.performClick();
        // The full agreement opens in a modal web view; the wait needs both the modal's visibility
        // and the address the web view loaded.
        waitUntil("agreement modal", () -> signUp.webViewModalRelativeLayout.getVisibility() == View.VISIBLE
                && "https://www.recorder-app.example/participant-agreement/".equals(shadowOf(signUp.signUpWebView).getLastLoadedUrl()));
        signUp.closeWebViewButton.performClick();
        waitUntil("modal closed", () -> signUp.webViewModalRelativeLayout.getVisibility() == View.GONE);

        fillForm(signUp);
        signUp.signUpButton.performClick();
        waitUntil("study list", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        Participant participant = server.participants.get(EMAIL);
        // The server keeps the sign-up body as it was sent; the demographics are a nested object
        // within it.
        JsonObject sent = participant.signUp, demographics = sent.getAsJsonObject("demographics");
        // Joining several fields with spaces lets one assertion compare them all.
        assertEquals("Pat Doe pay@example.com", str(sent, "first_name") + " " + str(sent, "last_name") + " " + str(sent, "paypal_email"));
        // fillForm sets only day and year, so the month is the picker's starting value, the
        // current month; Calendar.MONTH counts from zero, so for March it is 2, and +1 with %02d
        // gives 03 and a date of 1990-03-15.
        assertEquals(s(R.string.female) + String.format(" 1990-%02d-15", Calendar.getInstance().get(Calendar.MONTH) + 1) + " Toronto Ontario M5V 2T6 Canada true", str(demographics, "gender") + " "
                + str(demographics, "birth_date") + " " + str(demographics, "city") + " " + str(demographics, "state") + " "
                + str(demographics, "postal_code") + " " + str(demographics, "country") + " " + str(demographics, "adult_content"));
        // The device id sent must equal the one ApiUtils derives for this application.
        assertEquals(ApiUtils.getUniqueDeviceId(app()), participant.deviceId);
        assertEquals(participant.token, prefs().getString(ApiUtils.AUTH_TOKEN_KEY, null));
        assertEquals(EMAIL, prefs().getString(ApiUtils.USERNAME_KEY, null));
        startNext(signUp, StudyListActivity.class);
    }

    @Test
    public void refusedOrUnsentSignUpKeepsTheFormAndSaysWhy() throws Exception {
        // The email is registered beforehand, so the same complete form is refused with the
        // email-exists error.
        signUpAtServer(EMAIL, PASSWORD);
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        fillForm(signUp);
        signUp.signUpButton.performClick();
        waitUntil("email taken", () -> s(R.string.form_validation_email_exists).equals(signUp.emailEditText.errorTextView.getText().toString()));
        // The button is disabled while the request runs and is enabled again once the refusal
        // returns.
        waitUntil("form back", signUp.signUpButton::isEnabled);
        assertNull(shadowOf(signUp).getNextStartedActivity());

        // After offline() the same form fails in transport instead: the generic toast shows, the
        // button comes back and the overlay is hidden.
        offline();
        signUp.signUpButton.performClick();
        waitUntil("no connection", () -> s(R.string.something_went_wrong).equals(toastText()) && signUp.signUpButton.isEnabled()
                && signUp.signUpLoadingOverlayView.getVisibility() == View.GONE);
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void invalidSignUpFormShowsItsErrorAndSendsNothing() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Starting from a complete form, each block breaks one field, checks the rejection and
        // restores the field, so each error is tested on its own.
        fillForm(signUp);
        type(signUp.firstNameEditText, "");
        assertRejected(signUp);
        assertEquals(s(R.string.form_validation_first_name), signUp.firstNameEditText.errorTextView.getText().toString());
        assertEquals(View.VISIBLE, signUp.firstNameEditText.errorLayout.getVisibility());
        type(signUp.firstNameEditText, "Pat");

        type(signUp.verifyPasswordEditText, PASSWORD + "x");
        assertRejected(signUp);
        assertEquals(s(R.string.form_validation_password_verification), signUp.verifyPasswordEditText.errorTextView.getText().toString());
        type(signUp.verifyPasswordEditText, PASSWORD);

        pick(signUp.birthDateYearNumberPicker, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))); // under 13
        assertRejected(signUp);
        // The birth date error has its own layout, apart from the error text of a FormEditText.
        assertEquals(View.VISIBLE, signUp.birthDateErrorLayout.getVisibility());
        pick(signUp.birthDateYearNumberPicker, "1990");

        // fillForm checked the box, so one click unchecks it; this error shows as the checkbox's
        // text colour instead of an error text.
        signUp.participantAgreementCheckBox.performClick(); // unchecked
        assertRejected(signUp);
        assertEquals(signUp.getResources().getColor(R.color.editTextError), signUp.participantAgreementCheckBox.getCurrentTextColor());
        // None of the four rejected presses reached the server.
        assertTrue(server.participants.isEmpty());
    }

    /** Fills every field of the sign-up form as a participant would. */
    private static void fillForm(SignUpActivity signUp) {
        type(signUp.emailEditText, EMAIL);
        type(signUp.passwordEditText, PASSWORD);
        type(signUp.verifyPasswordEditText, PASSWORD);
        type(signUp.paypalEmailEditText, "pay@example.com");
        type(signUp.firstNameEditText, "Pat");
        type(signUp.lastNameEditText, "Doe");
        // Selecting the radio button gives the gender that the sign-up test reads back as
        // R.string.female.
        signUp.findViewById(R.id.femaleRadioButton).performClick();
        // The month picker is left at its starting value.
        pick(signUp.birthDateDayNumberPicker, "15");
        pick(signUp.birthDateYearNumberPicker, "1990");
        type(signUp.cityEditText, "Toronto");
        type(signUp.stateEditText, "Ontario");
        type(signUp.postalCodeEditText, "M5V 2T6");
        type(signUp.countryEditText, "Canada");
        // The yes button is checked for being enabled only after the 1990 birth year is set.
        assertTrue("adult content open to adults", signUp.adultContentYesRadioButton.isEnabled());
        signUp.adultContentYesRadioButton.performClick();
        // Checks the agreement box; the invalid-form test relies on this to uncheck it with one
        // click.
        signUp.participantAgreementCheckBox.performClick();
    }

    /** Presses Sign up; the form must stay, with no request under way. */
    private static void assertRejected(SignUpActivity signUp) {
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per looper turn
        signUp.signUpButton.performClick();
        // A hidden overlay and an enabled button together show that no request started.
        assertEquals(View.GONE, signUp.signUpLoadingOverlayView.getVisibility());
        assertTrue(signUp.signUpButton.isEnabled());
    }

    /**
     * Sets both fields and presses sign in; any errors or requests follow from the activity's own
     * checks.
     */
    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    private static void type(FormEditText field, String text) {
        // theEditText is the EditText inside a FormEditText, and its text is what the form reads.
        field.theEditText.setText(text);
    }

    /** Types the value into the picker's text field and leaves it, as a user sets a picker. */
    private static void pick(NumberPicker picker, String value) {
        // The picker's inner text field has a platform id, looked up at run time from the system
        // resources by name.
        EditText input = picker.findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        // The picker takes typed text when its field loses focus, so focus is taken first and
        // cleared after the text is set.
        input.requestFocus();
        input.setText(value);
        input.clearFocus();
    }

    private static String str(JsonObject json, String name) {
        // An absent key gives null from get, and the call on it fails the test.
        return json.get(name).getAsString();
    }

    private static String s(int id) {
        return app().getString(id);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name comes from the application, so the test reads the
        // same file the app writes.
        return app().getSharedPreferences(app().getPrefsName(), 0);
    }
}
