/*
 * Wraps the item_doc_category_chip layout, whose root is itself a Chip with no bound children, so
 * the holder keeps only that root.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.chip.Chip;

import io.nekohasekai.sagernet.R;

public final class ItemDocCategoryChipBinding {
    private final Chip rootView;

    private ItemDocCategoryChipBinding(Chip rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public Chip getRoot_2() {
        return this.rootView;
    }

    public static ItemDocCategoryChipBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_doc_category_chip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemDocCategoryChipBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    public static ItemDocCategoryChipBinding bind(View rootView) {
        // With no children to look up, the only check is that a root was given. A null root throws
        // with the message rootView, and a root that is not a Chip fails the cast.
        if (rootView != null) {
            return new ItemDocCategoryChipBinding((Chip) rootView);
        }
        throw new NullPointerException("rootView");
    }
}
