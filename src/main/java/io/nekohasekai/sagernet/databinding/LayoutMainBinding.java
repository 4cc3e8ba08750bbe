/*
 * Builds a holder of typed references for the main screen's layout, rooted at a HomeDrawerLayout.
 * It covers the drawer and its _black counterparts, the service button with its progress ring, and
 * two sets of stats and status views. Both inflate overloads build the tree from
 * R.layout.layout_main and pass it to bind. bind looks up every required child in one fixed order
 * and casts each to its field type. It calls the private constructor only when all of them are
 * found, so a layout edit that drops or renames an ID fails at inflate time, not on first use. A
 * missing ID makes bind throw a NullPointerException naming that ID, and a view of the wrong class
 * makes its cast throw ClassCastException.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.HomeDrawerLayout;
import io.nekohasekai.sagernet.widget.ServiceButton;
import io.nekohasekai.sagernet.widget.StatsBar;

import androidx.viewbinding.ViewBindings;

public final class LayoutMainBinding {
    /**
     * Every public field is final and set once in the constructor. bind passes a non-null view for
     * each one, so code reading these fields needs no null checks.
     */
    public final ImageView btnIpDetail;
    /**
     * coordinator and fragmentHolder are both CoordinatorLayout, so the compiler cannot tell them
     * apart when they are passed to the constructor. Only argument position keeps them straight.
     */
    public final CoordinatorLayout coordinator;
    public final AppCompatImageButton drawerAboutButton;
    public final AppCompatImageButton drawerAboutButtonBlack;
    /**
     * Declared as plain View, so bind performs no cast for it and any view class at that ID is
     * accepted. The same holds for drawerBottomFadeBlack, drawerTopFade, drawerTopFadeBlack,
     * menuScrimOverlay and snackbarAnchor; for these, only presence is enforced.
     */
    public final View drawerBottomFade;
    public final View drawerBottomFadeBlack;
    public final TextView drawerBrand;
    public final TextView drawerBrandBlack;
    /**
     * Never looked up by ID. bind passes the root view itself for this field, so drawerLayout and
     * getRoot() return the same HomeDrawerLayout instance.
     */
    public final HomeDrawerLayout drawerLayout;
    public final FrameLayout drawerMenuFrame;
    public final FrameLayout drawerMenuFrameBlack;
    public final LinearLayout drawerMenuItems;
    public final LinearLayout drawerMenuItemsBlack;
    public final ScrollView drawerMenuScroll;
    public final ScrollView drawerMenuScrollBlack;
    public final LinearLayout drawerQuickActions;
    public final LinearLayout drawerQuickActionsBlack;
    public final MaterialButton drawerSettingsButton;
    public final MaterialButton drawerSettingsButtonBlack;
    public final View drawerTopFade;
    public final View drawerTopFadeBlack;
    /**
     * Cast in bind to the app's ServiceButton. If the view at R.id.fab is some other class, bind
     * throws ClassCastException rather than the missing-view message.
     */
    public final ServiceButton fab;
    public final FrameLayout fabContainer;
    public final CircularProgressIndicator fabProgress;
    public final CoordinatorLayout fragmentHolder;
    public final View menuScrimOverlay;
    public final ImageView modernBtnRefresh;
    public final Space modernCenterSpace;
    public final TextView modernIp;
    public final TextView modernLatencyPill;
    public final LinearLayout modernLeftCol;
    public final LinearLayout modernRightGroup;
    public final TextView modernRx;
    public final TextView modernStatus;
    public final TextView modernStatusTitle;
    public final TextView modernTx;
    public final NavigationView navMenuView;
    public final NavigationView navMenuViewBlack;
    /**
     * navView is a LinearLayout, while the NavigationView fields are navMenuView and
     * navMenuViewBlack. A maintainer moving code between them must keep each field's own type.
     */
    public final LinearLayout navView;
    public final LinearLayout navViewBlack;
    public final TextView rx;
    /**
     * Private and reachable only through getRoot. It sits out of alphabetical order among the
     * fields, yet the constructor takes it as its first parameter.
     */
    private final HomeDrawerLayout rootView;
    public final TextView servicePhase;
    public final View snackbarAnchor;
    /**
     * Cast in bind to the app's StatsBar, so the layout must place that class at R.id.stats. A
     * plain view there throws ClassCastException during bind.
     */
    public final StatsBar stats;
    public final LinearLayout statsContentContainer;
    public final LinearLayout statsModernContainer;
    public final FrameLayout statsRootFrame;
    public final TextView status;
    public final TextView statusIp;
    public final TextView statusTitle;
    public final TextView tx;

    /**
     * Private, so bind is the only way to build an instance, and bind checks every argument for
     * null first. Many parameters share a type: fourteen TextViews, ten LinearLayouts and four
     * FrameLayouts. A wrong argument position therefore compiles and silently wires one view into
     * another's field, so this parameter order and the argument order in bind must always change
     * together.
     */
    private LayoutMainBinding(HomeDrawerLayout rootView, ImageView btnIpDetail, CoordinatorLayout coordinator, AppCompatImageButton drawerAboutButton, AppCompatImageButton drawerAboutButtonBlack, View drawerBottomFade, View drawerBottomFadeBlack, TextView drawerBrand, TextView drawerBrandBlack, HomeDrawerLayout drawerLayout, FrameLayout drawerMenuFrame, FrameLayout drawerMenuFrameBlack, LinearLayout drawerMenuItems, LinearLayout drawerMenuItemsBlack, ScrollView drawerMenuScroll, ScrollView drawerMenuScrollBlack, LinearLayout drawerQuickActions, LinearLayout drawerQuickActionsBlack, MaterialButton drawerSettingsButton, MaterialButton drawerSettingsButtonBlack, View drawerTopFade, View drawerTopFadeBlack, ServiceButton fab, FrameLayout fabContainer, CircularProgressIndicator fabProgress, CoordinatorLayout fragmentHolder, View menuScrimOverlay, ImageView modernBtnRefresh, Space modernCenterSpace, TextView modernIp, TextView modernLatencyPill, LinearLayout modernLeftCol, LinearLayout modernRightGroup, TextView modernRx, TextView modernStatus, TextView modernStatusTitle, TextView modernTx, NavigationView navMenuView, NavigationView navMenuViewBlack, LinearLayout navView, LinearLayout navViewBlack, TextView rx, TextView servicePhase, View snackbarAnchor, StatsBar stats, LinearLayout statsContentContainer, LinearLayout statsModernContainer, FrameLayout statsRootFrame, TextView status, TextView statusIp, TextView statusTitle, TextView tx) {
        // rootView is assigned first. The same object arrives again as the drawerLayout parameter,
        // so these two fields always refer to one view.
        this.rootView = rootView;
        this.btnIpDetail = btnIpDetail;
        this.coordinator = coordinator;
        this.drawerAboutButton = drawerAboutButton;
        this.drawerAboutButtonBlack = drawerAboutButtonBlack;
        this.drawerBottomFade = drawerBottomFade;
        this.drawerBottomFadeBlack = drawerBottomFadeBlack;
        this.drawerBrand = drawerBrand;
        this.drawerBrandBlack = drawerBrandBlack;
        this.drawerLayout = drawerLayout;
        this.drawerMenuFrame = drawerMenuFrame;
        this.drawerMenuFrameBlack = drawerMenuFrameBlack;
        this.drawerMenuItems = drawerMenuItems;
        this.drawerMenuItemsBlack = drawerMenuItemsBlack;
        this.drawerMenuScroll = drawerMenuScroll;
        this.drawerMenuScrollBlack = drawerMenuScrollBlack;
        this.drawerQuickActions = drawerQuickActions;
        this.drawerQuickActionsBlack = drawerQuickActionsBlack;
        this.drawerSettingsButton = drawerSettingsButton;
        this.drawerSettingsButtonBlack = drawerSettingsButtonBlack;
        this.drawerTopFade = drawerTopFade;
        this.drawerTopFadeBlack = drawerTopFadeBlack;
        this.fab = fab;
        this.fabContainer = fabContainer;
        this.fabProgress = fabProgress;
        this.fragmentHolder = fragmentHolder;
        this.menuScrimOverlay = menuScrimOverlay;
        this.modernBtnRefresh = modernBtnRefresh;
        this.modernCenterSpace = modernCenterSpace;
        this.modernIp = modernIp;
        this.modernLatencyPill = modernLatencyPill;
        this.modernLeftCol = modernLeftCol;
        this.modernRightGroup = modernRightGroup;
        this.modernRx = modernRx;
        this.modernStatus = modernStatus;
        this.modernStatusTitle = modernStatusTitle;
        this.modernTx = modernTx;
        this.navMenuView = navMenuView;
        this.navMenuViewBlack = navMenuViewBlack;
        this.navView = navView;
        this.navViewBlack = navViewBlack;
        this.rx = rx;
        this.servicePhase = servicePhase;
        this.snackbarAnchor = snackbarAnchor;
        this.stats = stats;
        this.statsContentContainer = statsContentContainer;
        this.statsModernContainer = statsModernContainer;
        this.statsRootFrame = statsRootFrame;
        this.status = status;
        this.statusIp = statusIp;
        this.statusTitle = statusTitle;
        this.tx = tx;
    }

    /**
     * With a null parent, the root's layout_ attributes have no parent to build LayoutParams from.
     * The caller must attach getRoot() itself, usually as an activity's content view.
     */
    public static LayoutMainBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * Returns the top-level view of the tree. After inflate with z false, this is the view the
     * caller must attach itself.
     */
    public HomeDrawerLayout getRoot() {
        return this.rootView;
    }

    /**
     * Checks the IDs in a fixed order, each lookup nested inside the previous success check, so
     * the first missing ID ends the walk. i is updated to the ID about to be searched before every
     * lookup, so falling out of the nesting leaves i at the ID that failed. For example, if every
     * ID up to drawer_brand exists but drawer_brand_black does not, i ends as
     * R.id.drawer_brand_black and the final throw names it. Because bind stops at the first
     * failure, a layout missing several IDs reports only the earliest one in this order.
     */
    public static LayoutMainBinding bind(View view) {
        int i = R.id.btn_ip_detail;
        // The cast is applied before the null check. A null result passes through the cast and
        // reaches the missing-view path, but a view of the wrong class throws ClassCastException
        // right away. That way, type mismatches and absences surface as different exceptions.
        ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.btn_ip_detail);
        if (imageView != null) {
            i = R.id.coordinator;
            // Looked up separately from fragment_holder even though both are CoordinatorLayout.
            // The two IDs must name distinct views for each field to get its intended view.
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) ViewBindings.findChildViewById(view, R.id.coordinator);
            if (coordinatorLayout != null) {
                i = R.id.drawer_about_button;
                // The about button and its _black twin are both required as AppCompatImageButton.
                // A layout that keeps only one variant fails bind.
                AppCompatImageButton appCompatImageButton = (AppCompatImageButton) ViewBindings.findChildViewById(view, R.id.drawer_about_button);
                if (appCompatImageButton != null) {
                    i = R.id.drawer_about_button_black;
                    AppCompatImageButton appCompatImageButton2 = (AppCompatImageButton) ViewBindings.findChildViewById(view, R.id.drawer_about_button_black);
                    if (appCompatImageButton2 != null) {
                        i = R.id.drawer_bottom_fade;
                        // No cast is needed because drawerBottomFade is declared as View. A
                        // missing ID is the only way this step can fail.
                        View drawerBottomFade = ViewBindings.findChildViewById(view, R.id.drawer_bottom_fade);
                        if (drawerBottomFade != null) {
                            i = R.id.drawer_bottom_fade_black;
                            View drawerBottomFadeBlack = ViewBindings.findChildViewById(view, R.id.drawer_bottom_fade_black);
                            if (drawerBottomFadeBlack != null) {
                                i = R.id.drawer_brand;
                                // drawer_brand is checked before drawer_brand_black, so when both
                                // are absent the message names drawer_brand.
                                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.drawer_brand);
                                if (textView != null) {
                                    i = R.id.drawer_brand_black;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.drawer_brand_black);
                                    if (textView2 != null) {
                                        // The root is cast only after the first eight lookups
                                        // succeed. A root of the wrong class therefore still
                                        // reports an earlier missing ID if there is one, and
                                        // otherwise throws ClassCastException here. The single
                                        // cast result fills both rootView and drawerLayout in the
                                        // constructor call.
                                        HomeDrawerLayout homeDrawerLayout = (HomeDrawerLayout) view;
                                        i = R.id.drawer_menu_frame;
                                        // From here on, each plain/_black pair is looked up plain
                                        // first. When both IDs of a pair are missing, the error
                                        // names the plain one.
                                        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.drawer_menu_frame);
                                        if (frameLayout != null) {
                                            i = R.id.drawer_menu_frame_black;
                                            FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(view, R.id.drawer_menu_frame_black);
                                            if (frameLayout2 != null) {
                                                i = R.id.drawer_menu_items;
                                                // drawer_menu_items and drawer_menu_items_black are
                                                // the first two of the ten LinearLayout lookups,
                                                // which arrive in the constructor as linearLayout
                                                // through linearLayout10, in this order.
                                                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.drawer_menu_items);
                                                if (linearLayout != null) {
                                                    i = R.id.drawer_menu_items_black;
                                                    LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.drawer_menu_items_black);
                                                    if (linearLayout2 != null) {
                                                        i = R.id.drawer_menu_scroll;
                                                        // Both drawer scroll views must be ScrollView. A
                                                        // NestedScrollView does not extend ScrollView, so
                                                        // using one at this ID throws ClassCastException.
                                                        ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.drawer_menu_scroll);
                                                        if (scrollView != null) {
                                                            i = R.id.drawer_menu_scroll_black;
                                                            ScrollView scrollView2 = (ScrollView) ViewBindings.findChildViewById(view, R.id.drawer_menu_scroll_black);
                                                            if (scrollView2 != null) {
                                                                i = R.id.drawer_quick_actions;
                                                                // The quick-action containers are required as
                                                                // LinearLayout, the same type as the menu item
                                                                // containers above. Only argument position
                                                                // distinguishes these four when they are passed to
                                                                // the constructor.
                                                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.drawer_quick_actions);
                                                                if (linearLayout3 != null) {
                                                                    i = R.id.drawer_quick_actions_black;
                                                                    LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.drawer_quick_actions_black);
                                                                    if (linearLayout4 != null) {
                                                                        i = R.id.drawer_settings_button;
                                                                        // Both settings buttons are cast to MaterialButton,
                                                                        // so the layout must use that class, or a subclass
                                                                        // of it, for both IDs.
                                                                        MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.drawer_settings_button);
                                                                        if (materialButton != null) {
                                                                            i = R.id.drawer_settings_button_black;
                                                                            MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(view, R.id.drawer_settings_button_black);
                                                                            if (materialButton2 != null) {
                                                                                i = R.id.drawer_top_fade;
                                                                                // drawer_top_fade and drawer_top_fade_black are
                                                                                // untyped like the bottom fades; any view class
                                                                                // satisfies them.
                                                                                View drawerTopFade = ViewBindings.findChildViewById(view, R.id.drawer_top_fade);
                                                                                if (drawerTopFade != null) {
                                                                                    i = R.id.drawer_top_fade_black;
                                                                                    View drawerTopFadeBlack = ViewBindings.findChildViewById(view, R.id.drawer_top_fade_black);
                                                                                    if (drawerTopFadeBlack != null) {
                                                                                        i = R.id.fab;
                                                                                        // After the drawer pairs come the button, its
                                                                                        // container and its progress indicator, checked in
                                                                                        // that order. A missing fab is therefore reported
                                                                                        // before a missing container.
                                                                                        ServiceButton serviceButton = (ServiceButton) ViewBindings.findChildViewById(view, R.id.fab);
                                                                                        if (serviceButton != null) {
                                                                                            i = R.id.fab_container;
                                                                                            // fab_container is a FrameLayout, like the two
                                                                                            // drawer menu frames and stats_root_frame. The four
                                                                                            // are told apart only by their position among the
                                                                                            // constructor arguments.
                                                                                            FrameLayout frameLayout3 = (FrameLayout) ViewBindings.findChildViewById(view, R.id.fab_container);
                                                                                            if (frameLayout3 != null) {
                                                                                                i = R.id.fabProgress;
                                                                                                // fabProgress is the one camelCase ID in this chain.
                                                                                                // Renaming it in the layout means updating
                                                                                                // R.id.fabProgress both here and in the assignment
                                                                                                // to i above, or a resource-not-found build error
                                                                                                // results.
                                                                                                CircularProgressIndicator circularProgressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(view, R.id.fabProgress);
                                                                                                if (circularProgressIndicator != null) {
                                                                                                    i = R.id.fragment_holder;
                                                                                                    // fragment_holder comes second of the two
                                                                                                    // CoordinatorLayout lookups and fills the
                                                                                                    // fragmentHolder field, not coordinator.
                                                                                                    CoordinatorLayout coordinatorLayout2 = (CoordinatorLayout) ViewBindings.findChildViewById(view, R.id.fragment_holder);
                                                                                                    if (coordinatorLayout2 != null) {
                                                                                                        i = R.id.menu_scrim_overlay;
                                                                                                        // menu_scrim_overlay is untyped, so any view works
                                                                                                        // as long as the ID exists somewhere under the root.
                                                                                                        View menuScrimOverlay = ViewBindings.findChildViewById(view, R.id.menu_scrim_overlay);
                                                                                                        if (menuScrimOverlay != null) {
                                                                                                            i = R.id.modern_btn_refresh;
                                                                                                            // modern_btn_refresh is the second ImageView, after
                                                                                                            // btn_ip_detail. Both are required, so the layout
                                                                                                            // must contain both, whichever stats row is in use.
                                                                                                            ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, R.id.modern_btn_refresh);
                                                                                                            if (imageView2 != null) {
                                                                                                                i = R.id.modern_center_space;
                                                                                                                // Cast to android.widget.Space. A plain View at this
                                                                                                                // ID throws ClassCastException, because View is not
                                                                                                                // a Space.
                                                                                                                Space space = (Space) ViewBindings.findChildViewById(view, R.id.modern_center_space);
                                                                                                                if (space != null) {
                                                                                                                    i = R.id.modern_ip;
                                                                                                                    // The modern_ TextViews are looked up in
                                                                                                                    // alphabetical order: ip, latency_pill, rx, status,
                                                                                                                    // status_title, tx. They fill textView3 through
                                                                                                                    // textView8 in that same order.
                                                                                                                    TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_ip);
                                                                                                                    if (textView3 != null) {
                                                                                                                        i = R.id.modern_latency_pill;
                                                                                                                        TextView textView4 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_latency_pill);
                                                                                                                        if (textView4 != null) {
                                                                                                                            i = R.id.modern_left_col;
                                                                                                                            // modern_left_col and modern_right_group are
                                                                                                                            // LinearLayouts and fill linearLayout5 and
                                                                                                                            // linearLayout6. They sit between the two groups of
                                                                                                                            // modern TextViews in the constructor's parameter
                                                                                                                            // list.
                                                                                                                            LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.modern_left_col);
                                                                                                                            if (linearLayout5 != null) {
                                                                                                                                i = R.id.modern_right_group;
                                                                                                                                LinearLayout linearLayout6 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.modern_right_group);
                                                                                                                                if (linearLayout6 != null) {
                                                                                                                                    i = R.id.modern_rx;
                                                                                                                                    TextView textView5 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_rx);
                                                                                                                                    if (textView5 != null) {
                                                                                                                                        i = R.id.modern_status;
                                                                                                                                        // modern_status is a different ID from status,
                                                                                                                                        // looked up later. Both must exist, so removing
                                                                                                                                        // either stats style from the layout breaks bind.
                                                                                                                                        TextView textView6 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_status);
                                                                                                                                        if (textView6 != null) {
                                                                                                                                            i = R.id.modern_status_title;
                                                                                                                                            TextView textView7 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_status_title);
                                                                                                                                            if (textView7 != null) {
                                                                                                                                                i = R.id.modern_tx;
                                                                                                                                                TextView textView8 = (TextView) ViewBindings.findChildViewById(view, R.id.modern_tx);
                                                                                                                                                if (textView8 != null) {
                                                                                                                                                    i = R.id.nav_menu_view;
                                                                                                                                                    // Both NavigationViews are required. The plain one
                                                                                                                                                    // is found first, so its absence is reported ahead
                                                                                                                                                    // of the _black one.
                                                                                                                                                    NavigationView navigationView = (NavigationView) ViewBindings.findChildViewById(view, R.id.nav_menu_view);
                                                                                                                                                    if (navigationView != null) {
                                                                                                                                                        i = R.id.nav_menu_view_black;
                                                                                                                                                        NavigationView navigationView2 = (NavigationView) ViewBindings.findChildViewById(view, R.id.nav_menu_view_black);
                                                                                                                                                        if (navigationView2 != null) {
                                                                                                                                                            i = R.id.nav_view;
                                                                                                                                                            // nav_view is cast to LinearLayout, not
                                                                                                                                                            // NavigationView. Changing its tag in the layout to
                                                                                                                                                            // NavigationView makes this cast throw
                                                                                                                                                            // ClassCastException.
                                                                                                                                                            LinearLayout linearLayout7 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.nav_view);
                                                                                                                                                            if (linearLayout7 != null) {
                                                                                                                                                                i = R.id.nav_view_black;
                                                                                                                                                                LinearLayout linearLayout8 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.nav_view_black);
                                                                                                                                                                if (linearLayout8 != null) {
                                                                                                                                                                    i = R.id.rx;
                                                                                                                                                                    // rx here and modern_rx above are separate required
                                                                                                                                                                    // TextViews; neither lookup can stand in for the
                                                                                                                                                                    // other.
                                                                                                                                                                    TextView textView9 = (TextView) ViewBindings.findChildViewById(view, R.id.rx);
                                                                                                                                                                    if (textView9 != null) {
                                                                                                                                                                        i = R.id.service_phase;
                                                                                                                                                                        // service_phase is a TextView looked up between rx
                                                                                                                                                                        // and snackbar_anchor. It fills textView10 and
                                                                                                                                                                        // reaches the constructor just before
                                                                                                                                                                        // snackbarAnchor.
                                                                                                                                                                        TextView textView10 = (TextView) ViewBindings.findChildViewById(view, R.id.service_phase);
                                                                                                                                                                        if (textView10 != null) {
                                                                                                                                                                            i = R.id.snackbar_anchor;
                                                                                                                                                                            // snackbar_anchor is untyped and only has to exist.
                                                                                                                                                                            View snackbarAnchor = ViewBindings.findChildViewById(view, R.id.snackbar_anchor);
                                                                                                                                                                            if (snackbarAnchor != null) {
                                                                                                                                                                                i = R.id.stats;
                                                                                                                                                                                // stats must be the app's StatsBar, whereas the
                                                                                                                                                                                // three stats containers that follow are plain
                                                                                                                                                                                // framework layouts.
                                                                                                                                                                                StatsBar statsBar = (StatsBar) ViewBindings.findChildViewById(view, R.id.stats);
                                                                                                                                                                                if (statsBar != null) {
                                                                                                                                                                                    i = R.id.stats_content_container;
                                                                                                                                                                                    // stats_content_container and stats_modern_container
                                                                                                                                                                                    // are both LinearLayout. They fill linearLayout9 and
                                                                                                                                                                                    // linearLayout10 in that order.
                                                                                                                                                                                    LinearLayout linearLayout9 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.stats_content_container);
                                                                                                                                                                                    if (linearLayout9 != null) {
                                                                                                                                                                                        i = R.id.stats_modern_container;
                                                                                                                                                                                        LinearLayout linearLayout10 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.stats_modern_container);
                                                                                                                                                                                        if (linearLayout10 != null) {
                                                                                                                                                                                            i = R.id.stats_root_frame;
                                                                                                                                                                                            // stats_root_frame is the fourth FrameLayout lookup
                                                                                                                                                                                            // and fills frameLayout4.
                                                                                                                                                                                            FrameLayout frameLayout4 = (FrameLayout) ViewBindings.findChildViewById(view, R.id.stats_root_frame);
                                                                                                                                                                                            if (frameLayout4 != null) {
                                                                                                                                                                                                i = R.id.status;
                                                                                                                                                                                                // status, status_ip, status_title and tx are the
                                                                                                                                                                                                // last four lookups and fill textView11 through
                                                                                                                                                                                                // textView14. Any one of them missing is reported
                                                                                                                                                                                                // only after every earlier ID has been found.
                                                                                                                                                                                                TextView textView11 = (TextView) ViewBindings.findChildViewById(view, R.id.status);
                                                                                                                                                                                                if (textView11 != null) {
                                                                                                                                                                                                    i = R.id.status_ip;
                                                                                                                                                                                                    TextView textView12 = (TextView) ViewBindings.findChildViewById(view, R.id.status_ip);
                                                                                                                                                                                                    if (textView12 != null) {
                                                                                                                                                                                                        i = R.id.status_title;
                                                                                                                                                                                                        TextView textView13 = (TextView) ViewBindings.findChildViewById(view, R.id.status_title);
                                                                                                                                                                                                        if (textView13 != null) {
                                                                                                                                                                                                            i = R.id.tx;
                                                                                                                                                                                                            // tx is the final lookup. Only when it succeeds does
                                                                                                                                                                                                            // control reach the constructor call; otherwise it
                                                                                                                                                                                                            // falls through to the throw with i set to R.id.tx.
                                                                                                                                                                                                            TextView textView14 = (TextView) ViewBindings.findChildViewById(view, R.id.tx);
                                                                                                                                                                                                            if (textView14 != null) {
                                                                                                                                                                                                                // The arguments follow the constructor's parameter
                                                                                                                                                                                                                // list exactly. homeDrawerLayout appears first as
                                                                                                                                                                                                                // rootView and again tenth as drawerLayout. The
                                                                                                                                                                                                                // numbered local names follow lookup order, not
                                                                                                                                                                                                                // field meaning, so when adding an ID, insert its
                                                                                                                                                                                                                // lookup and its argument at matching positions.
                                                                                                                                                                                                                return new LayoutMainBinding(homeDrawerLayout, imageView, coordinatorLayout, appCompatImageButton, appCompatImageButton2, drawerBottomFade, drawerBottomFadeBlack, textView, textView2, homeDrawerLayout, frameLayout, frameLayout2, linearLayout, linearLayout2, scrollView, scrollView2, linearLayout3, linearLayout4, materialButton, materialButton2, drawerTopFade, drawerTopFadeBlack, serviceButton, frameLayout3, circularProgressIndicator, coordinatorLayout2, menuScrimOverlay, imageView2, space, textView3, textView4, linearLayout5, linearLayout6, textView5, textView6, textView7, textView8, navigationView, navigationView2, linearLayout7, linearLayout8, textView9, textView10, snackbarAnchor, statsBar, linearLayout9, linearLayout10, frameLayout4, textView11, textView12, textView13, textView14);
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
        // Reached only when some lookup returned null, with i left at that ID. getResourceName
        // returns the package:type/entry form, so the message ends with the full resource name of
        // the missing view. The exception type is NullPointerException even though the cause is a
        // mismatch between this class and the layout.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    /**
     * viewGroup is passed with attachToRoot false, so the root gets LayoutParams built from the
     * parent without being attached by the inflater. When z is true, attaching is done by the
     * addView below, so z true requires a non-null viewGroup.
     */
    public static LayoutMainBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_main, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        // bind runs after any addView. If an ID is missing, the exception is thrown after the root
        // has already been added to viewGroup.
        return bind(inflate);
    }
}
