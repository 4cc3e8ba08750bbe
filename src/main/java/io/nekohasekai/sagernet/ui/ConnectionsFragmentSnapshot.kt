package io.nekohasekai.sagernet.ui

/** UI 快照 */
data class Snapshot(
    val active: List<ConnectionsFragment.ConnectionItem>,
    val closed: List<ConnectionsFragment.ConnectionItem>,
    val upTotal: Long,
    val downTotal: Long,
    val upSpeed: Long,
    val downSpeed: Long,
    val nextMap: MutableMap<String, Triple<Long, Long, Long>>,
)
