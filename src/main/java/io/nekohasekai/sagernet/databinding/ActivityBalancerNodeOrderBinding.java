/*
 * Holds the views of the activity_balancer_node_order layout after one lookup pass. inflate builds
 * the view tree from the layout and hands its root to bind. bind finds each required child by ID
 * and either returns a binding holding all of them or throws. Every field is final and set once in
 * the private constructor, so a binding that has been returned always holds all five views.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import io.nekohasekai.sagernet.R;

public final class ActivityBalancerNodeOrderBinding implements ViewBinding {
    @NonNull
    public final AppBarLayout appbar;
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final RecyclerView recyclerNodeOrder;
    @NonNull
    public final TextView textEmpty;
    @NonNull
    public final TextView textOrderHint;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so no argument reaching
     * here is null.
     */
    private ActivityBalancerNodeOrderBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appbar, @NonNull RecyclerView recyclerNodeOrder, @NonNull TextView textEmpty,
                                             @NonNull TextView textOrderHint, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.recyclerNodeOrder = recyclerNodeOrder;
        this.textEmpty = textEmpty;
        this.textOrderHint = textOrderHint;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityBalancerNodeOrderBinding bind(@NonNull View rootView) {
        int id = R.id.appbar;
        // A break out of this labeled block skips the return and falls through to the throw, with
        // id still naming the view that was not found. For example, if only text_empty is absent,
        // appbar and recycler_node_order are found, id becomes R.id.text_empty, and the break
        // fires there.
        missing_id:
        {
            // findChildViewById searches the root's children and their subtrees but never the root
            // itself. It returns null when the root is not a ViewGroup, so such a root fails at
            // this first check.
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missing_id;
            } else {
                id = R.id.recycler_node_order;
                RecyclerView recyclerNodeOrder = ViewBindings.findChildViewById(rootView, id);
                if (recyclerNodeOrder == null) {
                    break missing_id;
                } else {
                    id = R.id.text_empty;
                    TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
                    if (textEmpty == null) {
                        break missing_id;
                    } else {
                        id = R.id.text_order_hint;
                        TextView textOrderHint = ViewBindings.findChildViewById(rootView, id);
                        if (textOrderHint == null) {
                            break missing_id;
                        } else {
                            id = R.id.toolbar;
                            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                            if (toolbar == null) {
                                break missing_id;
                            } else {
                                // The root is cast to LinearLayout only after all five lookups
                                // succeed, so a root of another type throws ClassCastException
                                // here rather than the missing-ID exception.
                                return new ActivityBalancerNodeOrderBinding((LinearLayout) rootView, appbar, recyclerNodeOrder, textEmpty, textOrderHint, toolbar);
                            }
                        }
                    }
                }
            }
        }

        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static ActivityBalancerNodeOrderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBalancerNodeOrderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while not attaching lets the inflater build the root's layout params from
        // it; attaching is then done separately below.
        View root = inflater.inflate(R.layout.activity_balancer_node_order, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, because addView is called
            // on it directly.
            parent.addView(root);
        }
        return bind(root);
    }
}
