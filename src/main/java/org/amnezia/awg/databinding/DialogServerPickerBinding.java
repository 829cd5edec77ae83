/*
 * Binds the dialog_server_picker layout, either freshly inflated or passed in as a view, to a
 * LinearLayout root plus a close button, a LinearLayout for list entries and a NestedScrollView,
 * each kept in a final field. Both inflate overloads end in bind, which finds the three children
 * by id in a fixed order and calls the private constructor only after all are found, so any
 * instance holds every view. If any id is absent, bind throws rather than returning a partial
 * binding.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.amnezia.awg.R;

public final class DialogServerPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCloseServerPicker;

  @NonNull
  public final LinearLayout serverPickerList;

  @NonNull
  public final NestedScrollView serverPickerScroll;

  private DialogServerPickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloseServerPicker, @NonNull LinearLayout serverPickerList,
      @NonNull NestedScrollView serverPickerScroll) {
    this.rootView = rootView;
    this.btnCloseServerPicker = btnCloseServerPicker;
    this.serverPickerList = serverPickerList;
    this.serverPickerScroll = serverPickerScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root. The parent
    // only supplies layout parameters, and attaching is done by hand below. With attachToParent
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.dialog_server_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_close_server_picker;
      MaterialButton btnCloseServerPicker = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseServerPicker == null) {
        break missingId;
      }

      id = R.id.server_picker_list;
      LinearLayout serverPickerList = ViewBindings.findChildViewById(rootView, id);
      if (serverPickerList == null) {
        break missingId;
      }

      id = R.id.server_picker_scroll;
      NestedScrollView serverPickerScroll = ViewBindings.findChildViewById(rootView, id);
      if (serverPickerScroll == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root type fails this cast with
      // ClassCastException even when all three children were found.
      return new DialogServerPickerBinding((LinearLayout) rootView, btnCloseServerPicker,
          serverPickerList, serverPickerScroll);
    }
    // For example, if the close button is found but server_picker_list is not, id still holds
    // R.id.server_picker_list and the message ends with a name of the form
    // package:id/server_picker_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
