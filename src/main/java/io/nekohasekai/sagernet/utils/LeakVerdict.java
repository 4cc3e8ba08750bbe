package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum LeakVerdict {
    SAFE,
    LEAK_RISK,
    DIRECT_NOT_RUNNING,
    INCONCLUSIVE;

    private static final EnumEntries<LeakVerdict> $ENTRIES = new EnumEntriesList<>(values());

    public static EnumEntries<LeakVerdict> getEntries() {
        return $ENTRIES;
    }
}
