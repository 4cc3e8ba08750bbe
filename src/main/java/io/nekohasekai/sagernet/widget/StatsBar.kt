/*
 * The bar under the main screen's pages: the service state in words and, while connected, the
 * live upload and download speeds of the proxy. Its text views are its children in layout_main
 * (status_title, status, tx, rx).
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

class StatsBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private lateinit var statusText: TextView
    private lateinit var txText: TextView
    private lateinit var rxText: TextView

    var currentState = BaseService.State.Idle
        private set

    override fun onFinishInflate() {
        super.onFinishInflate()
        statusText = requireViewById(R.id.status)
        txText = requireViewById(R.id.tx)
        rxText = requireViewById(R.id.rx)
        changeState(currentState)
    }

    fun changeState(state: BaseService.State) {
        currentState = state
        statusText.setText(
            when (state) {
                BaseService.State.Connecting -> R.string.connecting
                BaseService.State.Connected -> R.string.connected
                BaseService.State.Stopping -> R.string.stopping
                BaseService.State.Suspended -> R.string.suspended
                else -> R.string.not_connected
            }
        )
        txText.isVisible = state.connected
        rxText.isVisible = state.connected
        if (!state.connected) updateSpeed(0L, 0L)
    }

    /** Rates in bytes per second. */
    fun updateSpeed(txRate: Long, rxRate: Long) {
        txText.text = "↑ " + context.getString(R.string.speed, Formatter.formatFileSize(context, txRate))
        rxText.text = "↓ " + context.getString(R.string.speed, Formatter.formatFileSize(context, rxRate))
    }
}
