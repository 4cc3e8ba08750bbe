/*
 * Runs a ping from the device to a host over ICMP, TCP or UDP and shows the replies as they
 * arrive. onCreate wires the protocol tabs, the count, interval and size preset rows, the target
 * field and the quick-target pills, and each of these writes into the activity's fields. startPing
 * packs those fields into a JSON string and hands it to Libcore.startLocalPing on a background
 * dispatcher. applyPingState runs on the main thread for each streamed state and again for the
 * final return value, and it rebuilds metrics, chart and reply rows from liveReplies. The running
 * flag is written only by setRunningUi and gates every input, and lastState plus liveReplies feed
 * the copy-report menu item.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutToolboxLocalPingBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.LocalPingReplyModel
import io.nekohasekai.sagernet.utils.LocalPingStateModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import libcore.Libcore
import org.json.JSONObject

class LocalPingActivity : ThemedActivity() {

    /**
     * Held as a nullable field, so every view access goes through ?. and is a no-op while the
     * field is null.
     */
    private var binding: LayoutToolboxLocalPingBinding? = null
    /**
     * True while a ping is in progress. Click handlers read it to choose between start and stop
     * and to block tab changes.
     */
    private var running = false
    /**
     * One of "icmp", "tcp" or "udp". Any other value is treated as ICMP by updateProtocolUi and
     * startPing.
     */
    private var protocol = "icmp"
    /**
     * Ports are kept per protocol, so switching tabs restores the last port picked for that
     * protocol rather than sharing one value.
     */
    private var tcpPort = 443
    private var udpPort = 53
    /**
     * Run settings sent as count, interval in ms and size in bytes. Each default matches a preset,
     * so each custom button starts in its icon form.
     */
    private var countValue = 10
    private var intervalValue = 1000
    private var sizeValue = 56

    private var copyMenuItem: MenuItem? = null
    /**
     * Latest state applied, used by the copy report. It is cleared at each start.
     */
    private var lastState: LocalPingStateModel? = null
    /**
     * Replies drawn in the list and chart. seenSeq holds the seq numbers already present, so a
     * single reply delivered twice is added only once.
     */
    private val liveReplies = mutableListOf<LocalPingReplyModel>()
    private val seenSeq = mutableSetOf<Int>()
    /**
     * Bumped at each start, so states from an earlier run are not applied to a newer one.
     */
    private var runGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = LayoutToolboxLocalPingBinding.inflate(layoutInflater)
        this.binding = binding
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_local_ping)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        toolbar.setNavigationOnClickListener { finish() }

        // Pads the bottom bar by the navigation bar inset plus 16dp, so the start button stays
        // above the system bar. Returning the insets unchanged leaves them for other views.
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomBar) { view, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = dp2px(16) + navInsets.bottom)
            insets
        }

        // Order matters here. setupProtocolTabs selects ICMP and refreshes the protocol UI, and
        // populateQuickTargets must add its pills before setRunningUi enables or disables the
        // container's children.
        setupVisualStyles()
        setupProtocolTabs()
        setupPresetTracks()
        setupTargetControls()
        populateQuickTargets()
        setRunningUi(false)

        // One button toggles. The running flag decides whether a tap starts a new run or cancels
        // the current one.
        binding.pingStartBtn.setOnClickListener {
            if (running) stopPing() else startPing()
        }
    }

    private fun setupVisualStyles() {
        // A fixed minimum width and tabular digits keep the "sent / count" badge and the metric
        // numbers from changing width as their digits change.
        binding?.pingProgressBadge?.minEms = 7
        binding?.pingProgressBadge?.gravity = android.view.Gravity.CENTER
        listOf(
            binding?.pingProgressBadge,
            binding?.metricAvg,
            binding?.metricLoss,
        ).forEach { textView ->
            textView?.fontFeatureSettings = "tnum"
        }
        val accent = getColorAttr(this, R.attr.colorPrimary)
        // Tile background is the primary text color at alpha 12 of 255, a faint tint that follows
        // the theme.
        val muted = ColorUtils.setAlphaComponent(getColorAttr(this, android.R.attr.textColorPrimary), 12)
        val pill = dp2px(12).toFloat()
        binding?.pingProtocolTrack?.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)
        binding?.pingCountTrack?.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)
        binding?.pingIntervalTrack?.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)
        binding?.pingSizeTrack?.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)
        binding?.pingEmptyIconBg?.background = ToolboxUiHelper.makeCircleDrawable(ColorUtils.setAlphaComponent(accent, 28))
        binding?.pingPortBadge?.background = ToolboxUiHelper.makePillDrawable(ColorUtils.setAlphaComponent(accent, 30), dp2px(10).toFloat())
        binding?.pingPortBadge?.setTextColor(accent)
        binding?.pingProgressBadge?.background = ToolboxUiHelper.makePillDrawable(ColorUtils.setAlphaComponent(accent, 28), dp2px(10).toFloat())
        binding?.pingProgressBadge?.setTextColor(accent)
        listOf(
            binding?.tileAvg,
            binding?.tileLoss,
            binding?.tileMinMax,
            binding?.tileJitter,
        ).forEach { tile ->
            tile?.background = ToolboxUiHelper.makePillDrawable(muted, pill)
        }
    }

    private fun setupProtocolTabs() {
        val tabs = listOf(binding?.tabIcmp, binding?.tabTcp, binding?.tabUdp)
        val protocols = listOf("icmp", "tcp", "udp")
        // Sets the protocol field and restyles the tab row with idx as selected. It then refreshes
        // the port badge, size row and tip for that protocol.
        fun selectProto(idx: Int) {
            protocol = protocols[idx]
            ToolboxUiHelper.styleSegmentedGroup(tabs.filterNotNull(), idx, this)
            updateProtocolUi()
        }
        tabs.forEachIndexed { idx, tab ->
            tab?.setOnClickListener { if (!running) selectProto(idx) }
        }
        // Selecting index 0 at setup makes ICMP the starting protocol and gives the tabs their
        // first styling.
        selectProto(0)
    }

    private fun setupPresetTracks() {
        val countPresets = listOf(5, 10, 50)
        val countBtns = listOf(
            binding?.countPreset5,
            binding?.countPreset10,
            binding?.countPreset50,
            binding?.countPresetCustom,
        )
        // The custom button at index 3 is highlighted whenever countValue is not a preset, and it
        // then shows the value as text. For example, 20 gives indexOf -1, so index 3 is
        // highlighted and labelled "20". A value of 10 highlights the second button, and the
        // custom one keeps its edit icon.
        fun refreshCount() {
            val idx = countPresets.indexOf(countValue)
            ToolboxUiHelper.stylePresetRow(countBtns.filterNotNull(), if (idx >= 0) idx else 3, this)
            ToolboxUiHelper.setEditIconOrText(binding?.countPresetCustom ?: return, if (idx == -1) countValue.toString() else null, idx == -1, this)
        }
        countPresets.forEachIndexed { i, v ->
            countBtns[i]?.setOnClickListener {
                countValue = v
                refreshCount()
            }
        }
        binding?.countPresetCustom?.setOnClickListener {
            // The dialog is bounded to 1..9999 and starts at the current value. If the entered
            // value equals a preset, refreshCount highlights that preset instead of the custom
            // button.
            ToolboxUiHelper.showNumberInputDialog(
                this,
                getString(R.string.toolbox_count_hint),
                "1 - 9999",
                countValue,
                1,
                9999
            ) { v ->
                countValue = v
                refreshCount()
            }
        }
        refreshCount()

        val intervalPresets = listOf(200, 500, 1000)
        val intervalBtns = listOf(
            binding?.intervalPreset200,
            binding?.intervalPreset500,
            binding?.intervalPreset1000,
            binding?.intervalPresetCustom,
        )
        // Uses the same scheme as the count row, with the custom label suffixed by ms; for
        // example, 750 shows "750ms".
        fun refreshInterval() {
            val idx = intervalPresets.indexOf(intervalValue)
            ToolboxUiHelper.stylePresetRow(intervalBtns.filterNotNull(), if (idx >= 0) idx else 3, this)
            ToolboxUiHelper.setEditIconOrText(binding?.intervalPresetCustom ?: return, if (idx == -1) "${intervalValue}ms" else null, idx == -1, this)
        }
        intervalPresets.forEachIndexed { i, v ->
            intervalBtns[i]?.setOnClickListener {
                intervalValue = v
                refreshInterval()
            }
        }
        binding?.intervalPresetCustom?.setOnClickListener {
            // The dialog bounds intervals to 100..10000 ms.
            ToolboxUiHelper.showNumberInputDialog(
                this,
                getString(R.string.toolbox_interval_hint),
                "100 - 10000 ms",
                intervalValue,
                100,
                10000
            ) { v ->
                intervalValue = v
                refreshInterval()
            }
        }
        refreshInterval()

        val sizePresets = listOf(32, 56, 1472)
        val sizeBtns = listOf(
            binding?.sizePreset32,
            binding?.sizePreset56,
            binding?.sizePreset1472,
            binding?.sizePresetCustom,
        )
        // Uses the same scheme for payload size; a custom 1000 shows "1000B" on the custom button.
        fun refreshSize() {
            val idx = sizePresets.indexOf(sizeValue)
            ToolboxUiHelper.stylePresetRow(sizeBtns.filterNotNull(), if (idx >= 0) idx else 3, this)
            ToolboxUiHelper.setEditIconOrText(binding?.sizePresetCustom ?: return, if (idx == -1) "${sizeValue}B" else null, idx == -1, this)
        }
        sizePresets.forEachIndexed { i, v ->
            sizeBtns[i]?.setOnClickListener {
                sizeValue = v
                refreshSize()
            }
        }
        binding?.sizePresetCustom?.setOnClickListener {
            // Zero is accepted here, unlike for count and interval.
            ToolboxUiHelper.showNumberInputDialog(
                this,
                getString(R.string.toolbox_size_hint),
                "0 - 65000 B",
                sizeValue,
                0,
                65000
            ) { v ->
                sizeValue = v
                refreshSize()
            }
        }
        refreshSize()
    }

    private fun setupTargetControls() {
        // Initial visibility is set here because the watcher below only reacts to later edits.
        binding?.pingClearBtn?.visibility =
            if (binding?.pingTarget?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding?.pingTarget?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding?.pingClearBtn?.visibility =
                    if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        binding?.pingClearBtn?.setOnClickListener {
            // Clearing the text also hides the clear button through the text watcher.
            binding?.pingTarget?.setText("")
            binding?.pingTarget?.requestFocus()
        }

        // The keyboard's done action starts a run only when none is active. Returning false
        // otherwise leaves the default editor handling in place.
        binding?.pingTarget?.setOnEditorActionListener(EditorActionDispatcher(4, this))

        // The badge is only visible for TCP and UDP, so the picker can only be opened for those
        // protocols.
        binding?.pingPortBadge?.setOnClickListener {
            showPortPickerDialog()
        }
    }

    private fun showPortPickerDialog() {
        // Captured before the dialog opens and used as the custom dialog's starting value.
        val current = if (protocol == "tcp") tcpPort else udpPort
        val choices: Array<CharSequence>
        val values: IntArray
        if (protocol == "tcp") {
            // choices has one more entry than values, and that last entry opens the custom number
            // dialog.
            choices = arrayOf("80 (HTTP)", "443 (HTTPS)", "22 (SSH)", "8080", getString(R.string.toolbox_custom_port))
            values = intArrayOf(80, 443, 22, 8080)
        } else {
            choices = arrayOf("53 (DNS)", "443 (QUIC)", "3478 (STUN)", "123 (NTP)", getString(R.string.toolbox_custom_port))
            values = intArrayOf(53, 443, 3478, 123)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.toolbox_port_hint)
            .setItems(choices) { _, idx ->
                if (idx < values.size) {
                    // Writes to the port of whichever protocol is current when the item is tapped.
                    if (protocol == "tcp") tcpPort = values[idx] else udpPort = values[idx]
                    updateProtocolUi()
                } else {
                    // Custom ports are bounded to 1..65535.
                    ToolboxUiHelper.showNumberInputDialog(
                        this,
                        getString(R.string.toolbox_port_hint),
                        "1 - 65535",
                        current,
                        1,
                        65535
                    ) { value ->
                        if (protocol == "tcp") tcpPort = value else udpPort = value
                        updateProtocolUi()
                    }
                }
            }
            .show()
    }

    private fun populateQuickTargets() {
        val container = binding?.pingQuickTargetsContainer ?: return
        // Old pills are removed first, so running this again does not duplicate them.
        container.removeAllViews()
        // Gateway and DNS entries come from the helper. When the gateway is null and the DNS list
        // is empty, only the fixed public targets below are added.
        val endpoints = ToolboxUiHelper.detectLocalNetworkEndpoints(this)
        val accentColor = getColorAttr(this, R.attr.colorPrimary)
        val subColor = getColorAttr(this, android.R.attr.textColorSecondary)
        val bgColor = pillBackgroundColor(this)

        // Local endpoints get an icon and the highlighted style. The label carries a prefix, while
        // the target filled into the field is the bare address.
        endpoints.gateway?.let { gw ->
            addPill(accentColor, bgColor, subColor,
                "${getString(R.string.toolbox_quick_gateway)} $gw", gw,
                R.drawable.ic_hardware_router, true)
        }
        endpoints.dnsServers.forEach { dns ->
            addPill(accentColor, bgColor, subColor, "DNS $dns", dns, R.drawable.ic_action_dns, true)
        }
        // Fixed public targets use the plain style with no icon.
        val publics = listOf("223.5.5.5", "1.1.1.1", "8.8.8.8", "baidu.com")
        publics.forEach { target ->
            addPill(accentColor, bgColor, subColor, target, target)
        }
    }

    private fun addPill(
        accentColor: Int,
        bgColor: Int,
        subColor: Int,
        label: String,
        target: String,
        iconRes: Int? = null,
        isHighlighted: Boolean = false,
    ) {
        val ctx = this
        val pill = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Highlighted pills use the accent color at alpha 24 of 255, and the others use the
            // shared pill background.
            background = ToolboxUiHelper.makePillDrawable(
                if (isHighlighted) ColorUtils.setAlphaComponent(accentColor, 24) else bgColor,
                dp2px(16).toFloat()
            )
            setPadding(dp2px(12), dp2px(7), dp2px(12), dp2px(7))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp2px(8) }
            // A tap fills the target field and places the cursor at the end; it does not start a
            // run.
            setOnClickListener {
                binding?.pingTarget?.apply {
                    setText(target)
                    setSelection(target.length)
                }
            }
        }
        iconRes?.let {
            pill.addView(ImageView(ctx).apply {
                setImageResource(it)
                // The icon follows the same highlighted rule as the text color.
                imageTintList = ColorStateList.valueOf(if (isHighlighted) accentColor else subColor)
                layoutParams = LinearLayout.LayoutParams(dp2px(15), dp2px(15)).apply { marginEnd = dp2px(6) }
            })
        }
        pill.addView(TextView(ctx).apply {
            text = label
            textSize = 12.5f
            setTextColor(if (isHighlighted) accentColor else getColorAttr(ctx, android.R.attr.textColorPrimary))
        })
        binding?.pingQuickTargetsContainer?.addView(pill)
    }

    /**
     * Updates the running flag together with the enabled state of every input, the quick-target
     * pills and the start/stop button's look.
     */
    private fun setRunningUi(running: Boolean) {
        this.running = running
        listOf(
            binding?.tabIcmp, binding?.tabTcp, binding?.tabUdp,
            binding?.pingTarget, binding?.pingClearBtn, binding?.pingPortBadge,
            binding?.countPreset5, binding?.countPreset10, binding?.countPreset50, binding?.countPresetCustom,
            binding?.intervalPreset200, binding?.intervalPreset500, binding?.intervalPreset1000, binding?.intervalPresetCustom,
            binding?.sizePreset32, binding?.sizePreset56, binding?.sizePreset1472, binding?.sizePresetCustom,
        ).forEach { it?.isEnabled = !running }
        // Pills are created at runtime, so they are walked by index here rather than listed above.
        for (i in 0 until (binding?.pingQuickTargetsContainer?.childCount ?: 0)) {
            binding?.pingQuickTargetsContainer!!.getChildAt(i).isEnabled = !running
        }
        val accentColor = getColorAttr(this, R.attr.colorPrimary)
        ToolboxUiHelper.styleActionButton(
            binding?.pingStartBtn ?: return, running, accentColor,
            getString(R.string.toolbox_ping_start_cta),
            getString(R.string.toolbox_ping_stop_cta)
        )
        // The copy item shows only when at least one reply exists. It is null until the options
        // menu has been created.
        copyMenuItem?.isVisible = liveReplies.isNotEmpty()
    }

    private fun updateProtocolUi() {
        when (protocol) {
            "tcp" -> {
                binding?.pingPortBadge?.visibility = View.VISIBLE
                binding?.pingPortBadge?.text = ":$tcpPort"
                binding?.pingSizeRow?.visibility = View.GONE
                binding?.pingTipText?.setText(R.string.toolbox_ping_tip_tcp)
            }
            "udp" -> {
                binding?.pingPortBadge?.visibility = View.VISIBLE
                binding?.pingPortBadge?.text = ":$udpPort"
                // For UDP the size row is shown only on ports other than 53. sizeValue is still
                // sent in the run parameters either way.
                binding?.pingSizeRow?.visibility = if (udpPort != 53) View.VISIBLE else View.GONE
                binding?.pingTipText?.setText(R.string.toolbox_ping_tip_udp)
            }
            else -> {
                binding?.pingPortBadge?.visibility = View.GONE
                binding?.pingSizeRow?.visibility = View.VISIBLE
                binding?.pingTipText?.setText(R.string.toolbox_ping_tip_icmp)
            }
        }
    }

    private fun startPing() {
        // Whitespace-only input trims to empty and is rejected with a toast before any state is
        // reset.
        val target = binding?.pingTarget?.text?.toString()?.trim().orEmpty()
        if (target.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }

        // ICMP sends port 0, and the status line later leaves out a port of 0 or less.
        val port = when (protocol) {
            "tcp" -> tcpPort
            "udp" -> udpPort
            else -> 0
        }

        // Clears the previous run's data and shows placeholders before the request is sent, so
        // replies from an earlier run never mix with new ones.
        val generation = ++runGeneration
        lastState = null
        liveReplies.clear()
        seenSeq.clear()
        binding?.pingEmptyState?.visibility = View.GONE
        binding?.pingLivePanel?.visibility = View.VISIBLE
        binding?.pingStatusText?.setText(R.string.toolbox_resolving_target)
        // The badge starts at zero of the chosen count until the first state reports sent.
        binding?.pingProgressBadge?.text = "0 / $countValue"
        binding?.metricAvg?.text = "--"
        binding?.metricLoss?.text = "--"
        binding?.metricMinMax?.text = "--"
        binding?.metricJitter?.text = "--"
        binding?.pingRepliesList?.removeAllViews()
        binding?.pingChart?.setReplies(emptyList(), getColorAttr(this, R.attr.colorPrimary))
        // Inputs are locked before launching, so the values packed into the JSON below cannot be
        // changed during the run.
        setRunningUi(true)

        // Every run sends all six keys; port is 0 for ICMP.
        val paramsJson = JSONObject().apply {
            put("target", target)
            put("protocol", protocol)
            put("port", port)
            put("count", countValue)
            put("interval", intervalValue)
            put("size", sizeValue)
        }.toString()

        runOnDefaultDispatcher {
            // Blocks until the ping finishes; intermediate states arrive through the callback.
            val raw = Libcore.startLocalPing(paramsJson) { stateJson ->
                if (!stateJson.isNullOrBlank()) {
                    ToolboxModels.parseLocalPingState(stateJson)?.let { state ->
                        runOnMainDispatcher {
                            // The activity may be finishing or destroyed by the time the post
                            // runs, and then no views are updated.
                            if (!isFinishing && !isDestroyed && generation == runGeneration) {
                                // A state whose phase is "done" also unlocks the controls through
                                // applyPingState.
                                applyPingState(state, state.phase == "done")
                            }
                        }
                    }
                }
            }
            // The return value is parsed as the final state. If it does not parse, the last
            // streamed state stays on screen and only the controls are unlocked.
            val finalState = ToolboxModels.parseLocalPingState(raw)
            onMainDispatcher {
                if (!isFinishing && !isDestroyed && generation == runGeneration) {
                    finalState?.let { applyPingState(it, true) }
                    // Unlocks the controls even when no final state could be parsed.
                    setRunningUi(false)
                }
            }
        }
    }

    /**
     * Applies one engine state to every view. When finished is true, the running UI also ends once
     * drawing is complete.
     */
    private fun applyPingState(state: LocalPingStateModel, finished: Boolean) {
        lastState = state
        // A state carrying a full replies list replaces everything and resets seenSeq to match.
        // Otherwise a single reply is appended only when its seq is new. For example, with seq 1,
        // 2, 4 held and reply 3 arriving, it is added and the list is re-sorted to 1, 2, 3, 4; a
        // repeated 3 is ignored.
        if (state.replies.isNotEmpty()) {
            liveReplies.clear()
            seenSeq.clear()
            liveReplies.addAll(state.replies)
            state.replies.forEach { seenSeq.add(it.seq) }
        } else if (state.reply != null && seenSeq.add(state.reply.seq)) {
            liveReplies.add(state.reply)
            if (liveReplies.size > 1) liveReplies.sortBy { it.seq }
        }

        // A non-blank error ends the display. Known codes get specific messages and all others a
        // generic network message, the badge shows the error title, and the controls unlock.
        // Metrics and reply rows are not redrawn on this path.
        if (state.error.isNotBlank()) {
            binding?.pingStatusText?.text = when (state.error) {
                "denied" -> getString(R.string.toolbox_error_icmp_denied)
                "resolve" -> getString(R.string.toolbox_error_resolve)
                "invalid" -> getString(R.string.toolbox_error_invalid_target)
                else -> getString(R.string.toolbox_error_network)
            }
            binding?.pingProgressBadge?.text = getString(R.string.error_title)
            setRunningUi(false)
            return
        }

        // Builds a line such as "host (address) · TCP:443". The address part is dropped when
        // blank, and the port part when the port is 0 or less.
        val addr = if (state.address.isNotBlank()) " (${state.address})" else ""
        val protoLabel = state.protocol.uppercase()
        val portLabel = if (state.port > 0) ":${state.port}" else ""
        binding?.pingStatusText?.text = "${state.target}$addr · $protoLabel$portLabel"
        // Only phase "done" shows the completed label. Every other phase shows sent over count,
        // for example "3 / 10".
        binding?.pingProgressBadge?.text = if (state.phase == "done") {
            getString(R.string.toolbox_completed)
        } else {
            "${state.sent} / ${state.count}"
        }

        val accentColor = getColorAttr(this, R.attr.colorPrimary)
        val successColor = Color.parseColor("#22A06B")
        val warnColor = Color.parseColor("#E59A1A")
        val failColor = Color.parseColor("#D93025")

        // Stats come from liveReplies rather than from the state's own counters, so they match
        // exactly the replies drawn below.
        val stats = ToolboxModels.computeLocalPingStats(liveReplies)
        binding?.metricAvg?.text = stats.avgRtt?.let { "${"%.1f".format(it)} ms" } ?: "--"
        // Loss shows "--" until the stats report at least one sent probe.
        binding?.metricLoss?.text = if (stats.sent > 0) "${"%.1f".format(stats.lossPercent)}%" else "--"
        // When nothing has been sent, loss uses the normal text color. Exactly 0% uses
        // successColor, anything below 25% (for example 10.0) uses warnColor, and 25% or more uses
        // failColor.
        binding?.metricLoss?.setTextColor(
            when {
                stats.sent == 0 -> getColorAttr(this, android.R.attr.textColorPrimary)
                stats.lossPercent == 0.0 -> successColor
                stats.lossPercent < 25.0 -> warnColor
                else -> failColor
            }
        )
        // Min and max are shown only when both are present; otherwise the tile shows "--".
        binding?.metricMinMax?.text = if (stats.minRtt != null && stats.maxRtt != null) {
            "${"%.1f".format(stats.minRtt)} / ${"%.1f".format(stats.maxRtt)} ms"
        } else "--"
        binding?.metricJitter?.text = stats.jitter?.let { "${"%.2f".format(it)} ms" } ?: "--"

        binding?.pingChart?.setReplies(liveReplies, accentColor)

        binding?.pingRepliesList?.removeAllViews()
        // Rebuilds the list on every state from the last 50 entries of liveReplies, newest first.
        // With 60 replies ordered 1..60, rows 60 down to 11 are built. Status ok gets no label,
        // closed uses warnColor, and unreachable, timeout or any unknown status use failColor.
        liveReplies.takeLast(50).asReversed().forEach { reply ->
            val (dotColor, statusLabel) = when (reply.status) {
                "ok" -> successColor to null
                "closed" -> warnColor to getString(R.string.toolbox_reply_closed)
                "unreachable" -> failColor to getString(R.string.toolbox_reply_unreachable)
                "timeout" -> failColor to getString(R.string.toolbox_reply_timeout)
                else -> failColor to getString(R.string.toolbox_reply_error)
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, dp2px(5), 0, dp2px(5))
            }
            row.addView(View(this).apply {
                background = ToolboxUiHelper.makePillDrawable(dotColor, dp2px(4).toFloat())
                layoutParams = LinearLayout.LayoutParams(dp2px(7), dp2px(7)).apply { marginEnd = dp2px(10) }
            })
            row.addView(TextView(this).apply {
                text = "#${reply.seq}"
                textSize = 13f
                setTextColor(getColorAttr(this@LocalPingActivity, android.R.attr.textColorSecondary))
                layoutParams = LinearLayout.LayoutParams(dp2px(42), ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            // For ok replies the middle text joins the non-zero fields. For example, TTL 64 with
            // 56 bytes gives "TTL 64 · 56 B", TTL 0 with 56 bytes gives "56 B", and both zero fall
            // back to the ok label.
            val middle = statusLabel ?: when (reply.status) {
                "ok" -> buildString {
                    if (reply.ttl > 0) append("TTL ${reply.ttl}")
                    if (reply.bytes > 0) {
                        if (isNotEmpty()) append(" · ")
                        append("${reply.bytes} B")
                    }
                    if (isEmpty()) append(getString(R.string.toolbox_reply_ok))
                }
                else -> getString(R.string.toolbox_reply_error)
            }
            row.addView(TextView(this).apply {
                text = middle
                textSize = 13f
                setTextColor(getColorAttr(this@LocalPingActivity, android.R.attr.textColorSecondary))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(this).apply {
                // RTT is shown for ok and closed replies; every other status shows "--".
                text = if (reply.status == "ok" || reply.status == "closed") "${"%.2f".format(reply.rtt)} ms" else "--"
                textSize = 13.5f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setTextColor(dotColor)
            })
            binding?.pingRepliesList?.addView(row)
        }

        copyMenuItem?.isVisible = liveReplies.isNotEmpty()
        // Unlocks only after the whole state has been drawn.
        if (finished) setRunningUi(false)
    }

    /**
     * Asks the engine to cancel and unlocks right away. The coroutine in startPing still runs its
     * completion step when startLocalPing returns.
     */
    private fun stopPing() {
        Libcore.cancelLocalPing()
        setRunningUi(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbox_copy, menu)
        // Keeps a reference to the copy item so setRunningUi and applyPingState can toggle its
        // visibility later.
        copyMenuItem = menu.findItem(R.id.action_copy_report)
        copyMenuItem?.isVisible = liveReplies.isNotEmpty()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_copy_report -> {
                // The report uses a copy of liveReplies and the last state, which is null if no
                // state has been applied yet.
                val report = ToolboxModels.formatLocalPingReport(lastState, liveReplies.toList())
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("LocalPing", report)
                )
                Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancels any run in progress when the screen is destroyed. The isFinishing and
        // isDestroyed checks in startPing skip states that arrive afterwards.
        Libcore.cancelLocalPing()
        super.onDestroy()
    }

    companion object {
        /** Done on the target field starts a ping unless one runs. */
        @JvmStatic
        fun onEditorAction(activity: LocalPingActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE && !activity.running) {
                activity.startPing()
                return true
            }
            return false
        }
    }
}
