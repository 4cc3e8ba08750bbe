/*
 * Four ordered severity levels, each holding a localized label, a text colour and separate badge
 * backgrounds for light and dark themes; getEntries returns a read-only list cached at class load.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IpRiskSeverity {
    LOW("", "", "", ""),
    MEDIUM("", "", "", ""),
    HIGH("", "", "#FFEDD5", ""),
    VERY_HIGH("", "", "", "");

    private static final EnumEntries<IpRiskSeverity> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String badgeBgDarkHex;
    private final String badgeBgLightHex;
    private final String colorHex;
    private final String zhLabel;

    /**
     * Argument order is label, text colour, light-theme badge background, dark-theme badge
     * background, so HIGH's colour in the third slot is its light badge background; swapping slots
     * would silently change which getter returns it.
     */
    IpRiskSeverity(String zhLabel, String colorHex, String badgeBgLightHex, String badgeBgDarkHex) {
        this.zhLabel = zhLabel;
        this.colorHex = colorHex;
        this.badgeBgLightHex = badgeBgLightHex;
        this.badgeBgDarkHex = badgeBgDarkHex;
    }

    public final String getZhLabel() {
        return this.zhLabel;
    }

    public final String getColorHex() {
        return this.colorHex;
    }

    public final String getBadgeBgLightHex() {
        return this.badgeBgLightHex;
    }

    public final String getBadgeBgDarkHex() {
        return this.badgeBgDarkHex;
    }

    public static EnumEntries<IpRiskSeverity> getEntries() {
        return $ENTRIES;
    }
}
