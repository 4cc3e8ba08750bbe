/*
 * Wraps the single TextView that makes up R.layout.layout_telegram_preference_category: inflate
 * creates it and passes it to bind, which exposes that same view both as the root and as title.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

public final class LayoutTelegramPreferenceCategoryBinding {
    private final TextView rootView;
    public final TextView title;

    private LayoutTelegramPreferenceCategoryBinding(TextView rootView, TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public static LayoutTelegramPreferenceCategoryBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * z means attach, so viewGroup must be non-null when z is true; the view is added before bind
     * checks it.
     */
    public static LayoutTelegramPreferenceCategoryBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View viewInflate = layoutInflater.inflate(R.layout.layout_telegram_preference_category, viewGroup, false);
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    public static LayoutTelegramPreferenceCategoryBinding bind(View view) {
        // A null view throws NullPointerException with the message rootView. A non-null view that
        // is not a TextView fails the cast below with ClassCastException.
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        TextView textView = (TextView) view;
        return new LayoutTelegramPreferenceCategoryBinding(textView, textView);
    }

    public TextView getRoot_2() {
        return this.rootView;
    }
}
