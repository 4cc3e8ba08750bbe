/*
 * Binds the widget_proxy_4x2 layout, the largest of these: a LinearLayout root whose header and
 * info areas hold an icon, a toggle image, a switch button and text views for latency, speed,
 * status, switch label, title, traffic total and type. Both inflate overloads end in bind, which
 * checks twelve child ids in a fixed order and throws on the first absent one. A returned binding
 * therefore has all fourteen fields set, with the root stored as both rootView and widgetRoot.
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

public final class WidgetProxy4x2Binding {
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
   * Refers to the same LinearLayout as rootView.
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
   * Present in this layout but not in widget_proxy_2x2, which otherwise has the same views. A 2x2
   * root passed to this bind fails at the widget_traffic_total check.
   */
  @NonNull
  public final TextView widgetTrafficTotal;

  @NonNull
  public final TextView widgetType;

  /**
   * Private: bind is the only caller and passes the root both first and as widgetRoot.
   */
  private WidgetProxy4x2Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout widgetHeaderArea, @NonNull ImageView widgetIcon,
      @NonNull LinearLayout widgetInfoArea, @NonNull TextView widgetLatency,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetSpeed,
      @NonNull TextView widgetStatus, @NonNull LinearLayout widgetSwitchBtn,
      @NonNull TextView widgetSwitchText, @NonNull TextView widgetTitle,
      @NonNull ImageView widgetToggleBtn, @NonNull TextView widgetTrafficTotal,
      @NonNull TextView widgetType) {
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
    this.widgetTrafficTotal = widgetTrafficTotal;
    this.widgetType = widgetType;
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
  public static WidgetProxy4x2Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProxy4x2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params. The manual addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.widget_proxy_4x2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view throws while the root is already in parent.
    return bind(root);
  }

  @NonNull
  public static WidgetProxy4x2Binding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // Each null lookup breaks out of this labeled block to the throw. Only a complete set of views
    // reaches the return.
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

      // Taken from the root itself and placed in field order. A non-LinearLayout root throws
      // ClassCastException here.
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

      // Checked after the toggle button. If only this view is absent, ten lookups succeed first
      // and the error names widget_traffic_total.
      id = R.id.widget_traffic_total;
      TextView widgetTrafficTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetTrafficTotal == null) {
        break missingId;
      }

      id = R.id.widget_type;
      TextView widgetType = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (widgetType == null) {
        break missingId;
      }

      // Arguments must follow the constructor's order. Seven of them are TextViews, so swapping
      // two would compile but bind the wrong views.
      return new WidgetProxy4x2Binding((LinearLayout) rootView, widgetHeaderArea, widgetIcon,
          widgetInfoArea, widgetLatency, widgetRoot, widgetSpeed, widgetStatus, widgetSwitchBtn,
          widgetSwitchText, widgetTitle, widgetToggleBtn, widgetTrafficTotal, widgetType);
    }
    // Reached only through a break. For example, a layout lacking widget_type passes the first
    // eleven lookups, and then id holds R.id.widget_type, whose resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
