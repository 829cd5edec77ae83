/*
 * Gives typed access to the views of the billing_dialog_fragment layout, whose root must be a
 * NestedScrollView. Both inflate methods end in bind, which finds each required child by resource
 * ID in alphabetical field order and is the only caller of the private constructor. Unlike the
 * other views, the scrollView field is not looked up: it is the root itself, so scrollView and
 * getRoot return the same object. The first missing ID stops binding with a NullPointerException
 * naming it.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.amnezia.awg.R;

public final class BillingDialogFragmentBinding implements ViewBinding {
  /**
   * Same object as the public scrollView field; this one backs getRoot for the ViewBinding
   * interface.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnActivateVoucherDialog;

  @NonNull
  public final MaterialButton btnBecomePartner;

  @NonNull
  public final MaterialButton btnBecomeReseller;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final MaterialButton btnSharePromo;

  @NonNull
  public final Button btnTopUp;

  @NonNull
  public final MaterialButton btnWithdraw;

  /**
   * The LinearLayout containers are found anywhere below the root; bind checks only that each
   * exists and leaves their children as the layout defines them.
   */
  @NonNull
  public final LinearLayout llActiveServicesContainer;

  @NonNull
  public final LinearLayout llReferralActiveContainer;

  @NonNull
  public final LinearLayout llReferralInactiveContainer;

  @NonNull
  public final LinearLayout llTariffsDynamicContainer;

  /**
   * Public alias of the root, set by casting rather than by lookup, because findChildViewById
   * never matches the view it starts from.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView tvAccruedAmount;

  @NonNull
  public final TextView tvActivePlanTitle;

  @NonNull
  public final TextView tvClicksCount;

  @NonNull
  public final TextView tvExpirationDate;

  @NonNull
  public final TextView tvRefCode;

  @NonNull
  public final TextView tvRefLink;

  @NonNull
  public final TextView tvSignupsCount;

  @NonNull
  public final TextView tvWalletBalance;

  /**
   * Private so that only bind constructs instances; rootView and scrollView receive the same
   * reference.
   */
  private BillingDialogFragmentBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnActivateVoucherDialog, @NonNull MaterialButton btnBecomePartner,
      @NonNull MaterialButton btnBecomeReseller, @NonNull Button btnClose,
      @NonNull MaterialButton btnSharePromo, @NonNull Button btnTopUp,
      @NonNull MaterialButton btnWithdraw, @NonNull LinearLayout llActiveServicesContainer,
      @NonNull LinearLayout llReferralActiveContainer,
      @NonNull LinearLayout llReferralInactiveContainer,
      @NonNull LinearLayout llTariffsDynamicContainer, @NonNull NestedScrollView scrollView,
      @NonNull TextView tvAccruedAmount, @NonNull TextView tvActivePlanTitle,
      @NonNull TextView tvClicksCount, @NonNull TextView tvExpirationDate,
      @NonNull TextView tvRefCode, @NonNull TextView tvRefLink, @NonNull TextView tvSignupsCount,
      @NonNull TextView tvWalletBalance) {
    this.rootView = rootView;
    this.btnActivateVoucherDialog = btnActivateVoucherDialog;
    this.btnBecomePartner = btnBecomePartner;
    this.btnBecomeReseller = btnBecomeReseller;
    this.btnClose = btnClose;
    this.btnSharePromo = btnSharePromo;
    this.btnTopUp = btnTopUp;
    this.btnWithdraw = btnWithdraw;
    this.llActiveServicesContainer = llActiveServicesContainer;
    this.llReferralActiveContainer = llReferralActiveContainer;
    this.llReferralInactiveContainer = llReferralInactiveContainer;
    this.llTariffsDynamicContainer = llTariffsDynamicContainer;
    this.scrollView = scrollView;
    this.tvAccruedAmount = tvAccruedAmount;
    this.tvActivePlanTitle = tvActivePlanTitle;
    this.tvClicksCount = tvClicksCount;
    this.tvExpirationDate = tvExpirationDate;
    this.tvRefCode = tvRefCode;
    this.tvRefLink = tvRefLink;
    this.tvSignupsCount = tvSignupsCount;
    this.tvWalletBalance = tvWalletBalance;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BillingDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means layout params declared on the XML root are not applied and
    // the view is left unattached.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, because it is dereferenced
   * for addView.
   */
  @NonNull
  public static BillingDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; with a non-null parent it still derives
    // layout params for the root, and the addView below attaches it, so bind always receives the
    // root view itself.
    View root = inflater.inflate(R.layout.billing_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView must be a NestedScrollView; otherwise the scrollView cast throws
   * ClassCastException partway through, before any tv_ ID is checked, so a wrong root type hides
   * later missing IDs.
   */
  @NonNull
  public static BillingDialogFragmentBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves this labeled block with id still set to the failing ID; for example, a layout
    // without tv_ref_code passes fifteen lookups and the root cast, then breaks with id equal to
    // R.id.tv_ref_code.
    missingId: {
      id = R.id.btn_activate_voucher_dialog;
      // findChildViewById returns null on a miss and casts a hit to the declared type, so a view
      // of another class under this ID throws ClassCastException rather than breaking out.
      Button btnActivateVoucherDialog = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateVoucherDialog == null) {
        break missingId;
      }

      id = R.id.btn_become_partner;
      MaterialButton btnBecomePartner = ViewBindings.findChildViewById(rootView, id);
      if (btnBecomePartner == null) {
        break missingId;
      }

      id = R.id.btn_become_reseller;
      MaterialButton btnBecomeReseller = ViewBindings.findChildViewById(rootView, id);
      if (btnBecomeReseller == null) {
        break missingId;
      }

      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_share_promo;
      MaterialButton btnSharePromo = ViewBindings.findChildViewById(rootView, id);
      if (btnSharePromo == null) {
        break missingId;
      }

      id = R.id.btn_top_up;
      Button btnTopUp = ViewBindings.findChildViewById(rootView, id);
      if (btnTopUp == null) {
        break missingId;
      }

      id = R.id.btn_withdraw;
      MaterialButton btnWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (btnWithdraw == null) {
        break missingId;
      }

      id = R.id.ll_active_services_container;
      LinearLayout llActiveServicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (llActiveServicesContainer == null) {
        break missingId;
      }

      id = R.id.ll_referral_active_container;
      LinearLayout llReferralActiveContainer = ViewBindings.findChildViewById(rootView, id);
      if (llReferralActiveContainer == null) {
        break missingId;
      }

      id = R.id.ll_referral_inactive_container;
      LinearLayout llReferralInactiveContainer = ViewBindings.findChildViewById(rootView, id);
      if (llReferralInactiveContainer == null) {
        break missingId;
      }

      id = R.id.ll_tariffs_dynamic_container;
      LinearLayout llTariffsDynamicContainer = ViewBindings.findChildViewById(rootView, id);
      if (llTariffsDynamicContainer == null) {
        break missingId;
      }

      // The root is cast instead of looked up, since findChildViewById searches only below the
      // view it is given; nothing can be missing at this step, so there is no break.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.tv_accrued_amount;
      TextView tvAccruedAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccruedAmount == null) {
        break missingId;
      }

      id = R.id.tv_active_plan_title;
      TextView tvActivePlanTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvActivePlanTitle == null) {
        break missingId;
      }

      id = R.id.tv_clicks_count;
      TextView tvClicksCount = ViewBindings.findChildViewById(rootView, id);
      if (tvClicksCount == null) {
        break missingId;
      }

      id = R.id.tv_expiration_date;
      TextView tvExpirationDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExpirationDate == null) {
        break missingId;
      }

      id = R.id.tv_ref_code;
      TextView tvRefCode = ViewBindings.findChildViewById(rootView, id);
      if (tvRefCode == null) {
        break missingId;
      }

      id = R.id.tv_ref_link;
      TextView tvRefLink = ViewBindings.findChildViewById(rootView, id);
      if (tvRefLink == null) {
        break missingId;
      }

      id = R.id.tv_signups_count;
      TextView tvSignupsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSignupsCount == null) {
        break missingId;
      }

      id = R.id.tv_wallet_balance;
      TextView tvWalletBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletBalance == null) {
        break missingId;
      }

      // Every local is non-null here; rootView is cast again for the root field, so both fields
      // hold the same instance.
      return new BillingDialogFragmentBinding((NestedScrollView) rootView, btnActivateVoucherDialog,
          btnBecomePartner, btnBecomeReseller, btnClose, btnSharePromo, btnTopUp, btnWithdraw,
          llActiveServicesContainer, llReferralActiveContainer, llReferralInactiveContainer,
          llTariffsDynamicContainer, scrollView, tvAccruedAmount, tvActivePlanTitle, tvClicksCount,
          tvExpirationDate, tvRefCode, tvRefLink, tvSignupsCount, tvWalletBalance);
    }
    // getResourceName gives the package:id/entry form of the failed ID, which is appended to the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
