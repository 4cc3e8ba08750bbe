/*
 * Immutable snapshot of a NAT test: its phase and progress, the server and outbound used, the
 * mapping and filtering results, the external and local endpoints, and figures for latency, jitter
 * and packet loss.
 */
package io.nekohasekai.sagernet.utils

import androidx.annotation.Keep

@Keep
data class NatTestStateModel(
    val phase: String,
    val progress: Double,
    val server: String,
    val address: String,
    val direct: Boolean,
    val outbound: String,
    val natType: String,
    val mapping: String,
    val filtering: String,
    val isPublic: Boolean,
    val rfc5780: Boolean,
    val externalIp: String,
    val externalPort: Int,
    val localIp: String,
    val localPort: Int,
    val portPreserved: Int,
    val otherAddress: String,
    val software: String,
    val latency: Double,
    val jitter: Double,
    val packetLoss: Double,
    val error: String
)
