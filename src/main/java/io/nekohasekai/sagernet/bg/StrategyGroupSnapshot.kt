package io.nekohasekai.sagernet.bg

/**
 * Snapshot of one strategy or balancer group: its identity, the member
 * currently carrying traffic, an optional pinned member, probe state and the
 * candidate members.
 */
data class StrategyGroupSnapshot(
    /** Whether the snapshot describes an active group. */
    val active: Boolean,
    val strategyKey: String,
    /** Kind of strategy this snapshot describes; may be empty. */
    val strategyKind: String,
    val strategyId: Long,
    /** Profile id to edit; 0 or less when there is none. */
    val editProfileId: Long,
    /** Group id to edit; 0 or less when there is none. */
    val editGroupId: Long,
    /** Group display name. */
    val groupName: String,
    /** Group tag. */
    val groupTag: String,
    /** Type of the strategy or group. */
    val strategyType: String,
    /** Member tag currently carrying traffic. */
    val activeTag: String,
    /** Profile id of the member carrying traffic right now. */
    val activeProfileId: Long,
    /** Display name of [activeProfileId]. */
    val activeName: String,
    /** Last measured delay of the active member. */
    val activeDelay: Int,
    /** Pinned member tag; blank when unpinned. */
    val pinnedTag: String,
    /** Profile id of the pinned member; 0 or less when unpinned. */
    val pinnedProfileId: Long,
    /** Display name of [pinnedProfileId]. */
    val pinnedName: String,
    /** A check cycle is currently in progress. */
    val checking: Boolean,
    /** Time of the last check in milliseconds. */
    val lastCheckMs: Long,
    /** The candidate members of this group with their last-known status. */
    val members: List<StrategyMemberSnapshot>,
    /** Selection mode of this group; empty when unknown. */
    val selectionMode: String = "",
    /** Whether balancing is enabled for this group. */
    val balanceEnabled: Boolean = false,
    /** How many members are available and have a measured delay. */
    val availableCount: Int = members.count { !it.isUnavailable && it.delay > 0 },
    /** Total candidate members in the group. */
    val totalCount: Int = members.size,
    /** Time of the most recent member switch in milliseconds (0 = none). */
    val lastSwitchMs: Long = 0L,
    /** Reason attached to the latest member switch. */
    val switchReason: String = "",
    /** Seconds until the next scheduled check. */
    val nextCheckSec: Int = 0,
    /** Number of learned sites owned by this group. */
    val learnedSiteCount: Int = 0,
    /** Whether site learning is enabled for this group. */
    val learnEnabled: Boolean = false,
    /** Whether the device is considered offline. */
    val localOffline: Boolean = false,
) {
    /** True when a profile or group to edit is known. */
    val canEdit: Boolean get() = editProfileId > 0L || editGroupId > 0L

    /** True when a member is pinned, by profile id or by tag. */
    val isPinned: Boolean get() = pinnedProfileId > 0L || pinnedTag.isNotBlank()
}
