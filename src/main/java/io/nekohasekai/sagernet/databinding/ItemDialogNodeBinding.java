/*
 * Gives typed access to the views of the item_dialog_node layout: a check icon plus name, ping and
 * type texts under a LinearLayout root. inflate builds the tree and defers to bind, which resolves
 * the children one by one and throws on the first that is missing. nodeItemRoot is not a separate
 * child but the root itself, so it and getRoot_2 return the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemDialogNodeBinding {
    public final ImageView nodeCheckIcon;
    /**
     * The same view as rootView, set from the root in bind rather than found by ID.
     */
    public final LinearLayout nodeItemRoot;
    public final TextView nodeName;
    public final TextView nodePing;
    public final TextView nodeType;
    private final LinearLayout rootView;

    private ItemDialogNodeBinding(LinearLayout rootView, ImageView nodeCheckIcon, LinearLayout nodeItemRoot, TextView nodeName, TextView nodePing, TextView nodeType) {
        this.rootView = rootView;
        this.nodeCheckIcon = nodeCheckIcon;
        this.nodeItemRoot = nodeItemRoot;
        this.nodeName = nodeName;
        this.nodePing = nodePing;
        this.nodeType = nodeType;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static ItemDialogNodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Detached inflation: the parent only shapes layout params, and attaching needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.item_dialog_node, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDialogNodeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDialogNodeBinding bind(View rootView) {
        int id = R.id.node_check_icon;
        ImageView nodeCheckIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.node_check_icon);
        if (nodeCheckIcon != null) {
            // Taken from the root without a lookup, so it has no null check and leaves id
            // unchanged. A missing node_name after this point still reports node_name.
            LinearLayout nodeItemRoot = (LinearLayout) rootView;
            id = R.id.node_name;
            TextView nodeName = (TextView) ViewBindings.findChildViewById(rootView, R.id.node_name);
            if (nodeName != null) {
                id = R.id.node_ping;
                TextView nodePing = (TextView) ViewBindings.findChildViewById(rootView, R.id.node_ping);
                if (nodePing != null) {
                    id = R.id.node_type;
                    TextView nodeType = (TextView) ViewBindings.findChildViewById(rootView, R.id.node_type);
                    if (nodeType != null) {
                        return new ItemDialogNodeBinding((LinearLayout) rootView, nodeCheckIcon, nodeItemRoot, nodeName, nodePing, nodeType);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
