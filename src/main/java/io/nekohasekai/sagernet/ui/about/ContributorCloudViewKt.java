/*
 * Builds a circular letter badge for one contributor. The palette is chosen from the position
 * index, the colors swap for dark mode, and the badge shows the first character of the name in
 * upper case.
 */
package io.nekohasekai.sagernet.ui.about;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class ContributorCloudViewKt {
    private static final List<Pair<Integer, Integer>> colors = CollectionsKt.listOf(new Pair<>(-2430465, -14199385), new Pair<>(-2952979, -14587548), new Pair<>(-1646086, -10338134), new Pair<>(-202794, -6993120), new Pair<>(-2299406, -13020052), new Pair<>(-2561061, -13538244), new Pair<>(-532505, -7588775));

    public static final TextView contributorBadge(View parent, ContributorItem contributor, int index, int spacing) {
        // Spreads neighbouring indexes over the seven pairs: index 0, 1, 2, 3, 4 map to pairs 0,
        // 3, 6, 4, 0 (index 4 gives 2 + 12 = 14, and 14 % 7 = 0). A negative index gives a
        // negative remainder and get throws.
        Pair palette = colors.get((((index / 3) * 2) + (index * 3)) % colors.size());
        int lightColor = ((Number) palette.getFirst()).intValue();
        int darkColor = ((Number) palette.getSecond()).intValue();
        boolean isDark = (parent.getResources().getConfiguration().uiMode & 48) == 32;
        TextView textView = new TextView(parent.getContext());
        GradientDrawable background = new GradientDrawable();
        background.setShape(1);
        // In dark mode the dark color fills the badge and the light one colors the letter; in
        // light mode the roles swap.
        background.setColor(isDark ? darkColor : lightColor);
        background.setStroke(1, 427332258);
        textView.setBackground(background);
        textView.setGravity(17);
        textView.setIncludeFontPadding(false);
        textView.setTextColor(isDark ? lightColor : darkColor);
        textView.setTextSize(0, spacing * 0.38f);
        textView.setTypeface(Typeface.create("sans-serif-medium", 0));
        // Takes one code point rather than one char, so a surrogate pair stays whole. An empty
        // name throws here; the parser avoids this by dropping blank names.
        int letterEnd = contributor.getName().offsetByCodePoints(0, 1);
        String firstLetter = contributor.getName().substring(0, letterEnd);
        Locale locale = Locale.ROOT;
        String uppercase = firstLetter.toUpperCase(locale);
        textView.setText(uppercase);
        return textView;
    }
}
