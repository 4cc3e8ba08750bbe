/*
 * Binds the docs screen layout to typed view references so callers avoid repeated id lookups.
 * inflate builds the view tree from R.layout.layout_docs, optionally attaches it, and hands the
 * root to bind. bind resolves nine child views by id, casts each to its widget type, and
 * constructs the binding only when all of them are present. Instances are immutable, and the
 * private constructor is reachable only through bind, so every public field holds a resolved view.
 * A missing child aborts the whole bind with a NullPointerException naming that id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutDocsBinding implements ViewBinding {
  @NonNull
  public final ImageView btnClearSearch;

  @NonNull
  public final MaterialButton btnResetFilter;

  @NonNull
  public final TextView btnToggleExpandAll;

  @NonNull
  public final ChipGroup categoryChipGroup;

  @NonNull
  public final RecyclerView docsRecycler;

  @NonNull
  public final TextView docsResultSummary;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final MaterialCardView searchCard;

  @NonNull
  public final EditText searchInput;

  /**
   * The outer layout, kept private and exposed through getRoot, which narrows the ViewBinding
   * return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  private LayoutDocsBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClearSearch,
      @NonNull MaterialButton btnResetFilter, @NonNull TextView btnToggleExpandAll,
      @NonNull ChipGroup categoryChipGroup, @NonNull RecyclerView docsRecycler,
      @NonNull TextView docsResultSummary, @NonNull LinearLayout emptyState,
      @NonNull MaterialCardView searchCard, @NonNull EditText searchInput) {
    this.rootView = rootView;
    this.btnClearSearch = btnClearSearch;
    this.btnResetFilter = btnResetFilter;
    this.btnToggleExpandAll = btnToggleExpandAll;
    this.categoryChipGroup = categoryChipGroup;
    this.docsRecycler = docsRecycler;
    this.docsResultSummary = docsResultSummary;
    this.emptyState = emptyState;
    this.searchCard = searchCard;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for a detached tree, equivalent to calling the three-argument form with a null parent
   * and attachToParent false.
   */
  @NonNull
  public static LayoutDocsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutDocsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take layout parameters from it, while false keeps the view
    // unattached. Attachment happens explicitly below, so bind always receives the inflated root
    // itself whatever the flag.
    View root = inflater.inflate(R.layout.layout_docs, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutDocsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in a fixed order, and the first null result leaves this block through break,
    // skipping the constructor; id then still holds that lookup's resource id. Each cast also
    // throws ClassCastException if the view under that id is of another class.
    missingId: {
      id = R.id.btn_clear_search;
      ImageView btnClearSearch = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btn_reset_filter;
      MaterialButton btnResetFilter = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnResetFilter == null) {
        break missingId;
      }

      id = R.id.btn_toggle_expand_all;
      TextView btnToggleExpandAll = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnToggleExpandAll == null) {
        break missingId;
      }

      id = R.id.category_chip_group;
      ChipGroup categoryChipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (categoryChipGroup == null) {
        break missingId;
      }

      id = R.id.docs_recycler;
      RecyclerView docsRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (docsRecycler == null) {
        break missingId;
      }

      id = R.id.docs_result_summary;
      TextView docsResultSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (docsResultSummary == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.search_card;
      MaterialCardView searchCard = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (searchCard == null) {
        break missingId;
      }

      id = R.id.search_input;
      EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; rootView itself must be a LinearLayout or
      // this cast throws.
      return new LayoutDocsBinding((LinearLayout) rootView, btnClearSearch, btnResetFilter,
          btnToggleExpandAll, categoryChipGroup, docsRecycler, docsResultSummary, emptyState,
          searchCard, searchInput);
    }
    // getResourceName turns the saved id into its resource name for the message, so a missing
    // search_input is reported by name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
