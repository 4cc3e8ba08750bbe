/*
 * Forwards a dialog button press, together with the held fragment and service, to one of two
 * static ConnectionsFragment handlers.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import io.nekohasekai.sagernet.aidl.ISagerNetService

// kind selects which dialog button handler runs
class ConnectionsFragmentServiceDialogListener(
    private val fragment: ConnectionsFragment,
    private val service: ISagerNetService,
    private val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            // Only kind 0 reaches the first handler; every other value, including negatives, goes
            // to handleDialogButton1.
            0 -> ConnectionsFragment.handleDialogButton0(fragment, service, dialog, which)
            else -> ConnectionsFragment.handleDialogButton1(fragment, service, dialog, which)
        }
    }
}
