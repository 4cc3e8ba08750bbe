/*
 * Four ordered risk levels, each carrying a display label and a colour hex string, exposed through
 * getters and a cached EnumEntries list.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IpRiskLevel {
    CLEAN("", ""),
    LOW("", ""),
    MEDIUM("", ""),
    HIGH("", "");

    private static final EnumEntries<IpRiskLevel> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String colorHex;
    private final String label;

    /**
     * Arguments come as label, then colorHex, which is the reverse of the field declaration order,
     * so each constant's parentheses must follow this order.
     */
    IpRiskLevel(String label, String colorHex) {
        this.label = label;
        this.colorHex = colorHex;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getColorHex() {
        return this.colorHex;
    }

    public static EnumEntries<IpRiskLevel> getEntries() {
        return $ENTRIES;
    }
}
