/*
 * Binds layout_webdav_settings, a CoordinatorLayout root holding a FrameLayout and a Toolbar, into
 * typed final fields. inflate builds the tree and passes it to bind. bind finds the FrameLayout
 * first, then the Toolbar, and throws naming the first missing id.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutWebdavSettingsBinding {
    private final CoordinatorLayout rootView;
    public final FrameLayout settings;
    /**
     * This is the androidx.appcompat Toolbar, not android.widget.Toolbar, so the layout must
     * declare the appcompat class or a subclass for the cast in bind to succeed.
     */
    public final Toolbar toolbar;

    private LayoutWebdavSettingsBinding(CoordinatorLayout coordinatorLayout, FrameLayout frameLayout, Toolbar toolbar) {
        this.rootView = coordinatorLayout;
        this.settings = frameLayout;
        this.toolbar = toolbar;
    }

    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static LayoutWebdavSettingsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * z true requires a non-null viewGroup; the root is added to it before bind checks for the two
     * children.
     */
    public static LayoutWebdavSettingsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_webdav_settings, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutWebdavSettingsBinding bind(View view) {
        // i holds the id of the current lookup, so a missing toolbar is reported as such rather
        // than as the settings container.
        int i = R.id.settings;
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, R.id.settings);
        if (frameLayout != null) {
            i = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
            if (toolbar != null) {
                // The root must be a CoordinatorLayout, otherwise this cast throws
                // ClassCastException after both children were found.
                return new LayoutWebdavSettingsBinding((CoordinatorLayout) view, frameLayout, toolbar);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
