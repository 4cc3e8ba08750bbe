/*
 * The NAT type test: STUN binding requests to a server the user picks (a preset or one typed in
 * the server sheet) give the mapped address, latency, jitter and loss, and, where the server offers
 * an other address, the mapping and filtering behaviour. startTest hands the server to
 * Libcore.startNatTest on a background dispatcher; every state it streams, and the final one, is
 * parsed with ToolboxModels and applied on the main thread by applyState.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutStunBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.NatTestStateModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import libcore.Libcore

/**
 * Runs a STUN NAT test against the chosen server and shows its streamed progress. startTest clears
 * the previous result and starts Libcore.startNatTest on the default dispatcher. Each JSON state
 * is parsed and applied on the main thread, but only while running is true and the generation
 * matches, so a stopped test, a superseded test or a closing activity drops late updates. When the
 * native call returns, its result is applied as the final state, or a network error is shown.
 * applyState records lastState, which the copy menu formats as a report. The server can only be
 * changed through the bottom sheet while no test is running.
 */
class StunActivity : ThemedActivity() {

    lateinit var binding: LayoutStunBinding

    /** The STUN server as "host[:port]"; the sheet changes it. */
    var stunServer = PRESET_SERVERS.first()
        /**
         * Only selectServer assigns it, so the label and the value stay in sync.
         */
        private set

