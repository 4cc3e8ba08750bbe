/*
 * Binds an app icon item whose root is a FrameLayout holding an inner LinearLayout container, a
 * preview image, title and subtitle text, and a check image. inflate builds the item and hands its
 * root to bind. bind resolves the five children in order and throws, naming the first ID it cannot
 * find. Instances only hold references and are created solely by bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class ItemAppIconBinding {
    /**
     * getRoot_2 returns this as a FrameLayout; itemContainer is a distinct child view, not the
     * root, so the two must not be confused when styling or attaching listeners.
     */
    private final FrameLayout rootView;

    public final ImageView iconCheck;

    /**
     * iconPreview is declared as a ShapeableImageView, so bind's cast fails if the layout uses a
     * plain ImageView for it.
     */
    public final ShapeableImageView iconPreview;

    public final TextView iconSubtitle;

    public final TextView iconTitle;

    public final LinearLayout itemContainer;

    private ItemAppIconBinding(FrameLayout rootView, ImageView iconCheck,
            ShapeableImageView iconPreview, TextView iconSubtitle, TextView iconTitle,
            LinearLayout itemContainer) {
        this.rootView = rootView;
        this.iconCheck = iconCheck;
        this.iconPreview = iconPreview;
        this.iconSubtitle = iconSubtitle;
        this.iconTitle = iconTitle;
        this.itemContainer = itemContainer;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static ItemAppIconBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAppIconBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_app_icon, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAppIconBinding bind(View rootView) {
        int id;
        missingId: {
            // These IDs are camelCase, unlike the snake_case IDs of the other layouts, so an error
            // message here names an entry such as iconCheck.
            id = R.id.iconCheck;
            ImageView iconCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconCheck == null) {
                break missingId;
            }

            id = R.id.iconPreview;
            ShapeableImageView iconPreview = (ShapeableImageView) ViewBindings.findChildViewById(rootView, id);
            if (iconPreview == null) {
                break missingId;
            }

            id = R.id.iconSubtitle;
            TextView iconSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iconSubtitle == null) {
                break missingId;
            }

            id = R.id.iconTitle;
            TextView iconTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (iconTitle == null) {
                break missingId;
            }

            id = R.id.itemContainer;
            LinearLayout itemContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (itemContainer == null) {
                break missingId;
            }

            return new ItemAppIconBinding((FrameLayout) rootView, iconCheck, iconPreview,
                    iconSubtitle, iconTitle, itemContainer);
        }
        // Reached only after a break, when id names the first of the five views whose lookup
        // returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
