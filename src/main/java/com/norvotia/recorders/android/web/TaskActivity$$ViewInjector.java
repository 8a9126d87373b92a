/*
 * Binds the view with id studyWillBeginOverlayView into the activity's field during inject; the
 * finder fails if the layout lacks it. reset sets the field back to null.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;

public class TaskActivity$$ViewInjector<T extends TaskActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.studyWillBeginOverlayView, "field 'studyWillBeginOverlayView'");
    target.studyWillBeginOverlayView = finder.castView(view, R.id.studyWillBeginOverlayView, "field 'studyWillBeginOverlayView'");
  }

  @Override public void reset(T target) {
    target.studyWillBeginOverlayView = null;
  }
}
