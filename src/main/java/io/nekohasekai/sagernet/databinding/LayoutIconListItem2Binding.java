/*
 * Holds the icon and two text views of a two-line list row, looked up by the platform's
 * android.R.id ids rather than app ids. bind checks icon, text1 and text2 in that order and
 * throws, naming the first one missing. inflate builds the row from
 * R.layout.layout_icon_list_item_2, optionally adds it to the parent, and binds it.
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

public final class LayoutIconListItem2Binding {
    private final LinearLayout rootView;
    public final ImageView icon;
    public final TextView text1;
    public final TextView text2;

    private LayoutIconListItem2Binding(LinearLayout rootView, ImageView icon, TextView text1, TextView text2) {
        this.rootView = rootView;
        this.icon = icon;
        this.text1 = text1;
        this.text2 = text2;
    }

    public static LayoutIconListItem2Binding bind(View view) {
        // Framework ids are used, so the layout must declare the icon, text1 and text2 ids from
        // the android package. getResourceName then reports any missing one under the android
        // package.
        int id = android.R.id.icon;
        ImageView icon = (ImageView) ViewBindings.findChildViewById(view, id);
        if (icon != null) {
            id = android.R.id.text1;
            TextView text1 = (TextView) ViewBindings.findChildViewById(view, id);
            if (text1 != null) {
                id = android.R.id.text2;
                TextView text2 = (TextView) ViewBindings.findChildViewById(view, id);
                if (text2 != null) {
                    // The root cast happens after the three lookups, so a missing child is
                    // reported before a root of the wrong type.
                    return new LayoutIconListItem2Binding((LinearLayout) view, icon, text1, text2);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static LayoutIconListItem2Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutIconListItem2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching. Adding to the parent is done by hand when asked, needs a
        // non-null parent, and happens before bind.
        View root = inflater.inflate(R.layout.layout_icon_list_item_2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public View getRoot() {
        return getRootView();
    }

    public LinearLayout getRootView() {
        return rootView;
    }
}
