/*
 * Collects typed references to the group list screen's views: an app bar with a toolbar, a title
 * and a capsule background, and a tab strip with an edge overlay above a ViewPager2. It also holds
 * a strategy status card and a search and batch selection panel. bind walks 25 child ids in a
 * fixed order, stops at the first lookup that returns null and throws with that id's resource
 * name. Only when all 25 are found does it cast the root to LinearLayout and build the holder.
 * inflate creates the root from R.layout.layout_group_list without attaching it, adds it to the
 * parent on request, and then calls bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ui.TabCapsuleEdgeOverlayView;

import androidx.viewbinding.ViewBindings;

public final class LayoutGroupListBinding {
    /**
     * Each public field is a view found by bind; none is null once an instance exists, because
     * bind throws before construction if any lookup fails.
     */
    public final AppBarLayout appbar;
    public final MaterialCardView btnSelectAllVisible;
    public final TextView btnSelectAllVisibleText;
    public final MaterialCardView cardStrategyStatus;
    public final ViewPager2 groupPager;
    public final TabLayout groupTab;
    /**
     * Looked up on its own id, separately from groupTab and groupTabEdgeOverlay; bind does not
     * check how these three views are nested.
     */
    public final FrameLayout groupTabContainer;
    /**
     * Typed as the app's own TabCapsuleEdgeOverlayView, so the view found under
     * group_tab_edge_overlay must be that class or a subclass, or the cast in bind fails.
     */
    public final TabCapsuleEdgeOverlayView groupTabEdgeOverlay;
    /**
     * Bound as LinearLayout, like selectSearchPanel, so the layout must use that container type or
     * a subclass for the cast in bind to succeed.
     */
    public final LinearLayout selectBatchActionsRow;
    public final MaterialCardView selectHideUnavailableChip;
    public final ImageView selectHideUnavailableIcon;
    public final TextView selectHideUnavailableText;
    public final TextView selectMatchCountText;
    public final MaterialCardView selectSearchCard;
    public final ImageButton selectSearchClear;
    public final EditText selectSearchEdit;
    public final ImageView selectSearchIcon;
    public final LinearLayout selectSearchPanel;
    public final TextView strategyStatusDelay;
    public final ImageView strategyStatusIcon;
    public final TextView strategyStatusText;
    public final MaterialToolbar toolbar;
    /**
     * Held as a plain View. bind does no cast for it, so a view of any type under
     * toolbar_capsules_bg is accepted.
     */
    public final View toolbarCapsulesBg;
    public final FrameLayout toolbarContainer;
    public final TextView toolbarTitleView;
    /**
     * The layout's root, cast to LinearLayout inside bind and exposed through getRootView.
     */
    private final LinearLayout rootView;

    /**
     * Called only from bind, which passes the root first and then the children in field order once
     * every lookup has succeeded.
     */
    private LayoutGroupListBinding(LinearLayout rootView,
                                   AppBarLayout appbar, MaterialCardView btnSelectAllVisible,
                                   TextView btnSelectAllVisibleText, MaterialCardView cardStrategyStatus,
                                   ViewPager2 groupPager, TabLayout groupTab,
                                   FrameLayout groupTabContainer, TabCapsuleEdgeOverlayView groupTabEdgeOverlay,
                                   LinearLayout selectBatchActionsRow,
                                   MaterialCardView selectHideUnavailableChip, ImageView selectHideUnavailableIcon,
                                   TextView selectHideUnavailableText, TextView selectMatchCountText,
                                   MaterialCardView selectSearchCard, ImageButton selectSearchClear,
                                   EditText selectSearchEdit, ImageView selectSearchIcon,
                                   LinearLayout selectSearchPanel, TextView strategyStatusDelay,
                                   ImageView strategyStatusIcon, TextView strategyStatusText,
                                   MaterialToolbar toolbar, View toolbarCapsulesBg,
                                   FrameLayout toolbarContainer, TextView toolbarTitleView) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.btnSelectAllVisible = btnSelectAllVisible;
        this.btnSelectAllVisibleText = btnSelectAllVisibleText;
        this.cardStrategyStatus = cardStrategyStatus;
        this.groupPager = groupPager;
        this.groupTab = groupTab;
        this.groupTabContainer = groupTabContainer;
        this.groupTabEdgeOverlay = groupTabEdgeOverlay;
        this.selectBatchActionsRow = selectBatchActionsRow;
        this.selectHideUnavailableChip = selectHideUnavailableChip;
        this.selectHideUnavailableIcon = selectHideUnavailableIcon;
        this.selectHideUnavailableText = selectHideUnavailableText;
        this.selectMatchCountText = selectMatchCountText;
        this.selectSearchCard = selectSearchCard;
        this.selectSearchClear = selectSearchClear;
        this.selectSearchEdit = selectSearchEdit;
        this.selectSearchIcon = selectSearchIcon;
        this.selectSearchPanel = selectSearchPanel;
        this.strategyStatusDelay = strategyStatusDelay;
        this.strategyStatusIcon = strategyStatusIcon;
        this.strategyStatusText = strategyStatusText;
        this.toolbar = toolbar;
        this.toolbarCapsulesBg = toolbarCapsulesBg;
        this.toolbarContainer = toolbarContainer;
        this.toolbarTitleView = toolbarTitleView;
    }

    public static LayoutGroupListBinding bind(View view) {
        // id tracks the resource currently being searched. Each step overwrites it before its
        // lookup, so on failure it still names the view that was not found.
        int id = R.id.appbar;
        // The result is cast straight to the field's type, so a view of another class under this
        // id throws a ClassCastException instead of the missing-view error.
        AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(view, id);
        // Each later lookup runs only when the previous one succeeded, so the checks nest one
        // inside another and the first failure skips all the rest.
        if (appbar != null) {
            id = R.id.btn_select_all_visible;
            // Local names here are shorter than the field names, for example btnSelectAll for
            // btnSelectAllVisible. The constructor call maps them by position, so the argument
            // order must match the constructor's parameter order.
            MaterialCardView btnSelectAll = (MaterialCardView) ViewBindings.findChildViewById(view, id);
            if (btnSelectAll != null) {
                id = R.id.btn_select_all_visible_text;
                TextView btnSelectAllText = (TextView) ViewBindings.findChildViewById(view, id);
                if (btnSelectAllText != null) {
                    id = R.id.card_strategy_status;
                    MaterialCardView cardStrategyStatus = (MaterialCardView) ViewBindings.findChildViewById(view, id);
                    if (cardStrategyStatus != null) {
                        id = R.id.group_pager;
                        // The pager is only stored; no adapter or page state is set up here.
                        ViewPager2 groupPager = (ViewPager2) ViewBindings.findChildViewById(view, id);
                        if (groupPager != null) {
                            id = R.id.group_tab;
                            TabLayout groupTab = (TabLayout) ViewBindings.findChildViewById(view, id);
                            if (groupTab != null) {
                                id = R.id.group_tab_container;
                                FrameLayout groupTabContainer = (FrameLayout) ViewBindings.findChildViewById(view, id);
                                if (groupTabContainer != null) {
                                    id = R.id.group_tab_edge_overlay;
                                    TabCapsuleEdgeOverlayView groupTabEdgeOverlay =
                                            (TabCapsuleEdgeOverlayView) ViewBindings.findChildViewById(view, id);
                                    if (groupTabEdgeOverlay != null) {
                                        // Like the search panel further down, this row must be a
                                        // LinearLayout or a subclass of it, or the cast throws.
                                        id = R.id.select_batch_actions_row;
                                        LinearLayout selectBatchRow = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                        if (selectBatchRow != null) {
                                            id = R.id.select_hide_unavailable_chip;
                                            // The chip, its icon and its text are three separate
                                            // required ids. A layout that drops the icon or the
                                            // text fails binding even when the chip is present.
                                            MaterialCardView hideUnavailableChip =
                                                    (MaterialCardView) ViewBindings.findChildViewById(view, id);
                                            if (hideUnavailableChip != null) {
                                                id = R.id.select_hide_unavailable_icon;
                                                ImageView hideUnavailableIcon =
                                                        (ImageView) ViewBindings.findChildViewById(view, id);
                                                if (hideUnavailableIcon != null) {
                                                    id = R.id.select_hide_unavailable_text;
                                                    TextView hideUnavailableText =
                                                            (TextView) ViewBindings.findChildViewById(view, id);
                                                    if (hideUnavailableText != null) {
                                                        id = R.id.select_match_count_text;
                                                        TextView matchCountText =
                                                                (TextView) ViewBindings.findChildViewById(view, id);
                                                        // Every lookup so far has run against the same root
                                                        // view given to bind, not against the chip or card
                                                        // found just before.
                                                        if (matchCountText != null) {
                                                            id = R.id.select_search_card;
                                                            MaterialCardView searchCard =
                                                                    (MaterialCardView) ViewBindings.findChildViewById(view, id);
                                                            if (searchCard != null) {
                                                                id = R.id.select_search_clear;
                                                                ImageButton searchClear =
                                                                        (ImageButton) ViewBindings.findChildViewById(view, id);
                                                                if (searchClear != null) {
                                                                    id = R.id.select_search_edit;
                                                                    EditText searchEdit =
                                                                            (EditText) ViewBindings.findChildViewById(view, id);
                                                                    // The cast accepts any EditText subclass, so a
                                                                    // subclass of EditText used in the layout still
                                                                    // binds here.
                                                                    if (searchEdit != null) {
                                                                        id = R.id.select_search_icon;
                                                                        ImageView searchIcon =
                                                                                (ImageView) ViewBindings.findChildViewById(view, id);
                                                                        if (searchIcon != null) {
                                                                            id = R.id.select_search_panel;
                                                                            LinearLayout searchPanel =
                                                                                    (LinearLayout) ViewBindings.findChildViewById(view, id);
                                                                            if (searchPanel != null) {
                                                                                id = R.id.strategy_status_delay;
                                                                                TextView strategyDelay =
                                                                                        (TextView) ViewBindings.findChildViewById(view, id);
                                                                                if (strategyDelay != null) {
                                                                                    id = R.id.strategy_status_icon;
                                                                                    ImageView strategyIcon =
                                                                                            (ImageView) ViewBindings.findChildViewById(view, id);
                                                                                    if (strategyIcon != null) {
                                                                                        id = R.id.strategy_status_text;
                                                                                        TextView strategyText =
                                                                                                (TextView) ViewBindings.findChildViewById(view, id);
                                                                                        if (strategyText != null) {
                                                                                            id = R.id.toolbar;
                                                                                            MaterialToolbar toolbar =
                                                                                                    (MaterialToolbar) ViewBindings.findChildViewById(view, id);
                                                                                            if (toolbar != null) {
                                                                                                id = R.id.toolbar_capsules_bg;
                                                                                                // No cast here, matching the plain View field; only
                                                                                                // the view's presence is checked.
                                                                                                View capsulesBg =
                                                                                                        ViewBindings.findChildViewById(view, id);
                                                                                                if (capsulesBg != null) {
                                                                                                    id = R.id.toolbar_container;
                                                                                                    FrameLayout toolbarContainer =
                                                                                                            (FrameLayout) ViewBindings.findChildViewById(view, id);
                                                                                                    if (toolbarContainer != null) {
                                                                                                        id = R.id.toolbar_title_view;
                                                                                                        TextView titleView =
                                                                                                                (TextView) ViewBindings.findChildViewById(view, id);
                                                                                                        // The last check. Reaching the return below means
                                                                                                        // all 25 references are non-null.
                                                                                                        if (titleView != null) {
                                                                                                            // The root is cast only here, after all the children
                                                                                                            // are found. A missing child is therefore reported
                                                                                                            // before a root that is not a LinearLayout, which
                                                                                                            // surfaces as a ClassCastException only when every
                                                                                                            // child exists.
                                                                                                            return new LayoutGroupListBinding(
                                                                                                                    (LinearLayout) view, appbar, btnSelectAll,
                                                                                                                    btnSelectAllText, cardStrategyStatus, groupPager,
                                                                                                                    groupTab, groupTabContainer, groupTabEdgeOverlay,
                                                                                                                    selectBatchRow, hideUnavailableChip,
                                                                                                                    hideUnavailableIcon, hideUnavailableText,
                                                                                                                    matchCountText, searchCard, searchClear,
                                                                                                                    searchEdit, searchIcon, searchPanel,
                                                                                                                    strategyDelay, strategyIcon, strategyText,
                                                                                                                    toolbar, capsulesBg, toolbarContainer,
                                                                                                                    titleView);
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached from any failed step. Example: if appbar through group_tab are found but
        // group_tab_container is not, id holds R.id.group_tab_container, and the message ends with
        // that resource's full name in package:type/entry form. The exception type is
        // NullPointerException even though nothing was dereferenced, so callers that catch it must
        // catch that type.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static LayoutGroupListBinding inflate(LayoutInflater inflater) {
        // Produces a root that is not attached, with no parent from which the inflater could
        // derive layout params.
        return inflate(inflater, null, false);
    }

    public static LayoutGroupListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout params for that
        // parent without adding the view. The return value is then the layout root itself, which
        // bind expects.
        View root = inflater.inflate(R.layout.layout_group_list, parent, false);
        if (attachToParent) {
            // attachToParent true with a null parent throws here.
            parent.addView(root);
        }
        // bind runs after the optional addView, so a binding failure leaves the root already added
        // to parent.
        return bind(root);
    }

    public View getRoot() {
        // Same object as getRootView, returned as View.
        return getRootView();
    }

    public LinearLayout getRootView() {
        return rootView;
    }
}
