/*
 * Forwards a server-row click to the activity's onServerRowClick along with the shared Ref
 * holders, so the handler reads and updates the same fetch state that the activity's other
 * callbacks hold.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * The Refs are held, not copied, so writes made during a click are seen by every holder.
 */
internal class ToolboxSpeedTestRowClickListener(
    private val activity: ToolboxSpeedTestActivity,
    private val listRequest: Ref.ObjectRef<Any?>,
    private val fetchSeq: Ref.IntRef,
    private val textSec: Ref.IntRef,
    private val fetchServers: Ref.ObjectRef<Any?>,
    private val isFetching: Ref.BooleanRef,
    private val sheet: ToolboxSpeedTestActivity.SpeedSheet,
) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.onServerRowClick(
            listRequest,
            fetchSeq,
            textSec,
            fetchServers,
            isFetching,
            sheet,
            view
        )
    }
}
