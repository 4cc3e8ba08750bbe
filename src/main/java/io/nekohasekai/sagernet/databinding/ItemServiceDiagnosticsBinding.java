/*
 * Wraps one inflated service-diagnostics card and keeps a direct reference to each of its views,
 * so callers reach them through fields instead of searching the tree again. Either inflate
 * overload builds the tree from item_service_diagnostics and passes it to bind. bind resolves
 * every required id in a fixed order and either returns a fully filled instance or throws. All
 * fields are final and set once in the private constructor, so an instance never holds a null
 * view.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemServiceDiagnosticsBinding implements ViewBinding {
    /**
     * Private and reachable only through getRoot; it is the same object as cardServiceRoot.
     */
    private final MaterialCardView rootView;

    public final FrameLayout btnItemRefresh;

    /**
     * bind does not look this up by id: it casts the root view itself, so it always equals what
     * getRoot returns.
     */
    public final MaterialCardView cardServiceRoot;

    public final ImageView ivRefreshIcon;

    public final FrameLayout layoutIconContainer;

    public final LinearLayout layoutStatusBadge;

    public final ProgressBar pbBadgeTesting;

    public final ImageView serviceIcon;

    public final TextView tvServiceBadge;

    public final TextView tvServiceName;

    public final TextView tvServiceSub;

    public final View viewIconBg;

    public final View viewStatusDot;

    /**
     * Private so that instances come only from bind, which has already null-checked every
     * argument.
     */
    private ItemServiceDiagnosticsBinding(MaterialCardView rootView, FrameLayout btnItemRefresh,
            MaterialCardView cardServiceRoot, ImageView ivRefreshIcon,
            FrameLayout layoutIconContainer, LinearLayout layoutStatusBadge,
            ProgressBar pbBadgeTesting, ImageView serviceIcon, TextView tvServiceBadge,
            TextView tvServiceName, TextView tvServiceSub, View viewIconBg, View viewStatusDot) {
        this.rootView = rootView;
        this.btnItemRefresh = btnItemRefresh;
        this.cardServiceRoot = cardServiceRoot;
        this.ivRefreshIcon = ivRefreshIcon;
        this.layoutIconContainer = layoutIconContainer;
        this.layoutStatusBadge = layoutStatusBadge;
        this.pbBadgeTesting = pbBadgeTesting;
        this.serviceIcon = serviceIcon;
        this.tvServiceBadge = tvServiceBadge;
        this.tvServiceName = tvServiceName;
        this.tvServiceSub = tvServiceSub;
        this.viewIconBg = viewIconBg;
        this.viewStatusDot = viewStatusDot;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemServiceDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout params from, so the
        // root's layout attributes are not applied until a caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemServiceDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed even when attaching, so the inflater still uses parent to build layout
        // params while addView below does the attaching. A true attachToParent therefore needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_service_diagnostics, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemServiceDiagnosticsBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress; after a failed lookup it still names that view,
        // and the code after the labeled block reports it.
        int id;
        missingId: {
            id = R.id.btn_item_refresh;
            // A null from _UtilKt.findChildViewById breaks out of the missingId block, skipping
            // every later lookup and the return.
            FrameLayout btnItemRefresh = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (btnItemRefresh == null) {
                break missingId;
            }

            // The cast comes after the first lookup, so a root of the wrong type shows up as
            // ClassCastException only once btn_item_refresh has been found.
            MaterialCardView cardServiceRoot = (MaterialCardView) rootView;
            id = R.id.iv_refresh_icon;
            ImageView ivRefreshIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (ivRefreshIcon == null) {
                break missingId;
            }

            id = R.id.layout_icon_container;
            FrameLayout layoutIconContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutIconContainer == null) {
                break missingId;
            }

            id = R.id.layout_status_badge;
            LinearLayout layoutStatusBadge = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutStatusBadge == null) {
                break missingId;
            }

            id = R.id.pb_badge_testing;
            ProgressBar pbBadgeTesting = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (pbBadgeTesting == null) {
                break missingId;
            }

            id = R.id.service_icon;
            ImageView serviceIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (serviceIcon == null) {
                break missingId;
            }

            id = R.id.tv_service_badge;
            TextView tvServiceBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvServiceBadge == null) {
                break missingId;
            }

            id = R.id.tv_service_name;
            TextView tvServiceName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvServiceName == null) {
                break missingId;
            }

            id = R.id.tv_service_sub;
            TextView tvServiceSub = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvServiceSub == null) {
                break missingId;
            }

            id = R.id.view_icon_bg;
            // Kept as a plain View with no cast, so any widget type under this id is accepted.
            View viewIconBg = ViewBindings.findChildViewById(rootView, id);
            if (viewIconBg == null) {
                break missingId;
            }

            id = R.id.view_status_dot;
            View viewStatusDot = ViewBindings.findChildViewById(rootView, id);
            if (viewStatusDot == null) {
                break missingId;
            }

            // Reached only when all eleven child lookups returned non-null; the root is cast again
            // for the rootView parameter.
            return new ItemServiceDiagnosticsBinding((MaterialCardView) rootView, btnItemRefresh,
                    cardServiceRoot, ivRefreshIcon, layoutIconContainer, layoutStatusBadge,
                    pbBadgeTesting, serviceIcon, tvServiceBadge, tvServiceName, tvServiceSub,
                    viewIconBg, viewStatusDot);
        }
        // Example: if only iv_refresh_icon is missing, id still equals R.id.iv_refresh_icon here,
        // and the message ends with that id's full resource name in the package:id/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        // A missing view is thrown as NullPointerException rather than returned as null, so
        // callers never receive a partly bound instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
