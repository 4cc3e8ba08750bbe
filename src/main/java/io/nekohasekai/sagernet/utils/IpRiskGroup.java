package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum IpRiskGroup {
    DATACENTER,
    BLACKLIST,
    PROXY;

    private static final EnumEntries<IpRiskGroup> $ENTRIES = new EnumEntriesList<>(values());

    public static EnumEntries<IpRiskGroup> getEntries() {
        return $ENTRIES;
    }
}
