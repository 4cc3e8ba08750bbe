/*
 * Four possible outcomes of a leak check, running from safe through risk to cases where the check
 * could not run or settle; getEntries returns them as a cached read-only list.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LeakVerdict {
    SAFE,
    LEAK_RISK,
    DIRECT_NOT_RUNNING,
    INCONCLUSIVE;

    private static final EnumEntries<LeakVerdict> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<LeakVerdict> getEntries() {
        return $ENTRIES;
    }
}
