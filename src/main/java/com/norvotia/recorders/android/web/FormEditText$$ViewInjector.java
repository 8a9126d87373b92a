/*
 * Binds FormEditText's edit text, error layout, error icon and error text views by id from the
 * given source; reset sets all four fields back to null.
 */
package com.norvotia.recorders.android.web;

import android.view.View;

import butterknife.ButterKnife;

public class FormEditText$$ViewInjector<T extends FormEditText > implements ButterKnife.Injector<T > {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Every view is required: a missing id makes findRequiredView throw, and castView fails if the
    // view does not fit the field's type.
    view = finder.findRequiredView(source, R.id.theEditText, "field 'theEditText'");
    target.theEditText = finder.castView(view, R.id.theEditText, "field 'theEditText'");
    view = finder.findRequiredView(source, R.id.errorLayout, "field 'errorLayout'");
    target.errorLayout = finder.castView(view, R.id.errorLayout, "field 'errorLayout'");
    view = finder.findRequiredView(source, R.id.errorIconTextView, "field 'errorIconTextView'");
    target.errorIconTextView = finder.castView(view, R.id.errorIconTextView, "field 'errorIconTextView'");
    view = finder.findRequiredView(source, R.id.errorTextView, "field 'errorTextView'");
    target.errorTextView = finder.castView(view, R.id.errorTextView, "field 'errorTextView'");
  }
  @Override public void reset(T target) {
    target.theEditText = null;
    target.errorLayout = null;
    target.errorIconTextView = null;
    target.errorTextView = null;
  }
}
