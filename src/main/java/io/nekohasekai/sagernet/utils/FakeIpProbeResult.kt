/*
 * Immutable result record in which resolvedIps and note default to empty when omitted.
 */
package io.nekohasekai.sagernet.utils

data class FakeIpProbeResult(
    val supportedInMode: Boolean,
    val enabledInSettings: Boolean,
    val active: Boolean,
    val resolvedIps: List<String> = emptyList(),
    val note: String = "",
)
