/*
 * Wraps the views of the xteleport_settings_dialog layout in one object. inflate builds the tree
 * under a ScrollView root and passes it to bind, which resolves eight required children by ID in a
 * fixed order and hands them to the private constructor. The result exposes three MaterialButtons,
 * a LinearLayout, three switches and a TextView as final fields, with getRoot giving the
 * ScrollView. No state is kept beyond these references, so each bind call yields a new binding
 * object over the same views.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.amnezia.awg.R;

/**
 * ViewBinding for R.layout.xteleport_settings_dialog
 *
 * <p>This class implements a ViewBinding that you can use to easily and
 * safely access views from the layout file. It will reference every
 * view in the layout that has an ID by name.
 */
public final class XteleportSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAboutProduct;

  @NonNull
  public final MaterialButton btnInformationSecurity;

  @NonNull
  public final MaterialButton btnUpdateKeys;

  @NonNull
  public final LinearLayout keyStatusToggle;

  @NonNull
  public final SwitchMaterial switchAutoKeys;

  @NonNull
  public final SwitchMaterial switchRiskIndicator;

  @NonNull
  public final SwitchMaterial switchThreatAlerts;

  @NonNull
  public final TextView tvKeyStatus;

  private XteleportSettingsDialogBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAboutProduct, @NonNull MaterialButton btnInformationSecurity,
      @NonNull MaterialButton btnUpdateKeys, @NonNull LinearLayout keyStatusToggle,
      @NonNull SwitchMaterial switchAutoKeys, @NonNull SwitchMaterial switchRiskIndicator,
      @NonNull SwitchMaterial switchThreatAlerts, @NonNull TextView tvKeyStatus) {
    this.rootView = rootView;
    this.btnAboutProduct = btnAboutProduct;
    this.btnInformationSecurity = btnInformationSecurity;
    this.btnUpdateKeys = btnUpdateKeys;
    this.keyStatusToggle = keyStatusToggle;
    this.switchAutoKeys = switchAutoKeys;
    this.switchRiskIndicator = switchRiskIndicator;
    this.switchThreatAlerts = switchThreatAlerts;
    this.tvKeyStatus = tvKeyStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static XteleportSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root comes back detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XteleportSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, and attaching happens only through addView below, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.xteleport_settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XteleportSettingsDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the listed order and stop at the first miss; id always holds the ID last
    // searched, so the exception after this block names exactly the view that was missing.
    missingId: {
      id = R.id.btn_about_product;
      MaterialButton btnAboutProduct = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutProduct == null) {
        break missingId;
      }

      id = R.id.btn_information_security;
      MaterialButton btnInformationSecurity = ViewBindings.findChildViewById(rootView, id);
      if (btnInformationSecurity == null) {
        break missingId;
      }

      id = R.id.btn_update_keys;
      MaterialButton btnUpdateKeys = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateKeys == null) {
        break missingId;
      }

      id = R.id.key_status_toggle;
      LinearLayout keyStatusToggle = ViewBindings.findChildViewById(rootView, id);
      if (keyStatusToggle == null) {
        break missingId;
      }

      id = R.id.switch_auto_keys;
      SwitchMaterial switchAutoKeys = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoKeys == null) {
        break missingId;
      }

      id = R.id.switch_risk_indicator;
      SwitchMaterial switchRiskIndicator = ViewBindings.findChildViewById(rootView, id);
      if (switchRiskIndicator == null) {
        break missingId;
      }

      id = R.id.switch_threat_alerts;
      SwitchMaterial switchThreatAlerts = ViewBindings.findChildViewById(rootView, id);
      if (switchThreatAlerts == null) {
        break missingId;
      }

      id = R.id.tv_key_status;
      TextView tvKeyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyStatus == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the cast throws ClassCastException if
      // rootView is not a ScrollView.
      return new XteleportSettingsDialogBinding((ScrollView) rootView, btnAboutProduct,
          btnInformationSecurity, btnUpdateKeys, keyStatusToggle, switchAutoKeys,
          switchRiskIndicator, switchThreatAlerts, tvKeyStatus);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name, for example
    // org.amnezia.awg:id/tv_key_status, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
