/*
 * Wraps the views of the xgps_dialog_fragment layout in one object. inflate builds the view tree
 * and hands it to bind, which looks up four required child views by ID and passes them, with the
 * root ScrollView, to the private constructor. Callers then reach the close and enable buttons,
 * the location card and the address field through final fields, and getRoot returns the ScrollView
 * to show as the content.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import org.amnezia.awg.R;

/**
 * ViewBinding for R.layout.xgps_dialog_fragment
 *
 * <p>This class implements a ViewBinding that you can use to easily and
 * safely access views from the layout file. It will reference every
 * view in the layout that has an ID by name.
 */
public final class XgpsDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnEnableXgps;

  @NonNull
  public final MaterialCardView btnSelectLocation;

  @NonNull
  public final TextInputEditText etAddress;

  private XgpsDialogFragmentBinding(@NonNull ScrollView rootView, @NonNull Button btnClose,
      @NonNull Button btnEnableXgps, @NonNull MaterialCardView btnSelectLocation,
      @NonNull TextInputEditText etAddress) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnEnableXgps = btnEnableXgps;
    this.btnSelectLocation = btnSelectLocation;
    this.etAddress = etAddress;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static XgpsDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XgpsDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent while attaching
    // is left to the addView call below; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.xgps_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XgpsDialogFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // naming the first view not found, and the views after it are not searched.
    missingId: {
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_enable_xgps;
      Button btnEnableXgps = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableXgps == null) {
        break missingId;
      }

      id = R.id.btn_select_location;
      MaterialCardView btnSelectLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectLocation == null) {
        break missingId;
      }

      id = R.id.et_address;
      TextInputEditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      // The cast requires the layout's root view to be a ScrollView.
      return new XgpsDialogFragmentBinding((ScrollView) rootView, btnClose, btnEnableXgps,
          btnSelectLocation, etAddress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
