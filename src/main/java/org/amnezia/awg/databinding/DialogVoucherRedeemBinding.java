/*
 * Binds the dialog_voucher_redeem layout, inflated here or given as a view, to its LinearLayout
 * root with two Buttons and one EditText held in final fields. inflate always leads to bind, which
 * checks btn_dialog_activate, btn_dialog_cancel and et_voucher_code in that order and constructs
 * the binding only once all three are present. The first absent id stops the search and is thrown
 * in a NullPointerException.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.amnezia.awg.R;

public final class DialogVoucherRedeemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDialogActivate;

  @NonNull
  public final Button btnDialogCancel;

  @NonNull
  public final EditText etVoucherCode;

  private DialogVoucherRedeemBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnDialogActivate, @NonNull Button btnDialogCancel,
      @NonNull EditText etVoucherCode) {
    this.rootView = rootView;
    this.btnDialogActivate = btnDialogActivate;
    this.btnDialogCancel = btnDialogCancel;
    this.etVoucherCode = etVoucherCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVoucherRedeemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no parent-supplied layout parameters and is not added
    // to any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVoucherRedeemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned view is the layout root itself, which bind needs.
    // A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_voucher_redeem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVoucherRedeemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_dialog_activate;
      Button btnDialogActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogActivate == null) {
        break missingId;
      }

      id = R.id.btn_dialog_cancel;
      Button btnDialogCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnDialogCancel == null) {
        break missingId;
      }

      id = R.id.et_voucher_code;
      EditText etVoucherCode = ViewBindings.findChildViewById(rootView, id);
      if (etVoucherCode == null) {
        break missingId;
      }

      return new DialogVoucherRedeemBinding((LinearLayout) rootView, btnDialogActivate,
          btnDialogCancel, etVoucherCode);
    }
    // Because the checks run in a fixed order, only the first missing id is reported: if both
    // btn_dialog_cancel and et_voucher_code are absent, the message names btn_dialog_cancel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
