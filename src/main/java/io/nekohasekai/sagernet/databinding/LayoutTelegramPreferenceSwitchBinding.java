/*
 * Wraps the SwitchCompat that forms the whole of R.layout.layout_telegram_preference_switch, so
 * switchWidget and the root returned by getRoot are always the same object.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import io.nekohasekai.sagernet.R;

public final class LayoutTelegramPreferenceSwitchBinding {
    private final SwitchCompat rootView;
    public final SwitchCompat switchWidget;

    private LayoutTelegramPreferenceSwitchBinding(SwitchCompat rootView, SwitchCompat switchWidget) {
        this.rootView = rootView;
        this.switchWidget = switchWidget;
    }

    public View getRoot() {
        return getRoot_2();
    }

    public static LayoutTelegramPreferenceSwitchBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    /**
     * When z is true the view is added to viewGroup, which must then be non-null, before bind
     * runs. With z false nothing is attached.
     */
    public static LayoutTelegramPreferenceSwitchBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        View viewInflate = layoutInflater.inflate(R.layout.layout_telegram_preference_switch, viewGroup, false);
        if (z) {
            viewGroup.addView(viewInflate);
        }
        return bind(viewInflate);
    }

    public static LayoutTelegramPreferenceSwitchBinding bind(View view) {
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        // No child lookup happens here: the root itself is the switch, so a root of any other
        // class throws ClassCastException.
        SwitchCompat switchCompat = (SwitchCompat) view;
        return new LayoutTelegramPreferenceSwitchBinding(switchCompat, switchCompat);
    }

    public SwitchCompat getRoot_2() {
        return this.rootView;
    }
}
