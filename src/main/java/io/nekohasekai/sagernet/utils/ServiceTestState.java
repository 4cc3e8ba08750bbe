package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum ServiceTestState {
    IDLE,
    TESTING,
    AVAILABLE,
    RESTRICTED,
    UNAVAILABLE;

    private static final EnumEntries<ServiceTestState> $ENTRIES = new EnumEntriesList<>(values());

    public static EnumEntries<ServiceTestState> getEntries() {
        return $ENTRIES;
    }
}
