package io.nekohasekai.sagernet.fmt

/**
 * Outbound tag resolved for a single chain hop; [reused] marks a tag that refers to an
 * already existing outbound.
 */
internal data class ChainHopTag(val tag: String, val reused: Boolean)
