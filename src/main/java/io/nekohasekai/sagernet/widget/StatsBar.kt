/*
 * The bar under the main screen's pages: the service state in words and, while connected, the
 * live upload and download speeds of the proxy, the measured latency and the exit (landing) IP
 * line. Its views are its children in layout_main (status_title, status, status_ip, tx, rx,
 * btn_ip_detail). A tap on the state runs a latency test, a long press shows the selected
 * profile's path (NodeTopologyPopup); a tap on the exit IP line or its button
 * opens the exit-IP details sheet. The landing IP query and the latency test live in
 * StatsBarRefreshLandingIp.kt and StatsBarConnectionTest.kt.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.NodeTopologyPopup
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.getCachedInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StatsBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    companion object {
        /** Runs a block posted through [runOnUi]. */
        @JvmStatic
        fun runTask(task: Function0<*>) {
            task.invoke()
        }

        @JvmStatic
        fun refreshStatusViews(bar: StatsBar) {
            bar.updateStatusViews()
        }

        /** The exit IP line and its button open the details sheet; the state runs a latency test. */
        @JvmStatic
        fun onStatusClick(bar: StatsBar, view: View?) {
            if (view != null && (view === bar.statusIpText || view === bar.btnIpDetail)) {
                bar.onIpDetailClick()
            } else {
                bar.onLatencyClick()
            }
        }

        /** A forced refresh of the exit IP. */
        @JvmStatic
        fun invokeCallback0(bar: StatsBar): Any? = bar.launchOnView { bar.refreshLandingIp(true, false) }

        /** The automatic exit IP query after connecting. */
        @JvmStatic
        fun invokeCallback1(bar: StatsBar): Any? = bar.launchOnView { bar.refreshLandingIp(false, true) }

        /** A latency test the user asked for. */
        @JvmStatic
        fun invokeCallback2(bar: StatsBar): Any? = bar.testConnection(false)

        /** The exit-IP details sheet, or a forced query when nothing is cached yet. */
        @JvmStatic
        fun invokeCallback3(bar: StatsBar): Any? {
            val activity = bar.context as? MainActivity ?: return null
            val cached = LandingIpManager.getCachedInfo(DataStore.currentProfile)
            if (cached == null) return invokeCallback0(bar)
            LandingIpBottomSheet.show(activity, cached) { invokeCallback0(bar) }
            return null
        }
    }

    private lateinit var statusText: TextView
    private lateinit var txText: TextView
    private lateinit var rxText: TextView
    lateinit var statusIpText: TextView
    var btnIpDetail: View? = null

    /** The exit IP line of the other bar layout; that layout is not in use, so there is none. */
    var modernIpText: TextView? = null

    var currentState = BaseService.State.Idle
        private set

    /** Milliseconds of the last good latency test; 0 before one, -1 after a failure. */
    var lastMeasuredLatency = 0
    var isTestingRealLatency = false
    var lastMeasureTime = 0L
    var lastSilentTestFailTime = 0L

    /** Bumped by each test and each profile switch; an older test's result is then dropped. */
    var latencyTestSeq = 0

    private val onLatencyClick = StatsBarExternalSyntheticLambda7(this, 2)
    private val onIpDetailClick = StatsBarExternalSyntheticLambda7(this, 3)

    override fun onFinishInflate() {
        super.onFinishInflate()
        statusText = requireViewById(R.id.status)
        txText = requireViewById(R.id.tx)
        rxText = requireViewById(R.id.rx)
        statusIpText = requireViewById(R.id.status_ip)
        btnIpDetail = findViewById(R.id.btn_ip_detail)
        val click = OnClickListener { onStatusClick(this, it) }
        statusText.setOnClickListener(click)
        statusIpText.setOnClickListener(click)
        btnIpDetail?.setOnClickListener(click)
        // A long press on the state shows the selected profile's path.
        statusText.setOnLongClickListener {
            val activity = context as? MainActivity ?: return@setOnLongClickListener false
            NodeTopologyPopup.show(activity, DataStore.selectedProxy)
            true
        }
        changeState(currentState)
    }

    fun changeState(state: BaseService.State) {
        val wasConnected = currentState.connected
        currentState = state
        txText.isVisible = state.connected
        rxText.isVisible = state.connected
        if (!state.connected) {
            updateSpeed(0L, 0L)
            resetForPendingSwitch()
        } else if (!wasConnected) {
            refreshDisplay()
        }
        updateStatusViews()
    }

    /** Rates in bytes per second. */
    fun updateSpeed(txRate: Long, rxRate: Long) {
        txText.text = "↑ " + context.getString(R.string.speed, Formatter.formatFileSize(context, txRate))
        rxText.text = "↓ " + context.getString(R.string.speed, Formatter.formatFileSize(context, rxRate))
    }

    /**
     * The state line: [text] when given, else the state with the latency when one was measured.
     * The exit IP line shows the cached exit of the current profile while connected.
     */
    fun updateStatusViews(latency: Int = lastMeasuredLatency, text: CharSequence? = null) {
        statusText.text = when {
            text != null -> text
            currentState == BaseService.State.Connected && latency > 0 ->
                context.getString(R.string.connection_test_available, latency)
            else -> context.getText(
                when (currentState) {
                    BaseService.State.Connecting -> R.string.connecting
                    BaseService.State.Connected -> R.string.connected
                    BaseService.State.Stopping -> R.string.stopping
                    BaseService.State.Suspended -> R.string.suspended
                    else -> R.string.not_connected
                }
            )
        }
        val info = if (currentState.connected && DataStore.showLandingIp) {
            LandingIpManager.getCachedInfo(DataStore.currentProfile)
        } else null
        if (info != null) statusIpText.text = "${info.countryFlag} ${info.countryCode} ${info.ip}"
        statusIpText.isVisible = info != null
        btnIpDetail?.isVisible = currentState.connected && DataStore.showLandingIp
    }

    /** Posts [block] to the main thread. */
    fun runOnUi(block: () -> Unit) {
        post(StatsBarExternalSyntheticLambda0(0, block))
    }

    /** Starts a latency test through the service; a silent one keeps a good earlier result on failure. */
    fun testConnection(silent: Boolean): Job? {
        val activity = context as? MainActivity ?: return null
        if (!currentState.connected) return null
        val seq = ++latencyTestSeq
        isTestingRealLatency = true
        if (!silent) updateStatusViews(text = context.getText(R.string.connection_test_testing))
        return activity.lifecycleScope.launch(Dispatchers.IO) { runConnectionTest(seq, activity, silent) }
    }

    /** A new test may run at once after a setting changed. */
    fun resetAutoTestBackoff() {
        lastSilentTestFailTime = 0L
    }

    /** Forgets the latency and exit IP shown for the previous profile. */
    fun resetForPendingSwitch() {
        latencyTestSeq++
        isTestingRealLatency = false
        lastMeasuredLatency = 0
        lastMeasureTime = 0L
        statusIpText.isVisible = false
        modernIpText?.text = ""
    }

    /** Applies the show-exit-IP setting: queries the exit IP when shown and connected. */
    fun refreshDisplay() {
        post(StatsBarExternalSyntheticLambda0(1, this))
        if (currentState.connected && DataStore.showLandingIp) invokeCallback1(this)
    }

    private fun launchOnView(block: suspend () -> Unit): Job? =
        findViewTreeLifecycleOwner()?.lifecycleScope?.launch { block() }
            ?: (context as? MainActivity)?.lifecycleScope?.launch { block() }
}
