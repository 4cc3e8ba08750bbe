/*
 * Picks and reveals the service phase label: stopping states get cancel or disconnect text, while
 * other states first read the selected profile off the main thread.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.view.isVisible

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Handshake label only for AWG profiles; generic label otherwise / on lookup failure. */
private suspend fun MainActivity.showServicePhaseLabel(state: BaseService.State, cancelling: Boolean) {
    // If the caller is cancelled during this pause, the label is left untouched.
    delay(350)
    val phaseRes = if (state == BaseService.State.Stopping) {
        if (cancelling) R.string.ui_canceling else R.string.ui_disconnecting
    } else {
        val isAwg = withContext(Dispatchers.IO) {
            runCatching {
                val id = DataStore.selectedProxy
                // A missing profile or a null wgBean yields false, and so does any thrown error.
                SagerDatabase.proxyDao.getById(id)?.wgBean?.isAwg() == true
            }.getOrDefault(false)
        }
        if (isAwg) R.string.ui_handshake else R.string.connecting
    }
    binding.servicePhase.setText(phaseRes)
    binding.servicePhase.isVisible = true
}
