/*
 * Inflates or wraps the activity_strategy_stats layout and hands out typed references to its
 * eleven named views plus the root LinearLayout. Control runs from inflate to bind to the private
 * constructor. inflate builds the view tree. bind finds every required child by id, then either
 * builds the holder or throws naming the first absent id. The constructor only stores the
 * references. The holder keeps no other state, so it is valid exactly as long as the view tree it
 * was bound to.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import io.nekohasekai.sagernet.R;

public final class ActivityStrategyStatsBinding implements ViewBinding {
  /**
   * Holds the same object bind received, cast to LinearLayout; getRoot returns it with that
   * narrower type than ViewBinding's View, so callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final MaterialButton btnCheckAll;

  @NonNull
  public final MaterialButton btnRestoreAuto;

  @NonNull
  public final MaterialButton btnToggleSort;

  @NonNull
  public final RecyclerView recyclerStrategyMembers;

  @NonNull
  public final LinearLayout strategyOverviewContainer;

  @NonNull
  public final TextView textStrategyCounts;

  @NonNull
  public final TextView textStrategyEmpty;

  @NonNull
  public final TextView textStrategyHeadline;

  @NonNull
  public final TextView textStrategySubtitle;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only source of instances and every field ends up non-null. Arguments
   * are positional, and several share a type (four TextViews, three MaterialButtons), so swapping
   * two of them in the call from bind still compiles but points each field at the other's view.
   */
  private ActivityStrategyStatsBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull MaterialButton btnCheckAll,
      @NonNull MaterialButton btnRestoreAuto, @NonNull MaterialButton btnToggleSort,
      @NonNull RecyclerView recyclerStrategyMembers,
      @NonNull LinearLayout strategyOverviewContainer, @NonNull TextView textStrategyCounts,
      @NonNull TextView textStrategyEmpty, @NonNull TextView textStrategyHeadline,
      @NonNull TextView textStrategySubtitle, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.btnCheckAll = btnCheckAll;
    this.btnRestoreAuto = btnRestoreAuto;
    this.btnToggleSort = btnToggleSort;
    this.recyclerStrategyMembers = recyclerStrategyMembers;
    this.strategyOverviewContainer = strategyOverviewContainer;
    this.textStrategyCounts = textStrategyCounts;
    this.textStrategyEmpty = textStrategyEmpty;
    this.textStrategyHeadline = textStrategyHeadline;
    this.textStrategySubtitle = textStrategySubtitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStrategyStatsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container-specific layout params until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStrategyStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to build the root's layout params. attachToRoot stays
    // false because inflate would otherwise return the parent instead of this layout's root, so
    // attaching is done by addView below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_strategy_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStrategyStatsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.btn_check_all;
      MaterialButton btnCheckAll = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckAll == null) {
        break missingId;
      }

      id = R.id.btn_restore_auto;
      MaterialButton btnRestoreAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreAuto == null) {
        break missingId;
      }

      id = R.id.btn_toggle_sort;
      MaterialButton btnToggleSort = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleSort == null) {
        break missingId;
      }

      id = R.id.recycler_strategy_members;
      RecyclerView recyclerStrategyMembers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerStrategyMembers == null) {
        break missingId;
      }

      id = R.id.strategy_overview_container;
      LinearLayout strategyOverviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (strategyOverviewContainer == null) {
        break missingId;
      }

      id = R.id.text_strategy_counts;
      TextView textStrategyCounts = ViewBindings.findChildViewById(rootView, id);
      if (textStrategyCounts == null) {
        break missingId;
      }

      id = R.id.text_strategy_empty;
      TextView textStrategyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textStrategyEmpty == null) {
        break missingId;
      }

      id = R.id.text_strategy_headline;
      TextView textStrategyHeadline = ViewBindings.findChildViewById(rootView, id);
      if (textStrategyHeadline == null) {
        break missingId;
      }

      id = R.id.text_strategy_subtitle;
      TextView textStrategySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textStrategySubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException if the
      // view passed in is not a LinearLayout.
      return new ActivityStrategyStatsBinding((LinearLayout) rootView, appbar, btnCheckAll,
          btnRestoreAuto, btnToggleSort, recyclerStrategyMembers, strategyOverviewContainer,
          textStrategyCounts, textStrategyEmpty, textStrategyHeadline, textStrategySubtitle,
          toolbar);
    }
    // getResourceName maps the int back to its package:type/entry form, so a layout lacking the
    // toolbar fails with a message ending in id/toolbar. Lookups run in field order, so when
    // several views are absent only the earliest, such as appbar, is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
