/*
 * Gathers typed references to the thirteen child views of the ruleset-lookup toolbox layout, plus
 * its LinearLayout root, into one holder that cannot change. inflate creates the layout and passes
 * its root to bind, and bind can also be called on a view inflated elsewhere. bind looks up each
 * id in turn. It either returns a fully filled instance or throws a NullPointerException naming
 * the first id it could not find, so no field is ever null.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutToolboxRulesetLookupBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton clearBtn;

  @NonNull
  public final ImageButton clearHistoryBtn;

  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final HorizontalScrollView filterScroll;

  @NonNull
  public final LinearLayout historyBar;

  @NonNull
  public final LinearLayout historyRow;

  @NonNull
  public final TextView indexSummarySub;

  @NonNull
  public final TextView indexSummaryTitle;

  @NonNull
  public final LinearLayout matchesContainer;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchSurface;

  @NonNull
  public final ImageButton submitBtn;

  /**
   * Called only from bind, after every lookup has succeeded. It just copies the references.
   */
  private LayoutToolboxRulesetLookupBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton clearBtn, @NonNull ImageButton clearHistoryBtn,
      @NonNull LinearLayout filterRow, @NonNull HorizontalScrollView filterScroll,
      @NonNull LinearLayout historyBar, @NonNull LinearLayout historyRow,
      @NonNull TextView indexSummarySub, @NonNull TextView indexSummaryTitle,
      @NonNull LinearLayout matchesContainer, @NonNull NestedScrollView scrollView,
      @NonNull EditText searchInput, @NonNull LinearLayout searchSurface,
      @NonNull ImageButton submitBtn) {
    this.rootView = rootView;
    this.clearBtn = clearBtn;
    this.clearHistoryBtn = clearHistoryBtn;
    this.filterRow = filterRow;
    this.filterScroll = filterScroll;
    this.historyBar = historyBar;
    this.historyRow = historyRow;
    this.indexSummarySub = indexSummarySub;
    this.indexSummaryTitle = indexSummaryTitle;
    this.matchesContainer = matchesContainer;
    this.scrollView = scrollView;
    this.searchInput = searchInput;
    this.searchSurface = searchSurface;
    this.submitBtn = submitBtn;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument inflate with a null parent and no attaching. The caller places
   * getRoot into a hierarchy.
   */
  @NonNull
  public static LayoutToolboxRulesetLookupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolboxRulesetLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so this call returns the new root rather
    // than parent. parent is given only so that matching layout parameters can be made.
    View root = inflater.inflate(R.layout.layout_toolbox_ruleset_lookup, parent, false);
    // A true flag requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, because the final constructor call casts it. The ids are
   * searched in the order listed, and only the first absent one is reported.
   */
  @NonNull
  public static LayoutToolboxRulesetLookupBinding bind(@NonNull View rootView) {
    // Each missing view breaks out to the exception below with its id.
    int id;
    // id is reassigned before every lookup, so when a break leaves this block it still holds the
    // id that was not found.
    missingId: {
      id = R.id.clear_btn;
      ImageButton clearBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearBtn == null) {
        break missingId;
      }

      id = R.id.clear_history_btn;
      ImageButton clearHistoryBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (clearHistoryBtn == null) {
        break missingId;
      }

      id = R.id.filter_row;
      LinearLayout filterRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (filterRow == null) {
        break missingId;
      }

      // The result is cast to HorizontalScrollView. A view of another class under this id throws
      // ClassCastException instead of the missing-view error.
      id = R.id.filter_scroll;
      HorizontalScrollView filterScroll = (HorizontalScrollView) ViewBindings.findChildViewById(rootView, id);
      if (filterScroll == null) {
        break missingId;
      }

      id = R.id.history_bar;
      LinearLayout historyBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (historyBar == null) {
        break missingId;
      }

      id = R.id.history_row;
      LinearLayout historyRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (historyRow == null) {
        break missingId;
      }

      id = R.id.index_summary_sub;
      TextView indexSummarySub = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (indexSummarySub == null) {
        break missingId;
      }

      id = R.id.index_summary_title;
      TextView indexSummaryTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (indexSummaryTitle == null) {
        break missingId;
      }

      id = R.id.matches_container;
      LinearLayout matchesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (matchesContainer == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.search_surface;
      LinearLayout searchSurface = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchSurface == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      ImageButton submitBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      // Reached only after all thirteen checks pass.
      return new LayoutToolboxRulesetLookupBinding((LinearLayout) rootView, clearBtn, clearHistoryBtn,
          filterRow, filterScroll, historyBar, historyRow, indexSummarySub, indexSummaryTitle,
          matchesContainer, scrollView, searchInput, searchSurface, submitBtn);
    }
    // The numeric id is turned into its resource name so the failure points at the layout entry.
    // For example, when that view is absent the name ends in id/search_input.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
