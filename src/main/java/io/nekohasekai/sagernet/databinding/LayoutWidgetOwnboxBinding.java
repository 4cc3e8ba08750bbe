/*
 * Binds the views of the layout_widget_ownbox layout to typed final fields, either by inflating
 * that layout or by wrapping a root that is already inflated. Both inflate overloads end in bind,
 * which looks up each required child by id in a fixed order and throws on the first one that is
 * absent. A returned instance therefore has every field set. The root LinearLayout is held twice,
 * as rootView and as widgetRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutWidgetOwnboxBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final LinearLayout widgetInfoArea;

  /**
   * Same object as rootView: bind assigns the root itself here and does not search for a child.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final LinearLayout widgetSwitchBtn;

  @NonNull
  public final TextView widgetSwitchText;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final ImageView widgetToggleBtn;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private LayoutWidgetOwnboxBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetIcon,
      @NonNull LinearLayout widgetInfoArea, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetStatus, @NonNull LinearLayout widgetSwitchBtn,
      @NonNull TextView widgetSwitchText, @NonNull TextView widgetTitle,
      @NonNull ImageView widgetToggleBtn) {
    this.rootView = rootView;
    this.widgetIcon = widgetIcon;
    this.widgetInfoArea = widgetInfoArea;
    this.widgetRoot = widgetRoot;
    this.widgetStatus = widgetStatus;
    this.widgetSwitchBtn = widgetSwitchBtn;
    this.widgetSwitchText = widgetSwitchText;
    this.widgetTitle = widgetTitle;
    this.widgetToggleBtn = widgetToggleBtn;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static LayoutWidgetOwnboxBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWidgetOwnboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build layout params, and attaching is done by hand below. With
    // attachToParent true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.layout_widget_ownbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws only once the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static LayoutWidgetOwnboxBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // Every lookup leaves this labeled block on null. Only a full set of views reaches the return,
    // and any early exit falls through to the throw below.
    missingId: {
      id = R.id.widget_icon;
      ImageView widgetIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetIcon == null) {
        break missingId;
      }

      id = R.id.widget_info_area;
      LinearLayout widgetInfoArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (widgetInfoArea == null) {
        break missingId;
      }

      // A cast of the root, not a lookup, so it needs no null check. It throws ClassCastException
      // if the root is not a LinearLayout.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_status;
      TextView widgetStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_switch_btn;
      LinearLayout widgetSwitchBtn = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (widgetSwitchBtn == null) {
        break missingId;
      }

      id = R.id.widget_switch_text;
      TextView widgetSwitchText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetSwitchText == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      id = R.id.widget_toggle_btn;
      ImageView widgetToggleBtn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetToggleBtn == null) {
        break missingId;
      }

      return new LayoutWidgetOwnboxBinding((LinearLayout) rootView, widgetIcon, widgetInfoArea,
          widgetRoot, widgetStatus, widgetSwitchBtn, widgetSwitchText, widgetTitle,
          widgetToggleBtn);
    }
    // If widget_status is absent, widget_icon and widget_info_area pass, then id is set to
    // R.id.widget_status and the lookup yields null. The message then names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
