/*
 * Binds the proxy-mode drawer layout, exposing twenty typed child views plus the root. Callers go
 * through inflate, which builds R.layout.layout_drawer_proxy_mode and passes the root to bind, or
 * they call bind directly on an existing tree. bind looks up each child id in a fixed sequence and
 * casts it to the expected widget class, and the private constructor runs only once every lookup
 * has produced a view. The root is stored twice, as rootView behind getRoot and as the public
 * drawerProxyModeRoot, so both point to the same LinearLayout. Any absent child ends bind with a
 * NullPointerException that names the resource.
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
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutDrawerProxyModeBinding implements ViewBinding {
  @NonNull
  public final LinearLayout btnAppProxy;

  @NonNull
  public final LinearLayout btnCustomRoute;

  @NonNull
  public final LinearLayout btnModeGlobal;

  @NonNull
  public final LinearLayout btnModeSmart;

  @NonNull
  public final LinearLayout chipAppProxy;

  @NonNull
  public final LinearLayout chipCustomRoute;

  /**
   * Not looked up by id: bind assigns the root view itself to this field, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout drawerProxyModeRoot;

  @NonNull
  public final ImageView iconAppProxy;

  @NonNull
  public final ImageView iconCustomRoute;

  @NonNull
  public final ImageView iconModeGlobal;

  @NonNull
  public final ImageView iconModeSmart;

  /**
   * Held as a plain View because bind applies no cast to it, so any widget class under that id is
   * accepted.
   */
  @NonNull
  public final View statusDotAppProxy;

  @NonNull
  public final View statusDotCustomRoute;

  @NonNull
  public final TextView statusTextAppProxy;

  @NonNull
  public final TextView statusTextCustomRoute;

  @NonNull
  public final TextView textAppProxy;

  @NonNull
  public final TextView textCustomRoute;

  @NonNull
  public final TextView textModeGlobal;

  @NonNull
  public final TextView textModeSmart;

  @NonNull
  public final TextView tvProxyModeTitle;

  /**
   * Private backing for getRoot; callers reach the same object through drawerProxyModeRoot as
   * well.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only bind calls this, after checking every looked-up argument for null, so the NonNull
   * annotations hold for any instance that exists.
   */
  private LayoutDrawerProxyModeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnAppProxy, @NonNull LinearLayout btnCustomRoute,
      @NonNull LinearLayout btnModeGlobal, @NonNull LinearLayout btnModeSmart,
      @NonNull LinearLayout chipAppProxy, @NonNull LinearLayout chipCustomRoute,
      @NonNull LinearLayout drawerProxyModeRoot, @NonNull ImageView iconAppProxy,
      @NonNull ImageView iconCustomRoute, @NonNull ImageView iconModeGlobal,
      @NonNull ImageView iconModeSmart, @NonNull View statusDotAppProxy,
      @NonNull View statusDotCustomRoute, @NonNull TextView statusTextAppProxy,
      @NonNull TextView statusTextCustomRoute, @NonNull TextView textAppProxy,
      @NonNull TextView textCustomRoute, @NonNull TextView textModeGlobal,
      @NonNull TextView textModeSmart, @NonNull TextView tvProxyModeTitle) {
    this.rootView = rootView;
    this.btnAppProxy = btnAppProxy;
    this.btnCustomRoute = btnCustomRoute;
    this.btnModeGlobal = btnModeGlobal;
    this.btnModeSmart = btnModeSmart;
    this.chipAppProxy = chipAppProxy;
    this.chipCustomRoute = chipCustomRoute;
    this.drawerProxyModeRoot = drawerProxyModeRoot;
    this.iconAppProxy = iconAppProxy;
    this.iconCustomRoute = iconCustomRoute;
    this.iconModeGlobal = iconModeGlobal;
    this.iconModeSmart = iconModeSmart;
    this.statusDotAppProxy = statusDotAppProxy;
    this.statusDotCustomRoute = statusDotCustomRoute;
    this.statusTextAppProxy = statusTextAppProxy;
    this.statusTextCustomRoute = statusTextCustomRoute;
    this.textAppProxy = textAppProxy;
    this.textCustomRoute = textCustomRoute;
    this.textModeGlobal = textModeGlobal;
    this.textModeSmart = textModeSmart;
    this.tvProxyModeTitle = tvProxyModeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutDrawerProxyModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a tree with no parent by routing to the three-argument overload with null and
    // false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDrawerProxyModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater but attachment is suppressed; the explicit addView
    // below does it, so the root passed to bind is always the inflated view itself.
    View root = inflater.inflate(R.layout.layout_drawer_proxy_mode, parent, false);
    // A null parent together with attachToParent true reaches addView on null and throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDrawerProxyModeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block is a single exit for every failed lookup: break leaves it with id set to
    // the id just tried, and the code after the block reports that id. For example, if
    // btn_app_proxy resolves but btn_custom_route does not, id equals R.id.btn_custom_route when
    // control reaches getResourceName, and no later lookups run.
    missingId: {
      id = R.id.btn_app_proxy;
      LinearLayout btnAppProxy = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnAppProxy == null) {
        break missingId;
      }

      id = R.id.btn_custom_route;
      LinearLayout btnCustomRoute = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnCustomRoute == null) {
        break missingId;
      }

      id = R.id.btn_mode_global;
      LinearLayout btnModeGlobal = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnModeGlobal == null) {
        break missingId;
      }

      id = R.id.btn_mode_smart;
      LinearLayout btnModeSmart = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnModeSmart == null) {
        break missingId;
      }

      id = R.id.chip_app_proxy;
      LinearLayout chipAppProxy = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (chipAppProxy == null) {
        break missingId;
      }

      id = R.id.chip_custom_route;
      LinearLayout chipCustomRoute = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (chipCustomRoute == null) {
        break missingId;
      }

      // Needs no null check since rootView is the argument itself; this cast, like the one in the
      // constructor call, throws ClassCastException when the root is not a LinearLayout.
      LinearLayout drawerProxyModeRoot = (LinearLayout) rootView;

      id = R.id.icon_app_proxy;
      ImageView iconAppProxy = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconAppProxy == null) {
        break missingId;
      }

      id = R.id.icon_custom_route;
      ImageView iconCustomRoute = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconCustomRoute == null) {
        break missingId;
      }

      id = R.id.icon_mode_global;
      ImageView iconModeGlobal = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconModeGlobal == null) {
        break missingId;
      }

      id = R.id.icon_mode_smart;
      ImageView iconModeSmart = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconModeSmart == null) {
        break missingId;
      }

      id = R.id.status_dot_app_proxy;
      // No cast here: the dot is kept as a generic View, so only its presence is checked.
      View statusDotAppProxy = ViewBindings.findChildViewById(rootView, id);
      if (statusDotAppProxy == null) {
        break missingId;
      }

      id = R.id.status_dot_custom_route;
      View statusDotCustomRoute = ViewBindings.findChildViewById(rootView, id);
      if (statusDotCustomRoute == null) {
        break missingId;
      }

      id = R.id.status_text_app_proxy;
      TextView statusTextAppProxy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusTextAppProxy == null) {
        break missingId;
      }

      id = R.id.status_text_custom_route;
      TextView statusTextCustomRoute = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusTextCustomRoute == null) {
        break missingId;
      }

      id = R.id.text_app_proxy;
      TextView textAppProxy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textAppProxy == null) {
        break missingId;
      }

      id = R.id.text_custom_route;
      TextView textCustomRoute = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textCustomRoute == null) {
        break missingId;
      }

      id = R.id.text_mode_global;
      TextView textModeGlobal = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textModeGlobal == null) {
        break missingId;
      }

      id = R.id.text_mode_smart;
      TextView textModeSmart = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textModeSmart == null) {
        break missingId;
      }

      id = R.id.tv_proxy_mode_title;
      TextView tvProxyModeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvProxyModeTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; several parameters share a type, such
      // as the six LinearLayouts, so a swapped position would still compile but fill the wrong
      // field.
      return new LayoutDrawerProxyModeBinding((LinearLayout) rootView, btnAppProxy, btnCustomRoute,
          btnModeGlobal, btnModeSmart, chipAppProxy, chipCustomRoute, drawerProxyModeRoot,
          iconAppProxy, iconCustomRoute, iconModeGlobal, iconModeSmart, statusDotAppProxy,
          statusDotCustomRoute, statusTextAppProxy, statusTextCustomRoute, textAppProxy,
          textCustomRoute, textModeGlobal, textModeSmart, tvProxyModeTitle);
    }
    // Turns the numeric id left by the failed lookup into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
