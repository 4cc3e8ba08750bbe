/*
 * Clamps a connection timeout value into 8000–10000 ms for handshakes.
 */
package io.nekohasekai.sagernet.bg.proto;

import kotlin.ranges.RangesKt;

public final class UrlTestKt {

    public static final int amneziaWGHandshakeTimeoutMillis(int conn) {
        return RangesKt.coerceIn(conn, 8000, 10000);
    }
}
