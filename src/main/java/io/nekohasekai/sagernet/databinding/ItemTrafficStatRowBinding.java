/*
 * Gives typed access to the views of one traffic-statistics row inflated from
 * item_traffic_stat_row: an icon, title, subtitle, two column values, a total, three bar views and
 * a bar track. Either inflate overload builds the tree and passes it to bind. bind resolves the
 * ten ids in the alphabetical order of the field names and stops at the first missing one with an
 * exception that names it. Instances cannot change after construction.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemTrafficStatRowBinding implements ViewBinding {
    /**
     * Not exposed as a public field; only getRoot returns it.
     */
    private final LinearLayout rootView;

    /**
     * The three bar fields are plain View, so bind places no widget-type requirement on them.
     */
    public final View statBarPrimary;

    public final View statBarRest;

    public final View statBarSecondary;

    /**
     * Cast to LinearLayout in bind, so the layout must use that class or a subclass under this id.
     */
    public final LinearLayout statBarTrack;

    public final TextView statCol1;

    public final TextView statCol2;

    public final ImageView statIcon;

    public final TextView statSubtitle;

    public final TextView statTitle;

    public final TextView statTotal;

    private ItemTrafficStatRowBinding(LinearLayout rootView, View statBarPrimary, View statBarRest,
            View statBarSecondary, LinearLayout statBarTrack, TextView statCol1,
            TextView statCol2, ImageView statIcon, TextView statSubtitle, TextView statTitle,
            TextView statTotal) {
        this.rootView = rootView;
        this.statBarPrimary = statBarPrimary;
        this.statBarRest = statBarRest;
        this.statBarSecondary = statBarSecondary;
        this.statBarTrack = statBarTrack;
        this.statCol1 = statCol1;
        this.statCol2 = statCol2;
        this.statIcon = statIcon;
        this.statSubtitle = statSubtitle;
        this.statTitle = statTitle;
        this.statTotal = statTotal;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTrafficStatRowBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the row comes back detached and without layout params derived
        // from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTrafficStatRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false here and calling addView afterwards keeps attaching in this method; with
        // attachToParent true, a null parent fails at addView.
        View root = inflater.inflate(R.layout.item_traffic_stat_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTrafficStatRowBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup being attempted, which is what the error path
        // reports.
        int id;
        missingId: {
            id = R.id.stat_bar_primary;
            // The bar lookups have no cast, only the null check that breaks out of the block.
            View statBarPrimary = ViewBindings.findChildViewById(rootView, id);
            if (statBarPrimary == null) {
                break missingId;
            }

            id = R.id.stat_bar_rest;
            View statBarRest = ViewBindings.findChildViewById(rootView, id);
            if (statBarRest == null) {
                break missingId;
            }

            id = R.id.stat_bar_secondary;
            View statBarSecondary = ViewBindings.findChildViewById(rootView, id);
            if (statBarSecondary == null) {
                break missingId;
            }

            id = R.id.stat_bar_track;
            // From here on each result is cast to its widget type. A view of another type under
            // the id throws ClassCastException instead of the missing-view exception.
            LinearLayout statBarTrack = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (statBarTrack == null) {
                break missingId;
            }

            id = R.id.stat_col1;
            TextView statCol1 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statCol1 == null) {
                break missingId;
            }

            id = R.id.stat_col2;
            TextView statCol2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statCol2 == null) {
                break missingId;
            }

            id = R.id.stat_icon;
            ImageView statIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (statIcon == null) {
                break missingId;
            }

            id = R.id.stat_subtitle;
            TextView statSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statSubtitle == null) {
                break missingId;
            }

            id = R.id.stat_title;
            TextView statTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statTitle == null) {
                break missingId;
            }

            id = R.id.stat_total;
            TextView statTotal = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (statTotal == null) {
                break missingId;
            }

            // The root is cast only here, after all ten lookups succeeded, so a wrong root type is
            // detected last.
            return new ItemTrafficStatRowBinding((LinearLayout) rootView, statBarPrimary,
                    statBarRest, statBarSecondary, statBarTrack, statCol1, statCol2, statIcon,
                    statSubtitle, statTitle, statTotal);
        }
        // Example: if stat_total is the only missing id, the first nine lookups pass and id ends
        // as R.id.stat_total, whose full resource name goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
