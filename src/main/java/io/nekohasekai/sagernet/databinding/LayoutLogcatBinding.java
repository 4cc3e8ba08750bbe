/*
 * Builds a holder of typed references for the logcat layout. Either inflate overload builds the
 * tree from R.layout.layout_logcat and passes it to bind. bind looks up the ScrollView and
 * TextView inside the root, and throws an exception naming the first ID it cannot find.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutLogcatBinding {
    private final LinearLayout rootView;
    public final ScrollView scroolview;
    public final TextView textview;

    private LayoutLogcatBinding(LinearLayout linearLayout, ScrollView scrollView, TextView textView) {
        this.rootView = linearLayout;
        this.scroolview = scrollView;
        this.textview = textView;
    }

    public static LayoutLogcatBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static LayoutLogcatBinding bind(View view) {
        // i always holds the ID being looked up. If scroolview is found but textview is not, i
        // ends as R.id.textview and the message names it.
        int i = R.id.scroolview;
        ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.scroolview);
        if (scrollView != null) {
            i = R.id.textview;
            TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.textview);
            if (textView != null) {
                return new LayoutLogcatBinding((LinearLayout) view, scrollView, textView);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static LayoutLogcatBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View inflate = layoutInflater.inflate(R.layout.layout_logcat, viewGroup, false);
        // When z is true, viewGroup must be non-null. It is passed to inflate only so the root
        // gets layout parameters, and the root is attached here instead.
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
