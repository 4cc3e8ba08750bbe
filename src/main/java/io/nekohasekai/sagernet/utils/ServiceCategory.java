/*
 * Service categories, each with a display label; ALL is an ordinary constant here, with no special
 * handling inside this enum.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceCategory {
    ALL(""),
    AI(""),
    STREAMING(""),
    SOCIAL(""),
    GAMING_DEV(""),
    CRYPTO("");

    private static final EnumEntries<ServiceCategory> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String label;

    ServiceCategory(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Returns the same read-only list each time, in declaration order, with ALL first.
     */
    public static EnumEntries<ServiceCategory> getEntries() {
        return $ENTRIES;
    }
}
