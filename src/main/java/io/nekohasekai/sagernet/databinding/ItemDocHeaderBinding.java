/*
 * Binds the title and description texts of the item_doc_header layout under a LinearLayout root.
 * inflate creates the tree and passes it to bind. bind finds header_desc and then header_title,
 * and throws naming whichever is missing first.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemDocHeaderBinding {
    public final TextView headerDesc;
    public final TextView headerTitle;
    private final LinearLayout rootView;

    private ItemDocHeaderBinding(LinearLayout rootView, TextView headerDesc, TextView headerTitle) {
        this.rootView = rootView;
        this.headerDesc = headerDesc;
        this.headerTitle = headerTitle;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    public static ItemDocHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is used for layout params only. Attaching happens afterwards on request and
        // then needs a non-null parent.
        View root = inflater.inflate(R.layout.item_doc_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDocHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDocHeaderBinding bind(View rootView) {
        // If both children are missing, only header_desc is reported, because the checks stop at
        // the first null.
        int id = R.id.header_desc;
        TextView headerDesc = (TextView) ViewBindings.findChildViewById(rootView, R.id.header_desc);
        if (headerDesc != null) {
            id = R.id.header_title;
            TextView headerTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.header_title);
            if (headerTitle != null) {
                return new ItemDocHeaderBinding((LinearLayout) rootView, headerDesc, headerTitle);
            }
        }
        // The id in the message is the lookup that failed, resolved to its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
