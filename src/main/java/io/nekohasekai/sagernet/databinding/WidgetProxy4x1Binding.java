/*
 * Binds the widget_proxy_4x1 layout: a LinearLayout root with an icon, an info area, status text,
 * a status dot, a switch button with its label, a title and a toggle image. Both inflate overloads
 * end in bind, which finds eight children by id in a fixed order and throws, naming the first one
 * absent. The root is held twice, as rootView and widgetRoot, so every field is set in a returned
 * binding.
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

public final class WidgetProxy4x1Binding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final LinearLayout widgetInfoArea;

  /**
   * Same object as rootView: bind assigns the root, not a looked-up child.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final ImageView widgetStatusDot;

  @NonNull
  public final LinearLayout widgetSwitchBtn;

  @NonNull
  public final TextView widgetSwitchText;

  @NonNull
  public final TextView widgetTitle;

  @NonNull
  public final ImageView widgetToggleBtn;

  /**
   * Private, so only bind builds instances, and only once all lookups have succeeded.
   */
  private WidgetProxy4x1Binding(@NonNull LinearLayout rootView, @NonNull ImageView widgetIcon,
      @NonNull LinearLayout widgetInfoArea, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetStatus, @NonNull ImageView widgetStatusDot,
      @NonNull LinearLayout widgetSwitchBtn, @NonNull TextView widgetSwitchText,
      @NonNull TextView widgetTitle, @NonNull ImageView widgetToggleBtn) {
    this.rootView = rootView;
    this.widgetIcon = widgetIcon;
    this.widgetInfoArea = widgetInfoArea;
    this.widgetRoot = widgetRoot;
    this.widgetStatus = widgetStatus;
    this.widgetStatusDot = widgetStatusDot;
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
  public static WidgetProxy4x1Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no container layout params and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProxy4x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here. The root is added by hand below, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_proxy_4x1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already in parent.
    return bind(root);
  }

  @NonNull
  public static WidgetProxy4x1Binding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // The first null lookup exits this block and skips the return. id still holds that lookup's id
    // for the message.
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

      // Taken from the root itself, so it needs no null check. It throws ClassCastException unless
      // the root is a LinearLayout.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_status;
      TextView widgetStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_status_dot;
      ImageView widgetStatusDot = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusDot == null) {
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

      // Argument order must match the constructor. Four TextViews and three ImageViews appear
      // among them, so a swap would compile yet bind the wrong views.
      return new WidgetProxy4x1Binding((LinearLayout) rootView, widgetIcon, widgetInfoArea,
          widgetRoot, widgetStatus, widgetStatusDot, widgetSwitchBtn, widgetSwitchText, widgetTitle,
          widgetToggleBtn);
    }
    // If widget_status_dot is missing, the icon, info area and status lookups pass, id becomes
    // R.id.widget_status_dot, the lookup returns null, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
