/*
 * Holds typed references to the views of the group item card, so callers reach them without
 * repeated lookups. The static bind method takes a root that is already inflated and resolves nine
 * child views by id in a fixed order. It builds the holder only when every lookup returns a view.
 * inflate creates the root from R.layout.layout_group_item and then hands it to bind. The root
 * card is stored twice, as rootView and as content, because the layout's root is itself the
 * content card, and no field changes after construction.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutGroupItemBinding {
    /**
     * Same object as content; kept private and exposed through getRootView with its card type.
     */
    private final MaterialCardView rootView;
    public final MaterialCardView content;
    public final AppCompatImageView edit;
    public final TextView groupName;
    public final TextView groupStatus;
    public final TextView groupTraffic;
    public final LinearProgressIndicator groupTrafficProgress;
    public final MaterialButton groupUpdate;
    public final TextView groupUser;
    public final AppCompatImageView options;
    public final LinearProgressIndicator subscriptionUpdateProgress;

    /**
     * Only bind calls this constructor, and only after every reference has been checked as
     * non-null, so no field of an instance is ever null.
     */
    private LayoutGroupItemBinding(MaterialCardView rootView, MaterialCardView content, AppCompatImageView edit, TextView groupName, TextView groupStatus, TextView groupTraffic, LinearProgressIndicator groupTrafficProgress, MaterialButton groupUpdate, TextView groupUser, AppCompatImageView options, LinearProgressIndicator subscriptionUpdateProgress) {
        this.rootView = rootView;
        this.content = content;
        this.edit = edit;
        this.groupName = groupName;
        this.groupStatus = groupStatus;
        this.groupTraffic = groupTraffic;
        this.groupTrafficProgress = groupTrafficProgress;
        this.groupUpdate = groupUpdate;
        this.groupUser = groupUser;
        this.options = options;
        this.subscriptionUpdateProgress = subscriptionUpdateProgress;
    }

    public static LayoutGroupItemBinding bind(View view) {
        // The root is cast to a card before any child lookup, so a root of another type fails here
        // with a ClassCastException rather than with the missing-view error at the end.
        MaterialCardView content = (MaterialCardView) view;
        // This int is reused to hold the id being looked up at each step, while edit2 holds the
        // view found for the first id. Whatever id it holds when a lookup returns null is the one
        // named in the error.
        int edit = R.id.edit;
        AppCompatImageView edit2 = (AppCompatImageView) ViewBindings.findChildViewById(view, edit);
        if (edit2 != null) {
            edit = R.id.group_name;
            TextView groupName = (TextView) ViewBindings.findChildViewById(view, edit);
            if (groupName != null) {
                edit = R.id.group_status;
                TextView groupStatus = (TextView) ViewBindings.findChildViewById(view, edit);
                if (groupStatus != null) {
                    edit = R.id.group_traffic;
                    TextView groupTraffic = (TextView) ViewBindings.findChildViewById(view, edit);
                    if (groupTraffic != null) {
                        edit = R.id.group_traffic_progress;
                        LinearProgressIndicator groupTrafficProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(view, edit);
                        if (groupTrafficProgress != null) {
                            edit = R.id.group_update;
                            MaterialButton groupUpdate = (MaterialButton) ViewBindings.findChildViewById(view, edit);
                            if (groupUpdate != null) {
                                edit = R.id.group_user;
                                TextView groupUser = (TextView) ViewBindings.findChildViewById(view, edit);
                                if (groupUser != null) {
                                    edit = R.id.options;
                                    AppCompatImageView options = (AppCompatImageView) ViewBindings.findChildViewById(view, edit);
                                    if (options != null) {
                                        edit = R.id.subscription_update_progress;
                                        LinearProgressIndicator subscriptionUpdateProgress = (LinearProgressIndicator) ViewBindings.findChildViewById(view, edit);
                                        if (subscriptionUpdateProgress != null) {
                                            // content is passed twice, once as the root and once
                                            // as the content card, so both fields point at the
                                            // view given to bind.
                                            return new LayoutGroupItemBinding(content, content, edit2, groupName, groupStatus, groupTraffic, groupTrafficProgress, groupUpdate, groupUser, options, subscriptionUpdateProgress);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. Example: if edit, group_name and
        // group_status are found but group_traffic is not, the int holds R.id.group_traffic and
        // the message names that resource. Lookups after the first failure never run, so only the
        // first missing id is reported.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(edit)));
    }

    public static LayoutGroupItemBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflater has no container from which to derive layout params for the
        // root.
        return inflate(inflater, null, false);
    }

    public static LayoutGroupItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so the inflater uses parent only to build layout
        // params and returns the layout's own root, which bind expects.
        View root = inflater.inflate(R.layout.layout_group_item, parent, false);
        if (attachToParent) {
            // parent must be non-null when attachToParent is true, or this call throws; bind runs
            // after the add, so a binding failure leaves the root already added.
            parent.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        // Returns the same card as getRootView, typed only as View.
        return getRootView();
    }

    public MaterialCardView getRootView() {
        return rootView;
    }
}
