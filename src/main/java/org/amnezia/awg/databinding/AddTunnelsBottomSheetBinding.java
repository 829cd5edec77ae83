/*
 * Binds the add-tunnels bottom sheet layout into one object holding its three create buttons,
 * delimiter view and disclaimer text. inflate builds the view tree from the layout resource and
 * hands the root to bind. bind finds each child by id and throws on the first one missing, so an
 * instance only exists with every field set. root and getRoot both return the root
 * ConstraintLayout.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.amnezia.awg.R;

public final class AddTunnelsBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton createEmpty;

  @NonNull
  public final MaterialButton createFromFile;

  @NonNull
  public final MaterialButton createFromQrcode;

  @NonNull
  public final View delimiter;

  @NonNull
  public final TextView disclaimer;

  @NonNull
  public final ConstraintLayout root;

  private AddTunnelsBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton createEmpty, @NonNull MaterialButton createFromFile,
      @NonNull MaterialButton createFromQrcode, @NonNull View delimiter,
      @NonNull TextView disclaimer, @NonNull ConstraintLayout root) {
    this.rootView = rootView;
    this.createEmpty = createEmpty;
    this.createFromFile = createFromFile;
    this.createFromQrcode = createFromQrcode;
    this.delimiter = delimiter;
    this.disclaimer = disclaimer;
    this.root = root;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same ConstraintLayout that is also exposed as the root field.
    return rootView;
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the root's layout params can be built from it, while attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.add_tunnels_bottom_sheet, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here, so callers asking to attach must supply
      // a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddTunnelsBottomSheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is assigned before each lookup; breaking out keeps the first missing view's id for the
    // message below.
    missingId: {
      id = R.id.create_empty;
      MaterialButton createEmpty = ViewBindings.findChildViewById(rootView, id);
      if (createEmpty == null) {
        break missingId;
      }

      id = R.id.create_from_file;
      MaterialButton createFromFile = ViewBindings.findChildViewById(rootView, id);
      if (createFromFile == null) {
        break missingId;
      }

      id = R.id.create_from_qrcode;
      MaterialButton createFromQrcode = ViewBindings.findChildViewById(rootView, id);
      if (createFromQrcode == null) {
        break missingId;
      }

      id = R.id.delimiter;
      View delimiter = ViewBindings.findChildViewById(rootView, id);
      if (delimiter == null) {
        break missingId;
      }

      id = R.id.disclaimer;
      TextView disclaimer = ViewBindings.findChildViewById(rootView, id);
      if (disclaimer == null) {
        break missingId;
      }

      // Not a lookup: root is rootView cast to ConstraintLayout, which throws ClassCastException
      // for any other root type.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new AddTunnelsBottomSheetBinding((ConstraintLayout) rootView, createEmpty,
          createFromFile, createFromQrcode, delimiter, disclaimer, root);
    }
    // Resolves the id to its resource name so the error identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
