/*
 * Names the two directions a speed test can measure and caches a Kotlin entries list built once
 * from values().
 */
package io.nekohasekai.sagernet;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SpeedTestDirection {
    DOWNLOAD,
    UPLOAD;

    private static final EnumEntries<SpeedTestDirection> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SpeedTestDirection> getEntries() {
        return ENTRIES;
    }
}
