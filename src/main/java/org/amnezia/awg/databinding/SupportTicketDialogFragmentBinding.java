package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.amnezia.awg.R;

/**
 * Holds typed references to the support ticket dialog views. Every field is non-null because bind
 * throws rather than build an instance when any view is absent.
 */
public final class SupportTicketDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAttachScreenshot;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnSendTicket;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final TextView tvSupportContacts;

  private SupportTicketDialogFragmentBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAttachScreenshot, @NonNull Button btnClose,
      @NonNull Button btnSendTicket, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etMessage, @NonNull TextView tvSupportContacts) {
    this.rootView = rootView;
    this.btnAttachScreenshot = btnAttachScreenshot;
    this.btnClose = btnClose;
    this.btnSendTicket = btnSendTicket;
    this.etEmail = etEmail;
    this.etMessage = etMessage;
    this.tvSupportContacts = tvSupportContacts;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SupportTicketDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SupportTicketDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true inflate would return the parent rather
    // than the ScrollView root that bind needs.
    View root = inflater.inflate(R.layout.support_ticket_dialog_fragment, parent, false);
    // parent must be non-null when attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SupportTicketDialogFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // The first missing view ends the search, and views after it are not looked up.
    missingId: {
      id = R.id.btn_attach_screenshot;
      MaterialButton btnAttachScreenshot = ViewBindings.findChildViewById(rootView, id);
      if (btnAttachScreenshot == null) {
        break missingId;
      }

      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_send_ticket;
      Button btnSendTicket = ViewBindings.findChildViewById(rootView, id);
      if (btnSendTicket == null) {
        break missingId;
      }

      id = R.id.et_email;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.et_message;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.tv_support_contacts;
      TextView tvSupportContacts = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportContacts == null) {
        break missingId;
      }

      // The layout root must be a ScrollView, or this cast throws ClassCastException.
      return new SupportTicketDialogFragmentBinding((ScrollView) rootView, btnAttachScreenshot,
          btnClose, btnSendTicket, etEmail, etMessage, tvSupportContacts);
    }
    // id holds the first id not found, so the exception names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
