/*
 * Binds each view of the sign-up layout to the matching field of a SignUpActivity, wires four of
 * those views to activity methods, and can later clear the fields again. inject finds each view by
 * resource id through the Finder, casts it to the field's declared type and stores it in the
 * field. For signUpButton, refreshWebViewButton, closeWebViewButton and
 * fullParticipantAgreementButton it also sets a click listener that calls signUp, refreshWebView,
 * closeWebViewModal or openParticipantAgreement. The activity's onCreate calls
 * ButterKnife.inject(this) right after setContentView, so the layout must already be inflated, and
 * the rest of onCreate depends on every field being set here. reset undoes only the field
 * assignments and leaves the listeners attached.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;

public class SignUpActivity$$ViewInjector<T extends com.norvotia.recorders.android.web.SignUpActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // This one local is reused for every lookup; each listener block must stay between its own
        // lookup and the next one, or it would attach to the wrong view.
        View view;
        // findRequiredView throws instead of returning null when the id is absent from the layout,
        // and the quoted text names the field in that error, so a renamed field or id has to be
        // changed in both places.
        view = finder.findRequiredView(source, R.id.signUpLoadingOverlayView, "field 'signUpLoadingOverlayView'");
        // castView casts to the field's declared type, LoadingOverlayView for this field; a view
        // of another class under this id makes it throw, again naming the field.
        target.signUpLoadingOverlayView = finder.castView(view, R.id.signUpLoadingOverlayView, "field 'signUpLoadingOverlayView'");
        view = finder.findRequiredView(source, R.id.signUpFormScrollView, "field 'signUpFormScrollView'");
        target.signUpFormScrollView = finder.castView(view, R.id.signUpFormScrollView, "field 'signUpFormScrollView'");
        // The description mentions both the field and the method because this one view backs both
        // the signUpButton field and the signUp click handler.
        view = finder.findRequiredView(source, R.id.signUpButton, "field 'signUpButton' and method 'signUp'");
        target.signUpButton = finder.castView(view, R.id.signUpButton, "field 'signUpButton'");
        // The debouncing listener ignores a click that follows the previous one too closely.
        // signUp also disables this button itself, and UserSignUpTask.onPreExecute disables it
        // again, so during a request it stays off until onPostExecute or onCancelled turns it back
        // on.
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              // Every listener here ignores the clicked view p0 and just forwards to the activity.
              @Override public void doClick(
                android.view.View p0
              ) {
                // signUp hides the keyboard, runs isInputValid, and starts UserSignUpTask only
                // when every check passes; on invalid input it re-enables this button.
                target.signUp();
              }
            });
        view = finder.findRequiredView(source, R.id.emailEditText, "field 'emailEditText'");
        target.emailEditText = finder.castView(view, R.id.emailEditText, "field 'emailEditText'");
        view = finder.findRequiredView(source, R.id.passwordEditText, "field 'passwordEditText'");
        target.passwordEditText = finder.castView(view, R.id.passwordEditText, "field 'passwordEditText'");
        view = finder.findRequiredView(source, R.id.verifyPasswordEditText, "field 'verifyPasswordEditText'");
        target.verifyPasswordEditText = finder.castView(view, R.id.verifyPasswordEditText, "field 'verifyPasswordEditText'");
        view = finder.findRequiredView(source, R.id.paypalEmailEditText, "field 'paypalEmailEditText'");
        target.paypalEmailEditText = finder.castView(view, R.id.paypalEmailEditText, "field 'paypalEmailEditText'");
        view = finder.findRequiredView(source, R.id.firstNameEditText, "field 'firstNameEditText'");
        target.firstNameEditText = finder.castView(view, R.id.firstNameEditText, "field 'firstNameEditText'");
        view = finder.findRequiredView(source, R.id.lastNameEditText, "field 'lastNameEditText'");
        target.lastNameEditText = finder.castView(view, R.id.lastNameEditText, "field 'lastNameEditText'");
        // onCreate hooks anotherIdentityRadioButton so that checking it shows and enables
        // genderEditText, and isInputValid reads genderEditText only when that option is the
        // checked one.
        view = finder.findRequiredView(source, R.id.genderRadioGroup, "field 'genderRadioGroup'");
        target.genderRadioGroup = finder.castView(view, R.id.genderRadioGroup, "field 'genderRadioGroup'");
        view = finder.findRequiredView(source, R.id.anotherIdentityRadioButton, "field 'anotherIdentityRadioButton'");
        target.anotherIdentityRadioButton = finder.castView(view, R.id.anotherIdentityRadioButton, "field 'anotherIdentityRadioButton'");
        view = finder.findRequiredView(source, R.id.genderEditText, "field 'genderEditText'");
        target.genderEditText = finder.castView(view, R.id.genderEditText, "field 'genderEditText'");
        // onCreate sets the month range to 0 through 11, so isInputValid adds 1 when it formats
        // the date; for example month 1, day 5, year 2000 becomes 2000-02-05.
        view = finder.findRequiredView(source, R.id.birthDateMonthNumberPicker, "field 'birthDateMonthNumberPicker'");
        target.birthDateMonthNumberPicker = finder.castView(view, R.id.birthDateMonthNumberPicker, "field 'birthDateMonthNumberPicker'");
        // The day maximum is recomputed from the chosen year and month whenever either changes,
        // for example 29 for February 2000 and 28 for February 2001.
        view = finder.findRequiredView(source, R.id.birthDateDayNumberPicker, "field 'birthDateDayNumberPicker'");
        target.birthDateDayNumberPicker = finder.castView(view, R.id.birthDateDayNumberPicker, "field 'birthDateDayNumberPicker'");
        view = finder.findRequiredView(source, R.id.birthDateYearNumberPicker, "field 'birthDateYearNumberPicker'");
        target.birthDateYearNumberPicker = finder.castView(view, R.id.birthDateYearNumberPicker, "field 'birthDateYearNumberPicker'");
        view = finder.findRequiredView(source, R.id.cityEditText, "field 'cityEditText'");
        target.cityEditText = finder.castView(view, R.id.cityEditText, "field 'cityEditText'");
        view = finder.findRequiredView(source, R.id.stateEditText, "field 'stateEditText'");
        target.stateEditText = finder.castView(view, R.id.stateEditText, "field 'stateEditText'");
        view = finder.findRequiredView(source, R.id.postalCodeEditText, "field 'postalCodeEditText'");
        target.postalCodeEditText = finder.castView(view, R.id.postalCodeEditText, "field 'postalCodeEditText'");
        view = finder.findRequiredView(source, R.id.countryEditText, "field 'countryEditText'");
        target.countryEditText = finder.castView(view, R.id.countryEditText, "field 'countryEditText'");
        view = finder.findRequiredView(source, R.id.adultContentRadioGroup, "field 'adultContentRadioGroup'");
        target.adultContentRadioGroup = finder.castView(view, R.id.adultContentRadioGroup, "field 'adultContentRadioGroup'");
        view = finder.findRequiredView(source, R.id.adultContentNoRadioButton, "field 'adultContentNoRadioButton'");
        target.adultContentNoRadioButton = finder.castView(view, R.id.adultContentNoRadioButton, "field 'adultContentNoRadioButton'");
        view = finder.findRequiredView(source, R.id.adultContentYesRadioButton, "field 'adultContentYesRadioButton'");
        target.adultContentYesRadioButton = finder.castView(view, R.id.adultContentYesRadioButton, "field 'adultContentYesRadioButton'");
        view = finder.findRequiredView(source, R.id.participantAgreementCheckBox, "field 'participantAgreementCheckBox'");
        target.participantAgreementCheckBox = finder.castView(view, R.id.participantAgreementCheckBox, "field 'participantAgreementCheckBox'");
        view = finder.findRequiredView(source, R.id.participantAgreementContentTextView, "field 'participantAgreementContentTextView'");
        target.participantAgreementContentTextView = finder.castView(view, R.id.participantAgreementContentTextView, "field 'participantAgreementContentTextView'");
        view = finder.findRequiredView(source, R.id.participantAgreementContentLinearLayout, "field 'participantAgreementContentLinearLayout'");
        target.participantAgreementContentLinearLayout = finder.castView(view, R.id.participantAgreementContentLinearLayout, "field 'participantAgreementContentLinearLayout'");
        view = finder.findRequiredView(source, R.id.participantAgreementToggleButton, "field 'participantAgreementToggleButton'");
        target.participantAgreementToggleButton = finder.castView(view, R.id.participantAgreementToggleButton, "field 'participantAgreementToggleButton'");
        // isInputValid shows this layout when the chosen date is less than 13 years back, and
        // onPostExecute shows it when the server's error body has an "age" key.
        view = finder.findRequiredView(source, R.id.birthDateErrorLayout, "field 'birthDateErrorLayout'");
        target.birthDateErrorLayout = finder.castView(view, R.id.birthDateErrorLayout, "field 'birthDateErrorLayout'");
        view = finder.findRequiredView(source, R.id.birthDateErrorIconTextView, "field 'birthDateErrorIconTextView'");
        target.birthDateErrorIconTextView = finder.castView(view, R.id.birthDateErrorIconTextView, "field 'birthDateErrorIconTextView'");
        // While this modal is visible it consumes every touch, and onBackPressed closes it instead
        // of leaving the activity.
        view = finder.findRequiredView(source, R.id.webViewModalRelativeLayout, "field 'webViewModalRelativeLayout'");
        target.webViewModalRelativeLayout = finder.castView(view, R.id.webViewModalRelativeLayout, "field 'webViewModalRelativeLayout'");
        view = finder.findRequiredView(source, R.id.refreshWebViewButton, "field 'refreshWebViewButton' and method 'refreshWebView'");
        target.refreshWebViewButton = finder.castView(view, R.id.refreshWebViewButton, "field 'refreshWebViewButton'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                // refreshWebView reloads whatever page signUpWebView currently shows.
                target.refreshWebView();
              }
            });
        view = finder.findRequiredView(source, R.id.closeWebViewButton, "field 'closeWebViewButton' and method 'closeWebViewModal'");
        target.closeWebViewButton = finder.castView(view, R.id.closeWebViewButton, "field 'closeWebViewButton'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                // closeWebViewModal hides the modal through UiUtils.showOverlay; onBackPressed
                // calls the same method.
                target.closeWebViewModal();
              }
            });
        view = finder.findRequiredView(source, R.id.signUpWebView, "field 'signUpWebView'");
        target.signUpWebView = finder.castView(view, R.id.signUpWebView, "field 'signUpWebView'");
        view = finder.findRequiredView(source, R.id.fullParticipantAgreementButton, "field 'fullParticipantAgreementButton' and method 'openParticipantAgreement'");
        target.fullParticipantAgreementButton = finder.castView(view, R.id.fullParticipantAgreementButton, "field 'fullParticipantAgreementButton'");
        view.setOnClickListener(
            new butterknife.internal.DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                // openParticipantAgreement passes a fixed URL to openWebViewModal, which blanks
                // the WebView first, loads the URL after 50 ms and shows the modal after 25 ms.
                target.openParticipantAgreement();
              }
            });
        // onProgressChanged in the activity drives this bar: it makes it visible, sets the
        // progress, and at 100 fades it out over 750 ms after a 500 ms delay before setting it
        // INVISIBLE.
        view = finder.findRequiredView(source, R.id.signUpWebViewProgressBar, "field 'signUpWebViewProgressBar'");
        target.signUpWebViewProgressBar = finder.castView(view, R.id.signUpWebViewProgressBar, "field 'signUpWebViewProgressBar'");
    }

    /**
     * reset nulls exactly the fields inject assigned, in the same order; the click listeners set
     * above remain on the views.
     */
    @Override
    public void reset(T target) {
        // After this runs, any activity method that reads these fields would dereference null,
        // since none of them checks for it, so none of them should run once the views are
        // released.
        target.signUpLoadingOverlayView = null;
        target.signUpFormScrollView = null;
        target.signUpButton = null;
        target.emailEditText = null;
        target.passwordEditText = null;
        target.verifyPasswordEditText = null;
        target.paypalEmailEditText = null;
        target.firstNameEditText = null;
        target.lastNameEditText = null;
        target.genderRadioGroup = null;
        target.anotherIdentityRadioButton = null;
        target.genderEditText = null;
        target.birthDateMonthNumberPicker = null;
        target.birthDateDayNumberPicker = null;
        target.birthDateYearNumberPicker = null;
        target.cityEditText = null;
        target.stateEditText = null;
        target.postalCodeEditText = null;
        target.countryEditText = null;
        target.adultContentRadioGroup = null;
        target.adultContentNoRadioButton = null;
        target.adultContentYesRadioButton = null;
        target.participantAgreementCheckBox = null;
        target.participantAgreementContentTextView = null;
        target.participantAgreementContentLinearLayout = null;
        target.participantAgreementToggleButton = null;
        target.birthDateErrorLayout = null;
        target.birthDateErrorIconTextView = null;
        target.webViewModalRelativeLayout = null;
        target.refreshWebViewButton = null;
        target.closeWebViewButton = null;
        target.signUpWebView = null;
        target.fullParticipantAgreementButton = null;
        target.signUpWebViewProgressBar = null;
    }
}
