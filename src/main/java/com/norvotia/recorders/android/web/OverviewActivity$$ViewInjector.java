/*
 * Binds the layout view with id studyWillBeginOverlayView to the target activity's field of the
 * same name when inject runs, and clears that field again in reset.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;

public class OverviewActivity$$ViewInjector<T extends com.norvotia.recorders.android.web.OverviewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string passed here names the field in the error raised when the view is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.studyWillBeginOverlayView, "field 'studyWillBeginOverlayView'");
    target.studyWillBeginOverlayView = finder.castView(view, R.id.studyWillBeginOverlayView, "field 'studyWillBeginOverlayView'");
  }

  @Override public void reset(T target) {
    target.studyWillBeginOverlayView = null;
  }
}
