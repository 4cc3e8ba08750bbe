/*
 * The route trace tool: a target (domain, IP, or host:port) is matched by the running service
 * against its route rules (or, on the DNS tab, its DNS rules), and the page shows the outbound or
 * DNS server that wins, the rule that matched and each rule checked on the way. It needs the
 * service connected; without it a notice shows. Recent targets are kept as history pills.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.databinding.LayoutToolboxRouteTraceBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import org.json.JSONObject

class RouteTraceActivity : ThemedActivity(), SagerConnection.Callback {

    lateinit var binding: LayoutToolboxRouteTraceBinding
    private val connection = SagerConnection(3)

    /** Route rules (false) or DNS rules (true). */
    var dnsMode = false
        private set
    private var network = "tcp"
    /** Show every checked rule, or only the matched one. */
    private var allSteps = true
    private val stepRows = ArrayList<View>()
    private var report = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxRouteTraceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setTitle(R.string.toolbox_route_trace)

        binding.tabRoute.setOnClickListener { selectMode(false) }
        binding.tabDns.setOnClickListener { selectMode(true) }
        binding.netTcpBtn.setOnClickListener { selectNetwork("tcp") }
        binding.netUdpBtn.setOnClickListener { selectNetwork("udp") }
        binding.submitBtn.setOnClickListener { submit() }
        binding.clearBtn.setOnClickListener {
            binding.targetInput.setText("")
            binding.targetInput.requestFocus()
        }
        binding.clearHistoryBtn.setOnClickListener { clearHistory() }
        binding.stepsFilterBtn.setOnClickListener {
            allSteps = !allSteps
            stepRows.forEach { it.visibility = if (allSteps || it.tag == true) View.VISIBLE else View.GONE }
        }
        binding.heroCard.setOnClickListener { if (report.isNotEmpty()) onValueClick(this, report, it) }
        binding.targetInput.setOnEditorActionListener(EditorActionDispatcher(5, this))
        selectMode(false)
        selectNetwork("tcp")
        renderHistory()
        updateConnected()
        connection.connect(this, this)
    }

    override fun onDestroy() {
        connection.disconnect(this)
        super.onDestroy()
    }

    override fun onServiceConnected(service: ISagerNetService) = updateConnected()

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = updateConnected()

    private fun connectedService(): ISagerNetService? =
        connection.service?.takeIf { ToolboxUiHelper.isServiceConnected(it) }

    private fun updateConnected() {
        binding.disconnectedNotice.visibility = if (connectedService() == null) View.VISIBLE else View.GONE
        if (binding.disconnectedNotice.childCount == 0) {
            binding.disconnectedNotice.addView(TextView(this).apply { setText(R.string.toolbox_route_trace_needs_service) })
        }
    }

    fun selectMode(dns: Boolean) {
        dnsMode = dns
        binding.tabRoute.isSelected = !dns
        binding.tabDns.isSelected = dns
        binding.protoPortCard.visibility = if (dns) View.GONE else View.VISIBLE
        binding.netProtoTrack.visibility = if (dns) View.GONE else View.VISIBLE
    }

    private fun selectNetwork(value: String) {
        network = value
        binding.netTcpBtn.isSelected = value == "tcp"
        binding.netUdpBtn.isSelected = value == "udp"
    }

    fun submit() {
        val target = binding.targetInput.text?.toString()?.trim().orEmpty()
        if (target.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }
        val service = connectedService()
        if (service == null) {
            updateConnected()
            Toast.makeText(this, R.string.toolbox_route_trace_needs_service, Toast.LENGTH_SHORT).show()
            return
        }
        val request = JSONObject().put("target", target).put("network", network)
            .put("port", binding.portInput.text?.toString()?.toIntOrNull() ?: 443).toString()
        val dns = dnsMode
        binding.submitBtn.isEnabled = false
        binding.heroLabel.setText(R.string.toolbox_probing)
        binding.heroSub.text = target
        pushHistory(target)
        runOnDefaultDispatcher {
            val raw = runCatching {
                (if (dns) service.traceActiveDnsJson(request) else service.traceActiveRouteJson(request)).orEmpty()
            }.getOrDefault("")
            onMainDispatcher {
                binding.submitBtn.isEnabled = true
                if (dns) showDns(raw) else showRoute(raw)
            }
        }
    }

    private fun showRoute(raw: String) {
        val result = ToolboxModels.parseRouteTraceResult(raw)
        if (result == null || result.error.isNotBlank()) return showError(result?.error)
        binding.heroLabel.text = result.finalOutbound
        binding.heroSub.text = result.matched?.let { "#${it.index + 1} ${it.type} ${it.payload}" }
            ?: getString(R.string.toolbox_route_trace_final)
        showDetails(
            listOfNotNull(
                "${result.host}  ${result.network.uppercase()}:${result.port}",
                result.resolvedIps.joinToString(", ").ifEmpty { null },
                result.resolveError.ifEmpty { null },
                result.chains.joinToString(" -> ") { "${it.tag}(${it.type})" }.ifEmpty { null },
            )
        )
        showSteps(result.checkedRules, result.totalRules, result.steps.map {
            Triple("#${it.index + 1} ${it.type} ${it.payload} -> ${it.outbound}", it.matched, it.skipped)
        })
        report = ToolboxModels.formatRouteTraceReport(result)
    }

    private fun showDns(raw: String) {
        val result = ToolboxModels.parseDnsTraceResult(raw)
        if (result == null || result.error.isNotBlank()) return showError(result?.error)
        binding.heroLabel.text = result.matchedServer
        binding.heroSub.text = result.matched?.let { "#${it.index + 1} ${it.payload}" }
            ?: getString(R.string.toolbox_route_trace_final)
        showDetails(listOfNotNull(result.domain, result.resolvedIps.joinToString(", ").ifEmpty { null }, result.resolveError.ifEmpty { null }))
        showSteps(result.steps.size, result.totalRules, result.steps.map {
            Triple("#${it.index + 1} ${it.payload} -> ${it.server}", it.matched, it.skipped)
        })
        report = ToolboxModels.formatDnsTraceReport(result)
    }

    private fun showError(error: String?) {
        binding.heroLabel.setText(R.string.error_title)
        binding.heroSub.text = error.orEmpty()
        showDetails(emptyList())
        showSteps(0, 0, emptyList())
        report = ""
    }

    private fun showDetails(lines: List<String>) {
        binding.heroDetailsContainer.removeAllViews()
        lines.forEach { line ->
            binding.heroDetailsContainer.addView(TextView(this).apply {
                text = line
                setOnClickListener { onValueClick(this@RouteTraceActivity, line, it) }
            })
        }
    }

    /** The checked rules: text, whether it matched, and why it was skipped. */
    private fun showSteps(checked: Int, total: Int, steps: List<Triple<String, Boolean, String>>) {
        stepRows.forEach { binding.stepsContainer.removeView(it) }
        stepRows.clear()
        binding.stepsTitle.text = getString(R.string.toolbox_route_trace_steps, checked, total)
        steps.forEach { (text, matched, skipped) ->
            val row = TextView(this).apply {
                this.text = if (skipped.isNotEmpty()) "$text ($skipped)" else text
                tag = matched
                setPadding(0, dp2px(4), 0, dp2px(4))
                if (matched) setTypeface(typeface, android.graphics.Typeface.BOLD)
                visibility = if (allSteps || matched) View.VISIBLE else View.GONE
            }
            stepRows.add(row)
            binding.stepsContainer.addView(row)
        }
    }

    fun copyText(text: String) {
        val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mgr.setPrimaryClip(ClipData.newPlainText("route trace", text))
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    private fun pushHistory(target: String) {
        ToolboxUiHelper.pushHistory(HISTORY_KEY, target, MAX_HISTORY)
        renderHistory()
    }

    private fun clearHistory() =
        ToolboxUiHelper.clearHistoryWithUndo(binding.root, HISTORY_KEY, MAX_HISTORY) { renderHistory() }

    private fun renderHistory() {
        val history = ToolboxUiHelper.readHistory(HISTORY_KEY)
        binding.historyBar.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        ToolboxUiHelper.fillHistoryRow(binding.historyRow, history, binding.targetInput)
    }

    companion object {
        private const val HISTORY_KEY = "toolbox_route_trace_history"
        private const val MAX_HISTORY = 8

        /** The Done key of the target field traces. */
        @JvmStatic
        fun onEditorAction(activity: RouteTraceActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) return false
            if (activity.binding.submitBtn.isEnabled) activity.submit()
            return true
        }

        /** A value of the result (or the whole report, from the hero card): copy it. */
        @JvmStatic
        fun onValueClick(activity: RouteTraceActivity, value: String, view: View) {
            activity.copyText(value)
        }
    }
}