    /** True from startTest until the final state is applied or the test is cancelled. */
    private var running = false
    /**
     * Bumped by each startTest; callbacks compare it with the value they captured and ignore
     * themselves if a newer test has started since.
     */
    private var testGeneration = 0
    /**
     * Null until the first state of a test is applied; while it is null, the copy action is hidden
     * and does nothing.
     */
    private var lastState: NatTestStateModel? = null
    /**
     * Set in onCreateOptionsMenu, which may run after a state has arrived; until then the ?. calls
     * do nothing.
     */
    private var copyMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutStunBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_nat_test)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }

        binding.natSelectedServerText.text = stunServer
        // The server stays fixed while a test runs, so the result always matches the label.
        binding.stunServerCard.setOnClickListener { if (!running) showServerSheet() }
        // One button both starts and stops; setRunningUi switches its text.
        binding.stunTest.setOnClickListener { if (running) stopTest() else startTest() }
        resetRings()
        setRunningUi(false)
    }

    /** Presets first, each a row that picks it, then a field for any other server. */
    private fun showServerSheet() {
        showServerPickerSheet(PRESET_SERVERS, stunServer,
            { server, dialog, view -> onPresetServerClick(this, server, dialog, view) },
            { input, dialog, view -> onCustomServerConfirm(input, this, dialog, view) })
    }

    private fun selectServer(server: String) {
        stunServer = server
        binding.natSelectedServerText.text = server
    }

    private fun setRunningUi(run: Boolean) {
        running = run
        binding.stunTest.setText(if (run) R.string.toolbox_stop else R.string.toolbox_nat_start)
        binding.stunProgressBar.visibility = if (run) View.VISIBLE else View.GONE
        binding.waitLayout.visibility = if (run) View.VISIBLE else View.GONE
    }

    private fun startTest() {
        val server = stunServer.trim()
        // Only whitespace counts as empty: "   " is refused here, while any other text is passed
        // to the native test to validate.
        if (server.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }
        // Clears the previous result so the copy action cannot copy a report from the last test.
        lastState = null
        copyMenuItem?.isVisible = false
        binding.natEmptyState.visibility = View.GONE
        binding.natDetailsGrid.removeAllViews()
        binding.stunPhaseText.setText(R.string.toolbox_nat_phase_connecting)
        resetRings()
        setRunningUi(true)
        // Captured before the background work starts; every later callback checks it against the
        // live counter.
        val generation = ++testGeneration
        runOnDefaultDispatcher {
            val result = runCatching {
                Libcore.startNatTest(server) { json ->
                    if (json.isNullOrBlank()) return@startNatTest
                    val state = ToolboxModels.parseNatTestState(json) ?: return@startNatTest
                    runOnMainDispatcher {
                        // The running check drops streamed states once the user has stopped the
                        // test, even if the native call is still finishing.
                        if (running && generation == testGeneration && !isFinishing && !isDestroyed) applyState(state)
                    }
                }
            }.getOrNull()
            // A throwing native call and a result that cannot be parsed both leave finalState
            // null, which the error branch below handles.
            val finalState = result?.let { ToolboxModels.parseNatTestState(it) }
            onMainDispatcher {
                // This check does not look at running, so after a stop, a final state that still
                // arrives is applied as long as no newer test has started.
                if (isFinishing || isDestroyed || generation != testGeneration) return@onMainDispatcher
                if (finalState != null) {
                    applyState(finalState)
                } else {
                    binding.stunPhaseText.setText(R.string.toolbox_error_network)
                }
                setRunningUi(false)
            }
        }
    }

    private fun stopTest() {
        // Running is cleared immediately, without waiting for the native call to return.
        Libcore.cancelNatTest()
        setRunningUi(false)
    }

    private fun resetRings() {
        binding.ringUdpLatency.reset()
        binding.ringUdpJitter.reset()
        binding.ringUdpLoss.reset()
    }

    fun applyState(state: NatTestStateModel) {
        lastState = state
        val primary = getColorAttr(this, R.attr.colorPrimary)
        // Progress is a fraction: 0.42 becomes 42 on the bar.
        binding.stunProgressBar.progress = (state.progress * 100).toInt()
        // An error state replaces only the phase and headline texts and returns early, so the
        // rings, details and copy action keep what they had before.
        if (state.error.isNotBlank()) {
            binding.stunPhaseText.text = getString(R.string.error_title)
            binding.natTypeHeadline.text = when (state.error) {
                "invalid" -> getString(R.string.toolbox_error_invalid_target)
                "resolve" -> getString(R.string.toolbox_error_resolve)
                else -> getString(R.string.toolbox_error_network)
            }
            binding.natTypeDesc.text = state.error
            return
        }
        binding.stunPhaseText.text = state.phase.ifBlank { getString(R.string.toolbox_probing) }
        binding.natTypeHeadline.text = ToolboxModels.natTypeLabel(state.natType)
        binding.natTypeDesc.text = ToolboxModels.natTypeDescription(state.natType)
        // A public address shows the public label in place of the NAT type code.
        binding.natTypeBadge.text = if (state.isPublic) getString(R.string.toolbox_nat_public) else state.natType
        binding.natMappingValue.text = ToolboxModels.natBehaviorLabel(state.mapping).ifBlank { "--" }
        binding.natFilteringValue.text = ToolboxModels.natBehaviorLabel(state.filtering).ifBlank { "--" }
        binding.natOutboundValue.text = if (state.direct) getString(R.string.toolbox_direct) else state.outbound
        binding.natRouteValue.text = state.server
        // Each step is enabled once its result is present, so the steps light up one by one as the
        // test advances.
        binding.natStepBinding.isEnabled = state.externalIp.isNotBlank()
        binding.natStepMapping.isEnabled = state.mapping.isNotBlank()
        binding.natStepFiltering.isEnabled = state.filtering.isNotBlank()

        // A negative value means "not measured yet", so the ring keeps its previous value. Latency
        // is shown in whole ms and jitter to one decimal: 12.34 shows "12 ms" and "12.3 ms".
        if (state.latency >= 0) {
            binding.ringUdpLatency.setValue(state.latency, 500.0, String.format("%.0f ms", state.latency), primary)
            binding.ringUdpJitter.setValue(state.jitter, 100.0, String.format("%.1f ms", state.jitter), primary)
        }
        if (state.packetLoss >= 0) {
            // Loss is a fraction shown as a percentage: 0.25 shows "25%". Any loss above zero is
            // drawn in a fixed colour instead of the primary one.
            val lossColor = if (state.packetLoss > 0) Color.parseColor("#D93025") else primary
            binding.ringUdpLoss.setValue(state.packetLoss, 1.0, String.format("%.0f%%", state.packetLoss * 100), lossColor)
        }

        // The grid is rebuilt from scratch on every state, so repeated updates do not pile up
        // rows.
        binding.natDetailsGrid.removeAllViews()
        if (state.externalIp.isNotBlank()) {
            addDetail(R.string.toolbox_nat_mapped_address, "${state.externalIp}:${state.externalPort}")
        }
        if (state.localIp.isNotBlank()) {
            addDetail(R.string.toolbox_nat_local_address, "${state.localIp}:${state.localPort}")
        }
        if (state.otherAddress.isNotBlank()) addDetail(R.string.toolbox_nat_other_address, state.otherAddress)
        if (state.software.isNotBlank()) addDetail(R.string.toolbox_nat_software, state.software)
        copyMenuItem?.isVisible = true
    }

    private fun addDetail(label: Int, value: String) {
        binding.natDetailsGrid.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp2px(4), 0, dp2px(4))
            addView(TextView(context).apply {
                setText(label)
                // Width 0 with weight 1 lets the label take the free space and pushes the value to
                // the far end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(context).apply {
                text = value
                setTextIsSelectable(true)
            })
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbox_copy, menu)
        copyMenuItem = menu.findItem(R.id.action_copy_report)
        // Recreating the menu restores the copy action only if a result already exists.
        copyMenuItem?.isVisible = lastState != null
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_copy_report) {
            // With no result yet, the tap is still reported as handled.
            val state = lastState ?: return true
            val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            mgr.setPrimaryClip(ClipData.newPlainText("NAT", ToolboxModels.formatNatTestReport(state)))
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Stops a native test that is still running so it does not outlive the activity.
        if (running) Libcore.cancelNatTest()
        super.onDestroy()
    }

    companion object {
        val PRESET_SERVERS = listOf(
            "stun.l.google.com:19302",
            "stun.cloudflare.com:3478",
            "stun.miwifi.com:3478",
        )

        /** A preset row of the server sheet: pick it and close the sheet. */
        @JvmStatic
        fun onPresetServerClick(activity: StunActivity?, server: String?, dialog: BottomSheetDialog?, view: View?) {
            // Nullable parameters let a null activity or server end the call without doing
            // anything.
            if (activity == null || server == null) return
            activity.selectServer(server)
            dialog?.dismiss()
        }

        /** The sheet's confirm button: take the typed server, if any, and close the sheet. */
        @JvmStatic
        fun onCustomServerConfirm(input: EditText?, activity: StunActivity?, dialog: BottomSheetDialog?, view: View?) {
            // The typed text is trimmed; empty text leaves the sheet open and the server
            // unchanged.
            val server = input?.text?.toString()?.trim().orEmpty()
            if (activity == null || server.isEmpty()) return
            activity.selectServer(server)
            dialog?.dismiss()
        }
    }
}
