/*
 * Binds the splash layout's view tree into one object with typed references to its background,
 * divider, logo, title and two subtitle views. inflate builds the tree from the layout resource
 * and passes its root to bind. bind looks up each child by id and throws if any is absent, so
 * every field is non-null once an instance exists. splashRoot and getRoot both refer to the root
 * FrameLayout itself.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.amnezia.awg.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View splashBackground;

  @NonNull
  public final View splashDivider;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final FrameLayout splashRoot;

  @NonNull
  public final TextView splashSubtitleEn;

  @NonNull
  public final TextView splashSubtitleRu;

  @NonNull
  public final TextView splashTitle;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull View splashBackground,
      @NonNull View splashDivider, @NonNull ImageView splashLogo,
      @NonNull FrameLayout splashRoot, @NonNull TextView splashSubtitleEn,
      @NonNull TextView splashSubtitleRu, @NonNull TextView splashTitle) {
    this.rootView = rootView;
    this.splashBackground = splashBackground;
    this.splashDivider = splashDivider;
    this.splashLogo = splashLogo;
    this.splashRoot = splashRoot;
    this.splashSubtitleEn = splashSubtitleEn;
    this.splashSubtitleRu = splashSubtitleRu;
    this.splashTitle = splashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that is also exposed as splashRoot.
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater take layout params for the root from the
    // parent, while adding the root to the parent is left to the step below.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, because addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each step writes its id before the lookup, so a break leaves id holding the first missing
    // view's id, and the order of these steps decides which id is reported.
    missingId: {
      id = R.id.splash_background;
      View splashBackground = ViewBindings.findChildViewById(rootView, id);
      if (splashBackground == null) {
        break missingId;
      }

      id = R.id.splash_divider;
      View splashDivider = ViewBindings.findChildViewById(rootView, id);
      if (splashDivider == null) {
        break missingId;
      }

      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      // The root is not looked up; it is the splashRoot view itself, and the cast throws
      // ClassCastException if rootView is not a FrameLayout.
      FrameLayout splashRoot = (FrameLayout) rootView;

      id = R.id.splash_subtitle_en;
      TextView splashSubtitleEn = ViewBindings.findChildViewById(rootView, id);
      if (splashSubtitleEn == null) {
        break missingId;
      }

      id = R.id.splash_subtitle_ru;
      TextView splashSubtitleRu = ViewBindings.findChildViewById(rootView, id);
      if (splashSubtitleRu == null) {
        break missingId;
      }

      id = R.id.splash_title;
      TextView splashTitle = ViewBindings.findChildViewById(rootView, id);
      if (splashTitle == null) {
        break missingId;
      }

      return new ActivitySplashBinding((FrameLayout) rootView, splashBackground, splashDivider,
          splashLogo, splashRoot, splashSubtitleEn, splashSubtitleRu, splashTitle);
    }
    // Turns the numeric id into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
