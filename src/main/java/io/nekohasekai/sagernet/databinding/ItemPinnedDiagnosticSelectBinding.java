/*
 * Binds the views of the item_pinned_diagnostic_select layout: a checkbox, an icon, and category
 * and name texts under a LinearLayout root. inflate builds the view tree and passes it to bind.
 * bind finds the four children in order and throws naming the first missing one. The fields are
 * final, so a holder refers to one tree's views for its whole life.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemPinnedDiagnosticSelectBinding {
    /**
     * A MaterialCheckBox. bind casts its lookup to that type, so the layout must use it here.
     */
    public final MaterialCheckBox cbPlatformSelected;
    public final ImageView ivPlatformIcon;
    private final LinearLayout rootView;
    public final TextView tvPlatformCategory;
    public final TextView tvPlatformName;

    private ItemPinnedDiagnosticSelectBinding(LinearLayout rootView, MaterialCheckBox cbPlatformSelected, ImageView ivPlatformIcon, TextView tvPlatformCategory, TextView tvPlatformName) {
        this.rootView = rootView;
        this.cbPlatformSelected = cbPlatformSelected;
        this.ivPlatformIcon = ivPlatformIcon;
        this.tvPlatformCategory = tvPlatformCategory;
        this.tvPlatformName = tvPlatformName;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static ItemPinnedDiagnosticSelectBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Detached inflation, with the parent giving layout params only. Attaching, when
        // requested, needs a non-null parent.
        View root = inflater.inflate(R.layout.item_pinned_diagnostic_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemPinnedDiagnosticSelectBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemPinnedDiagnosticSelectBinding bind(View rootView) {
        // Lookups run checkbox, icon, category, then name, and id follows them. With only
        // tv_platform_name missing, the message names tv_platform_name after three passing checks.
        int id = R.id.cb_platform_selected;
        MaterialCheckBox cbPlatformSelected = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, R.id.cb_platform_selected);
        if (cbPlatformSelected != null) {
            id = R.id.iv_platform_icon;
            ImageView ivPlatformIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_platform_icon);
            if (ivPlatformIcon != null) {
                id = R.id.tv_platform_category;
                TextView tvPlatformCategory = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_platform_category);
                if (tvPlatformCategory != null) {
                    id = R.id.tv_platform_name;
                    TextView tvPlatformName = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_platform_name);
                    if (tvPlatformName != null) {
                        return new ItemPinnedDiagnosticSelectBinding((LinearLayout) rootView, cbPlatformSelected, ivPlatformIcon, tvPlatformCategory, tvPlatformName);
                    }
                }
            }
        }
        // Reached on the first null lookup. getResourceName renders id as its resource name for
        // the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
