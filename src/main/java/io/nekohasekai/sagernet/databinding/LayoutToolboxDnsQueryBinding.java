/*
 * Wraps an inflated DNS query layout and hands out typed references to its 26 named child views,
 * so callers never look views up by ID themselves. Both inflate overloads funnel into bind, which
 * looks each required ID up under the given root in a fixed order and builds the holder only when
 * every lookup succeeds. The first ID that cannot be found stops the lookup and raises an
 * exception naming that ID, so a half-filled holder is never returned. The holder keeps no state
 * beyond these final references and the root.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutToolboxDnsQueryBinding {
  /**
   * Kept private and reached only through getRoot, so callers get the root through the same
   * accessor on every holder of this kind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dnsAnswersContainer;

  @NonNull
  public final LinearLayout dnsBadgesRow;

  @NonNull
  public final ImageButton dnsClearBtn;

  @NonNull
  public final ImageButton dnsClearHistoryBtn;

  @NonNull
  public final TextView dnsCompareSummaryBanner;

  @NonNull
  public final SwitchMaterial dnsCompareSwitch;

  @NonNull
  public final MaterialCardView dnsCustomPanel;

  @NonNull
  public final SwitchMaterial dnsDirectSwitch;

  @NonNull
  public final EditText dnsDomainInput;

  @NonNull
  public final FrameLayout dnsEmptyIconBg;

  @NonNull
  public final LinearLayout dnsEmptyState;

  @NonNull
  public final LinearLayout dnsFollowWarning;

  @NonNull
  public final LinearLayout dnsHistoryRow;

  @NonNull
  public final LinearLayout dnsLivePanel;

  @NonNull
  public final LinearLayout dnsModeTrack;

  @NonNull
  public final LinearLayout dnsQuickDomainsContainer;

  @NonNull
  public final TextView dnsResultTitle;

  @NonNull
  public final TextView dnsSelectedServerText;

  @NonNull
  public final LinearLayout dnsServerRow;

  @NonNull
  public final ImageButton dnsSubmitBtn;

  @NonNull
  public final TextView dnsTipText;

  @NonNull
  public final ChipGroup dnsTypeChipGroup;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView tabModeCustom;

  @NonNull
  public final TextView tabModeFollow;

  @NonNull
  public final TextView tabModeSystem;

  /**
   * Private, so bind is the only way in; bind passes a reference here only after a null check, so
   * each field is non-null for the holder's whole life.
   */
  private LayoutToolboxDnsQueryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dnsAnswersContainer, @NonNull LinearLayout dnsBadgesRow,
      @NonNull ImageButton dnsClearBtn, @NonNull ImageButton dnsClearHistoryBtn,
      @NonNull TextView dnsCompareSummaryBanner, @NonNull SwitchMaterial dnsCompareSwitch,
      @NonNull MaterialCardView dnsCustomPanel, @NonNull SwitchMaterial dnsDirectSwitch,
      @NonNull EditText dnsDomainInput, @NonNull FrameLayout dnsEmptyIconBg,
      @NonNull LinearLayout dnsEmptyState, @NonNull LinearLayout dnsFollowWarning,
      @NonNull LinearLayout dnsHistoryRow, @NonNull LinearLayout dnsLivePanel,
      @NonNull LinearLayout dnsModeTrack, @NonNull LinearLayout dnsQuickDomainsContainer,
      @NonNull TextView dnsResultTitle, @NonNull TextView dnsSelectedServerText,
      @NonNull LinearLayout dnsServerRow, @NonNull ImageButton dnsSubmitBtn,
      @NonNull TextView dnsTipText, @NonNull ChipGroup dnsTypeChipGroup,
      @NonNull NestedScrollView scrollView, @NonNull TextView tabModeCustom,
      @NonNull TextView tabModeFollow, @NonNull TextView tabModeSystem) {
    this.rootView = rootView;
    this.dnsAnswersContainer = dnsAnswersContainer;
    this.dnsBadgesRow = dnsBadgesRow;
    this.dnsClearBtn = dnsClearBtn;
    this.dnsClearHistoryBtn = dnsClearHistoryBtn;
    this.dnsCompareSummaryBanner = dnsCompareSummaryBanner;
    this.dnsCompareSwitch = dnsCompareSwitch;
    this.dnsCustomPanel = dnsCustomPanel;
    this.dnsDirectSwitch = dnsDirectSwitch;
    this.dnsDomainInput = dnsDomainInput;
    this.dnsEmptyIconBg = dnsEmptyIconBg;
    this.dnsEmptyState = dnsEmptyState;
    this.dnsFollowWarning = dnsFollowWarning;
    this.dnsHistoryRow = dnsHistoryRow;
    this.dnsLivePanel = dnsLivePanel;
    this.dnsModeTrack = dnsModeTrack;
    this.dnsQuickDomainsContainer = dnsQuickDomainsContainer;
    this.dnsResultTitle = dnsResultTitle;
    this.dnsSelectedServerText = dnsSelectedServerText;
    this.dnsServerRow = dnsServerRow;
    this.dnsSubmitBtn = dnsSubmitBtn;
    this.dnsTipText = dnsTipText;
    this.dnsTypeChipGroup = dnsTypeChipGroup;
    this.scrollView = scrollView;
    this.tabModeCustom = tabModeCustom;
    this.tabModeFollow = tabModeFollow;
    this.tabModeSystem = tabModeSystem;
  }

  /**
   * Returns the same LinearLayout that bind was given, which callers attach or set as content; it
   * is not created again on each call.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attach, leaving the caller to place the returned
   * root.
   */
  @NonNull
  public static LayoutToolboxDnsQueryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and optionally adds the root to parent before binding; when attachToParent
   * is true, parent must be non-null because addView is called on it.
   */
  @NonNull
  public static LayoutToolboxDnsQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here, even when attachToParent is true, so the inflater only
    // borrows parent for layout parameters and the explicit addView below does the attaching.
    View root = inflater.inflate(R.layout.layout_toolbox_dns_query, parent, false);
    if (attachToParent) {
      // Runs before bind, so if bind then throws for a missing ID, the root is already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks required IDs one after another; for example, if dnsDomainInput is missing, the eight
   * views before it resolve, id is left holding R.id.dnsDomainInput, and the method throws naming
   * that ID without looking up any later view.
   */
  @NonNull
  public static LayoutToolboxDnsQueryBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the ID that failed,
    // which the exception message below reads.
    int id;
    // Any break out of this block skips the return and falls through to the exception, so the
    // block's only normal exit is a fully built holder.
    missingId: {
      id = R.id.dnsAnswersContainer;
      // A null result here means the ID is not under this root; each cast also assumes the view
      // with that ID has the stated widget type.
      LinearLayout dnsAnswersContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsAnswersContainer == null) {
        break missingId;
      }

      id = R.id.dnsBadgesRow;
      LinearLayout dnsBadgesRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsBadgesRow == null) {
        break missingId;
      }

      id = R.id.dnsClearBtn;
      ImageButton dnsClearBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (dnsClearBtn == null) {
        break missingId;
      }

      id = R.id.dnsClearHistoryBtn;
      ImageButton dnsClearHistoryBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (dnsClearHistoryBtn == null) {
        break missingId;
      }

      id = R.id.dnsCompareSummaryBanner;
      TextView dnsCompareSummaryBanner = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dnsCompareSummaryBanner == null) {
        break missingId;
      }

      id = R.id.dnsCompareSwitch;
      SwitchMaterial dnsCompareSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (dnsCompareSwitch == null) {
        break missingId;
      }

      id = R.id.dnsCustomPanel;
      MaterialCardView dnsCustomPanel = (MaterialCardView) ViewBindings.findChildViewById(rootView, id);
      if (dnsCustomPanel == null) {
        break missingId;
      }

      // The two SwitchMaterial lookups are separate IDs; swapping their order would only change
      // which ID is reported when both are missing.
      id = R.id.dnsDirectSwitch;
      SwitchMaterial dnsDirectSwitch = (SwitchMaterial) ViewBindings.findChildViewById(rootView, id);
      if (dnsDirectSwitch == null) {
        break missingId;
      }

      id = R.id.dnsDomainInput;
      EditText dnsDomainInput = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (dnsDomainInput == null) {
        break missingId;
      }

      id = R.id.dnsEmptyIconBg;
      FrameLayout dnsEmptyIconBg = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsEmptyIconBg == null) {
        break missingId;
      }

      id = R.id.dnsEmptyState;
      LinearLayout dnsEmptyState = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsEmptyState == null) {
        break missingId;
      }

      id = R.id.dnsFollowWarning;
      LinearLayout dnsFollowWarning = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsFollowWarning == null) {
        break missingId;
      }

      id = R.id.dnsHistoryRow;
      LinearLayout dnsHistoryRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsHistoryRow == null) {
        break missingId;
      }

      id = R.id.dnsLivePanel;
      LinearLayout dnsLivePanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsLivePanel == null) {
        break missingId;
      }

      id = R.id.dnsModeTrack;
      LinearLayout dnsModeTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsModeTrack == null) {
        break missingId;
      }

      id = R.id.dnsQuickDomainsContainer;
      LinearLayout dnsQuickDomainsContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsQuickDomainsContainer == null) {
        break missingId;
      }

      id = R.id.dnsResultTitle;
      TextView dnsResultTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dnsResultTitle == null) {
        break missingId;
      }

      id = R.id.dnsSelectedServerText;
      TextView dnsSelectedServerText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dnsSelectedServerText == null) {
        break missingId;
      }

      id = R.id.dnsServerRow;
      LinearLayout dnsServerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (dnsServerRow == null) {
        break missingId;
      }

      id = R.id.dnsSubmitBtn;
      ImageButton dnsSubmitBtn = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (dnsSubmitBtn == null) {
        break missingId;
      }

      id = R.id.dnsTipText;
      TextView dnsTipText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (dnsTipText == null) {
        break missingId;
      }

      id = R.id.dnsTypeChipGroup;
      ChipGroup dnsTypeChipGroup = (ChipGroup) ViewBindings.findChildViewById(rootView, id);
      if (dnsTypeChipGroup == null) {
        break missingId;
      }

      // Looked up like every other child, so rootView is not the scroll view itself; the scroll
      // view is a descendant that must carry this ID.
      id = R.id.scrollView;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tabModeCustom;
      TextView tabModeCustom = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabModeCustom == null) {
        break missingId;
      }

      id = R.id.tabModeFollow;
      TextView tabModeFollow = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabModeFollow == null) {
        break missingId;
      }

      // Last check in the chain; reaching past it means all 26 views were found.
      id = R.id.tabModeSystem;
      TextView tabModeSystem = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tabModeSystem == null) {
        break missingId;
      }

      // Casts the root itself, so rootView must be a LinearLayout or this throws
      // ClassCastException even when every child was found.
      return new LayoutToolboxDnsQueryBinding((LinearLayout) rootView, dnsAnswersContainer,
          dnsBadgesRow, dnsClearBtn, dnsClearHistoryBtn, dnsCompareSummaryBanner, dnsCompareSwitch,
          dnsCustomPanel, dnsDirectSwitch, dnsDomainInput, dnsEmptyIconBg, dnsEmptyState,
          dnsFollowWarning, dnsHistoryRow, dnsLivePanel, dnsModeTrack, dnsQuickDomainsContainer,
          dnsResultTitle, dnsSelectedServerText, dnsServerRow, dnsSubmitBtn, dnsTipText,
          dnsTypeChipGroup, scrollView, tabModeCustom, tabModeFollow, tabModeSystem);
    }
    // Reached only through a break; the ID is turned into its full resource name so the message
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown, not a null return, so the @NonNull contract of bind and
    // inflate always holds for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
