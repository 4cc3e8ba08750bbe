/*
 * Declares three IP risk group constants; getEntries returns a read-only Kotlin EnumEntries list
 * that is built once from values() and then shared by every caller.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IpRiskGroup {
    DATACENTER,
    BLACKLIST,
    PROXY;

    private static final EnumEntries<IpRiskGroup> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<IpRiskGroup> getEntries() {
        return $ENTRIES;
    }
}
