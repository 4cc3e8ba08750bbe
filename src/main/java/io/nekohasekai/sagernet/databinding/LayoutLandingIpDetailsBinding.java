/*
 * Gives typed access to the views inflated from R.layout.layout_landing_ip_details, so callers can
 * use fields instead of repeated id lookups. The inflate overloads inflate the layout and hand its
 * root to bind. bind looks up every required child by id and casts it to its declared type. If any
 * lookup returns null, bind throws at once, naming the first missing id. Otherwise bind passes the
 * root and all 76 children to the private constructor, which stores them in final fields. Every
 * field is therefore non-null and fixed for the life of the object, and getRoot returns the root
 * view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.RiskScoreGaugeView;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * There is no setter and every field is final, so a binding stays tied to the one view tree it was
 * built from. Inflating the layout again needs a new binding.
 */
public final class LayoutLandingIpDetailsBinding implements ViewBinding {
    /**
     * Declared as TextView even though its name starts with btn. Callers get only the TextView API
     * here. bind casts the view found under R.id.btn_basic_refresh to TextView, so any TextView
     * subclass placed under that id in the layout still binds.
     */
    public final TextView btnBasicRefresh;
    /**
     * This field and the four after it are ImageView, each bound from the id with the same
     * snake_case name. If a view under one of these ids is not an ImageView subclass, bind fails
     * with a ClassCastException rather than the missing-view NullPointerException.
     */
    public final ImageView btnCancelEditIp;
    public final ImageView btnConfirmIp;
    public final ImageView btnEditIp;
    public final ImageView btnFraudInfo;
    public final ImageView btnResetIp;
    /**
     * Typed TextView like btnBasicRefresh, not as an ImageView or MaterialButton. Code that
     * handles it must go through the TextView API or cast it again itself.
     */
    public final TextView btnRiskRefresh;
    /**
     * The only field typed MaterialButton. bind applies the narrowest cast here, so the view under
     * R.id.btn_risk_retry must be a MaterialButton or a subclass of it. Widening the layout's
     * widget to a plain Button would break bind at run time, not at compile time.
     */
    public final MaterialButton btnRiskRetry;
    /**
     * ImageView bound from R.id.btn_toggle_mode. It is the last of the btn_ lookups in bind, which
     * runs in alphabetical id order.
     */
    public final ImageView btnToggleMode;
    /**
     * Eight MaterialCardView fields follow, from cardBasicInfo to cardRiskError. bind looks them
     * up in this alphabetical order right after the buttons, so if several cards are missing, the
     * exception names only the one that sorts first.
     */
    public final MaterialCardView cardBasicInfo;
    public final MaterialCardView cardFraudScore;
    public final MaterialCardView cardGeoOperator;
    public final MaterialCardView cardIpHeader;
    public final MaterialCardView cardNetwork;
    public final MaterialCardView cardOther;
    public final MaterialCardView cardRiskChecks;
    public final MaterialCardView cardRiskError;
    /**
     * LinearLayout containers bound from R.id.container_basic_mode and R.id.container_risk_mode.
     * Both must exist in the layout at the same time, because bind needs every id whether or not
     * the view is later shown.
     */
    public final LinearLayout containerBasicMode;
    public final LinearLayout containerRiskMode;
    /**
     * The five divider fields are plain View, and bind stores the lookup result without a cast.
     * Any widget class can stand under these ids without breaking bind. Only its absence, a null
     * result, makes bind throw.
     */
    public final View dividerBasic1;
    public final View dividerBasic2;
    public final View dividerBasic3;
    public final View dividerNetwork1;
    public final View dividerNetwork2;
    /**
     * EditText bound from R.id.et_custom_ip. Only this field is typed for text input, so reading
     * or changing editable content through the binding goes through this view.
     */
    public final EditText etCustomIp;
    /**
     * Typed as the project's own RiskScoreGaugeView. bind casts to that exact class, so the layout
     * must declare that widget, or a subclass of it, under R.id.gauge_risk_score.
     */
    public final RiskScoreGaugeView gaugeRiskScore;
    /**
     * Three ChipGroup fields bound from group_blacklists, group_dc_proxy and group_proxy_types.
     * bind checks only that each is present and is a ChipGroup. Any chips they hold are not part
     * of the binding and must be reached through the groups themselves.
     */
    public final ChipGroup groupBlacklists;
    public final ChipGroup groupDcProxy;
    public final ChipGroup groupProxyTypes;
    /**
     * Typed FrameLayout, the only field of that class. Its child views, if any, are not bound here
     * unless they carry one of the ids bind looks up.
     */
    public final FrameLayout iconIpCircle;
    /**
     * ImageView bound from R.id.iv_ip_location. It is the one ImageView whose id does not start
     * with btn_, so bind looks it up far later in the chain than the buttons.
     */
    public final ImageView ivIpLocation;
    /**
     * This field and the next two are LinearLayout, bound from layout_ip_display, layout_ip_edit
     * and layout_risk_loading. As with every field, bind needs them all present at once.
     */
    public final LinearLayout layoutIpDisplay;
    public final LinearLayout layoutIpEdit;
    public final LinearLayout layoutRiskLoading;
    /**
     * The root passed to bind and cast to NestedScrollView in the final constructor call. It is
     * private and reached only through getRoot, which the ViewBinding interface requires.
     */
    private final NestedScrollView rootView;
    /**
     * Found by id as a child of rootView, like every other field, so it is a different view from
     * the NestedScrollView root. It is typed LinearLayout, and bind fails if the view under
     * R.id.sheet_root_container is another class.
     */
    public final LinearLayout sheetRootContainer;
    /**
     * Typed SwitchMaterial, so the layout must use that Material switch class or a subclass under
     * R.id.switch_hide_ip. A plain platform Switch would fail the cast in bind.
     */
    public final SwitchMaterial switchHideIp;
    /**
     * From here to tvType, each field is a TextView bound from the matching tv_ id. Since all
     * these share one type, only the order of the constructor's arguments keeps each view in its
     * own field.
     */
    public final TextView tvAsn;
    public final TextView tvBasicDisclaimer;
    public final TextView tvBasicLocation;
    public final TextView tvFraudScoreMax;
    public final TextView tvFraudScoreValue;
    public final TextView tvGaugeHigh;
    public final TextView tvGaugeLow;
    public final TextView tvHitTag;
    public final TextView tvIpAddress;
    public final TextView tvLabelAsn;
    public final TextView tvLabelBasicLocation;
    public final TextView tvLabelCarrier;
    public final TextView tvLabelCountryRegion;
    public final TextView tvLabelFraudScore;
    public final TextView tvLabelHideIp;
    public final TextView tvLabelHitTag;
    public final TextView tvLabelIpAddress;
    public final TextView tvLabelLevel;
    public final TextView tvLabelOrg;
    public final TextView tvLabelOrgAsn;
    public final TextView tvLabelProvinceCity;
    public final TextView tvLabelSource;
    public final TextView tvLabelType;
    public final TextView tvLevel;
    public final TextView tvOrg;
    public final TextView tvRiskBadge;
    public final TextView tvRiskCity;
    public final TextView tvRiskCountry;
    public final TextView tvRiskError;
    public final TextView tvRiskIsp;
    public final TextView tvRiskLoading;
    public final TextView tvRiskOrgAsn;
    public final TextView tvRiskSource;
    public final TextView tvSectionBlacklists;
    public final TextView tvSectionDcProxy;
    public final TextView tvSectionProxyTypes;
    public final TextView tvSource;
    public final TextView tvTitle;
    public final TextView tvType;
    /**
     * Plain View with no cast in bind, like the dividers. It is the last id bind checks, so its
     * absence is reported only when every other view was found.
     */
    public final View viewHandle;

