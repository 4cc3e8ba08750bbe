/*
 * Holds the views of the activity_lan_sharing layout, all found in one pass. inflate creates the
 * view tree and passes its root to bind. bind looks up 34 child views in a fixed order and stops
 * at the first one that is absent. It then either builds the binding through the private
 * constructor or throws a NullPointerException naming that ID. All view fields are final and set
 * exactly once, so a caller holding a binding can read any field without a null check.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.nekohasekai.sagernet.R;

public final class ActivityLanSharingBinding implements ViewBinding {

    /**
     * Kept private and reached only through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarLayout appbar;
    @NonNull
    public final TextView badgeDevicesCount;
    @NonNull
    public final TextView badgeHotspotStatus;
    @NonNull
    public final TextView badgeServiceStatus;
    @NonNull
    public final TextView badgeWifiStatus;
    /**
     * Although its ID starts with btn, this view is held as a TextView. Only TextView members are
     * reachable through this field without a further cast.
     */
    @NonNull
    public final TextView btnAuthAction;
    @NonNull
    public final MaterialButton btnCopyHotspotIp;
    @NonNull
    public final MaterialButton btnCopyHotspotPort;
    @NonNull
    public final MaterialButton btnCopyWifiIp;
    @NonNull
    public final MaterialButton btnCopyWifiPort;
    /**
     * Held as an ImageView, so the layout must declare an ImageView or a subclass at this ID, or
     * bind throws ClassCastException.
     */
    @NonNull
    public final ImageView btnRefreshDevices;
    @NonNull
    public final MaterialCardView cardDevicesContainer;
    @NonNull
    public final MaterialCardView cardTutorialShortcut;
    @NonNull
    public final FrameLayout iconCircleContainer;
    @NonNull
    public final ImageView imgHeroStatus;
    /**
     * layoutDevicesList and layoutNoDevices are both looked up unconditionally, so the layout must
     * contain both for bind to succeed.
     */
    @NonNull
    public final LinearLayout layoutDevicesList;
    @NonNull
    public final LinearLayout layoutNoDevices;
    @NonNull
    public final LinearLayout rowAuth;
    @NonNull
    public final LinearLayout rowHotspotIp;
    @NonNull
    public final LinearLayout rowSwitchLanSharing;
    @NonNull
    public final LinearLayout rowWifiIp;
    @NonNull
    public final SwitchMaterial switchLanSharing;
    @NonNull
    public final TextView textAuthStatus;
    @NonNull
    public final TextView textHeroSubtitle;
    @NonNull
    public final TextView textHeroTitle;
    @NonNull
    public final TextView textHotspotDesc;
    @NonNull
    public final TextView textHotspotIp;
    @NonNull
    public final TextView textHotspotPort;
    @NonNull
    public final TextView textNoDevicesHint;
    @NonNull
    public final TextView textNoDevicesTitle;
    @NonNull
    public final TextView textWifiDesc;
    @NonNull
    public final TextView textWifiIp;
    @NonNull
    public final TextView textWifiPort;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * bind passes arguments in the same alphabetical order as the field names. Many parameters
     * share the TextView or LinearLayout type, so two same-typed arguments in swapped positions
     * would still compile and would store each view in the other's field.
     */
    private ActivityLanSharingBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appbar, @NonNull TextView badgeDevicesCount, @NonNull TextView badgeHotspotStatus,
            @NonNull TextView badgeServiceStatus, @NonNull TextView badgeWifiStatus, @NonNull TextView btnAuthAction, @NonNull MaterialButton btnCopyHotspotIp,
            @NonNull MaterialButton btnCopyHotspotPort, @NonNull MaterialButton btnCopyWifiIp, @NonNull MaterialButton btnCopyWifiPort, @NonNull ImageView btnRefreshDevices,
            @NonNull MaterialCardView cardDevicesContainer, @NonNull MaterialCardView cardTutorialShortcut, @NonNull FrameLayout iconCircleContainer,
            @NonNull ImageView imgHeroStatus, @NonNull LinearLayout layoutDevicesList, @NonNull LinearLayout layoutNoDevices, @NonNull LinearLayout rowAuth,
            @NonNull LinearLayout rowHotspotIp, @NonNull LinearLayout rowSwitchLanSharing, @NonNull LinearLayout rowWifiIp, @NonNull SwitchMaterial switchLanSharing,
            @NonNull TextView textAuthStatus, @NonNull TextView textHeroSubtitle, @NonNull TextView textHeroTitle, @NonNull TextView textHotspotDesc,
            @NonNull TextView textHotspotIp, @NonNull TextView textHotspotPort, @NonNull TextView textNoDevicesHint, @NonNull TextView textNoDevicesTitle,
            @NonNull TextView textWifiDesc, @NonNull TextView textWifiIp, @NonNull TextView textWifiPort, @NonNull MaterialToolbar toolbar) {
        // The root is stored separately from the public fields and is never itself one of the 34
        // looked-up views.
        this.rootView = rootView;
        this.appbar = appbar;
        this.badgeDevicesCount = badgeDevicesCount;
        this.badgeHotspotStatus = badgeHotspotStatus;
        this.badgeServiceStatus = badgeServiceStatus;
        this.badgeWifiStatus = badgeWifiStatus;
        this.btnAuthAction = btnAuthAction;
        this.btnCopyHotspotIp = btnCopyHotspotIp;
        this.btnCopyHotspotPort = btnCopyHotspotPort;
        this.btnCopyWifiIp = btnCopyWifiIp;
        this.btnCopyWifiPort = btnCopyWifiPort;
        this.btnRefreshDevices = btnRefreshDevices;
        this.cardDevicesContainer = cardDevicesContainer;
        this.cardTutorialShortcut = cardTutorialShortcut;
        this.iconCircleContainer = iconCircleContainer;
        this.imgHeroStatus = imgHeroStatus;
        this.layoutDevicesList = layoutDevicesList;
        this.layoutNoDevices = layoutNoDevices;
        this.rowAuth = rowAuth;
        this.rowHotspotIp = rowHotspotIp;
        this.rowSwitchLanSharing = rowSwitchLanSharing;
        this.rowWifiIp = rowWifiIp;
        this.switchLanSharing = switchLanSharing;
        this.textAuthStatus = textAuthStatus;
        this.textHeroSubtitle = textHeroSubtitle;
        this.textHeroTitle = textHeroTitle;
        this.textHotspotDesc = textHotspotDesc;
        this.textHotspotIp = textHotspotIp;
        this.textHotspotPort = textHotspotPort;
        this.textNoDevicesHint = textNoDevicesHint;
        this.textNoDevicesTitle = textNoDevicesTitle;
        this.textWifiDesc = textWifiDesc;
        this.textWifiIp = textWifiIp;
        this.textWifiPort = textWifiPort;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLanSharingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating always happens with attach set to false; the optional attach is a plain addView
     * afterwards, so the root returned by inflate is always the layout's own top view, which bind
     * expects.
     */
    @NonNull
    public static ActivityLanSharingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent here, even when not attaching, lets the inflater derive layout params for
        // the root from it.
        View root = inflater.inflate(R.layout.activity_lan_sharing, parent, false);
        if (attachToParent) {
            // This requires a non-null parent whenever attachToParent is true, since it is
            // dereferenced with no check.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLanSharingBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so the code after the block can still read the ID
        // that failed.
        int id;

        // Every break leaves this block, skipping the final return and reaching the throw with id
        // set to the lookup that just returned null. Only a full run through all 34 lookups
        // reaches the return.
        missing_id:
        {
            // findChildViewById walks the root's direct children and searches each subtree. It
            // never matches the root itself, and it returns null for a root that is not a
            // ViewGroup, so such a root fails here.
            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null)
                break missing_id;

            // Lookups follow alphabetical order of the ID names, so when several views are missing
            // only the first in that order is reported. For example, with badge_wifi_status and
            // toolbar both absent, the exception names badge_wifi_status and the toolbar lookup
            // never runs.
            id = R.id.badge_devices_count;
            TextView badgeDevicesCount = ViewBindings.findChildViewById(rootView, id);
            if (badgeDevicesCount == null)
                break missing_id;

            id = R.id.badge_hotspot_status;
            TextView badgeHotspotStatus = ViewBindings.findChildViewById(rootView, id);
            if (badgeHotspotStatus == null)
                break missing_id;

            id = R.id.badge_service_status;
            TextView badgeServiceStatus = ViewBindings.findChildViewById(rootView, id);
            if (badgeServiceStatus == null)
                break missing_id;

            id = R.id.badge_wifi_status;
            TextView badgeWifiStatus = ViewBindings.findChildViewById(rootView, id);
            if (badgeWifiStatus == null)
                break missing_id;

            id = R.id.btn_auth_action;
            // findChildViewById is generic, so the declared local type decides the cast at this
            // assignment. A view at btn_auth_action that is not a TextView throws
            // ClassCastException here, not the missing-ID NullPointerException.
            TextView btnAuthAction = ViewBindings.findChildViewById(rootView, id);
            if (btnAuthAction == null)
                break missing_id;

            id = R.id.btn_copy_hotspot_ip;
            // The four copy controls must each be a MaterialButton or subclass; a plain Button at
            // any of these IDs fails the cast.
            MaterialButton btnCopyHotspotIp = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyHotspotIp == null)
                break missing_id;

            id = R.id.btn_copy_hotspot_port;
            MaterialButton btnCopyHotspotPort = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyHotspotPort == null)
                break missing_id;

            id = R.id.btn_copy_wifi_ip;
            MaterialButton btnCopyWifiIp = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyWifiIp == null)
                break missing_id;

            id = R.id.btn_copy_wifi_port;
            MaterialButton btnCopyWifiPort = ViewBindings.findChildViewById(rootView, id);
            if (btnCopyWifiPort == null)
                break missing_id;

            id = R.id.btn_refresh_devices;
            ImageView btnRefreshDevices = ViewBindings.findChildViewById(rootView, id);
            if (btnRefreshDevices == null)
                break missing_id;

            // Both cards are required; a layout variant lacking either one makes bind throw even
            // though the other views exist.
            id = R.id.card_devices_container;
            MaterialCardView cardDevicesContainer = ViewBindings.findChildViewById(rootView, id);
            if (cardDevicesContainer == null)
                break missing_id;

            id = R.id.card_tutorial_shortcut;
            MaterialCardView cardTutorialShortcut = ViewBindings.findChildViewById(rootView, id);
            if (cardTutorialShortcut == null)
                break missing_id;

            // iconCircleContainer must be a FrameLayout or subclass; a different ViewGroup at this
            // ID fails the cast rather than the null check.
            id = R.id.icon_circle_container;
            FrameLayout iconCircleContainer = ViewBindings.findChildViewById(rootView, id);
            if (iconCircleContainer == null)
                break missing_id;

            id = R.id.img_hero_status;
            ImageView imgHeroStatus = ViewBindings.findChildViewById(rootView, id);
            if (imgHeroStatus == null)
                break missing_id;

            // If the same ID appears more than once, the first match in child order is the one
            // bound.
            id = R.id.layout_devices_list;
            LinearLayout layoutDevicesList = ViewBindings.findChildViewById(rootView, id);
            if (layoutDevicesList == null)
                break missing_id;

            id = R.id.layout_no_devices;
            LinearLayout layoutNoDevices = ViewBindings.findChildViewById(rootView, id);
            if (layoutNoDevices == null)
                break missing_id;

            id = R.id.row_auth;
            LinearLayout rowAuth = ViewBindings.findChildViewById(rootView, id);
            if (rowAuth == null)
                break missing_id;

            id = R.id.row_hotspot_ip;
            LinearLayout rowHotspotIp = ViewBindings.findChildViewById(rootView, id);
            if (rowHotspotIp == null)
                break missing_id;

            id = R.id.row_switch_lan_sharing;
            LinearLayout rowSwitchLanSharing = ViewBindings.findChildViewById(rootView, id);
            if (rowSwitchLanSharing == null)
                break missing_id;

            id = R.id.row_wifi_ip;
            LinearLayout rowWifiIp = ViewBindings.findChildViewById(rootView, id);
            if (rowWifiIp == null)
                break missing_id;

            id = R.id.switch_lan_sharing;
            // The switch must be a SwitchMaterial or subclass; a framework Switch at this ID
            // throws ClassCastException.
            SwitchMaterial switchLanSharing = ViewBindings.findChildViewById(rootView, id);
            if (switchLanSharing == null)
                break missing_id;

            id = R.id.text_auth_status;
            TextView textAuthStatus = ViewBindings.findChildViewById(rootView, id);
            if (textAuthStatus == null)
                break missing_id;

            id = R.id.text_hero_subtitle;
            TextView textHeroSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (textHeroSubtitle == null)
                break missing_id;

            id = R.id.text_hero_title;
            TextView textHeroTitle = ViewBindings.findChildViewById(rootView, id);
            if (textHeroTitle == null)
                break missing_id;

            id = R.id.text_hotspot_desc;
            TextView textHotspotDesc = ViewBindings.findChildViewById(rootView, id);
            if (textHotspotDesc == null)
                break missing_id;

            id = R.id.text_hotspot_ip;
            TextView textHotspotIp = ViewBindings.findChildViewById(rootView, id);
            if (textHotspotIp == null)
                break missing_id;

            id = R.id.text_hotspot_port;
            TextView textHotspotPort = ViewBindings.findChildViewById(rootView, id);
            if (textHotspotPort == null)
                break missing_id;

            id = R.id.text_no_devices_hint;
            TextView textNoDevicesHint = ViewBindings.findChildViewById(rootView, id);
            if (textNoDevicesHint == null)
                break missing_id;

            id = R.id.text_no_devices_title;
            TextView textNoDevicesTitle = ViewBindings.findChildViewById(rootView, id);
            if (textNoDevicesTitle == null)
                break missing_id;

            id = R.id.text_wifi_desc;
            TextView textWifiDesc = ViewBindings.findChildViewById(rootView, id);
            if (textWifiDesc == null)
                break missing_id;

            id = R.id.text_wifi_ip;
            TextView textWifiIp = ViewBindings.findChildViewById(rootView, id);
            if (textWifiIp == null)
                break missing_id;

            id = R.id.text_wifi_port;
            TextView textWifiPort = ViewBindings.findChildViewById(rootView, id);
            if (textWifiPort == null)
                break missing_id;

            // Last lookup; once it passes, all 34 views are known to be non-null and the
            // constructor can run.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null)
                break missing_id;

            // The root is cast to LinearLayout only here, after every lookup, so a root of another
            // type throws ClassCastException at this point instead of the missing-ID exception.
            return new ActivityLanSharingBinding((LinearLayout) rootView, appbar, badgeDevicesCount, badgeHotspotStatus, badgeServiceStatus, badgeWifiStatus, btnAuthAction,
                    btnCopyHotspotIp, btnCopyHotspotPort, btnCopyWifiIp, btnCopyWifiPort, btnRefreshDevices, cardDevicesContainer, cardTutorialShortcut, iconCircleContainer,
                    imgHeroStatus, layoutDevicesList, layoutNoDevices, rowAuth, rowHotspotIp, rowSwitchLanSharing, rowWifiIp, switchLanSharing, textAuthStatus, textHeroSubtitle,
                    textHeroTitle, textHotspotDesc, textHotspotIp, textHotspotPort, textNoDevicesHint, textNoDevicesTitle, textWifiDesc, textWifiIp, textWifiPort, toolbar);
        }

        // getResourceName turns the numeric ID into a package:type/entry string; for example, a
        // missing row_auth yields a name ending in id/row_auth. This call itself throws
        // Resources.NotFoundException if the ID is not a known resource.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
