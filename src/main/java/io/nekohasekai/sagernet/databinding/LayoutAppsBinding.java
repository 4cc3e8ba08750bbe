/*
 * Binds the app list screen: a CoordinatorLayout root holding an app bar, toolbar, search field,
 * several Chip views and a ChipGroup, a loading view, the scrolling list and an embedded
 * placeholder. inflate hands the inflated root to bind. bind resolves twelve children in a fixed
 * order and stops at the first absent one. The placeholder is resolved as a plain view and then
 * handed to LayoutAppPlaceholderBinding.bind, so its message and button are reached through the
 * nested appPlaceholder binding rather than as fields of this class.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

public final class LayoutAppsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Nested binding: the placeholder's own children are fields of that object, not of this one.
   */
  @NonNull
  public final LayoutAppPlaceholderBinding appPlaceholder;

  @NonNull
  public final Chip appProxyModeBypass;

  @NonNull
  public final Chip appProxyModeDisable;

  @NonNull
  public final Chip appProxyModeOn;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final Chip autoSelectProxyApps;

  @NonNull
  public final ChipGroup bypassGroup;

  @NonNull
  public final SmoothFastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final Chip showSystemApps;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Takes views already resolved by bind and checks nothing itself, so the non-null contract on
   * every field rests on bind.
   */
  private LayoutAppsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LayoutAppPlaceholderBinding appPlaceholder, @NonNull Chip appProxyModeBypass,
      @NonNull Chip appProxyModeDisable, @NonNull Chip appProxyModeOn,
      @NonNull AppBarLayout appbar, @NonNull Chip autoSelectProxyApps,
      @NonNull ChipGroup bypassGroup, @NonNull SmoothFastScrollRecyclerView list,
      @NonNull LinearLayout loading, @NonNull TextInputEditText search,
      @NonNull Chip showSystemApps, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appPlaceholder = appPlaceholder;
    this.appProxyModeBypass = appProxyModeBypass;
    this.appProxyModeDisable = appProxyModeDisable;
    this.appProxyModeOn = appProxyModeOn;
    this.appbar = appbar;
    this.autoSelectProxyApps = autoSelectProxyApps;
    this.bypassGroup = bypassGroup;
    this.list = list;
    this.loading = loading;
    this.search = search;
    this.showSystemApps = showSystemApps;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the root is added to it below only when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAppsBinding bind(@NonNull View rootView) {
    // Each missing child view breaks out with its id to the error below.
    int id;
    missingId: {
      id = R.id.app_placeholder;
      // Looked up as a plain View so the null check can report app_placeholder itself before the
      // nested bind runs.
      View appPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (appPlaceholder == null) {
        break missingId;
      }
      // The nested bind does its own checks and throws its own NullPointerException if
      // empty_message or open_settings is absent. That exception is not caught here, so it leaves
      // this method directly instead of taking the missingId path.
      LayoutAppPlaceholderBinding binding_appPlaceholder = LayoutAppPlaceholderBinding.bind(appPlaceholder);

      id = R.id.appProxyModeBypass;
      // The generic return is cast to the declared type on assignment. A view of another class at
      // this id therefore throws ClassCastException rather than the missing-view error.
      Chip appProxyModeBypass = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeBypass == null) {
        break missingId;
      }

      id = R.id.appProxyModeDisable;
      Chip appProxyModeDisable = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeDisable == null) {
        break missingId;
      }

      id = R.id.appProxyModeOn;
      Chip appProxyModeOn = ViewBindings.findChildViewById(rootView, id);
      if (appProxyModeOn == null) {
        break missingId;
      }

      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.autoSelectProxyApps;
      Chip autoSelectProxyApps = ViewBindings.findChildViewById(rootView, id);
      if (autoSelectProxyApps == null) {
        break missingId;
      }

      id = R.id.bypassGroup;
      ChipGroup bypassGroup = ViewBindings.findChildViewById(rootView, id);
      if (bypassGroup == null) {
        break missingId;
      }

      id = R.id.list;
      // The list must be a SmoothFastScrollRecyclerView, not just any RecyclerView, or the
      // assignment cast fails.
      SmoothFastScrollRecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.show_system_apps;
      Chip showSystemApps = ViewBindings.findChildViewById(rootView, id);
      if (showSystemApps == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is searched from the root, not from appbar, so it is found at any depth below
      // the root.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout only now, after all twelve lookups succeeded, so a
      // wrong root type is reported last.
      return new LayoutAppsBinding((CoordinatorLayout) rootView, binding_appPlaceholder,
          appProxyModeBypass, appProxyModeDisable, appProxyModeOn, appbar, autoSelectProxyApps,
          bypassGroup, list, loading, search, showSystemApps, toolbar);
    }
    // id is reassigned before each lookup, so at this point it holds the id of the first view that
    // was not found, and no later ids were looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
