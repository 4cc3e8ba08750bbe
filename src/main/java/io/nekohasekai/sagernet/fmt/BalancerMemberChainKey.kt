package io.nekohasekai.sagernet.fmt

/**
 * Identifies a balancer member's chain by its target profile, whether the group's front and
 * landing proxies are used, and an optional external detour tag.
 */
internal data class BalancerMemberChainKey(
    val profileId: Long,
    val useGroupFront: Boolean,
    val useGroupLanding: Boolean,
    val externalDetour: String?,
)
