package io.nekohasekai.sagernet.bg

/**
 * Snapshot of a strategy group member shown in the member list.
 */
data class StrategyMemberSnapshot(
    val tag: String,
    val profileId: Long,
    val name: String,
    /** Last measured delay in ms. */
    val delay: Int,
    /** Last probe error; blank when there is none. */
    val error: String,
    /** Time of the last completed probe in ms. */
    val lastCheckMs: Long,
    /** True for the member currently carrying traffic. */
    val active: Boolean,
    /** True when this member is the user's manual selection. */
    val pinned: Boolean,
    /** Member role; "failed" and "suspect" mark it unavailable. */
    val role: String = "",
    val checkCount: Int = 0,
    val failCount: Int = 0,
    /** Time in ms until which the member is suspected; 0 = none. */
    val suspectUntilMs: Long = 0L,
    /** Remaining suspect seconds (0 = not suspected). */
    val suspectRemainingSec: Int = 0,
    /** Selector tier this member belongs to. */
    val tier: Int = 0,
) {

    /** A member is unusable when it has a probe error or a "failed"/"suspect" role. */
    val isUnavailable: Boolean get() = error.isNotBlank() || role == "failed" || role == "suspect"
}
