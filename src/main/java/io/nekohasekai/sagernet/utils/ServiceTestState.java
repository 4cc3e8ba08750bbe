/*
 * States of a per-service test, from not started through testing to three results; getEntries
 * returns them as a read-only list cached once.
 */
package io.nekohasekai.sagernet.utils;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceTestState {
    IDLE,
    TESTING,
    AVAILABLE,
    RESTRICTED,
    UNAVAILABLE;

    private static final EnumEntries<ServiceTestState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ServiceTestState> getEntries() {
        return $ENTRIES;
    }
}
