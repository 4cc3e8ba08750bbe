/*
 * Holds typed references to the 14 named children of an inflated IP lookup layout plus its
 * LinearLayout root. Callers obtain a holder through either inflate overload or through bind on an
 * existing view; the inflate paths inflate the layout resource and then delegate to bind. bind
 * resolves the IDs in a fixed order and throws on the first one that is absent, naming it, so a
 * holder only ever exists with all references set. No other state is kept.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutToolboxIpLookupBinding {
  @NonNull
  public final TextView backToMineBtn;

  @NonNull
  public final ImageButton clearBtn;

  @NonNull
  public final ImageButton clearHistoryBtn;

  @NonNull
  public final MaterialCardView errorCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout historyBar;

  @NonNull
  public final LinearLayout historyRow;

  @NonNull
  public final LinearLayout mineContainer;

  @NonNull
  public final EditText queryInput;

  @NonNull
  public final LinearLayout resultsContainer;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final ImageButton searchBtn;

  @NonNull
  public final LinearLayout searchSurface;

  @NonNull
  public final TextView sectionTitle;

  /**
   * Private, so bind is the only caller and every argument has already passed its null check.
   */
  private LayoutToolboxIpLookupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backToMineBtn, @NonNull ImageButton clearBtn,
      @NonNull ImageButton clearHistoryBtn, @NonNull MaterialCardView errorCard,
      @NonNull TextView errorText, @NonNull LinearLayout historyBar,
      @NonNull LinearLayout historyRow, @NonNull LinearLayout mineContainer,
      @NonNull EditText queryInput, @NonNull LinearLayout resultsContainer,
      @NonNull NestedScrollView scrollView, @NonNull ImageButton searchBtn,
      @NonNull LinearLayout searchSurface, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.backToMineBtn = backToMineBtn;
    this.clearBtn = clearBtn;
    this.clearHistoryBtn = clearHistoryBtn;
    this.errorCard = errorCard;
    this.errorText = errorText;
    this.historyBar = historyBar;
    this.historyRow = historyRow;
    this.mineContainer = mineContainer;
    this.queryInput = queryInput;
    this.resultsContainer = resultsContainer;
    this.scrollView = scrollView;
    this.searchBtn = searchBtn;
    this.searchSurface = searchSurface;
    this.sectionTitle = sectionTitle;
  }

  /**
   * Returns the root passed into bind, unchanged; the field it reads is declared below, which Java
   * allows for instance fields.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  private final LinearLayout rootView;

  /**
   * Inflates with no parent and no attach; the caller must add getRoot to a container.
   */
  @NonNull
  public static LayoutToolboxIpLookupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutToolboxIpLookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, using parent only for layout parameters; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.layout_toolbox_ip_lookup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing ID makes this throw after the root may already have been added to parent.
    return bind(root);
  }

  /**
   * Walks the 14 IDs in order and stops at the first absent one; for example, a layout lacking
   * query_input resolves the first eight views and then throws naming query_input.
   */
  @NonNull
  public static LayoutToolboxIpLookupBinding bind(@NonNull View rootView) {
    // Outlives the labeled block so the exception path can report the ID that failed.
    int id;
    missingId: {
      // Resource IDs here are in snake_case while the fields are camelCase, so renaming a layout
      // ID means changing the matching R.id constant here as well.
      id = R.id.back_to_mine_btn;
      TextView backToMineBtn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (backToMineBtn == null) {
        break missingId;
      }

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

      id = R.id.error_card;
      MaterialCardView errorCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (errorCard == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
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

      id = R.id.mine_container;
      LinearLayout mineContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (mineContainer == null) {
        break missingId;
      }

      id = R.id.query_input;
      EditText queryInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (queryInput == null) {
        break missingId;
      }

      id = R.id.results_container;
      LinearLayout resultsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (resultsContainer == null) {
        break missingId;
      }

      // Looked up as a child of rootView, so the layout's root must be a LinearLayout with the
      // scroll view nested inside it.
      id = R.id.scrollView;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.search_btn;
      ImageButton searchBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (searchBtn == null) {
        break missingId;
      }

      id = R.id.search_surface;
      LinearLayout searchSurface = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (searchSurface == null) {
        break missingId;
      }

      id = R.id.section_title;
      TextView sectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // The root cast requires the layout's top-level view to be a LinearLayout; otherwise
      // ClassCastException is thrown after all children were found.
      return new LayoutToolboxIpLookupBinding((LinearLayout) rootView, backToMineBtn, clearBtn,
          clearHistoryBtn, errorCard, errorText, historyBar, historyRow, mineContainer, queryInput,
          resultsContainer, scrollView, searchBtn, searchSurface, sectionTitle);
    }
    // Reached only on a break, with id still holding the missing view's ID, resolved here into a
    // readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
