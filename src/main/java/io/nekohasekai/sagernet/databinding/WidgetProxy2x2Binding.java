/*
 * Binds the widget_proxy_2x2 layout, a LinearLayout root with header and info areas, an icon, text
 * views for latency, speed, status, switch label and title, a switch button and a toggle image.
 * Both inflate overloads end in bind. bind checks ten child ids in order and throws on the first
 * absent one, so a returned binding holds every view. The root is kept as rootView and again as
 * widgetRoot.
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

public final class WidgetProxy2x2Binding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetHeaderArea;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final LinearLayout widgetInfoArea;

  @NonNull
  public final TextView widgetLatency;

  /**
   * Same object as rootView, assigned from the root and not found by id.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetSpeed;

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
   * Private. bind is the only caller and passes the root both first and as widgetRoot.
   */
  private WidgetProxy2x2Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout widgetHeaderArea, @NonNull ImageView widgetIcon,
      @NonNull LinearLayout widgetInfoArea, @NonNull TextView widgetLatency,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetSpeed,
      @NonNull TextView widgetStatus, @NonNull LinearLayout widgetSwitchBtn,
      @NonNull TextView widgetSwitchText, @NonNull TextView widgetTitle,
      @NonNull ImageView widgetToggleBtn) {
    this.rootView = rootView;
    this.widgetHeaderArea = widgetHeaderArea;
    this.widgetIcon = widgetIcon;
    this.widgetInfoArea = widgetInfoArea;
    this.widgetLatency = widgetLatency;
    this.widgetRoot = widgetRoot;
    this.widgetSpeed = widgetSpeed;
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
  public static WidgetProxy2x2Binding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, without a parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProxy2x2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. Attaching happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_proxy_2x2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a layout missing a view throws with the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static WidgetProxy2x2Binding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // Each null lookup breaks out of this labeled block to the throw. Only a complete set reaches
    // the return.
    missingId: {
      id = R.id.widget_header_area;
      LinearLayout widgetHeaderArea = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (widgetHeaderArea == null) {
        break missingId;
      }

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

      id = R.id.widget_latency;
      TextView widgetLatency = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetLatency == null) {
        break missingId;
      }

      // A cast of the root rather than a lookup, placed in field order. A non-LinearLayout root
      // throws ClassCastException here.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_speed;
      TextView widgetSpeed = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetSpeed == null) {
        break missingId;
      }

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

      // Arguments must follow the constructor's parameter order. Five of them are TextViews, so
      // swapping two would still compile but wire the wrong views.
      return new WidgetProxy2x2Binding((LinearLayout) rootView, widgetHeaderArea, widgetIcon,
          widgetInfoArea, widgetLatency, widgetRoot, widgetSpeed, widgetStatus, widgetSwitchBtn,
          widgetSwitchText, widgetTitle, widgetToggleBtn);
    }
    // With a layout lacking widget_speed, the first four lookups pass, id becomes
    // R.id.widget_speed, and that lookup yields null. The error then names widget_speed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
