/*
 * Binds the two children of the item_diagnostics_section_header layout, an icon and a title, to
 * final fields on a holder rooted at a LinearLayout. inflate creates the tree and passes it to
 * bind. bind looks up both children in turn and, if either is absent, throws naming the missing
 * one.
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

public final class ItemDiagnosticsSectionHeaderBinding {
    public final ImageView ivSectionIcon;
    private final LinearLayout rootView;
    public final TextView tvSectionTitle;

    private ItemDiagnosticsSectionHeaderBinding(LinearLayout rootView, ImageView ivSectionIcon, TextView tvSectionTitle) {
        this.rootView = rootView;
        this.ivSectionIcon = ivSectionIcon;
        this.tvSectionTitle = tvSectionTitle;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static ItemDiagnosticsSectionHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached, with the parent only supplying layout params. A true attachToParent
        // adds the root afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_diagnostics_section_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDiagnosticsSectionHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDiagnosticsSectionHeaderBinding bind(View rootView) {
        // id tracks the lookup in progress, so a missing title reports tv_section_title and a
        // missing icon reports iv_section_icon.
        int id = R.id.iv_section_icon;
        ImageView ivSectionIcon = (ImageView) ViewBindings.findChildViewById(rootView, R.id.iv_section_icon);
        if (ivSectionIcon != null) {
            id = R.id.tv_section_title;
            TextView tvSectionTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.tv_section_title);
            if (tvSectionTitle != null) {
                return new ItemDiagnosticsSectionHeaderBinding((LinearLayout) rootView, ivSectionIcon, tvSectionTitle);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
