/*
 * Pins a strategy member through the service binder off the main thread, then updates the screen
 * and shows a toast based on the JSON snapshot that comes back.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.StrategyMemberSnapshot
import io.nekohasekai.sagernet.bg.StrategySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pin the clicked member on the active strategy.
 *
 * If the returned snapshot shows the member as pinned, it is rendered and
 * a confirmation toast is shown. Otherwise any snapshot received is still
 * rendered and a failure toast is shown. [pinUpdating] is always cleared.
 */
internal suspend fun StrategyStatsActivity.onMemberClicked1(
    member: StrategyMemberSnapshot,
    svc: io.nekohasekai.sagernet.aidl.ISagerNetService,
) {
    try {
        // The binder call runs on Dispatchers.IO. A thrown error or a null reply becomes an empty
        // string, and that string still goes to parse.
        val json = withContext(Dispatchers.IO) {
            runCatching {
                svc.pinActiveStrategyMember(member.profileId)
            }.getOrNull().orEmpty()
        }
        val parsed = StrategySnapshot.parse(json)
        // Success requires the reply to name this member as pinned. For example, pinning profile 7
        // when the reply reports pinnedProfileId 3 counts as a failure, even though that snapshot
        // is still rendered.
        if (parsed != null && parsed.pinnedProfileId == member.profileId) {
            // The receive time is stamped before renderSnapshot runs, so rendering sees the time
            // of this reply.
            snapshotReceivedAtMs = System.currentTimeMillis()
            renderSnapshot(parsed)
            Toast.makeText(
                this,
                getString(R.string.strategy_pin_applied, member.name),
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            if (parsed != null) {
                // Render whatever the service gave us so the UI
                // reflects its current state.
                snapshotReceivedAtMs = System.currentTimeMillis()
                renderSnapshot(parsed)
            }
            Toast.makeText(this, R.string.strategy_pin_failed, Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Clearing the flag in finally resets it even when the coroutine is cancelled or rendering
        // throws.
        pinUpdating = false
    }
}
