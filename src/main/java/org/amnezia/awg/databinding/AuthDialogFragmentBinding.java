/*
 * Gives typed access to the views of the auth_dialog_fragment layout, whose root must be a
 * ScrollView. Callers either inflate the layout through one of the two inflate methods or pass an
 * existing view tree to bind. Both paths end in bind, which looks up each required child by
 * resource ID and is the only caller of the private constructor. The resulting object holds
 * nothing but final references to those views, so each call to bind yields a new object pointing
 * at the same views it found. A missing ID stops binding with an exception that names that ID.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.amnezia.awg.R;

/**
 * Every field is final and set once by the constructor, so the set of referenced views is fixed
 * for the life of the binding; a view later removed from the tree is still held here.
 */
public final class AuthDialogFragmentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, as the ViewBinding interface requires; it is the
   * same object bind received, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds the view whose ID is the field name in lower case with underscores,
   * for example btnAction for R.id.btn_action and tilRecoveryInput for R.id.til_recovery_input;
   * the declared type must match the view class in the layout, because bind assigns the lookup
   * result to that type.
   */
  @NonNull
  public final Button btnAction;

  @NonNull
  public final MaterialButton btnBiometricLogin;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final TextView btnExpandRecommended;

  @NonNull
  public final TextView btnExpandRecovery;

  @NonNull
  public final TextView btnForgotPassword;

  @NonNull
  public final MaterialButton btnRecoveryEmail;

  @NonNull
  public final MaterialButton btnRecoverySolana;

  @NonNull
  public final MaterialButton btnRecoveryTelegram;

  @NonNull
  public final MaterialButton btnRecoveryUsdt;

  @NonNull
  public final MaterialButton btnRecoveryWhatsapp;

  @NonNull
  public final Button btnSubmitRecovery;

  @NonNull
  public final TextView btnToggleMode;

  @NonNull
  public final TextView dialogSubtitle;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etNickname;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPromoCode;

  @NonNull
  public final TextInputEditText etRecoveryInput;

  @NonNull
  public final TextInputEditText etSolana;

  @NonNull
  public final TextInputEditText etTelegram;

  @NonNull
  public final TextInputEditText etUsdt;

  @NonNull
  public final TextInputEditText etWhatsapp;

  @NonNull
  public final TextView labelLogin;

  @NonNull
  public final TextView labelPassword;

  /**
   * Containers are found like any other view, by searching the whole subtree below the root, so
   * they may sit at any depth and need not be direct children of the ScrollView.
   */
  @NonNull
  public final LinearLayout recommendedMethodsContainer;

  @NonNull
  public final LinearLayout recoveryInputSection;

  @NonNull
  public final TextView recoveryInstruction;

  @NonNull
  public final LinearLayout recoveryMethodsContainer;

  @NonNull
  public final LinearLayout recoverySection;

  @NonNull
  public final LinearLayout registrationFields;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilRecoveryInput;

  /**
   * Private so that only bind can build a binding, which guarantees no argument is null; the
   * parameter order is the alphabetical field order bind also uses for its lookups.
   */
  private AuthDialogFragmentBinding(@NonNull ScrollView rootView, @NonNull Button btnAction,
      @NonNull MaterialButton btnBiometricLogin, @NonNull Button btnClose,
      @NonNull TextView btnExpandRecommended, @NonNull TextView btnExpandRecovery,
      @NonNull TextView btnForgotPassword, @NonNull MaterialButton btnRecoveryEmail,
      @NonNull MaterialButton btnRecoverySolana, @NonNull MaterialButton btnRecoveryTelegram,
      @NonNull MaterialButton btnRecoveryUsdt, @NonNull MaterialButton btnRecoveryWhatsapp,
      @NonNull Button btnSubmitRecovery, @NonNull TextView btnToggleMode,
      @NonNull TextView dialogSubtitle, @NonNull TextView dialogTitle,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etNickname,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etPromoCode,
      @NonNull TextInputEditText etRecoveryInput, @NonNull TextInputEditText etSolana,
      @NonNull TextInputEditText etTelegram, @NonNull TextInputEditText etUsdt,
      @NonNull TextInputEditText etWhatsapp, @NonNull TextView labelLogin,
      @NonNull TextView labelPassword, @NonNull LinearLayout recommendedMethodsContainer,
      @NonNull LinearLayout recoveryInputSection, @NonNull TextView recoveryInstruction,
      @NonNull LinearLayout recoveryMethodsContainer, @NonNull LinearLayout recoverySection,
      @NonNull LinearLayout registrationFields, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilRecoveryInput) {
    // Plain assignment with no checks; the non-null guarantee comes entirely from bind having
    // found every view first.
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.btnBiometricLogin = btnBiometricLogin;
    this.btnClose = btnClose;
    this.btnExpandRecommended = btnExpandRecommended;
    this.btnExpandRecovery = btnExpandRecovery;
    this.btnForgotPassword = btnForgotPassword;
    this.btnRecoveryEmail = btnRecoveryEmail;
    this.btnRecoverySolana = btnRecoverySolana;
    this.btnRecoveryTelegram = btnRecoveryTelegram;
    this.btnRecoveryUsdt = btnRecoveryUsdt;
    this.btnRecoveryWhatsapp = btnRecoveryWhatsapp;
    this.btnSubmitRecovery = btnSubmitRecovery;
    this.btnToggleMode = btnToggleMode;
    this.dialogSubtitle = dialogSubtitle;
    this.dialogTitle = dialogTitle;
    this.etEmail = etEmail;
    this.etNickname = etNickname;
    this.etPassword = etPassword;
    this.etPromoCode = etPromoCode;
    this.etRecoveryInput = etRecoveryInput;
    this.etSolana = etSolana;
    this.etTelegram = etTelegram;
    this.etUsdt = etUsdt;
    this.etWhatsapp = etWhatsapp;
    this.labelLogin = labelLogin;
    this.labelPassword = labelPassword;
    this.recommendedMethodsContainer = recommendedMethodsContainer;
    this.recoveryInputSection = recoveryInputSection;
    this.recoveryInstruction = recoveryInstruction;
    this.recoveryMethodsContainer = recoveryMethodsContainer;
    this.recoverySection = recoverySection;
    this.registrationFields = registrationFields;
    this.tilPassword = tilPassword;
    this.tilRecoveryInput = tilRecoveryInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: layout params declared on the XML root are not applied, and the view
   * stays unattached, so the caller must place getRoot into a window or container itself.
   */
  @NonNull
  public static AuthDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it.
   */
  @NonNull
  public static AuthDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attachment, so with a parent it only uses it to build the
    // root's layout params and returns the root itself rather than the parent; the addView below
    // then attaches it, and bind always receives the ScrollView.
    View root = inflater.inflate(R.layout.auth_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths funnel into bind, so a layout missing any required ID fails here with the
    // exception bind throws.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a ScrollView; a different root type can pass every ID lookup
   * and then fail with a ClassCastException at the final cast.
   */
  @NonNull
  public static AuthDialogFragmentBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so when a break leaves the block it still
    // names the view that was not found.
    int id;
    // Labeled block used as a forward jump: any break skips the return at its end and lands on the
    // error path after the block, which keeps all 34 lookups flat instead of nested.
    missingId: {
      id = R.id.btn_action;
      // findChildViewById searches the children of rootView and their subtrees, not rootView
      // itself, and returns null when nothing matches; a hit is cast to the declared type, so a
      // view of another class under this ID throws ClassCastException instead of breaking out.
      Button btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.btn_biometric_login;
      MaterialButton btnBiometricLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnBiometricLogin == null) {
        break missingId;
      }

      // Lookups run in alphabetical field order and stop at the first miss; for example, if
      // btn_close were absent, btn_action and btn_biometric_login would be found, id would equal
      // R.id.btn_close at the break, and no later ID would be checked.
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_expand_recommended;
      TextView btnExpandRecommended = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandRecommended == null) {
        break missingId;
      }

      id = R.id.btn_expand_recovery;
      TextView btnExpandRecovery = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandRecovery == null) {
        break missingId;
      }

      id = R.id.btn_forgot_password;
      TextView btnForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnForgotPassword == null) {
        break missingId;
      }

      id = R.id.btn_recovery_email;
      MaterialButton btnRecoveryEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoveryEmail == null) {
        break missingId;
      }

      id = R.id.btn_recovery_solana;
      MaterialButton btnRecoverySolana = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoverySolana == null) {
        break missingId;
      }

      id = R.id.btn_recovery_telegram;
      MaterialButton btnRecoveryTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoveryTelegram == null) {
        break missingId;
      }

      id = R.id.btn_recovery_usdt;
      MaterialButton btnRecoveryUsdt = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoveryUsdt == null) {
        break missingId;
      }

      id = R.id.btn_recovery_whatsapp;
      MaterialButton btnRecoveryWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoveryWhatsapp == null) {
        break missingId;
      }

      id = R.id.btn_submit_recovery;
      Button btnSubmitRecovery = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitRecovery == null) {
        break missingId;
      }

      id = R.id.btn_toggle_mode;
      TextView btnToggleMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMode == null) {
        break missingId;
      }

      id = R.id.dialog_subtitle;
      TextView dialogSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogSubtitle == null) {
        break missingId;
      }

      id = R.id.dialog_title;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.et_email;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_nickname;
      TextInputEditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_promo_code;
      TextInputEditText etPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (etPromoCode == null) {
        break missingId;
      }

      id = R.id.et_recovery_input;
      TextInputEditText etRecoveryInput = ViewBindings.findChildViewById(rootView, id);
      if (etRecoveryInput == null) {
        break missingId;
      }

      id = R.id.et_solana;
      TextInputEditText etSolana = ViewBindings.findChildViewById(rootView, id);
      if (etSolana == null) {
        break missingId;
      }

      id = R.id.et_telegram;
      TextInputEditText etTelegram = ViewBindings.findChildViewById(rootView, id);
      if (etTelegram == null) {
        break missingId;
      }

      id = R.id.et_usdt;
      TextInputEditText etUsdt = ViewBindings.findChildViewById(rootView, id);
      if (etUsdt == null) {
        break missingId;
      }

      id = R.id.et_whatsapp;
      TextInputEditText etWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (etWhatsapp == null) {
        break missingId;
      }

      id = R.id.label_login;
      TextView labelLogin = ViewBindings.findChildViewById(rootView, id);
      if (labelLogin == null) {
        break missingId;
      }

      id = R.id.label_password;
      TextView labelPassword = ViewBindings.findChildViewById(rootView, id);
      if (labelPassword == null) {
        break missingId;
      }

      id = R.id.recommended_methods_container;
      LinearLayout recommendedMethodsContainer = ViewBindings.findChildViewById(rootView, id);
      if (recommendedMethodsContainer == null) {
        break missingId;
      }

      id = R.id.recovery_input_section;
      LinearLayout recoveryInputSection = ViewBindings.findChildViewById(rootView, id);
      if (recoveryInputSection == null) {
        break missingId;
      }

      id = R.id.recovery_instruction;
      TextView recoveryInstruction = ViewBindings.findChildViewById(rootView, id);
      if (recoveryInstruction == null) {
        break missingId;
      }

      id = R.id.recovery_methods_container;
      LinearLayout recoveryMethodsContainer = ViewBindings.findChildViewById(rootView, id);
      if (recoveryMethodsContainer == null) {
        break missingId;
      }

      id = R.id.recovery_section;
      LinearLayout recoverySection = ViewBindings.findChildViewById(rootView, id);
      if (recoverySection == null) {
        break missingId;
      }

      id = R.id.registration_fields;
      LinearLayout registrationFields = ViewBindings.findChildViewById(rootView, id);
      if (registrationFields == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_recovery_input;
      TextInputLayout tilRecoveryInput = ViewBindings.findChildViewById(rootView, id);
      if (tilRecoveryInput == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so no argument is null; the root is cast only
      // here, after all lookups.
      return new AuthDialogFragmentBinding((ScrollView) rootView, btnAction, btnBiometricLogin,
          btnClose, btnExpandRecommended, btnExpandRecovery, btnForgotPassword, btnRecoveryEmail,
          btnRecoverySolana, btnRecoveryTelegram, btnRecoveryUsdt, btnRecoveryWhatsapp,
          btnSubmitRecovery, btnToggleMode, dialogSubtitle, dialogTitle, etEmail, etNickname,
          etPassword, etPromoCode, etRecoveryInput, etSolana, etTelegram, etUsdt, etWhatsapp,
          labelLogin, labelPassword, recommendedMethodsContainer, recoveryInputSection,
          recoveryInstruction, recoveryMethodsContainer, recoverySection, registrationFields,
          tilPassword, tilRecoveryInput);
    }
    // getResourceName turns the integer ID into its package:type/entry form, so a missing
    // btn_close produces a message ending in :id/btn_close.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of inflate and bind declare nothing, and a layout
    // mismatch surfaces at the first bind rather than at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
