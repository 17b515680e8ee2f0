/*
 * Binds UpdateActivity's view fields and click handlers, and releases them later. The constructor
 * looks up each required view in source, casts it to the field's type and stores it on the target.
 * The two row layouts also get click listeners that call updateDeviceFirmware and checkAppUPgrade.
 * unbind clears the fields the constructor set, removes both listeners and drops the target.
 */
package com.belritro.xiaobo.ui.update;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.belritro.xiaobo.R;

public class UpdateActivityUnbinder<T extends UpdateActivity> implements Unbinder {
  protected T target;

  /**
   * Kept, with layoutCheckAppUpgradeView, so unbind can remove the listener set on it.
   */
  private View layoutUpdateFirmwareView;

  private View layoutCheckAppUpgradeView;

  public UpdateActivityUnbinder(final T target, Finder finder, Object source) {
    this.target = target;

    target.tvUpdateFirmware = finder.findRequiredViewAsType(source, R.id.tvUpdateFirmware, "field 'tvUpdateFirmware'", TextView.class);
    target.imgUpdateFirmwareFlags = finder.findRequiredViewAsType(source, R.id.img_update_firmware_flags, "field 'imgUpdateFirmwareFlags'", ImageView.class);
    target.tvFirmwareVersion = finder.findRequiredViewAsType(source, R.id.tv_firmware_version, "field 'tvFirmwareVersion'", TextView.class);
    View view;
    // A required lookup: a missing id fails here, with a message naming the field and the click
    // method that need it.
    view = finder.findRequiredView(source, R.id.layoutUpdateFirmware, "field 'layoutUpdateFirmware' and method 'updateDeviceFirmware'");
    target.layoutUpdateFirmware = finder.castView(view, R.id.layoutUpdateFirmware, "field 'layoutUpdateFirmware'", RelativeLayout.class);
    layoutUpdateFirmwareView = view;
    // ButterKnife's debouncing listener ignores repeated clicks until it re-enables itself on a
    // later pass of the main loop, so a very fast double tap calls the target once.
    layoutUpdateFirmwareView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateDeviceFirmware();
      }
    });
    target.tvCheckAppUpgrade = finder.findRequiredViewAsType(source, R.id.tvCheckAppUpgrade, "field 'tvCheckAppUpgrade'", TextView.class);
    target.imgUpdateAppFlags = finder.findRequiredViewAsType(source, R.id.img_update_app_flags, "field 'imgUpdateAppFlags'", ImageView.class);
    target.tvAppVersion = finder.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
    view = finder.findRequiredView(source, R.id.layoutCheckAppUpgrade, "field 'layoutCheckAppUpgrade' and method 'checkAppUPgrade'");
    target.layoutCheckAppUpgrade = finder.castView(view, R.id.layoutCheckAppUpgrade, "field 'layoutCheckAppUpgrade'", RelativeLayout.class);
    layoutCheckAppUpgradeView = view;
    layoutCheckAppUpgradeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkAppUPgrade();
      }
    });
  }

  @Override
  public void unbind() {
    // After this, the target's bound view fields are null, so nothing may touch them until the
    // next bind.
    T target = this.target;
    target.tvUpdateFirmware = null;
    target.imgUpdateFirmwareFlags = null;
    target.tvFirmwareVersion = null;
    target.layoutUpdateFirmware = null;
    target.tvCheckAppUpgrade = null;
    target.imgUpdateAppFlags = null;
    target.tvAppVersion = null;
    target.layoutCheckAppUpgrade = null;

    layoutUpdateFirmwareView.setOnClickListener(null);
    layoutUpdateFirmwareView = null;
    layoutCheckAppUpgradeView.setOnClickListener(null);
    layoutCheckAppUpgradeView = null;

    this.target = null;
  }
}
