/*
 * Binds the esim_dialog_fragment layout, whose root is a ScrollView, to twenty child views held as
 * final fields: two Buttons, four TextInputEditText fields, a HorizontalScrollView, nine
 * RadioButtons, two RadioGroups, a TableLayout and a TextView. Control runs from either inflate
 * overload into bind, which looks up each id and breaks out at the first one not found. Otherwise
 * it passes all twenty views to the private constructor. A binding therefore exists only when
 * every id is present, and it only keeps references to the views, without reading or changing
 * their state.
 */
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

public final class EsimDialogFragmentBinding implements ViewBinding {
  /**
   * Returned by getRoot(); it is the same view that was passed to bind, cast to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnOrderEsim;

  @NonNull
  public final TextInputEditText etContactDetails;

  @NonNull
  public final TextInputEditText etEsimCountries;

  @NonNull
  public final TextInputEditText etEsimFirstName;

  @NonNull
  public final TextInputEditText etEsimLastName;

  /**
   * hsvEsimTable and tlEsimTable are looked up independently, so the binding does not require the
   * table to sit inside the horizontal scroll view.
   */
  @NonNull
  public final HorizontalScrollView hsvEsimTable;

  @NonNull
  public final RadioButton rbEmail;

  /**
   * bind does not check which RadioGroup, if any, holds each RadioButton. It only requires every
   * id to be found somewhere under the root, so the grouping of rbEmail, rbTelegram, rbWhatsapp
   * and the six rbEsim buttons is not enforced here.
   */
  @NonNull
  public final RadioButton rbEsimData3gb10;

  @NonNull
  public final RadioButton rbEsimMulti20gb30;

  @NonNull
  public final RadioButton rbEsimMulti5gb20;

  @NonNull
  public final RadioButton rbEsimUk6;

  @NonNull
  public final RadioButton rbEsimUnlim50;

  @NonNull
  public final RadioButton rbEsimUs3gb15;

  @NonNull
  public final RadioButton rbTelegram;

  @NonNull
  public final RadioButton rbWhatsapp;

  @NonNull
  public final RadioGroup rgDeliveryMethod;

  @NonNull
  public final RadioGroup rgTariffs;

  @NonNull
  public final TableLayout tlEsimTable;

  @NonNull
  public final TextView tvActiveEsimsLabel;

