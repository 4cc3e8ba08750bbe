/*
 * Holds one link in a route trace's outbound chain: its tag and its type.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class RouteTraceChainModel(
    val tag: String,
    val type: String,
)
