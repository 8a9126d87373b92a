/*
 * Binds the agreement activity's views and click handlers. inject looks up each required view by
 * id from the source and casts it into the matching target field; for the two buttons it also
 * attaches a debouncing click listener that calls the target's handler method. reset sets the same
 * five fields back to null so the activity no longer holds the views.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ParticipantAgreementActivity$$ViewInjector<T extends com.norvotia.recorders.android.web.ParticipantAgreementActivity> implements ButterKnife.Injector<T> {
  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description names both the field and the method; it goes into the failure message when
    // the id is missing from the source.
    view = finder.findRequiredView(source, R.id.iDisagreeButton, "field 'iDisagreeButton' and method 'disagreeButtonClicked'");
    target.iDisagreeButton = finder.castView(view, R.id.iDisagreeButton, "field 'iDisagreeButton'");
    // The listener captures the final target, so each click reaches the same activity instance
    // that was passed to inject.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.disagreeButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.iAgreeButton, "field 'iAgreeButton' and method 'agreeButtonClicked'");
    target.iAgreeButton = finder.castView(view, R.id.iAgreeButton, "field 'iAgreeButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View p0) {
          target.agreeButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.scrollBottomTextView, "field 'scrollBottomTextView'");
    target.scrollBottomTextView = finder.castView(view, R.id.scrollBottomTextView, "field 'scrollBottomTextView'");
    view = finder.findRequiredView(source, R.id.participantAgreementLoadingOverlayView, "field 'participantAgreementLoadingOverlayView'");
    target.participantAgreementLoadingOverlayView = finder.castView(view, R.id.participantAgreementLoadingOverlayView, "field 'participantAgreementLoadingOverlayView'");
    view = finder.findRequiredView(source, R.id.participantAgreementWebView, "field 'participantAgreementWebView'");
    target.participantAgreementWebView = finder.castView(view, R.id.participantAgreementWebView, "field 'participantAgreementWebView'");
  }
  @Override public void reset(T target) {
    // Only the fields are cleared; the click listeners set on the views stay attached.
    target.iDisagreeButton = null;
    target.iAgreeButton = null;
    target.scrollBottomTextView = null;
    target.participantAgreementLoadingOverlayView = null;
    target.participantAgreementWebView = null;
  }
}
