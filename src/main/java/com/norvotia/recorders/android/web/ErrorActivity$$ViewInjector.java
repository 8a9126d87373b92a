/*
 * Binds ErrorActivity's restart button and three text views by id from the given source, and
 * routes restart-button clicks to restartButtonOnClick; reset clears the same four fields.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ErrorActivity$$ViewInjector<T extends ErrorActivity > implements ButterKnife.Injector<T > {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent, and the description string names the field
    // and method in that error.
    view = finder.findRequiredView(source, R.id.restartButton, "field 'restartButton' and method 'restartButtonOnClick'");
    target.restartButton = finder.castView(view, R.id.restartButton, "field 'restartButton'");
    // The debouncing listener drops clicks that arrive right after one it has handled, so a double
    // tap calls restartButtonOnClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.restartButtonOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.frownTextView, "field 'frownTextView'");
    target.frownTextView = finder.castView(view, R.id.frownTextView, "field 'frownTextView'");
    view = finder.findRequiredView(source, R.id.errorTitleTextView, "field 'errorTitleTextView'");
    target.errorTitleTextView = finder.castView(view, R.id.errorTitleTextView, "field 'errorTitleTextView'");
    view = finder.findRequiredView(source, R.id.errorContentTextView, "field 'errorContentTextView'");
    target.errorContentTextView = finder.castView(view, R.id.errorContentTextView, "field 'errorContentTextView'");
  }
  @Override public void reset(T target) {
    target.restartButton = null;
    target.frownTextView = null;
    target.errorTitleTextView = null;
    target.errorContentTextView = null;
  }
}
