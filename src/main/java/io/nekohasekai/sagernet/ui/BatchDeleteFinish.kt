/*
 * Finishes a batch delete by leaving batch mode and reloading the affected profile lists. It then
 * shows a snackbar with the deleted count, plus the skip notice when an active profile was kept.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.safeSnackbar
import kotlin.jvm.internal.Ref

internal suspend fun batchDeleteFinish(
    fragment: ConfigurationFragment,
    toDelete: List<ProxyEntity>,
    skippedActive: Ref.BooleanRef
) {
    fragment.exitBatchMode()
    // On the all-groups view, every group fragment's adapter reloads; otherwise the current group
    // is reloaded through GroupManager and its own adapter.
    if (fragment.isCurrentAllGroups()) {
        fragment.adapter.groupFragments.values.forEach {
            it.adapter?.reloadProfiles()
        }
    } else {
        val targetGroup = DataStore.currentGroup()
        GroupManager.postReload(targetGroup.id)
        fragment.currentGroupFragment?.adapter?.reloadProfiles()
    }
    val countStr = fragment.getString(R.string.batch_delete_completed, toDelete.size)
    val msg = if (skippedActive.element) {
        countStr + " · " + fragment.getString(R.string.batch_skip_active_profile)
    } else countStr
    fragment.safeSnackbar(msg)
}