    /**
     * Receives the root and the 76 children already found and cast by bind; it does no checks of
     * its own. Many parameters share a type, TextView above all, so swapping two adjacent
     * arguments here or at the call in bind still compiles but puts the wrong views in those
     * fields.
     */
    private LayoutLandingIpDetailsBinding(NestedScrollView rootView, TextView btnBasicRefresh, ImageView btnCancelEditIp, ImageView btnConfirmIp, ImageView btnEditIp, ImageView btnFraudInfo, ImageView btnResetIp, TextView btnRiskRefresh, MaterialButton btnRiskRetry, ImageView btnToggleMode, MaterialCardView cardBasicInfo, MaterialCardView cardFraudScore, MaterialCardView cardGeoOperator, MaterialCardView cardIpHeader, MaterialCardView cardNetwork, MaterialCardView cardOther, MaterialCardView cardRiskChecks, MaterialCardView cardRiskError, LinearLayout containerBasicMode, LinearLayout containerRiskMode, View dividerBasic1, View dividerBasic2, View dividerBasic3, View dividerNetwork1, View dividerNetwork2, EditText etCustomIp, RiskScoreGaugeView gaugeRiskScore, ChipGroup groupBlacklists, ChipGroup groupDcProxy, ChipGroup groupProxyTypes, FrameLayout iconIpCircle, ImageView ivIpLocation, LinearLayout layoutIpDisplay, LinearLayout layoutIpEdit, LinearLayout layoutRiskLoading, LinearLayout sheetRootContainer, SwitchMaterial switchHideIp, TextView tvAsn, TextView tvBasicDisclaimer, TextView tvBasicLocation, TextView tvFraudScoreMax, TextView tvFraudScoreValue, TextView tvGaugeHigh, TextView tvGaugeLow, TextView tvHitTag, TextView tvIpAddress, TextView tvLabelAsn, TextView tvLabelBasicLocation, TextView tvLabelCarrier, TextView tvLabelCountryRegion, TextView tvLabelFraudScore, TextView tvLabelHideIp, TextView tvLabelHitTag, TextView tvLabelIpAddress, TextView tvLabelLevel, TextView tvLabelOrg, TextView tvLabelOrgAsn, TextView tvLabelProvinceCity, TextView tvLabelSource, TextView tvLabelType, TextView tvLevel, TextView tvOrg, TextView tvRiskBadge, TextView tvRiskCity, TextView tvRiskCountry, TextView tvRiskError, TextView tvRiskIsp, TextView tvRiskLoading, TextView tvRiskOrgAsn, TextView tvRiskSource, TextView tvSectionBlacklists, TextView tvSectionDcProxy, TextView tvSectionProxyTypes, TextView tvSource, TextView tvTitle, TextView tvType, View viewHandle) {
        // The root is stored first but plays no part in how the children are assigned. Each child
        // is simply copied into the field of the same name.
        this.rootView = rootView;
        this.btnBasicRefresh = btnBasicRefresh;
        this.btnCancelEditIp = btnCancelEditIp;
        this.btnConfirmIp = btnConfirmIp;
        this.btnEditIp = btnEditIp;
        this.btnFraudInfo = btnFraudInfo;
        this.btnResetIp = btnResetIp;
        this.btnRiskRefresh = btnRiskRefresh;
        this.btnRiskRetry = btnRiskRetry;
        this.btnToggleMode = btnToggleMode;
        this.cardBasicInfo = cardBasicInfo;
        this.cardFraudScore = cardFraudScore;
        this.cardGeoOperator = cardGeoOperator;
        this.cardIpHeader = cardIpHeader;
        this.cardNetwork = cardNetwork;
        this.cardOther = cardOther;
        this.cardRiskChecks = cardRiskChecks;
        this.cardRiskError = cardRiskError;
        this.containerBasicMode = containerBasicMode;
        this.containerRiskMode = containerRiskMode;
        this.dividerBasic1 = dividerBasic1;
        this.dividerBasic2 = dividerBasic2;
        this.dividerBasic3 = dividerBasic3;
        this.dividerNetwork1 = dividerNetwork1;
        this.dividerNetwork2 = dividerNetwork2;
        this.etCustomIp = etCustomIp;
        this.gaugeRiskScore = gaugeRiskScore;
        this.groupBlacklists = groupBlacklists;
        this.groupDcProxy = groupDcProxy;
        this.groupProxyTypes = groupProxyTypes;
        this.iconIpCircle = iconIpCircle;
        this.ivIpLocation = ivIpLocation;
        this.layoutIpDisplay = layoutIpDisplay;
        this.layoutIpEdit = layoutIpEdit;
        this.layoutRiskLoading = layoutRiskLoading;
        this.sheetRootContainer = sheetRootContainer;
        this.switchHideIp = switchHideIp;
        this.tvAsn = tvAsn;
        this.tvBasicDisclaimer = tvBasicDisclaimer;
        this.tvBasicLocation = tvBasicLocation;
        this.tvFraudScoreMax = tvFraudScoreMax;
        this.tvFraudScoreValue = tvFraudScoreValue;
        this.tvGaugeHigh = tvGaugeHigh;
        this.tvGaugeLow = tvGaugeLow;
        this.tvHitTag = tvHitTag;
        this.tvIpAddress = tvIpAddress;
        this.tvLabelAsn = tvLabelAsn;
        this.tvLabelBasicLocation = tvLabelBasicLocation;
        this.tvLabelCarrier = tvLabelCarrier;
        this.tvLabelCountryRegion = tvLabelCountryRegion;
        this.tvLabelFraudScore = tvLabelFraudScore;
        this.tvLabelHideIp = tvLabelHideIp;
        this.tvLabelHitTag = tvLabelHitTag;
        this.tvLabelIpAddress = tvLabelIpAddress;
        this.tvLabelLevel = tvLabelLevel;
        this.tvLabelOrg = tvLabelOrg;
        this.tvLabelOrgAsn = tvLabelOrgAsn;
        this.tvLabelProvinceCity = tvLabelProvinceCity;
        this.tvLabelSource = tvLabelSource;
        this.tvLabelType = tvLabelType;
        this.tvLevel = tvLevel;
        this.tvOrg = tvOrg;
        this.tvRiskBadge = tvRiskBadge;
        this.tvRiskCity = tvRiskCity;
        this.tvRiskCountry = tvRiskCountry;
        this.tvRiskError = tvRiskError;
        this.tvRiskIsp = tvRiskIsp;
        this.tvRiskLoading = tvRiskLoading;
        this.tvRiskOrgAsn = tvRiskOrgAsn;
        this.tvRiskSource = tvRiskSource;
        this.tvSectionBlacklists = tvSectionBlacklists;
        this.tvSectionDcProxy = tvSectionDcProxy;
        this.tvSectionProxyTypes = tvSectionProxyTypes;
        this.tvSource = tvSource;
        this.tvTitle = tvTitle;
        this.tvType = tvType;
        this.viewHandle = viewHandle;
    }