  /**
   * Parameters are positional and many share a type. Swapping two RadioButton or TextInputEditText
   * arguments still compiles but binds fields to the wrong views, so the argument order at the
   * call in bind must match this parameter order exactly.
   */
  private EsimDialogFragmentBinding(@NonNull ScrollView rootView, @NonNull Button btnClose,
      @NonNull Button btnOrderEsim, @NonNull TextInputEditText etContactDetails,
      @NonNull TextInputEditText etEsimCountries, @NonNull TextInputEditText etEsimFirstName,
      @NonNull TextInputEditText etEsimLastName, @NonNull HorizontalScrollView hsvEsimTable,
      @NonNull RadioButton rbEmail, @NonNull RadioButton rbEsimData3gb10,
      @NonNull RadioButton rbEsimMulti20gb30, @NonNull RadioButton rbEsimMulti5gb20,
      @NonNull RadioButton rbEsimUk6, @NonNull RadioButton rbEsimUnlim50,
      @NonNull RadioButton rbEsimUs3gb15, @NonNull RadioButton rbTelegram,
      @NonNull RadioButton rbWhatsapp, @NonNull RadioGroup rgDeliveryMethod,
      @NonNull RadioGroup rgTariffs, @NonNull TableLayout tlEsimTable,
      @NonNull TextView tvActiveEsimsLabel) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnOrderEsim = btnOrderEsim;
    this.etContactDetails = etContactDetails;
    this.etEsimCountries = etEsimCountries;
    this.etEsimFirstName = etEsimFirstName;
    this.etEsimLastName = etEsimLastName;
    this.hsvEsimTable = hsvEsimTable;
    this.rbEmail = rbEmail;
    this.rbEsimData3gb10 = rbEsimData3gb10;
    this.rbEsimMulti20gb30 = rbEsimMulti20gb30;
    this.rbEsimMulti5gb20 = rbEsimMulti5gb20;
    this.rbEsimUk6 = rbEsimUk6;
    this.rbEsimUnlim50 = rbEsimUnlim50;
    this.rbEsimUs3gb15 = rbEsimUs3gb15;
    this.rbTelegram = rbTelegram;
    this.rbWhatsapp = rbWhatsapp;
    this.rgDeliveryMethod = rgDeliveryMethod;
    this.rgTariffs = rgTariffs;
    this.tlEsimTable = tlEsimTable;
    this.tvActiveEsimsLabel = tvActiveEsimsLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EsimDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent layout parameters and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EsimDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflation keeps the returned view as the ScrollView root that bind
    // casts. Attaching is done afterwards by addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.esim_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EsimDialogFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name, not in layout order, so the id reported
      // on failure is the first absent one in that order. With both et_esim_first_name and
      // rb_telegram missing, the message names et_esim_first_name.
      id = R.id.btn_close;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_order_esim;
      Button btnOrderEsim = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderEsim == null) {
        break missingId;
      }

      id = R.id.et_contact_details;
      TextInputEditText etContactDetails = ViewBindings.findChildViewById(rootView, id);
      if (etContactDetails == null) {
        break missingId;
      }

      id = R.id.et_esim_countries;
      TextInputEditText etEsimCountries = ViewBindings.findChildViewById(rootView, id);
      if (etEsimCountries == null) {
        break missingId;
      }

      id = R.id.et_esim_first_name;
      TextInputEditText etEsimFirstName = ViewBindings.findChildViewById(rootView, id);
      if (etEsimFirstName == null) {
        break missingId;
      }

      id = R.id.et_esim_last_name;
      TextInputEditText etEsimLastName = ViewBindings.findChildViewById(rootView, id);
      if (etEsimLastName == null) {
        break missingId;
      }

      id = R.id.hsv_esim_table;
      HorizontalScrollView hsvEsimTable = ViewBindings.findChildViewById(rootView, id);
      if (hsvEsimTable == null) {
        break missingId;
      }

      id = R.id.rb_email;
      RadioButton rbEmail = ViewBindings.findChildViewById(rootView, id);
      if (rbEmail == null) {
        break missingId;
      }

      id = R.id.rb_esim_data_3gb_10;
      RadioButton rbEsimData3gb10 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimData3gb10 == null) {
        break missingId;
      }

      id = R.id.rb_esim_multi_20gb_30;
      RadioButton rbEsimMulti20gb30 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimMulti20gb30 == null) {
        break missingId;
      }

      id = R.id.rb_esim_multi_5gb_20;
      RadioButton rbEsimMulti5gb20 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimMulti5gb20 == null) {
        break missingId;
      }

      id = R.id.rb_esim_uk_6;
      RadioButton rbEsimUk6 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimUk6 == null) {
        break missingId;
      }

      id = R.id.rb_esim_unlim_50;
      RadioButton rbEsimUnlim50 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimUnlim50 == null) {
        break missingId;
      }

      id = R.id.rb_esim_us_3gb_15;
      RadioButton rbEsimUs3gb15 = ViewBindings.findChildViewById(rootView, id);
      if (rbEsimUs3gb15 == null) {
        break missingId;
      }

      id = R.id.rb_telegram;
      RadioButton rbTelegram = ViewBindings.findChildViewById(rootView, id);
      if (rbTelegram == null) {
        break missingId;
      }

      id = R.id.rb_whatsapp;
      RadioButton rbWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (rbWhatsapp == null) {
        break missingId;
      }

      // The RadioGroups are checked after all RadioButtons, so a layout missing both a button and
      // a group reports the button.
      id = R.id.rg_delivery_method;
      RadioGroup rgDeliveryMethod = ViewBindings.findChildViewById(rootView, id);
      if (rgDeliveryMethod == null) {
        break missingId;
      }

      id = R.id.rg_tariffs;
      RadioGroup rgTariffs = ViewBindings.findChildViewById(rootView, id);
      if (rgTariffs == null) {
        break missingId;
      }

      id = R.id.tl_esim_table;
      TableLayout tlEsimTable = ViewBindings.findChildViewById(rootView, id);
      if (tlEsimTable == null) {
        break missingId;
      }

      id = R.id.tv_active_esims_label;
      TextView tvActiveEsimsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveEsimsLabel == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed. The cast then requires the root to be a
      // ScrollView, and any other root type throws ClassCastException here.
      return new EsimDialogFragmentBinding((ScrollView) rootView, btnClose, btnOrderEsim,
          etContactDetails, etEsimCountries, etEsimFirstName, etEsimLastName, hsvEsimTable, rbEmail,
          rbEsimData3gb10, rbEsimMulti20gb30, rbEsimMulti5gb20, rbEsimUk6, rbEsimUnlim50,
          rbEsimUs3gb15, rbTelegram, rbWhatsapp, rgDeliveryMethod, rgTariffs, tlEsimTable,
          tvActiveEsimsLabel);
    }
    // getResourceName turns the numeric id back into a name of the form package:id/entry, so the
    // exception names the missing id rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
