/*
 * Binds the add-entity card inflated from layout_add_entity. Its only required child is the
 * add_hop text; bind throws if that view is absent and otherwise wraps it together with the root
 * MaterialCardView.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutAddEntityBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the inflated root to MaterialCardView to fill it.
     */
    private final MaterialCardView rootView;

    public final TextView addHop;

    private LayoutAddEntityBinding(MaterialCardView rootView, TextView addHop) {
        this.rootView = rootView;
        this.addHop = addHop;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutAddEntityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutAddEntityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView below, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.layout_add_entity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutAddEntityBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.add_hop;
            // This is the only lookup, so a null result here is the only way bind throws a
            // missing-view exception.
            TextView addHop = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (addHop == null) {
                break missingId;
            }

            return new LayoutAddEntityBinding((MaterialCardView) rootView, addHop);
        }
        // Example: without add_hop, id still equals R.id.add_hop, so the message names that id's
        // full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
