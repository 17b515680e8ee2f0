/*
 * Gives ButterKnife the binder for UpdateActivity; each bind returns a new UpdateActivityUnbinder
 * that has already wired the views.
 */
package com.belritro.xiaobo.ui.update;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class UpdateActivity_ViewBinder implements ViewBinder<UpdateActivity> {
  @Override
  public Unbinder bind(Finder finder, UpdateActivity target, Object source) {
    return new UpdateActivityUnbinder<>(target, finder, source);
  }
}
