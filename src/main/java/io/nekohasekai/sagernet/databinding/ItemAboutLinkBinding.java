/*
 * Binds the item_about_link row: a LinearLayout root with an icon, a label, a detail line and an
 * arrow image. inflate creates the row and calls bind. bind requires all four children and throws
 * on the first absent one, checking them in the order arrow, detail, icon, label.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemAboutLinkBinding {
  private final LinearLayout rootView;

  public final ImageView arrow;

  public final TextView detail;

  public final ImageView icon;

  public final TextView label;

  private ItemAboutLinkBinding(LinearLayout rootView, ImageView arrow, TextView detail,
      ImageView icon, TextView label) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.detail = detail;
    this.icon = icon;
    this.label = label;
  }

  public View getRoot() {
    return getRoot_2();
  }

  public LinearLayout getRoot_2() {
    return rootView;
  }

  public static ItemAboutLinkBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * For list adapters, pass the container as parent with attachToParent false; the row then gets
   * the parent's layout params without being added to it.
   */
  public static ItemAboutLinkBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_about_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemAboutLinkBinding bind(View rootView) {
    int id;
    missingId: {
      // Each lookup records its ID first, so a null result leaves id naming the missing view. For
      // example, with no label view the message names R.id.label.
      id = R.id.arrow;
      ImageView arrow = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all four
      // lookups have succeeded.
      return new ItemAboutLinkBinding((LinearLayout) rootView, arrow, detail, icon, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
