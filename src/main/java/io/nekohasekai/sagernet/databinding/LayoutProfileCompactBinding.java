/*
 * Holds references to the views of layout_profile_compact, a MaterialCardView card whose fields
 * match LayoutProfileBinding minus contentLin and profileBottomRow. inflate produces the tree, and
 * bind resolves sixteen child ids in a fixed order, reusing the root as content, then passes
 * everything to the private constructor. A missing child aborts with a NullPointerException naming
 * its id, so the compact layout must keep every id listed here.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.MarqueeTextView;

import androidx.viewbinding.ViewBindings;

public final class LayoutProfileCompactBinding {
  private final MaterialCardView rootView;

  public final LinearLayout container;

  /**
   * Same object as rootView; bind assigns the cast root here rather than finding a child.
   */
  public final MaterialCardView content;

  public final AppCompatImageView doubleColumnMenu;

  public final AppCompatImageView dragHandle;

  public final AppCompatImageView edit;

  public final MarqueeTextView profileAddress;

  public final LinearLayout profileMiddleRow;

  public final TextView profileName;

  public final TextView profileStatus;

  public final TextView profileType;

  public final AppCompatImageView remove;

  public final ImageView selectCheckIcon;

  /**
   * Declared as View, so bind applies no cast and accepts any view type for selected_indicator.
   */
  public final View selectedIndicator;

  public final LinearLayout share;

  public final AppCompatImageView shareIcon;

  public final LinearLayout shareLayer;

  public final TextView trafficText;

  /**
   * Only bind calls this, and only after every lookup has passed its null check.
   */
  private LayoutProfileCompactBinding(MaterialCardView rootView, LinearLayout container,
      MaterialCardView content, AppCompatImageView doubleColumnMenu, AppCompatImageView dragHandle,
      AppCompatImageView edit, MarqueeTextView profileAddress, LinearLayout profileMiddleRow,
      TextView profileName, TextView profileStatus, TextView profileType, AppCompatImageView remove,
      ImageView selectCheckIcon, View selectedIndicator, LinearLayout share,
      AppCompatImageView shareIcon, LinearLayout shareLayer, TextView trafficText) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.doubleColumnMenu = doubleColumnMenu;
    this.dragHandle = dragHandle;
    this.edit = edit;
    this.profileAddress = profileAddress;
    this.profileMiddleRow = profileMiddleRow;
    this.profileName = profileName;
    this.profileStatus = profileStatus;
    this.profileType = profileType;
    this.remove = remove;
    this.selectCheckIcon = selectCheckIcon;
    this.selectedIndicator = selectedIndicator;
    this.share = share;
    this.shareIcon = shareIcon;
    this.shareLayer = shareLayer;
    this.trafficText = trafficText;
  }

  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the returned root has no container layout params
   * until the caller adds it somewhere.
   */
  public static LayoutProfileCompactBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutProfileCompactBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Always passes false, so that attaching, when requested, happens through addView; parent must
    // be non-null in that case.
    View root = inflater.inflate(R.layout.layout_profile_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutProfileCompactBinding bind(View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break from any null check leaves id pointing
    // at the failing view.
    missingId: {
      id = R.id.container;
      // A typed cast follows each lookup. A view with the right id but another class throws
      // ClassCastException rather than the missing-view error.
      LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }
      // The root is reused without a lookup. A root of another class fails here with
      // ClassCastException, before the later children are checked.
      MaterialCardView content = (MaterialCardView) rootView;
      id = R.id.double_column_menu;
      AppCompatImageView doubleColumnMenu = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (doubleColumnMenu == null) {
        break missingId;
      }
      id = R.id.drag_handle;
      AppCompatImageView dragHandle = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }
      id = R.id.edit;
      AppCompatImageView edit = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }
      id = R.id.profile_address;
      MarqueeTextView profileAddress = (MarqueeTextView) ViewBindings.findChildViewById(rootView, id);
      if (profileAddress == null) {
        break missingId;
      }
      id = R.id.profile_middle_row;
      LinearLayout profileMiddleRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (profileMiddleRow == null) {
        break missingId;
      }
      id = R.id.profile_name;
      TextView profileName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }
      id = R.id.profile_status;
      TextView profileStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (profileStatus == null) {
        break missingId;
      }
      id = R.id.profile_type;
      TextView profileType = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (profileType == null) {
        break missingId;
      }
      id = R.id.remove;
      AppCompatImageView remove = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }
      id = R.id.select_check_icon;
      ImageView selectCheckIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (selectCheckIcon == null) {
        break missingId;
      }
      id = R.id.selected_indicator;
      View selectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectedIndicator == null) {
        break missingId;
      }
      id = R.id.share;
      LinearLayout share = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }
      // shareIcon is the one camelCase id in this list, so error messages show it exactly as
      // written.
      id = R.id.shareIcon;
      AppCompatImageView shareIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (shareIcon == null) {
        break missingId;
      }
      id = R.id.share_layer;
      LinearLayout shareLayer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (shareLayer == null) {
        break missingId;
      }
      id = R.id.traffic_text;
      TextView trafficText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (trafficText == null) {
        break missingId;
      }
      // Arguments follow constructor order. Swapping two views of the same type, such as
      // profileName and profileStatus, would compile yet bind the wrong views.
      return new LayoutProfileCompactBinding((MaterialCardView) rootView, container, content,
          doubleColumnMenu, dragHandle, edit, profileAddress, profileMiddleRow, profileName,
          profileStatus, profileType, remove, selectCheckIcon, selectedIndicator, share, shareIcon,
          shareLayer, trafficText);
    }
    // For a root lacking only traffic_text, all fifteen earlier lookups pass and the message names
    // traffic_text, given in package:type/entry form by getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
