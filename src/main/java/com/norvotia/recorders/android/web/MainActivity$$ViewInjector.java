/*
 * Binds MainActivity's view fields and click handlers to the views in its layout, and clears those
 * fields again. inject looks up each view by resource ID through the supplied Finder, casts it to
 * the field's declared type and stores it on the target. reset nulls the same twelve fields. The
 * three buttons also get debounced click listeners that call the matching package-private handler
 * methods on the target. inject must run after the layout has been set, because every lookup is
 * required and fails for a missing ID.
 */
package com.norvotia.recorders.android.web;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  /**
   * The view variable is reused for each lookup. The description string passed with each ID names
   * the field and, for buttons, the handler, so a failed lookup or cast reports which binding
   * broke. source is the object searched; it is the activity itself when this is reached through
   * ButterKnife.inject(this).
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.logoRelativeLayout, "field 'logoRelativeLayout'");
    target.logoRelativeLayout = finder.castView(view, R.id.logoRelativeLayout, "field 'logoRelativeLayout'");
    view = finder.findRequiredView(source, R.id.welcomeTextView, "field 'welcomeTextView'");
    target.welcomeTextView = finder.castView(view, R.id.welcomeTextView, "field 'welcomeTextView'");
    // The looked-up view stays in view after the cast so the click listener attaches to the same
    // instance; the resource ID is loginButton while the field is logInButton.
    view = finder.findRequiredView(source, R.id.loginButton, "field 'logInButton' and method 'handleLogInButton'");
    target.logInButton = finder.castView(view, R.id.loginButton, "field 'logInButton'");
    // DebouncingOnClickListener ignores further clicks until a reset posted to the main thread has
    // run, so a quick double tap calls handleLogInButton once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleLogInButton();
        }
      });
    view = finder.findRequiredView(source, R.id.signUpButton, "field 'signUpButton' and method 'handleSignUpButton'");
    target.signUpButton = finder.castView(view, R.id.signUpButton, "field 'signUpButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleSignUpButton();
        }
      });
    view = finder.findRequiredView(source, R.id.aboutButton, "field 'aboutButton' and method 'showAboutDialog'");
    target.aboutButton = finder.castView(view, R.id.aboutButton, "field 'aboutButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showAboutDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.hardwareCheckRelativeLayout, "field 'hardwareCheckRelativeLayout'");
    target.hardwareCheckRelativeLayout = finder.castView(view, R.id.hardwareCheckRelativeLayout, "field 'hardwareCheckRelativeLayout'");
    view = finder.findRequiredView(source, R.id.cameraBackgroundTextView, "field 'cameraBackgroundTextView'");
    target.cameraBackgroundTextView = finder.castView(view, R.id.cameraBackgroundTextView, "field 'cameraBackgroundTextView'");
    view = finder.findRequiredView(source, R.id.hardwareCheckCameraSurfaceView, "field 'hardwareCheckCameraSurfaceView'");
    target.hardwareCheckCameraSurfaceView = finder.castView(view, R.id.hardwareCheckCameraSurfaceView, "field 'hardwareCheckCameraSurfaceView'");
    view = finder.findRequiredView(source, R.id.hardwareCheckProgressBar, "field 'hardwareCheckProgressBar'");
    target.hardwareCheckProgressBar = finder.castView(view, R.id.hardwareCheckProgressBar, "field 'hardwareCheckProgressBar'");
    view = finder.findRequiredView(source, R.id.progressTextView, "field 'progressTextView'");
    target.progressTextView = finder.castView(view, R.id.progressTextView, "field 'progressTextView'");
    view = finder.findRequiredView(source, R.id.buttonsLinearLayout, "field 'buttonsLinearLayout'");
    target.buttonsLinearLayout = finder.castView(view, R.id.buttonsLinearLayout, "field 'buttonsLinearLayout'");
    view = finder.findRequiredView(source, R.id.versionCheckProgressBar, "field 'versionCheckProgressBar'");
    target.versionCheckProgressBar = finder.castView(view, R.id.versionCheckProgressBar, "field 'versionCheckProgressBar'");
  }

  /**
   * Only the twelve view fields are nulled; the click listeners set in inject stay attached to the
   * views themselves.
   */
  @Override public void reset(T target) {
    target.logoRelativeLayout = null;
    target.welcomeTextView = null;
    target.logInButton = null;
    target.signUpButton = null;
    target.aboutButton = null;
    target.hardwareCheckRelativeLayout = null;
    target.cameraBackgroundTextView = null;
    target.hardwareCheckCameraSurfaceView = null;
    target.hardwareCheckProgressBar = null;
    target.progressTextView = null;
    target.buttonsLinearLayout = null;
    target.versionCheckProgressBar = null;
  }
}
