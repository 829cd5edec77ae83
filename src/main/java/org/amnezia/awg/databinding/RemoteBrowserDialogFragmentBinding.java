package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import org.amnezia.awg.R;

/**
 * Holds typed references to the views of the remote browser dialog layout. Every field is non-null
 * because bind throws rather than build an instance when any view is absent.
 */
public final class RemoteBrowserDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBuyBrowser;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final TextInputEditText etRdpContact;

  @NonNull
  public final HorizontalScrollView hsvRdpTable;

  @NonNull
  public final RadioButton rbRdpEmail;

  @NonNull
  public final RadioButton rbRdpPower;

  @NonNull
  public final RadioButton rbRdpStealth;

  @NonNull
  public final RadioButton rbRdpTelegram;

  @NonNull
  public final RadioButton rbRdpWhatsapp;

  @NonNull
  public final RadioGroup rgRdpDelivery;

  @NonNull
  public final RadioGroup rgRdpPlans;

  @NonNull
  public final TableLayout tlRdpTable;

  @NonNull
  public final TextView tvActiveRdpsLabel;

  private RemoteBrowserDialogFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button btnBuyBrowser, @NonNull Button btnClose,
      @NonNull TextInputEditText etRdpContact, @NonNull HorizontalScrollView hsvRdpTable,
      @NonNull RadioButton rbRdpEmail, @NonNull RadioButton rbRdpPower,
      @NonNull RadioButton rbRdpStealth, @NonNull RadioButton rbRdpTelegram,
      @NonNull RadioButton rbRdpWhatsapp, @NonNull RadioGroup rgRdpDelivery,
      @NonNull RadioGroup rgRdpPlans, @NonNull TableLayout tlRdpTable,
      @NonNull TextView tvActiveRdpsLabel) {
    this.rootView = rootView;
    this.btnBuyBrowser = btnBuyBrowser;
    this.btnClose = btnClose;
    this.etRdpContact = etRdpContact;
    this.hsvRdpTable = hsvRdpTable;
    this.rbRdpEmail = rbRdpEmail;
    this.rbRdpPower = rbRdpPower;
    this.rbRdpStealth = rbRdpStealth;
    this.rbRdpTelegram = rbRdpTelegram;
    this.rbRdpWhatsapp = rbRdpWhatsapp;
    this.rgRdpDelivery = rgRdpDelivery;
    this.rgRdpPlans = rgRdpPlans;
    this.tlRdpTable = tlRdpTable;
    this.tvActiveRdpsLabel = tvActiveRdpsLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RemoteBrowserDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root gets no parent-derived layout params until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoteBrowserDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true inflate would return the parent instead
    // of the layout root, and bind needs the ScrollView root. The parent still lets the root's
    // layout params be resolved.
    View root = inflater.inflate(R.layout.remote_browser_dialog_fragment, parent, false);
    // parent must be non-null when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoteBrowserDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups stop at the first missing view. The end of this block is reached only through break,
    // since its last statement returns.
    missingId: {
      id = R.id.btn_buy_browser;
      Button btnBuyBrowser = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyBrowser == null) {
        break missingId;
      }

      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.et_rdp_contact;
      TextInputEditText etRdpContact = ViewBindings.findChildViewById(rootView, id);
      if (etRdpContact == null) {
        break missingId;
      }

      id = R.id.hsv_rdp_table;
      HorizontalScrollView hsvRdpTable = ViewBindings.findChildViewById(rootView, id);
      if (hsvRdpTable == null) {
        break missingId;
      }

      id = R.id.rb_rdp_email;
      RadioButton rbRdpEmail = ViewBindings.findChildViewById(rootView, id);
      if (rbRdpEmail == null) {
        break missingId;
      }

      id = R.id.rb_rdp_power;
      RadioButton rbRdpPower = ViewBindings.findChildViewById(rootView, id);
      if (rbRdpPower == null) {
        break missingId;
      }

      id = R.id.rb_rdp_stealth;
      RadioButton rbRdpStealth = ViewBindings.findChildViewById(rootView, id);
      if (rbRdpStealth == null) {
        break missingId;
      }

      id = R.id.rb_rdp_telegram;
      RadioButton rbRdpTelegram = ViewBindings.findChildViewById(rootView, id);
      if (rbRdpTelegram == null) {
        break missingId;
      }

      id = R.id.rb_rdp_whatsapp;
      RadioButton rbRdpWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (rbRdpWhatsapp == null) {
        break missingId;
      }

      id = R.id.rg_rdp_delivery;
      RadioGroup rgRdpDelivery = ViewBindings.findChildViewById(rootView, id);
      if (rgRdpDelivery == null) {
        break missingId;
      }

      id = R.id.rg_rdp_plans;
      RadioGroup rgRdpPlans = ViewBindings.findChildViewById(rootView, id);
      if (rgRdpPlans == null) {
        break missingId;
      }

      id = R.id.tl_rdp_table;
      TableLayout tlRdpTable = ViewBindings.findChildViewById(rootView, id);
      if (tlRdpTable == null) {
        break missingId;
      }

      id = R.id.tv_active_rdps_label;
      TextView tvActiveRdpsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveRdpsLabel == null) {
        break missingId;
      }

      // The layout root must itself be a ScrollView, or this cast throws ClassCastException.
      return new RemoteBrowserDialogFragmentBinding((ScrollView) rootView, btnBuyBrowser, btnClose,
          etRdpContact, hsvRdpTable, rbRdpEmail, rbRdpPower, rbRdpStealth, rbRdpTelegram,
          rbRdpWhatsapp, rgRdpDelivery, rgRdpPlans, tlRdpTable, tvActiveRdpsLabel);
    }
    // id still holds the first id that was not found, so the message names that view in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
