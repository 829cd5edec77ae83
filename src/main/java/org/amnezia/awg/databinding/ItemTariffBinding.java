/*
 * Binds the item_tariff layout, whose root is a MaterialCardView, to a Button and three TextViews
 * (tvTitle, tvDesc, tvPrice) held in final fields. Either inflate overload ends in bind. bind
 * resolves btn_buy, tv_desc, tv_price and tv_title by id, takes the card itself from the root, and
 * returns a binding only when all four children exist.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import org.amnezia.awg.R;

public final class ItemTariffBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button btnBuy;

  /**
   * Always the same object as rootView, so cardTariff and getRoot() return one card.
   */
  @NonNull
  public final MaterialCardView cardTariff;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvTitle;

  private ItemTariffBinding(@NonNull MaterialCardView rootView, @NonNull Button btnBuy,
      @NonNull MaterialCardView cardTariff, @NonNull TextView tvDesc, @NonNull TextView tvPrice,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBuy = btnBuy;
    this.cardTariff = cardTariff;
    this.tvDesc = tvDesc;
    this.tvPrice = tvPrice;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTariffBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTariffBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching at inflation returns the card root itself. With attachToParent true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.item_tariff, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTariffBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btn_buy;
      Button btnBuy = ViewBindings.findChildViewById(rootView, id);
      if (btnBuy == null) {
        break missingId;
      }

      // The card is the root view itself, so it is taken by cast instead of a child lookup and
      // needs no null check. This cast comes after the btn_buy check. A root of the wrong type
      // with btn_buy missing therefore reports the missing id, while one with btn_buy present
      // throws ClassCastException here.
      MaterialCardView cardTariff = (MaterialCardView) rootView;

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemTariffBinding((MaterialCardView) rootView, btnBuy, cardTariff, tvDesc, tvPrice,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
