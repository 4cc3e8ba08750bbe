/*
 * Binds the widget_proxy_1x1 layout: a FrameLayout root holding an icon, a status dot and a
 * FrameLayout toggle button. The inflate overloads delegate to bind, which finds widget_icon,
 * widget_status_dot and widget_toggle_btn in that order and throws, naming the first one missing.
 * The root is stored both as rootView and as widgetRoot.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class WidgetProxy1x1Binding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView widgetIcon;

  /**
   * Refers to the same FrameLayout as rootView.
   */
  @NonNull
  public final FrameLayout widgetRoot;

  @NonNull
  public final ImageView widgetStatusDot;

  /**
   * Typed as FrameLayout, so if the layout makes this id another view type, the cast in bind
   * throws ClassCastException.
   */
  @NonNull
  public final FrameLayout widgetToggleBtn;

  private WidgetProxy1x1Binding(@NonNull FrameLayout rootView, @NonNull ImageView widgetIcon,
      @NonNull FrameLayout widgetRoot, @NonNull ImageView widgetStatusDot,
      @NonNull FrameLayout widgetToggleBtn) {
    this.rootView = rootView;
    this.widgetIcon = widgetIcon;
    this.widgetRoot = widgetRoot;
    this.widgetStatusDot = widgetStatusDot;
    this.widgetToggleBtn = widgetToggleBtn;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public FrameLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static WidgetProxy1x1Binding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProxy1x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached during inflation. The manual addView below requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.widget_proxy_1x1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetProxy1x1Binding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // Lookups run in the order shown. The first null exits the block with id left on that view.
    missingId: {
      id = R.id.widget_icon;
      ImageView widgetIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetIcon == null) {
        break missingId;
      }

      // Taken from the root itself, so unlike the children it cannot be missing.
      FrameLayout widgetRoot = (FrameLayout) rootView;

      id = R.id.widget_status_dot;
      ImageView widgetStatusDot = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusDot == null) {
        break missingId;
      }

      id = R.id.widget_toggle_btn;
      FrameLayout widgetToggleBtn = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (widgetToggleBtn == null) {
        break missingId;
      }

      return new WidgetProxy1x1Binding((FrameLayout) rootView, widgetIcon, widgetRoot,
          widgetStatusDot, widgetToggleBtn);
    }
    // If only widget_status_dot is absent, widget_icon passes, id becomes R.id.widget_status_dot,
    // and the lookup returns null. The break then lands here and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
