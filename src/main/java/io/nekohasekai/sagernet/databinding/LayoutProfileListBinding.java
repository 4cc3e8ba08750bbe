/*
 * Binds the views of the profile list layout (a subscription info card, a scrolling list,
 * empty-state panels, a reorder button and traffic readouts) to typed fields. Control enters
 * through either inflate overload or directly through bind: inflate builds the tree and hands its
 * root to bind. bind looks up each child in a fixed order and builds an instance only when all of
 * them exist, otherwise it throws naming the first id it failed to find. After that, the
 * instance's fields and getRoot all point into the one view tree they were built from.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

/**
 * Holds one final reference per required child, so once built every field is non-null and belongs
 * to the same tree that getRoot returns. Each inflated copy of the layout needs its own instance.
 */
public final class LayoutProfileListBinding implements ViewBinding {
  /**
   * The top-level view of the tree. bind casts whatever view it receives to LinearLayout, so a
   * root of any other type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCardUpdate;

  @NonNull
  public final MaterialButton btnEmptyAddNode;

  @NonNull
  public final MaterialButton btnEmptyClearSearch;

  @NonNull
  public final MaterialButton btnEmptyImportSub;

  @NonNull
  public final MaterialButton btnSaveReorder;

  @NonNull
  public final MaterialCardView cardSubscriptionInfo;

  /**
   * The list view for profiles. This class only hands it out; it sets no adapter, layout manager
   * or scroll behaviour.
   */
  @NonNull
  public final SmoothFastScrollRecyclerView configurationList;

  @NonNull
  public final LinearLayout emptyProfilesContainer;

  @NonNull
  public final TextView emptyProfilesText;

  @NonNull
  public final LinearLayout emptySearchContainer;

  @NonNull
  public final TextView emptySearchText;

  @NonNull
  public final LinearLayout layoutTrafficDetails;

  @NonNull
  public final LinearProgressIndicator progressTraffic;

  @NonNull
  public final TextView tvExpireDate;

  @NonNull
  public final TextView tvLastUpdated;

  @NonNull
  public final TextView tvNodeCount;

  @NonNull
  public final TextView tvSubscriptionTitle;

  @NonNull
  public final TextView tvTrafficRemaining;

  @NonNull
  public final TextView tvTrafficStat;

  @NonNull
  public final TextView tvTrafficStatLabel;

