/*
 * Binds the layout_tools layout, whose LinearLayout root must contain a ViewPager2 and a
 * TabLayout, into two typed final fields. inflate builds the tree and hands it to bind. bind looks
 * up the pager first and then the tab strip, and throws an exception naming the first id it could
 * not find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutToolsBinding {
    private final LinearLayout rootView;
    public final ViewPager2 toolsPager;
    public final TabLayout toolsTab;

    /**
     * The pager and the tabs are only stored; this binding does not connect the TabLayout to the
     * ViewPager2.
     */
    private LayoutToolsBinding(LinearLayout linearLayout, ViewPager2 viewPager2, TabLayout tabLayout) {
        this.rootView = linearLayout;
        this.toolsPager = viewPager2;
        this.toolsTab = tabLayout;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static LayoutToolsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static LayoutToolsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_tools, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static LayoutToolsBinding bind(View view) {
        // i tracks the id being looked up, so the exception names whichever of the two was absent.
        // If the pager is missing, the tab strip is never searched.
        int i = R.id.tools_pager;
        ViewPager2 viewPager2 = (ViewPager2) ViewBindings.findChildViewById(view, R.id.tools_pager);
        if (viewPager2 != null) {
            i = R.id.tools_tab;
            TabLayout tabLayout = (TabLayout) ViewBindings.findChildViewById(view, R.id.tools_tab);
            if (tabLayout != null) {
                // The root cast to LinearLayout happens only after both children were found. Any
                // other root class throws ClassCastException here.
                return new LayoutToolsBinding((LinearLayout) view, viewPager2, tabLayout);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }
}
