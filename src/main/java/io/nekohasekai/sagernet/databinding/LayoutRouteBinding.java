/*
 * Binds the route screen layout to typed fields: a CoordinatorLayout holding a scrolling rule list
 * and a card-style banner with a text and an action button. The inflate overloads build the tree
 * and hand its root to bind. bind checks the four children in order and either builds an instance
 * or throws naming the first missing id. This class only exposes the views; it sets no text,
 * listeners or visibility.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

public final class LayoutRouteBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final SmoothFastScrollRecyclerView routeList;

  @NonNull
  public final MaterialCardView routeModeBanner;

  /**
   * Typed as a plain Button, so any Button subclass in the layout, such as a material button,
   * passes the cast in bind.
   */
  @NonNull
  public final Button routeModeBannerAction;

  @NonNull
  public final TextView routeModeBannerText;

  private LayoutRouteBinding(@NonNull CoordinatorLayout rootView,
      @NonNull SmoothFastScrollRecyclerView routeList, @NonNull MaterialCardView routeModeBanner,
      @NonNull Button routeModeBannerAction, @NonNull TextView routeModeBannerText) {
    this.rootView = rootView;
    this.routeList = routeList;
    this.routeModeBanner = routeModeBanner;
    this.routeModeBannerAction = routeModeBannerAction;
    this.routeModeBannerText = routeModeBannerText;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the returned view is this layout's root and
    // layout params suit parent.
    View root = inflater.inflate(R.layout.layout_route, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRouteBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // id is set before each search, so a null result breaks out with id naming the view that
    // failed. For example, a layout lacking route_mode_banner_text finds the first three views and
    // then reports that id.
    missingId: {
      id = R.id.route_list;
      SmoothFastScrollRecyclerView routeList = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (routeList == null) {
        break missingId;
      }

      id = R.id.route_mode_banner;
      MaterialCardView routeModeBanner = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (routeModeBanner == null) {
        break missingId;
      }

      id = R.id.route_mode_banner_action;
      Button routeModeBannerAction = (Button) ViewBindings.findChildViewById(rootView, id);
      if (routeModeBannerAction == null) {
        break missingId;
      }

      id = R.id.route_mode_banner_text;
      TextView routeModeBannerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (routeModeBannerText == null) {
        break missingId;
      }

      // Reached only when all four children were found. The root is cast to CoordinatorLayout, and
      // any other root type throws ClassCastException.
      return new LayoutRouteBinding((CoordinatorLayout) rootView, routeList, routeModeBanner,
          routeModeBannerAction, routeModeBannerText);
    }
    // Resolves the failed id into its resource name for the NullPointerException message, so a
    // layout missing a view fails with that view named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