  /**
   * Private, so instances come only from bind, which has already rejected every null child. This
   * constructor only stores the references and checks nothing itself.
   */
  private LayoutProfileListBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCardUpdate,
      @NonNull MaterialButton btnEmptyAddNode, @NonNull MaterialButton btnEmptyClearSearch,
      @NonNull MaterialButton btnEmptyImportSub, @NonNull MaterialButton btnSaveReorder,
      @NonNull MaterialCardView cardSubscriptionInfo,
      @NonNull SmoothFastScrollRecyclerView configurationList,
      @NonNull LinearLayout emptyProfilesContainer, @NonNull TextView emptyProfilesText,
      @NonNull LinearLayout emptySearchContainer, @NonNull TextView emptySearchText,
      @NonNull LinearLayout layoutTrafficDetails, @NonNull LinearProgressIndicator progressTraffic,
      @NonNull TextView tvExpireDate, @NonNull TextView tvLastUpdated, @NonNull TextView tvNodeCount,
      @NonNull TextView tvSubscriptionTitle, @NonNull TextView tvTrafficRemaining,
      @NonNull TextView tvTrafficStat, @NonNull TextView tvTrafficStatLabel) {
    this.rootView = rootView;
    this.btnCardUpdate = btnCardUpdate;
    this.btnEmptyAddNode = btnEmptyAddNode;
    this.btnEmptyClearSearch = btnEmptyClearSearch;
    this.btnEmptyImportSub = btnEmptyImportSub;
    this.btnSaveReorder = btnSaveReorder;
    this.cardSubscriptionInfo = cardSubscriptionInfo;
    this.configurationList = configurationList;
    this.emptyProfilesContainer = emptyProfilesContainer;
    this.emptyProfilesText = emptyProfilesText;
    this.emptySearchContainer = emptySearchContainer;
    this.emptySearchText = emptySearchText;
    this.layoutTrafficDetails = layoutTrafficDetails;
    this.progressTraffic = progressTraffic;
    this.tvExpireDate = tvExpireDate;
    this.tvLastUpdated = tvLastUpdated;
    this.tvNodeCount = tvNodeCount;
    this.tvSubscriptionTitle = tvSubscriptionTitle;
    this.tvTrafficRemaining = tvTrafficRemaining;
    this.tvTrafficStat = tvTrafficStat;
    this.tvTrafficStatLabel = tvTrafficStatLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root instance on every call. It is the view a caller adds to a window or
    // container.
    return rootView;
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's layout_ attributes have no container
    // to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutProfileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with attachToRoot false. The inflater can then build layout params that suit
    // parent while returning the layout's own root rather than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.layout_profile_list, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutProfileListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Before each search, the view's resource id is written into id. A null result breaks out of
    // this block with id still naming the view that failed. For example, if btn_card_update is
    // found but btn_empty_add_node is not, control reaches the error path holding
    // R.id.btn_empty_add_node, and the later views are never searched.
    missingId: {
      id = R.id.btn_card_update;
      // The cast assumes the layout declares this id on a MaterialButton or a subclass of it; a
      // view of another type fails here with ClassCastException rather than the missing-view
      // error.
      MaterialButton btnCardUpdate = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnCardUpdate == null) {
        break missingId;
      }

      id = R.id.btn_empty_add_node;
      MaterialButton btnEmptyAddNode = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyAddNode == null) {
        break missingId;
      }

      id = R.id.btn_empty_clear_search;
      MaterialButton btnEmptyClearSearch = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyClearSearch == null) {
        break missingId;
      }

      id = R.id.btn_empty_import_sub;
      MaterialButton btnEmptyImportSub = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnEmptyImportSub == null) {
        break missingId;
      }

      id = R.id.btn_save_reorder;
      MaterialButton btnSaveReorder = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (btnSaveReorder == null) {
        break missingId;
      }

      id = R.id.card_subscription_info;
      MaterialCardView cardSubscriptionInfo = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (cardSubscriptionInfo == null) {
        break missingId;
      }

      id = R.id.configuration_list;
      // The cast needs the list declared with the app's own SmoothFastScrollRecyclerView class; a
      // plain RecyclerView under this id would fail the cast.
      SmoothFastScrollRecyclerView configurationList = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (configurationList == null) {
        break missingId;
      }

      id = R.id.empty_profiles_container;
      LinearLayout emptyProfilesContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyProfilesContainer == null) {
        break missingId;
      }

      id = R.id.empty_profiles_text;
      TextView emptyProfilesText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyProfilesText == null) {
        break missingId;
      }

      id = R.id.empty_search_container;
      LinearLayout emptySearchContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptySearchContainer == null) {
        break missingId;
      }

      id = R.id.empty_search_text;
      TextView emptySearchText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptySearchText == null) {
        break missingId;
      }

      id = R.id.layout_traffic_details;
      LinearLayout layoutTrafficDetails = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutTrafficDetails == null) {
        break missingId;
      }

      id = R.id.progress_traffic;
      LinearProgressIndicator progressTraffic = (LinearProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (progressTraffic == null) {
        break missingId;
      }

      id = R.id.tv_expire_date;
      TextView tvExpireDate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvExpireDate == null) {
        break missingId;
      }

      id = R.id.tv_last_updated;
      TextView tvLastUpdated = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvLastUpdated == null) {
        break missingId;
      }

      id = R.id.tv_node_count;
      TextView tvNodeCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNodeCount == null) {
        break missingId;
      }

      id = R.id.tv_subscription_title;
      TextView tvSubscriptionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionTitle == null) {
        break missingId;
      }

      id = R.id.tv_traffic_remaining;
      TextView tvTrafficRemaining = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficRemaining == null) {
        break missingId;
      }

      id = R.id.tv_traffic_stat;
      TextView tvTrafficStat = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficStat == null) {
        break missingId;
      }

      id = R.id.tv_traffic_stat_label;
      TextView tvTrafficStatLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTrafficStatLabel == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The root itself is cast rather than
      // searched. The arguments must stay in the constructor's parameter order: many share the
      // type TextView or LinearLayout, so a swap would still compile and silently wire the wrong
      // views.
      return new LayoutProfileListBinding((LinearLayout) rootView, btnCardUpdate, btnEmptyAddNode,
          btnEmptyClearSearch, btnEmptyImportSub, btnSaveReorder, cardSubscriptionInfo,
          configurationList, emptyProfilesContainer, emptyProfilesText, emptySearchContainer,
          emptySearchText, layoutTrafficDetails, progressTraffic, tvExpireDate, tvLastUpdated,
          tvNodeCount, tvSubscriptionTitle, tvTrafficRemaining, tvTrafficStat, tvTrafficStatLabel);
    }
    // Turns the numeric id into its full package:type/entry resource name, so the message names
    // the missing view. The failure surfaces as a NullPointerException, not a checked exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
