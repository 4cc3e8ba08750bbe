/*
 * Binds an expandable category card made of an arrow icon and a title inside a MaterialCardView
 * root. bind resolves the arrow by the app's id and the title by the framework id
 * android.R.id.title, while the card itself is the root view. A missing child ends binding with a
 * NullPointerException naming the id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutExpandableCategoryBinding implements ViewBinding {
  @NonNull
  public final ImageView categoryArrow;

  @NonNull
  public final MaterialCardView categoryCard;

  @NonNull
  public final TextView title;

  /**
   * Same object as categoryCard; both are set from the view passed to bind.
   */
  @NonNull
  private final MaterialCardView rootView;

  private LayoutExpandableCategoryBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView categoryArrow, @NonNull MaterialCardView categoryCard,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.categoryArrow = categoryArrow;
    this.categoryCard = categoryCard;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutExpandableCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutExpandableCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; the explicit addView below attaches only when asked and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_expandable_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutExpandableCategoryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.category_arrow;
      ImageView categoryArrow = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (categoryArrow == null) {
        break missingId;
      }

      // Not an id lookup, so there is no null check: the root itself is the card, and a root of
      // another class throws ClassCastException here.
      MaterialCardView categoryCard = (MaterialCardView) rootView;

      // A framework id, so a missing title is reported under the android package name rather than
      // the app's.
      id = android.R.id.title;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new LayoutExpandableCategoryBinding((MaterialCardView) rootView, categoryArrow,
          categoryCard, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
