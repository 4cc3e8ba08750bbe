/*
 * Marks a menu item as destructive by removing its icon and coloring its whole title red, using a
 * lighter red when highContrast is set; an id that is not in the menu is ignored.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

public final class ConfigurationFragmentKt {
    static final void styleDangerMenuItem(final Menu menu, final int itemId, final boolean highContrast) {
        final MenuItem item = menu.findItem(itemId);
        if (item == null) {
            return;
        }
        item.setIcon(null);
        CharSequence titleValue = item.getTitle();
        if (titleValue != null) {
            String titleText = titleValue.toString();
            if (titleText != null) {
                int danger = Color.parseColor(highContrast ? "#FF6B6B" : "#E03838");
                SpannableString styledTitle = new SpannableString(titleText);
                // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so the color covers exactly the current
                // title text.
                styledTitle.setSpan(new ForegroundColorSpan(danger), 0, styledTitle.length(), 33);
                item.setTitle(styledTitle);
            }
        }
    }
}
