package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar

/**
 * Copies every proxy in the selected group to the clipboard as standard links, one per line, then
 * confirms with a snackbar.
 */
internal suspend fun GroupFragment.GroupHolder.menuItemClick() {
    // selectedGroup must be non-null here, because the !! throws otherwise.
    val text = SagerDatabase.proxyDao.getByGroup(fragment.selectedGroup!!.id)
        .joinToString("\n") { it.toStdLink(true) }

    onMainDispatcher {
        SagerNet.trySetPrimaryClip(text)
        fragment.safeSnackbar(R.string.copy_toast_msg)
    }
}
