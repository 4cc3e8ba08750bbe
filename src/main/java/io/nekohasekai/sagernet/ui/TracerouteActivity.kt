/*
 * Runs an ICMP traceroute to a target the user types or picks, and shows live per-hop results. The
 * mode tabs and hop badge set the round count, continuous flag and hop limit. startTraceroute
 * packs these into JSON and hands them to Libcore on a background dispatcher, which streams state
 * JSON back through a callback. Each parsed state is applied on the main thread by
 * applyTraceState, which updates the header and metric cards and then rebuilds the hop rows.
 * Public hop addresses get a background location lookup cached in geoCache, and successful targets
 * are kept as a history list that feeds the quick-target pills.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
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
import androidx.core.view.isVisible

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutToolboxTracerouteBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import io.nekohasekai.sagernet.utils.TracerouteStateModel

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import libcore.Libcore

import org.json.JSONArray
import org.json.JSONObject

class TracerouteActivity : ThemedActivity() {

    private lateinit var binding: LayoutToolboxTracerouteBinding
    /**
     * True while a trace is in progress. It is only set through setRunningUi, and it blocks mode
     * changes, hop edits and keyboard starts.
     */
    private var running = false
    /**
     * Incremented at each start, so a finished run can tell whether a newer trace has begun.
     */
    private var traceGeneration = 0
    /**
     * Set by selectMode and sent as "continuous". It also decides whether the round labels show a
     * single counter or "round / count".
     */
    private var continuousMode = false
    /**
     * Set by selectMode and sent as "count": 1 for fast and continuous, 3 for standard.
     */
    private var roundsCount = 1
    /**
     * Hop limit sent as "max-hops". It changes only through the number dialog, which is bounded to
     * 5..64.
     */
    private var maxHops = 30
    /**
     * Null until onCreateOptionsMenu runs, so every use goes through a safe call.
     */
    private var copyMenuItem: MenuItem? = null
    /**
     * Most recent state passed to applyTraceState. It is reset to null at each start, and it
     * drives the retest label, the copy action and geo-triggered re-renders.
     */
    private var lastState: TracerouteStateModel? = null
    /**
     * Maps an IP to its formatted location text. It is written from background coroutines and read
     * on the main thread, hence the concurrent map. It lives as long as the activity, so later
     * traces reuse earlier lookups.
     */
    private val geoCache = ConcurrentHashMap<String, String>()
    /**
     * IPs whose lookup is running, so that repeated state updates for the same hop do not start
     * duplicate lookups.
     */
    private val geoInFlight = ConcurrentHashMap.newKeySet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxTracerouteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_traceroute)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        toolbar.setNavigationOnClickListener { finish() }

        // Keep the bottom bar clear of the navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomBar) { view, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // The padding is recomputed from a fixed 16dp base instead of being added to the
            // current padding, so repeated inset dispatches never stack up.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, dp2px(16) + navBars.bottom)
            insets
        }

        setupVisualStyles()
        setupModeAndHops()
        setupTargetControls()
        populateQuickTargets()

        // Sets the initial button label. lastState is still null here, so the start text is shown
        // rather than retest.
        setRunningUi(false)
        binding.traceStartBtn.setOnClickListener {
            if (running) stopTraceroute() else startTraceroute()
        }

        binding.traceClearHistoryBtn.setOnClickListener {
            // After a clear or an undo, the callback rebuilds the pills, so they switch between
            // history and the default targets.
            ToolboxUiHelper.clearHistoryWithUndo(
                binding.root,
                HISTORY_KEY,
                MAX_HISTORY,
                true,
            ) {
                populateQuickTargets()
            }
        }
    }

    private fun setupVisualStyles() {
        val primary = getColorAttr(this, R.attr.colorPrimary)

        binding.traceModeTrack.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)

        // An alpha of 28 out of 255 gives roughly an 11% tint of the primary colour behind the
        // hero icon.
        binding.traceHeroIconBg.background = ToolboxUiHelper.makeCircleDrawable(
            ColorUtils.setAlphaComponent(primary, 28)
        )
        binding.traceMaxHopsBadge.background = ToolboxUiHelper.makePillDrawable(
            ColorUtils.setAlphaComponent(primary, 24),
            dp2px(10).toFloat()
        )
        binding.traceMaxHopsBadge.setTextColor(primary)

        // Fixed ARGB colours that do not follow the theme, used for the average and loss metric
        // badges.
        val amber = 0xFFE59A1A.toInt()
        val green = 0xFF1E8E3E.toInt()

        binding.traceHopsIconBg.background = ToolboxUiHelper.makeIconBadgeDrawable(primary, dp2px(9).toFloat())
        binding.traceHopsIconImg.imageTintList = ColorStateList.valueOf(primary)

        binding.traceAvgIconBg.background = ToolboxUiHelper.makeIconBadgeDrawable(amber, dp2px(9).toFloat())
        binding.traceAvgIconImg.imageTintList = ColorStateList.valueOf(amber)
        
        binding.traceLossIconBg.background = ToolboxUiHelper.makeIconBadgeDrawable(green, dp2px(9).toFloat())
        binding.traceLossIconImg.imageTintList = ColorStateList.valueOf(green)

        binding.traceRoundIconBg.background = ToolboxUiHelper.makeIconBadgeDrawable(primary, dp2px(9).toFloat())
        binding.traceRoundIconImg.imageTintList = ColorStateList.valueOf(primary)
    }

    private fun setupModeAndHops() {
        val modeButtons = listOf(binding.tabTraceFast, binding.tabTraceStandard, binding.tabTraceContinuous)
        // Clicks are ignored while running, so roundsCount and continuousMode cannot change under
        // a trace whose labels read them.
        modeButtons[0].setOnClickListener { if (!running) selectMode(modeButtons, 0) }
        modeButtons[1].setOnClickListener { if (!running) selectMode(modeButtons, 1) }
        modeButtons[2].setOnClickListener { if (!running) selectMode(modeButtons, 2) }

        // Fast mode is the default selection on every launch; the choice is not persisted.
        selectMode(modeButtons, 0)

        binding.traceMaxHopsBadge.text = getString(R.string.ui_hops, maxHops)
        binding.traceMaxHopsBadge.setOnClickListener {
            if (running) return@setOnClickListener
            // The dialog limits input to 5..64, matching the hint text, and the badge label is
            // refreshed after each accepted value.
            ToolboxUiHelper.showNumberInputDialog(
                this,
                getString(R.string.toolbox_trace_metric_hops),
                "5 - 64",
                maxHops,
                5,
                64
            ) { inputVal ->
                maxHops = inputVal
                binding.traceMaxHopsBadge.text = getString(R.string.ui_hops, maxHops)
            }
        }
    }

    private fun selectMode(buttons: List<TextView>, index: Int) {
        // Index 0 is one round, 1 is three rounds, and any other index means continuous with a
        // count of 1.
        when (index) {
            0 -> {
                roundsCount = 1
                continuousMode = false
            }
            1 -> {
                roundsCount = 3
                continuousMode = false
            }
            else -> {
                roundsCount = 1
                continuousMode = true
            }
        }
        ToolboxUiHelper.styleSegmentedGroup(buttons, index, this)
    }

    private fun setupTargetControls() {
        // Sets the initial visibility directly, because the watcher only fires on later text
        // changes.
        binding.traceClearBtn.visibility = if (binding.traceTarget.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.traceTarget.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.traceClearBtn.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        binding.traceClearBtn.setOnClickListener {
            binding.traceTarget.setText("")
            binding.traceTarget.requestFocus()
        }
        // The Done key starts a trace only when idle. Otherwise it returns false, so the default
        // editor action still runs.
        binding.traceTarget.setOnEditorActionListener(EditorActionDispatcher(7, this))
    }

    private fun setRunningUi(run: Boolean) {
        running = run
        val primary = getColorAttr(this, R.attr.colorPrimary)
        binding.traceHeroSpinner.isVisible = run
        binding.traceHeroIcon.isVisible = !run

        // The label becomes "retest" once any state has been applied since the last start.
        val startText = getString(if (lastState != null) R.string.toolbox_retest else R.string.toolbox_trace_start_cta)
        ToolboxUiHelper.styleActionButton(
            binding.traceStartBtn,
            run,
            primary,
            startText,
            getString(R.string.toolbox_trace_stop_cta)
        )
        // The copy action shows only when the last state has at least one hop. A null state counts
        // as false.
        copyMenuItem?.isVisible = lastState?.hops?.isNotEmpty() == true
    }

    private fun populateQuickTargets() {
        // The container is rebuilt from scratch, so this can be called after every history change
        // without leaving duplicate pills.
        binding.traceQuickTargetsContainer.removeAllViews()
        val pillColor = getColorAttr(this, R.attr.colorSurfaceVariant)
        val textSecondary = getColorAttr(this, android.R.attr.textColorSecondary)
        val textPrimary = getColorAttr(this, android.R.attr.textColorPrimary)

        val history = loadHistory()
        binding.traceClearHistoryBtn.visibility = if (history.isNotEmpty()) View.VISIBLE else View.GONE

        // When history exists it replaces the defaults entirely. The defaults start with the
        // detected gateway, if any, under a router icon, followed by three fixed targets without
        // icons.
        val quickItems = if (history.isNotEmpty()) {
            history.map { it to R.drawable.ic_baseline_history_24 }
        } else {
            val detectedLocal = ToolboxUiHelper.detectLocalNetworkEndpoints(this)
            buildList<Pair<String, Int?>> {
                detectedLocal.gateway?.let { add(it to R.drawable.ic_hardware_router) }
                add("223.5.5.5" to null)
                add("1.1.1.1" to null)
                add("baidu.com" to null)
            }
        }

        quickItems.forEach { (item, iconRes) ->
            val itemLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ToolboxUiHelper.makePillDrawable(pillColor, dp2px(16).toFloat())
                
                val verPad = dp2px(7)
                setPadding(dp2px(11), verPad, dp2px(12), verPad)
                
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp2px(8) }

                // Tapping a pill only fills the field and puts the cursor at its end; it does not
                // start a trace.
                setOnClickListener {
                    binding.traceTarget.setText(item)
                    binding.traceTarget.setSelection(item.length)
                }
            }

            if (iconRes != null) {
                val iconView = ImageView(this).apply {
                    setImageResource(iconRes)
                    imageTintList = ColorStateList.valueOf(textSecondary)
                    layoutParams = LinearLayout.LayoutParams(dp2px(14), dp2px(14)).apply {
                        marginEnd = dp2px(6)
                    }
                }
                itemLayout.addView(iconView)
            }

            TextView(this).apply {
                text = item
                textSize = 12.5f
                setTextColor(textPrimary)
                itemLayout.addView(this)
            }

            binding.traceQuickTargetsContainer.addView(itemLayout)
        }
    }

    private fun startTraceroute() {
        // Input is trimmed, and an empty target stops here with a toast before any UI changes.
        val target = binding.traceTarget.text?.toString()?.trim().orEmpty()
        if (target.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }
        // Cleared before setRunningUi so the copy action hides and the previous run's state cannot
        // be re-rendered by a late geo lookup.
        lastState = null
        binding.traceLivePanel.visibility = View.VISIBLE
        binding.traceHopsContainer.removeAllViews()
        binding.traceHeroTitle.setText(R.string.toolbox_probing)
        binding.traceHeroSubtitle.setText(R.string.toolbox_resolving_target)
        binding.traceRoundSideLabel.isVisible = false
        binding.traceMetricHops.text = "0"
        binding.traceMetricAvg.text = "--"
        binding.traceMetricLoss.text = "0%"
        // For example, standard mode starts by showing "0 / 3".
        binding.traceMetricRound.text = if (continuousMode) getString(R.string.toolbox_trace_continuous_badge, 0) else "0 / $roundsCount"
        setRunningUi(true)
        val generation = ++traceGeneration
        val paramsJson = JSONObject().apply {
            put("target", target)
            put("max-hops", maxHops)
            put("count", roundsCount)
            put("continuous", continuousMode)
            // The interval is passed to Libcore unchanged, alongside the other run settings.
            put("interval", 1000)
        }.toString()

        runOnDefaultDispatcher {
            // Libcore returns the final state JSON, after sending intermediate states through the
            // callback. Blank or unparseable updates are dropped.
            val result = Libcore.startTraceroute(paramsJson) { json ->
                if (!json.isNullOrBlank()) {
                    ToolboxModels.parseTracerouteState(json)?.let { state ->
                        runOnMainDispatcher {
                            // The callback can fire after the user leaves, so updates for a
                            // finishing or destroyed activity are skipped.
                            if (!isFinishing && !isDestroyed) applyTraceState(state)
                        }
                    }
                }
            }
            // A null result here means the final JSON could not be parsed. In that case only the
            // running flag is reset.
            val finalState = result.let { ToolboxModels.parseTracerouteState(it) }
            onMainDispatcher {
                if (isFinishing || isDestroyed) return@onMainDispatcher
                if (generation != traceGeneration) return@onMainDispatcher
                if (finalState != null) {
                    // Targets that were invalid or failed to resolve stay out of history. Other
                    // errors, such as "denied", still record the target.
                    if (finalState.error !in listOf("invalid", "resolve")) {
                        pushHistory(target)
                    }
                    applyTraceState(finalState)
                }
                // Runs whether or not a final state parsed, so the button always returns to its
                // idle label.
                setRunningUi(false)
            }
        }
    }

    private fun stopTraceroute() {
        // The UI is reset at once instead of waiting for the final result. The background
        // coroutine still applies whatever final state it gets and resets again.
        Libcore.cancelTraceroute()
        setRunningUi(false)
    }

    private fun pushHistory(target: String) {
        // Newest first, deduplicated without regard to case, and capped at MAX_HISTORY. For
        // example, [a, B, c] plus "b" becomes [b, a, c].
        val history = listOf(target).plus(loadHistory().filter { !it.equals(target, ignoreCase = true) }).take(MAX_HISTORY)
        // Stored as a JSON array string, then the pills are rebuilt to show it.
        DataStore.profileCacheStore.putString(HISTORY_KEY, JSONArray(history).toString())
        populateQuickTargets()
    }

    private fun loadHistory(): List<String> {
        val raw = DataStore.profileCacheStore.getString(HISTORY_KEY).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Malformed JSON gives an empty list instead of an exception. Entries are trimmed and
        // blank ones are dropped.
        return runCatching {
            JSONArray(raw).let { array -> List(array.length()) { index -> array.optString(index).trim() }.filter { it.isNotEmpty() } }
        }.getOrDefault(emptyList())
    }

    private fun applyTraceState(state: TracerouteStateModel) {
        // Stored before anything else, even for error states, so that the copy action and geo
        // re-renders use this state.
        lastState = state
        val primary = getColorAttr(this, R.attr.colorPrimary)
        val errorColor = 0xFFD93025.toInt()
        // Any non-blank error takes over the header. Unknown error codes fall through to the
        // generic network message.
        if (state.error.isNotBlank()) {
            binding.traceHeroIcon.setImageResource(R.drawable.ic_baseline_running_with_errors_24)
            binding.traceHeroIcon.imageTintList = ColorStateList.valueOf(errorColor)
            binding.traceHeroIconBg.background = ToolboxUiHelper.makeCircleDrawable(
                ColorUtils.setAlphaComponent(errorColor, 28)
            )
            binding.traceHeroTitle.setText(R.string.error_title)
            binding.traceHeroSubtitle.text = when (state.error) {
                "invalid" -> getString(R.string.toolbox_error_invalid_target)
                "resolve" -> getString(R.string.toolbox_error_resolve)
                "denied" -> getString(R.string.toolbox_error_icmp_denied)
                else -> getString(R.string.toolbox_error_network)
            }
            // Errors end the running state even when they arrive in an intermediate update.
            setRunningUi(false)
            return
        }

        // Only phase "done" switches the header to the check icon and completed title; every other
        // phase reads as probing.
        val done = state.phase == "done"
        binding.traceHeroIcon.setImageResource(
            if (done) R.drawable.ic_baseline_check_24 else R.drawable.ic_baseline_alt_route_24
        )
        binding.traceHeroIcon.imageTintList = ColorStateList.valueOf(primary)
        binding.traceHeroIconBg.background = ToolboxUiHelper.makeCircleDrawable(
            ColorUtils.setAlphaComponent(primary, 28)
        )
        
        binding.traceHeroTitle.setText(if (done) R.string.toolbox_completed else R.string.toolbox_probing)
        binding.traceHeroSubtitle.text = buildString {
            append(state.target)
            if (state.address.isNotBlank()) append(" (${state.address})")
            append(" · ICMP")
        }

        binding.traceRoundSideLabel.isVisible = true
        binding.traceRoundSideLabel.text = if (continuousMode) {
            getString(R.string.toolbox_trace_continuous_badge, state.round)
        } else {
            getString(R.string.toolbox_trace_round_format, state.round, state.count)
        }

        // Uses the reported reached count when it is positive, and otherwise the number of hop
        // entries. For example, reached 0 with 7 hops shows 7.
        val reachedHops = if (state.reached > 0) state.reached else state.hops.size
        binding.traceMetricHops.text = "$reachedHops"

        // The average shown is that of the last hop with replies, not a mean over hops. For
        // example, hops averaging 5.0, 12.0 and a timeout show "12.0 ms".
        val successHops = state.hops.filter { it.received > 0 }
        val finalHopAvg = successHops.lastOrNull()?.avg ?: 0.0
        binding.traceMetricAvg.text = if (successHops.isNotEmpty()) "${String.format("%.1f", finalHopAvg)} ms" else "--"

        val totalSent = state.hops.sumOf { it.sent }
        val totalReceived = state.hops.sumOf { it.received }
        // Loss is pooled over all hops. For example, 4 hops with 3 probes each give 12 sent; 9
        // received gives 25%. No probes sent shows 0%.
        val lossPct = if (totalSent > 0) ((totalSent - totalReceived) * 100.0 / totalSent) else 0.0
        binding.traceMetricLoss.text = "${String.format("%.0f", lossPct)}%"
        binding.traceMetricRound.text = if (continuousMode) "${state.round}" else "${state.round} / ${state.count}"

        // Only the first address of each hop is looked up. Cached, in-flight and non-public
        // addresses return early.
        state.hops.forEach { hop ->
            hop.addrs.firstOrNull()?.let { resolveHopGeoAsync(it) }
        }
        // Rows are rebuilt after the metrics, so they match this state.
        renderHops(state)
    }

    private fun renderHops(state: TracerouteStateModel) {
        val primary = getColorAttr(this, R.attr.colorPrimary)
        val green = 0xFF22A06B.toInt()
        val amber = 0xFFE59A1A.toInt()
        val red = 0xFFD93025.toInt()
        val textPrimary = getColorAttr(this, android.R.attr.textColorPrimary)
        val textSecondary = getColorAttr(this, android.R.attr.textColorSecondary)

        // All rows are rebuilt on each call, both for each state update and for each geo result
        // that arrives.
        binding.traceHopsContainer.removeAllViews()
        state.hops.forEach { hop ->
            val rowLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp2px(4), dp2px(9), dp2px(4), dp2px(9))
            }

            val ttlView = TextView(this).apply {
                text = hop.ttl.toString()
                textSize = 13f
                gravity = Gravity.CENTER
                // The TTL is tinted with the primary colour when the hop got at least one reply,
                // and grey otherwise.
                setTextColor(if (hop.received > 0) primary else textSecondary)
                layoutParams = LinearLayout.LayoutParams(dp2px(28), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = dp2px(10)
                }
            }
            rowLayout.addView(ttlView)

            val infoLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            val firstIp = hop.addrs.firstOrNull()
            // All addresses of the hop are joined. "*" means there are no addresses, and " [!]"
            // marks a hop flagged unreachable.
            val ipText = if (hop.addrs.isEmpty()) "*" else hop.addrs.joinToString(", ")
            val ipView = TextView(this).apply {
                text = ipText + if (hop.unreachable) " [!]" else ""
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                setTextColor(if (hop.addrs.isEmpty()) textSecondary else textPrimary)
            }
            infoLayout.addView(ipView)

            // Cached location text takes priority. Without it, a hop with replies shows hop.best
            // and hop.worst to one decimal, and a hop without replies shows "*".
            val geoText = firstIp?.let { geoCache[it] }
            val displayText = if (!geoText.isNullOrBlank()) {
                geoText
            } else if (hop.received > 0) {
                "最佳 ${String.format("%.1f", hop.best)}ms · 最差 ${String.format("%.1f", hop.worst)}ms"
            } else {
                "*"
            }

            val infoSubView = TextView(this).apply {
                text = displayText
                textSize = 12f
                setTextColor(textSecondary)
            }
            infoLayout.addView(infoSubView)
            rowLayout.addView(infoLayout)

            val metricsLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp2px(8)
                }
            }

            // An average below 80 is green, below 180 amber, and otherwise red. For example, 95.3
            // is amber. A hop with no replies is grey whatever its avg holds.
            val latencyColor = when {
                hop.received == 0 -> textSecondary
                hop.avg < 80 -> green
                hop.avg < 180 -> amber
                else -> red
            }

            val mainText = if (hop.received > 0) {
                "${String.format("%.1f", hop.avg)} ms"
            } else {
                getString(R.string.toolbox_reply_timeout)
            }

            TextView(this).apply {
                text = mainText
                textSize = 13.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(latencyColor)
                metricsLayout.addView(this)
            }

            TextView(this).apply {
                // Loss is rounded to a whole percent, so 33.3 shows as "33%".
                text = "${String.format("%.0f", hop.lossPercent)}%"
                textSize = 11.5f
                setTextColor(textSecondary)
                metricsLayout.addView(this)
            }

            rowLayout.addView(metricsLayout)
            binding.traceHopsContainer.addView(rowLayout)
        }
    }

    private fun resolveHopGeoAsync(ip: String) {
        // Skips the lookup for IPs that are already cached or not public.
        if (geoCache.containsKey(ip) || !isPublicIp(ip)) return
        
        // add returns false when the IP is already present. That makes the claim atomic, so only
        // one coroutine looks up a given IP at a time.
        if (!geoInFlight.add(ip)) {
            return
        }
        
        runOnDefaultDispatcher {
            val rawJson = try {
                // Any exception yields an empty string. JSONObject then fails to parse it, and the
                // catch below turns that into an empty result.
                Libcore.lookupIPDetailDirectJSON(ip, 4000)
            } catch (e: Throwable) {
                ""
            }
            
            val geo = try {
                val obj = JSONObject(rawJson)
                val country = obj.optString("country")
                val region = obj.optString("region")
                val city = obj.optString("city")
                val asn = obj.optString("asn").trim()
                // The ISP falls back to the org field when isp is blank.
                val isp = obj.optString("isp").ifBlank { obj.optString("org") }.trim()

                // Parts are trimmed, emptied ones dropped and repeats removed. For example,
                // country "X", region "X" and city "Y" join to "X Y".
                val locParts = listOf(country, region, city)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()

                // Location, ASN and ISP are joined with " · ", and any empty segment is left out.
                listOf(locParts.joinToString(" "), asn, isp)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
            } catch (e: Throwable) {
                ""
            }

            // Removed from in-flight before caching. An empty result is not cached, so a later
            // state update will try the lookup again.
            geoInFlight.remove(ip)
            
            if (geo.isNotEmpty()) {
                geoCache[ip] = geo
                onMainDispatcher {
                    if (!isFinishing && !isDestroyed) {
                        // Re-renders from whatever state is current, not the state that triggered
                        // the lookup, so newer hops stay in view.
                        lastState?.let { renderHops(it) }
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbox_copy, menu)
        copyMenuItem = menu.findItem(R.id.action_copy_report)
        // The menu can be created after a state already exists, so visibility is set here as well
        // as in setRunningUi.
        copyMenuItem?.isVisible = lastState?.hops?.isNotEmpty() == true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_copy_report) {
            // With no state yet, the click is consumed and nothing is copied.
            val state = lastState ?: return true
            val reportText = ToolboxModels.formatTracerouteReport(state)
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Traceroute", reportText))
            Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun isPublicIp(raw: String): Boolean {
        val ip = raw.trim()
        // "*" is the placeholder that hop rows use for no reply, so it is never treated as an
        // address.
        if (ip.isEmpty() || ip == "*") return false

        return runCatching {
            // Rejects wildcard, loopback, link-local, site-local (the private IPv4 ranges) and
            // multicast addresses. Any parse failure also counts as not public.
            val address = InetAddress.getByName(ip)
            !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isMulticastAddress
        }.getOrDefault(false)
    }

    override fun onDestroy() {
        // Cancels the native trace when the screen goes away. Callbacks that still arrive are
        // dropped by the isDestroyed checks.
        Libcore.cancelTraceroute()
        super.onDestroy()
    }

    companion object {
        /**
         * Key in profileCacheStore that holds the history JSON array.
         */
        private const val HISTORY_KEY = "toolbox_traceroute_history"
        /**
         * Upper bound on saved targets, applied in pushHistory and passed to the clear-with-undo
         * helper.
         */
        private const val MAX_HISTORY = 12

        /** Done on the target field starts a trace unless one runs. */
        @JvmStatic
        fun onEditorAction(activity: TracerouteActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE && !activity.running) {
                activity.startTraceroute()
                return true
            }
            return false
        }
    }
}
