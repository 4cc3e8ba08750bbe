/*
 * Binds the connections screen and holds typed references to sixteen child views. These are the
 * search field and its clear button, a regex toggle, a sort selector and sort order button, a
 * pause/resume button and a paused badge, active and closed tab chips, a filter chip group, a
 * stats card with total speed and traffic texts, the connection list and an empty-state text.
 * inflate builds the tree from R.layout.layout_connections and passes it to bind. bind resolves
 * every child in alphabetical ID order and builds the binding only when all are found.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutConnectionsBinding {
  private final LinearLayout rootView;

  /**
   * Several controls named btn are typed ImageView or TextView, not Button. The casts in bind need
   * the layout's views to match these types.
   */
  public final ImageView btnClearSearch;

  public final MaterialButton btnCloseAll;

  public final ImageView btnPauseResume;

  public final TextView btnRegexToggle;

  public final ImageView btnSortOrder;

  /**
   * The two tab controls are Chip views. Like chipGroupFilter, they are looked up directly through
   * rootView.
   */
  public final Chip btnTabActive;

  public final Chip btnTabClosed;

  public final MaterialCardView cardStats;

  public final ChipGroup chipGroupFilter;

  public final EditText etSearch;

  public final RecyclerView recyclerConnections;

  public final TextView tvEmpty;

  public final TextView tvPausedBadge;

  public final TextView tvSortSelector;

  public final TextView tvTotalSpeed;

  public final TextView tvTotalTraffic;

  /**
   * Private, so instances come only from bind, which passes a non-null value for every argument.
   */
  private LayoutConnectionsBinding(LinearLayout rootView, ImageView btnClearSearch,
      MaterialButton btnCloseAll, ImageView btnPauseResume, TextView btnRegexToggle,
      ImageView btnSortOrder, Chip btnTabActive, Chip btnTabClosed, MaterialCardView cardStats,
      ChipGroup chipGroupFilter, EditText etSearch, RecyclerView recyclerConnections,
      TextView tvEmpty, TextView tvPausedBadge, TextView tvSortSelector, TextView tvTotalSpeed,
      TextView tvTotalTraffic) {
    this.rootView = rootView;
    this.btnClearSearch = btnClearSearch;
    this.btnCloseAll = btnCloseAll;
    this.btnPauseResume = btnPauseResume;
    this.btnRegexToggle = btnRegexToggle;
    this.btnSortOrder = btnSortOrder;
    this.btnTabActive = btnTabActive;
    this.btnTabClosed = btnTabClosed;
    this.cardStats = cardStats;
    this.chipGroupFilter = chipGroupFilter;
    this.etSearch = etSearch;
    this.recyclerConnections = recyclerConnections;
    this.tvEmpty = tvEmpty;
    this.tvPausedBadge = tvPausedBadge;
    this.tvSortSelector = tvSortSelector;
    this.tvTotalSpeed = tvTotalSpeed;
    this.tvTotalTraffic = tvTotalTraffic;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutConnectionsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so parent only lends layout parameters, then calls addView itself
   * when attachToParent is true. A null parent with true throws at that call.
   */
  public static LayoutConnectionsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_connections, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutConnectionsBinding bind(View rootView) {
    // When the block is left early, id holds the lookup that just failed. For example, if the
    // first nine lookups succeed and et_search is absent, the message names et_search.
    int id;
    missingId: {
      id = R.id.btn_clear_search;
      ImageView btnClearSearch = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btn_close_all;
      MaterialButton btnCloseAll = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCloseAll == null) {
        break missingId;
      }

      id = R.id.btn_pause_resume;
      ImageView btnPauseResume = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (btnPauseResume == null) {
        break missingId;
      }

      id = R.id.btn_regex_toggle;
      TextView btnRegexToggle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (btnRegexToggle == null) {
        break missingId;
      }

      id = R.id.btn_sort_order;
      ImageView btnSortOrder = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (btnSortOrder == null) {
        break missingId;
      }

      id = R.id.btn_tab_active;
      Chip btnTabActive = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (btnTabActive == null) {
        break missingId;
      }

      id = R.id.btn_tab_closed;
      Chip btnTabClosed = (Chip) ViewBindings.findChildViewById(rootView, id);
      if (btnTabClosed == null) {
        break missingId;
      }

      id = R.id.card_stats;
      // Cast to MaterialCardView. The total speed and traffic texts are still found through
      // rootView, not through this card.
      MaterialCardView cardStats = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardStats == null) {
        break missingId;
      }

      id = R.id.chip_group_filter;
      ChipGroup chipGroupFilter = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (chipGroupFilter == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.recycler_connections;
      // A plain RecyclerView here, unlike the SmoothFastScrollRecyclerView used for the chain
      // settings list.
      RecyclerView recyclerConnections = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerConnections == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_paused_badge;
      TextView tvPausedBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPausedBadge == null) {
        break missingId;
      }

      id = R.id.tv_sort_selector;
      TextView tvSortSelector = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSortSelector == null) {
        break missingId;
      }

      id = R.id.tv_total_speed;
      TextView tvTotalSpeed = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSpeed == null) {
        break missingId;
      }

      id = R.id.tv_total_traffic;
      TextView tvTotalTraffic = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTraffic == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed. The root must be a LinearLayout for this
      // cast.
      return new LayoutConnectionsBinding((LinearLayout) rootView, btnClearSearch, btnCloseAll,
          btnPauseResume, btnRegexToggle, btnSortOrder, btnTabActive, btnTabClosed, cardStats,
          chipGroupFilter, etSearch, recyclerConnections, tvEmpty, tvPausedBadge, tvSortSelector,
          tvTotalSpeed, tvTotalTraffic);
    }
    // getResourceName turns the integer ID into its full resource name for the message. It throws
    // Resources.NotFoundException if the ID cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