    /**
     * Returns the same NestedScrollView on every call. This is the view a caller attaches or
     * passes to setContentView, and every field refers to a view inside it.
     */
    @Override // androidx.viewbinding.ViewBinding
    public NestedScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent and false, so the layout is inflated with no parent. Because of the
     * false, the three-argument overload never reaches parent.addView, and the null parent causes
     * no failure.
     */
    public static LayoutLandingIpDetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates and binds in one step. When attachToParent is true, parent must be non-null, since
     * the code calls parent.addView on it directly. When it is false, parent may be null and the
     * root is returned unattached.
     */
    public static LayoutLandingIpDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so inflate returns the new layout root itself rather than
        // parent. When parent is given, LayoutInflater still uses it to build layout params for
        // the root, so the root keeps the sizes from its XML when it is added next.
        View root = inflater.inflate(R.layout.layout_landing_ip_details, parent, false);
        // The root is added by hand after inflation instead of by passing attachToParent to
        // inflate. That keeps root pointing at the inflated view, not at parent, and the binding
        // needs the inflated view to hold its fields.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binds after any attaching, so a failed lookup throws with the root already added to
        // parent. A caller that catches the exception must remove the root itself if it does not
        // want it kept there.
        return bind(root);
    }

    /**
     * Works on a root that is already inflated, such as one passed to a RecyclerView holder or a
     * Fragment's view. It looks up all 76 required ids in alphabetical order through nested null
     * checks, and each level runs only if the level above found its view. When every view is
     * present, it builds the binding in the innermost block. If any is absent, control falls out
     * of the nest to the throw at the end.
     */
    public static LayoutLandingIpDetailsBinding bind(View rootView) {
        // id always holds the id being looked up now, and it changes just before each lookup. When
        // a lookup fails, it still holds the failed id for the exception message. Example: if
        // tv_asn is missing, the last assignment before the fall-through is R.id.tv_asn, so the
        // message ends in id/tv_asn.
        int id = R.id.btn_basic_refresh;
        // Each step calls _UtilKt.findChildViewById with the id and rootView, casts the result to
        // the field's type, then checks it for null. A null result counts as the view being
        // absent. A non-null view of the wrong class throws ClassCastException at the cast
        // instead.
        TextView btnBasicRefresh = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_basic_refresh);
        // The nesting makes the checks short-circuit: the first null stops the chain and no later
        // id is looked up. If card_other and tv_title are both missing, only card_other is
        // reported. The second one shows up only after the first is fixed.
        if (btnBasicRefresh != null) {
            id = R.id.btn_cancel_edit_ip;
            ImageView btnCancelEditIp = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_cancel_edit_ip);
            if (btnCancelEditIp != null) {
                id = R.id.btn_confirm_ip;
                ImageView btnConfirmIp = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_confirm_ip);
                if (btnConfirmIp != null) {
                    id = R.id.btn_edit_ip;
                    ImageView btnEditIp = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_edit_ip);
                    if (btnEditIp != null) {
                        id = R.id.btn_fraud_info;
                        ImageView btnFraudInfo = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_fraud_info);
                        if (btnFraudInfo != null) {
                            id = R.id.btn_reset_ip;
                            ImageView btnResetIp = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_reset_ip);
                            if (btnResetIp != null) {
                                id = R.id.btn_risk_refresh;
                                TextView btnRiskRefresh = (TextView) ViewBindings.findChildViewById(rootView, R.id.btn_risk_refresh);
                                if (btnRiskRefresh != null) {
                                    id = R.id.btn_risk_retry;
                                    // The cast to MaterialButton is the strictest of the button
                                    // lookups. A TextView or ImageView under R.id.btn_risk_retry
                                    // would pass the null check but fail here with
                                    // ClassCastException.
                                    MaterialButton btnRiskRetry = (MaterialButton) ViewBindings.findChildViewById(rootView, R.id.btn_risk_retry);
                                    if (btnRiskRetry != null) {
                                        id = R.id.btn_toggle_mode;
                                        ImageView btnToggleMode = (ImageView) ViewBindings.findChildViewById(rootView, R.id.btn_toggle_mode);
                                        if (btnToggleMode != null) {
                                            id = R.id.card_basic_info;
                                            MaterialCardView cardBasicInfo = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_basic_info);
                                            if (cardBasicInfo != null) {
                                                id = R.id.card_fraud_score;
                                                MaterialCardView cardFraudScore = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_fraud_score);
                                                if (cardFraudScore != null) {
                                                    id = R.id.card_geo_operator;
                                                    MaterialCardView cardGeoOperator = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_geo_operator);
                                                    if (cardGeoOperator != null) {
                                                        id = R.id.card_ip_header;
                                                        MaterialCardView cardIpHeader = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_ip_header);
                                                        if (cardIpHeader != null) {
                                                            id = R.id.card_network;
                                                            MaterialCardView cardNetwork = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_network);
                                                            if (cardNetwork != null) {
                                                                id = R.id.card_other;
                                                                MaterialCardView cardOther = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_other);
                                                                if (cardOther != null) {
                                                                    id = R.id.card_risk_checks;
                                                                    MaterialCardView cardRiskChecks = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_risk_checks);
                                                                    if (cardRiskChecks != null) {
                                                                        id = R.id.card_risk_error;
                                                                        MaterialCardView cardRiskError = (MaterialCardView) ViewBindings.findChildViewById(rootView, R.id.card_risk_error);
                                                                        if (cardRiskError != null) {
                                                                            id = R.id.container_basic_mode;
                                                                            LinearLayout containerBasicMode = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container_basic_mode);
                                                                            if (containerBasicMode != null) {
                                                                                id = R.id.container_risk_mode;
                                                                                LinearLayout containerRiskMode = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.container_risk_mode);
                                                                                if (containerRiskMode != null) {
                                                                                    id = R.id.divider_basic_1;
                                                                                    // The divider lookups keep the result as View with
                                                                                    // no cast, so for these ids bind tests only whether
                                                                                    // the view exists, not what class it is.
                                                                                    View dividerBasic1 = ViewBindings.findChildViewById(rootView, R.id.divider_basic_1);
                                                                                    if (dividerBasic1 != null) {
                                                                                        id = R.id.divider_basic_2;
                                                                                        View dividerBasic2 = ViewBindings.findChildViewById(rootView, R.id.divider_basic_2);
                                                                                        if (dividerBasic2 != null) {
                                                                                            id = R.id.divider_basic_3;
                                                                                            View dividerBasic3 = ViewBindings.findChildViewById(rootView, R.id.divider_basic_3);
                                                                                            if (dividerBasic3 != null) {
                                                                                                id = R.id.divider_network_1;
                                                                                                View dividerNetwork1 = ViewBindings.findChildViewById(rootView, R.id.divider_network_1);
                                                                                                if (dividerNetwork1 != null) {
                                                                                                    id = R.id.divider_network_2;
                                                                                                    View dividerNetwork2 = ViewBindings.findChildViewById(rootView, R.id.divider_network_2);
                                                                                                    if (dividerNetwork2 != null) {
                                                                                                        id = R.id.et_custom_ip;
                                                                                                        // Casting to EditText accepts EditText or any
                                                                                                        // subclass. A plain TextView under R.id.et_custom_ip
                                                                                                        // would throw at this cast even though the view is
                                                                                                        // present.
                                                                                                        EditText etCustomIp = (EditText) ViewBindings.findChildViewById(rootView, R.id.et_custom_ip);
                                                                                                        if (etCustomIp != null) {
                                                                                                            id = R.id.gauge_risk_score;
                                                                                                            // The cast needs the project's RiskScoreGaugeView.
                                                                                                            // Replacing that widget in the layout with a
                                                                                                            // different gauge class breaks binding at this step,
                                                                                                            // before any later view is checked.
                                                                                                            RiskScoreGaugeView gaugeRiskScore = (RiskScoreGaugeView) ViewBindings.findChildViewById(rootView, R.id.gauge_risk_score);
                                                                                                            if (gaugeRiskScore != null) {
                                                                                                                id = R.id.group_blacklists;
                                                                                                                // The three ChipGroup lookups sit together because
                                                                                                                // group_ sorts between gauge_ and icon_ in the
                                                                                                                // alphabetical order bind uses.
                                                                                                                ChipGroup groupBlacklists = (ChipGroup) ViewBindings.findChildViewById(rootView, R.id.group_blacklists);
                                                                                                                if (groupBlacklists != null) {
                                                                                                                    id = R.id.group_dc_proxy;
                                                                                                                    ChipGroup groupDcProxy = (ChipGroup) ViewBindings.findChildViewById(rootView, R.id.group_dc_proxy);
                                                                                                                    if (groupDcProxy != null) {
                                                                                                                        id = R.id.group_proxy_types;
                                                                                                                        ChipGroup groupProxyTypes = (ChipGroup) ViewBindings.findChildViewById(rootView, R.id.group_proxy_types);
                                                                                                                        if (groupProxyTypes != null) {
                                                                                                                            id = R.id.icon_ip_circle;
                                                                                                                            FrameLayout iconIpCircle = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.icon_ip_circle);
                                                                                                                            if (iconIpCircle != null) {
                                                                                                                                id = R.id.iv_ip_location;
                                                                                                                                ImageView ivIpLocation = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_ip_location);
                                                                                                                                if (ivIpLocation != null) {
                                                                                                                                    id = R.id.layout_ip_display;
                                                                                                                                    LinearLayout layoutIpDisplay = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_ip_display);
                                                                                                                                    if (layoutIpDisplay != null) {
                                                                                                                                        id = R.id.layout_ip_edit;
                                                                                                                                        LinearLayout layoutIpEdit = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_ip_edit);
                                                                                                                                        if (layoutIpEdit != null) {
                                                                                                                                            id = R.id.layout_risk_loading;
                                                                                                                                            LinearLayout layoutRiskLoading = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.layout_risk_loading);
                                                                                                                                            if (layoutRiskLoading != null) {
                                                                                                                                                id = R.id.sheet_root_container;
                                                                                                                                                // sheet_root_container is looked up as a child under
                                                                                                                                                // rootView like any other id, so the root itself is
                                                                                                                                                // never expected to carry it. If the layout gave
                                                                                                                                                // that id to the root, whether this lookup would
                                                                                                                                                // find it depends on the helper, so keeping the id
                                                                                                                                                // on a child is the case shown here.
                                                                                                                                                LinearLayout sheetRootContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.sheet_root_container);
                                                                                                                                                if (sheetRootContainer != null) {
                                                                                                                                                    id = R.id.switch_hide_ip;
                                                                                                                                                    // The SwitchMaterial cast needs that class exactly
                                                                                                                                                    // or a subclass. This lookup comes just before the
                                                                                                                                                    // long run of tv_ TextView lookups.
                                                                                                                                                    SwitchMaterial switchHideIp = (SwitchMaterial) ViewBindings.findChildViewById(rootView, R.id.switch_hide_ip);
                                                                                                                                                    if (switchHideIp != null) {
                                                                                                                                                        id = R.id.tv_asn;
                                                                                                                                                        // This starts the run of tv_ lookups, each cast to
                                                                                                                                                        // TextView. Widgets that extend TextView, such as
                                                                                                                                                        // buttons or edit fields, would also pass these
                                                                                                                                                        // casts, so only a non-TextView view under one of
                                                                                                                                                        // these ids fails here.
                                                                                                                                                        TextView tvAsn = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_asn);
                                                                                                                                                        if (tvAsn != null) {
                                                                                                                                                            id = R.id.tv_basic_disclaimer;
                                                                                                                                                            TextView tvBasicDisclaimer = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_basic_disclaimer);
                                                                                                                                                            if (tvBasicDisclaimer != null) {
                                                                                                                                                                id = R.id.tv_basic_location;
                                                                                                                                                                TextView tvBasicLocation = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_basic_location);
                                                                                                                                                                if (tvBasicLocation != null) {
                                                                                                                                                                    id = R.id.tv_fraud_score_max;
                                                                                                                                                                    TextView tvFraudScoreMax = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_fraud_score_max);
                                                                                                                                                                    if (tvFraudScoreMax != null) {
                                                                                                                                                                        id = R.id.tv_fraud_score_value;
                                                                                                                                                                        TextView tvFraudScoreValue = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_fraud_score_value);
                                                                                                                                                                        if (tvFraudScoreValue != null) {
                                                                                                                                                                            id = R.id.tv_gauge_high;
                                                                                                                                                                            TextView tvGaugeHigh = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_gauge_high);
                                                                                                                                                                            if (tvGaugeHigh != null) {
                                                                                                                                                                                id = R.id.tv_gauge_low;
                                                                                                                                                                                TextView tvGaugeLow = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_gauge_low);
                                                                                                                                                                                if (tvGaugeLow != null) {
                                                                                                                                                                                    id = R.id.tv_hit_tag;
                                                                                                                                                                                    TextView tvHitTag = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_hit_tag);
                                                                                                                                                                                    if (tvHitTag != null) {
                                                                                                                                                                                        id = R.id.tv_ip_address;
                                                                                                                                                                                        TextView tvIpAddress = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_ip_address);
                                                                                                                                                                                        if (tvIpAddress != null) {
                                                                                                                                                                                            id = R.id.tv_label_asn;
                                                                                                                                                                                            TextView tvLabelAsn = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_asn);
                                                                                                                                                                                            if (tvLabelAsn != null) {
                                                                                                                                                                                                id = R.id.tv_label_basic_location;
                                                                                                                                                                                                TextView tvLabelBasicLocation = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_basic_location);
                                                                                                                                                                                                if (tvLabelBasicLocation != null) {
                                                                                                                                                                                                    id = R.id.tv_label_carrier;
                                                                                                                                                                                                    TextView tvLabelCarrier = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_carrier);
                                                                                                                                                                                                    if (tvLabelCarrier != null) {
                                                                                                                                                                                                        id = R.id.tv_label_country_region;
                                                                                                                                                                                                        TextView tvLabelCountryRegion = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_country_region);
                                                                                                                                                                                                        if (tvLabelCountryRegion != null) {
                                                                                                                                                                                                            id = R.id.tv_label_fraud_score;
                                                                                                                                                                                                            TextView tvLabelFraudScore = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_fraud_score);
                                                                                                                                                                                                            if (tvLabelFraudScore != null) {
                                                                                                                                                                                                                id = R.id.tv_label_hide_ip;
                                                                                                                                                                                                                TextView tvLabelHideIp = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_hide_ip);
                                                                                                                                                                                                                if (tvLabelHideIp != null) {
                                                                                                                                                                                                                    id = R.id.tv_label_hit_tag;
                                                                                                                                                                                                                    TextView tvLabelHitTag = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_hit_tag);
                                                                                                                                                                                                                    if (tvLabelHitTag != null) {
                                                                                                                                                                                                                        id = R.id.tv_label_ip_address;
                                                                                                                                                                                                                        TextView tvLabelIpAddress = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_ip_address);
                                                                                                                                                                                                                        if (tvLabelIpAddress != null) {
                                                                                                                                                                                                                            id = R.id.tv_label_level;
                                                                                                                                                                                                                            TextView tvLabelLevel = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_level);
                                                                                                                                                                                                                            if (tvLabelLevel != null) {
                                                                                                                                                                                                                                id = R.id.tv_label_org;
                                                                                                                                                                                                                                TextView tvLabelOrg = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_org);
                                                                                                                                                                                                                                if (tvLabelOrg != null) {
                                                                                                                                                                                                                                    id = R.id.tv_label_org_asn;
                                                                                                                                                                                                                                    TextView tvLabelOrgAsn = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_org_asn);
                                                                                                                                                                                                                                    if (tvLabelOrgAsn != null) {
                                                                                                                                                                                                                                        id = R.id.tv_label_province_city;
                                                                                                                                                                                                                                        TextView tvLabelProvinceCity = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_province_city);
                                                                                                                                                                                                                                        if (tvLabelProvinceCity != null) {
                                                                                                                                                                                                                                            id = R.id.tv_label_source;
                                                                                                                                                                                                                                            TextView tvLabelSource = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_source);
                                                                                                                                                                                                                                            if (tvLabelSource != null) {
                                                                                                                                                                                                                                                id = R.id.tv_label_type;
                                                                                                                                                                                                                                                TextView tvLabelType = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_label_type);
                                                                                                                                                                                                                                                if (tvLabelType != null) {
                                                                                                                                                                                                                                                    id = R.id.tv_level;
                                                                                                                                                                                                                                                    TextView tvLevel = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_level);
                                                                                                                                                                                                                                                    if (tvLevel != null) {
                                                                                                                                                                                                                                                        id = R.id.tv_org;
                                                                                                                                                                                                                                                        TextView tvOrg = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_org);
                                                                                                                                                                                                                                                        if (tvOrg != null) {
                                                                                                                                                                                                                                                            id = R.id.tv_risk_badge;
                                                                                                                                                                                                                                                            TextView tvRiskBadge = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_badge);
                                                                                                                                                                                                                                                            if (tvRiskBadge != null) {
                                                                                                                                                                                                                                                                id = R.id.tv_risk_city;
                                                                                                                                                                                                                                                                TextView tvRiskCity = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_city);
                                                                                                                                                                                                                                                                if (tvRiskCity != null) {
                                                                                                                                                                                                                                                                    id = R.id.tv_risk_country;
                                                                                                                                                                                                                                                                    TextView tvRiskCountry = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_country);
                                                                                                                                                                                                                                                                    if (tvRiskCountry != null) {
                                                                                                                                                                                                                                                                        id = R.id.tv_risk_error;
                                                                                                                                                                                                                                                                        TextView tvRiskError = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_error);
                                                                                                                                                                                                                                                                        if (tvRiskError != null) {
                                                                                                                                                                                                                                                                            id = R.id.tv_risk_isp;
                                                                                                                                                                                                                                                                            TextView tvRiskIsp = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_isp);
                                                                                                                                                                                                                                                                            if (tvRiskIsp != null) {
                                                                                                                                                                                                                                                                                id = R.id.tv_risk_loading;
                                                                                                                                                                                                                                                                                TextView tvRiskLoading = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_loading);
                                                                                                                                                                                                                                                                                if (tvRiskLoading != null) {
                                                                                                                                                                                                                                                                                    id = R.id.tv_risk_org_asn;
                                                                                                                                                                                                                                                                                    TextView tvRiskOrgAsn = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_org_asn);
                                                                                                                                                                                                                                                                                    if (tvRiskOrgAsn != null) {
                                                                                                                                                                                                                                                                                        id = R.id.tv_risk_source;
                                                                                                                                                                                                                                                                                        TextView tvRiskSource = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_risk_source);
                                                                                                                                                                                                                                                                                        if (tvRiskSource != null) {
                                                                                                                                                                                                                                                                                            id = R.id.tv_section_blacklists;
                                                                                                                                                                                                                                                                                            TextView tvSectionBlacklists = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_section_blacklists);
                                                                                                                                                                                                                                                                                            if (tvSectionBlacklists != null) {
                                                                                                                                                                                                                                                                                                id = R.id.tv_section_dc_proxy;
                                                                                                                                                                                                                                                                                                TextView tvSectionDcProxy = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_section_dc_proxy);
                                                                                                                                                                                                                                                                                                if (tvSectionDcProxy != null) {
                                                                                                                                                                                                                                                                                                    id = R.id.tv_section_proxy_types;
                                                                                                                                                                                                                                                                                                    TextView tvSectionProxyTypes = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_section_proxy_types);
                                                                                                                                                                                                                                                                                                    if (tvSectionProxyTypes != null) {
                                                                                                                                                                                                                                                                                                        id = R.id.tv_source;
                                                                                                                                                                                                                                                                                                        TextView tvSource = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_source);
                                                                                                                                                                                                                                                                                                        if (tvSource != null) {
                                                                                                                                                                                                                                                                                                            id = R.id.tv_title;
                                                                                                                                                                                                                                                                                                            TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_title);
                                                                                                                                                                                                                                                                                                            if (tvTitle != null) {
                                                                                                                                                                                                                                                                                                                id = R.id.tv_type;
                                                                                                                                                                                                                                                                                                                TextView tvType = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_type);
                                                                                                                                                                                                                                                                                                                if (tvType != null) {
                                                                                                                                                                                                                                                                                                                    // This is the 76th and last required id. Reaching
                                                                                                                                                                                                                                                                                                                    // this assignment means all 75 earlier views were
                                                                                                                                                                                                                                                                                                                    // found and passed their casts.
                                                                                                                                                                                                                                                                                                                    id = R.id.view_handle;
                                                                                                                                                                                                                                                                                                                    // Stored as plain View without a cast, so the last
                                                                                                                                                                                                                                                                                                                    // check is only for presence. If it succeeds,
                                                                                                                                                                                                                                                                                                                    // nothing more can fail except the cast of the root
                                                                                                                                                                                                                                                                                                                    // on the next line.
                                                                                                                                                                                                                                                                                                                    View viewHandle = ViewBindings.findChildViewById(rootView, R.id.view_handle);
                                                                                                                                                                                                                                                                                                                    if (viewHandle != null) {
                                                                                                                                                                                                                                                                                                                        // Only here is rootView cast to NestedScrollView. A
                                                                                                                                                                                                                                                                                                                        // root of another class, even one holding every
                                                                                                                                                                                                                                                                                                                        // required child, passes all 76 lookups and then
                                                                                                                                                                                                                                                                                                                        // throws ClassCastException. The argument order must
                                                                                                                                                                                                                                                                                                                        // match the constructor's parameter list exactly,
                                                                                                                                                                                                                                                                                                                        // because many neighbouring arguments share a type.
                                                                                                                                                                                                                                                                                                                        return new LayoutLandingIpDetailsBinding((NestedScrollView) rootView, btnBasicRefresh, btnCancelEditIp, btnConfirmIp, btnEditIp, btnFraudInfo, btnResetIp, btnRiskRefresh, btnRiskRetry, btnToggleMode, cardBasicInfo, cardFraudScore, cardGeoOperator, cardIpHeader, cardNetwork, cardOther, cardRiskChecks, cardRiskError, containerBasicMode, containerRiskMode, dividerBasic1, dividerBasic2, dividerBasic3, dividerNetwork1, dividerNetwork2, etCustomIp, gaugeRiskScore, groupBlacklists, groupDcProxy, groupProxyTypes, iconIpCircle, ivIpLocation, layoutIpDisplay, layoutIpEdit, layoutRiskLoading, sheetRootContainer, switchHideIp, tvAsn, tvBasicDisclaimer, tvBasicLocation, tvFraudScoreMax, tvFraudScoreValue, tvGaugeHigh, tvGaugeLow, tvHitTag, tvIpAddress, tvLabelAsn, tvLabelBasicLocation, tvLabelCarrier, tvLabelCountryRegion, tvLabelFraudScore, tvLabelHideIp, tvLabelHitTag, tvLabelIpAddress, tvLabelLevel, tvLabelOrg, tvLabelOrgAsn, tvLabelProvinceCity, tvLabelSource, tvLabelType, tvLevel, tvOrg, tvRiskBadge, tvRiskCity, tvRiskCountry, tvRiskError, tvRiskIsp, tvRiskLoading, tvRiskOrgAsn, tvRiskSource, tvSectionBlacklists, tvSectionDcProxy, tvSectionProxyTypes, tvSource, tvTitle, tvType, viewHandle);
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
        // Reached only when some lookup returned null, with id holding that failed id.
        // getResourceName gives the full resource name, in the usual package:id/name form, for
        // example ending in id/tv_asn, so the message names the XML id rather than a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException, not a checked exception, so callers of bind and inflate need not
        // declare or catch it. The message joins a fixed prefix to the resource name, for example
        // "Missing required view with ID: " followed by a name ending in id/card_other.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
