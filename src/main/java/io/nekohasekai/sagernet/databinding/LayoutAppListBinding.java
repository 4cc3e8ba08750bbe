/*
 * Holds typed references to the app-list screen inflated from layout_app_list: toolbar, app bar,
 * search field and its layout, system-app chip, loading view, the list, and a placeholder. bind
 * looks up each id in order and throws on the first missing one. The placeholder is not stored as
 * a raw view: it is found first and wrapped in its own LayoutAppPlaceholderBinding before the
 * other lookups run. Each field is set once, and a returned instance has all of them filled.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.SmoothFastScrollRecyclerView;

import androidx.viewbinding.ViewBindings;

public final class LayoutAppListBinding implements ViewBinding {
    private final CoordinatorLayout rootView;

    /**
     * A nested binding rather than a view, so callers reach the placeholder's children through
     * this object.
     */
    public final LayoutAppPlaceholderBinding appPlaceholder;

    public final AppBarLayout appbar;

    /**
     * Cast in bind to the app's SmoothFastScrollRecyclerView, so the layout must use that class or
     * a subclass under list.
     */
    public final SmoothFastScrollRecyclerView list;

    public final LinearLayout loading;

    public final TextInputEditText search;

    public final LinearLayout searchLayout;

    public final Chip showSystemApps;

    public final MaterialToolbar toolbar;

    private LayoutAppListBinding(CoordinatorLayout rootView,
            LayoutAppPlaceholderBinding appPlaceholder, AppBarLayout appbar,
            SmoothFastScrollRecyclerView list, LinearLayout loading, TextInputEditText search,
            LinearLayout searchLayout, Chip showSystemApps, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appPlaceholder = appPlaceholder;
        this.appbar = appbar;
        this.list = list;
        this.loading = loading;
        this.search = search;
        this.searchLayout = searchLayout;
        this.showSystemApps = showSystemApps;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching; the caller places the returned
        // CoordinatorLayout.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAppListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.layout_app_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAppListBinding bind(@NonNull View rootView) {
        // Holds the id being sought, so the error path can name whichever view was missing.
        int id;
        missingId: {
            id = R.id.app_placeholder;
            // No cast here, because the view is handed on to LayoutAppPlaceholderBinding.bind.
            View appPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (appPlaceholder == null) {
                break missingId;
            }
            // Called before the appbar lookup, so anything this call throws comes out before the
            // later ids are checked.
            LayoutAppPlaceholderBinding binding_appPlaceholder = LayoutAppPlaceholderBinding.bind(appPlaceholder);

            id = R.id.appbar;
            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.list;
            // A view of another type under this id throws ClassCastException instead of the
            // missing-view exception.
            SmoothFastScrollRecyclerView list = (SmoothFastScrollRecyclerView) ViewBindings.findChildViewById(rootView,
                    id);
            if (list == null) {
                break missingId;
            }

            id = R.id.loading;
            LinearLayout loading = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.search;
            TextInputEditText search = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (search == null) {
                break missingId;
            }

            id = R.id.search_layout;
            LinearLayout searchLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (searchLayout == null) {
                break missingId;
            }

            id = R.id.show_system_apps;
            Chip showSystemApps = (Chip) ViewBindings.findChildViewById(rootView, id);
            if (showSystemApps == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast to CoordinatorLayout only here, after all eight lookups have
            // passed.
            return new LayoutAppListBinding((CoordinatorLayout) rootView, binding_appPlaceholder,
                    appbar, list, loading, search, searchLayout, showSystemApps, toolbar);
        }
        // Example: with show_system_apps absent, the block breaks at that check and id holds
        // R.id.show_system_apps, so its full resource name completes the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
