/*
 * Holds the views of the rule set picker screen, whose root is a CoordinatorLayout with an app
 * bar, toolbar, tabs, search field, a loading panel, an empty-catalog message and the list.
 * Creation always ends in bind: inflate builds the tree first, while bind alone suits a root that
 * was inflated elsewhere. bind resolves seven ids in a fixed order and either returns a fully
 * populated instance or throws, naming the first absent id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

public final class LayoutRuleSetPickerBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final TextView catalogEmpty;

  /**
   * Typed as the project's SmoothFastScrollRecyclerView, so the layout must declare that class or
   * a subclass for the cast in bind to succeed.
   */
  @NonNull
  public final SmoothFastScrollRecyclerView list;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final TabLayout ruleSetTabs;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final MaterialToolbar toolbar;

  private LayoutRuleSetPickerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull TextView catalogEmpty,
      @NonNull SmoothFastScrollRecyclerView list, @NonNull LinearLayout loading,
      @NonNull TabLayout ruleSetTabs, @NonNull TextInputEditText search,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.catalogEmpty = catalogEmpty;
    this.list = list;
    this.loading = loading;
    this.ruleSetTabs = ruleSetTabs;
    this.search = search;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRuleSetPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for a standalone screen: no parent is involved, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRuleSetPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the boolean only controls the later addView, so the
    // binding's root is the same view in both cases.
    View root = inflater.inflate(R.layout.layout_rule_set_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRuleSetPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Ids are checked in alphabetical order, matching the field order, and only the first missing
    // id is ever reported, so a layout missing both toolbar and search fails on search.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.catalog_empty;
      TextView catalogEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (catalogEmpty == null) {
        break missingId;
      }

      id = R.id.list;
      SmoothFastScrollRecyclerView list = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView,
          id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.rule_set_tabs;
      TabLayout ruleSetTabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
      if (ruleSetTabs == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All seven references are non-null at this point; the constructor stores them without
      // further checks.
      return new LayoutRuleSetPickerBinding((CoordinatorLayout) rootView, appbar, catalogEmpty,
          list, loading, ruleSetTabs, search, toolbar);
    }
    // getResourceName yields the package, type and entry, so the message reads as a full id
    // reference rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
