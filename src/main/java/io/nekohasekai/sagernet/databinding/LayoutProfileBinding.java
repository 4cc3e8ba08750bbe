/*
 * Holds references to the eighteen child views of the layout_profile card, whose root is a
 * MaterialCardView, plus the root again as content. inflate and bind share one path: inflate
 * creates the view tree, and bind walks a fixed list of ids, casting each found view to its
 * declared type. Because every field must be found, any layout used with this class must keep all
 * of these ids. A layout missing one fails in bind with the first missing id in its message.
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

public final class LayoutProfileBinding {
  /**
   * Kept private and returned by getRoot; the same object is also published as content.
   */
  private final MaterialCardView rootView;

  public final LinearLayout container;

  /**
   * Not a child view: bind fills it with the root view itself, so content and getRoot() return the
   * same card.
   */
  public final MaterialCardView content;

  public final LinearLayout contentLin;

  public final AppCompatImageView doubleColumnMenu;

  public final AppCompatImageView dragHandle;

  public final AppCompatImageView edit;

  public final MarqueeTextView profileAddress;

  public final LinearLayout profileBottomRow;

  public final LinearLayout profileMiddleRow;

  public final TextView profileName;

  public final TextView profileStatus;

  public final TextView profileType;

  public final AppCompatImageView remove;

  public final ImageView selectCheckIcon;

  /**
   * Typed as plain View, so no cast is applied and any view class under selected_indicator is
   * accepted.
   */
  public final View selectedIndicator;

  public final LinearLayout share;

  public final AppCompatImageView shareIcon;

  public final LinearLayout shareLayer;

  public final TextView trafficText;

  /**
   * Private, so only bind creates an instance, and it does so only after every lookup has passed
   * its null check.
   */
  private LayoutProfileBinding(MaterialCardView rootView, LinearLayout container,
      MaterialCardView content, LinearLayout contentLin, AppCompatImageView doubleColumnMenu,
      AppCompatImageView dragHandle, AppCompatImageView edit, MarqueeTextView profileAddress,
      LinearLayout profileBottomRow, LinearLayout profileMiddleRow, TextView profileName,
      TextView profileStatus, TextView profileType, AppCompatImageView remove,
      ImageView selectCheckIcon, View selectedIndicator, LinearLayout share,
      AppCompatImageView shareIcon, LinearLayout shareLayer, TextView trafficText) {
    this.rootView = rootView;
    this.container = container;
    this.content = content;
    this.contentLin = contentLin;
    this.doubleColumnMenu = doubleColumnMenu;
    this.dragHandle = dragHandle;
    this.edit = edit;
    this.profileAddress = profileAddress;
    this.profileBottomRow = profileBottomRow;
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

  public static LayoutProfileBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent needs a non-null parent, since the view is added with parent.addView. When it
   * is false, the parent only contributes layout params during inflation.
   */
  public static LayoutProfileBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutProfileBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.container;
      LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }
      // The root is reused as content without a lookup, so this step cannot jump to the error
      // path. A root that is not a MaterialCardView throws ClassCastException here instead.
      MaterialCardView content = (MaterialCardView) rootView;
      id = R.id.content_lin;
      LinearLayout contentLin = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLin == null) {
        break missingId;
      }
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
      // This is the app id R.id.edit, which is distinct from the platform android.R.id.edit used
      // by the password dialog binding.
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
      id = R.id.profile_bottom_row;
      LinearLayout profileBottomRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (profileBottomRow == null) {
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
      // This id is camelCase (shareIcon), unlike its snake_case neighbours, so the resource name
      // in any error reads shareIcon.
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
      // Reached only when all eighteen lookups returned non-null. The root is cast again here for
      // the rootView field, matching the earlier cast for content.
      return new LayoutProfileBinding((MaterialCardView) rootView, container, content, contentLin,
          doubleColumnMenu, dragHandle, edit, profileAddress, profileBottomRow, profileMiddleRow,
          profileName, profileStatus, profileType, remove, selectCheckIcon, selectedIndicator,
          share, shareIcon, shareLayer, trafficText);
    }
    // id holds the last id assigned, which is the first lookup that returned null. For example, if
    // profile_name is absent, profile_status and the later ids are never looked up and the message
    // names profile_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
