/*
 * The rule-set lookup tool: the running service lists the local rule sets its config holds, and a
 * domain or IP typed here shows each rule set that covers it (kind, matching entry, size, whether
 * a route rule uses it). A match opens a sample of the set's entries; a long press copies its
 * name. Filters narrow the matches to domain or IP sets; recent queries are kept as pills.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.databinding.LayoutToolboxRulesetLookupBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.RuleSetMatchModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import libcore.Libcore
import org.json.JSONObject

class RuleSetLookupActivity : ThemedActivity(), SagerConnection.Callback {

    lateinit var binding: LayoutToolboxRulesetLookupBinding
    private val connection = SagerConnection(3)

    /** "" for every match, else the kind ("domain" or "ip") shown. */
    private var filter = ""
    private var matches: List<RuleSetMatchModel> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxRulesetLookupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setTitle(R.string.toolbox_ruleset_lookup)

        binding.submitBtn.setOnClickListener { submit() }
        binding.clearBtn.setOnClickListener {
            binding.searchInput.setText("")
            binding.searchInput.requestFocus()
        }
        binding.clearHistoryBtn.setOnClickListener { clearHistory() }
        binding.searchInput.setOnEditorActionListener(EditorActionDispatcher(6, this))
        val filters = LinearLayout(this)
        listOf("" to R.string.toolbox_ruleset_filter_all, "domain" to R.string.toolbox_ruleset_filter_domain,
            "ip" to R.string.toolbox_ruleset_filter_ip).forEach { (kind, title) ->
            filters.addView(TextView(this).apply {
                setText(title)
                setPadding(dp2px(10), dp2px(6), dp2px(10), dp2px(6))
                setOnClickListener {
                    filter = kind
                    renderMatches()
                }
            })
        }
        binding.filterScroll.addView(filters)
        renderHistory()
        loadSummary()
        connection.connect(this, this)
    }

    override fun onDestroy() {
        connection.disconnect(this)
        super.onDestroy()
    }

    override fun onServiceConnected(service: ISagerNetService) = loadSummary()

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = loadSummary()

    private fun connectedService(): ISagerNetService? =
        connection.service?.takeIf { ToolboxUiHelper.isServiceConnected(it) }

    /** The index card: how many local rule sets the running service holds, and their names. */
    private fun loadSummary() {
        val service = connectedService()
        if (service == null) {
            binding.indexSummaryTitle.setText(R.string.toolbox_route_trace_needs_service)
            binding.indexSummarySub.text = ""
            return
        }
        runOnDefaultDispatcher {
            val summary = ToolboxModels.parseLocalRuleSetSummary(runCatching { service.listLocalRuleSetsJson() }.getOrNull().orEmpty())
            onMainDispatcher {
                if (summary == null || summary.error.isNotBlank()) {
                    binding.indexSummaryTitle.setText(R.string.error_title)
                    binding.indexSummarySub.text = summary?.error.orEmpty()
                } else {
                    binding.indexSummaryTitle.text = getString(R.string.toolbox_ruleset_index, summary.srsCount, summary.geositeCount)
                    binding.indexSummarySub.text = summary.srsNames.joinToString(", ")
                }
            }
        }
    }

    fun submit() {
        val query = binding.searchInput.text?.toString()?.trim().orEmpty()
        if (query.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }
        val service = connectedService()
        if (service == null) {
            Toast.makeText(this, R.string.toolbox_route_trace_needs_service, Toast.LENGTH_SHORT).show()
            return
        }
        binding.submitBtn.isEnabled = false
        pushHistory(query)
        runOnDefaultDispatcher {
            val raw = runCatching { service.lookupRuleSetsJson(JSONObject().put("target", query).toString()) }.getOrNull().orEmpty()
            val result = ToolboxModels.parseRuleSetLookupResult(raw)
            onMainDispatcher {
                binding.submitBtn.isEnabled = true
                matches = result?.matches.orEmpty()
                renderMatches(result?.error?.ifBlank { null } ?: if (result == null) getString(R.string.error_title) else null)
            }
        }
    }

    private fun renderMatches(error: String? = null) {
        binding.matchesContainer.removeAllViews()
        val shown = matches.filter { filter.isEmpty() || it.kind == filter }
        if (error != null || shown.isEmpty()) {
            binding.matchesContainer.addView(TextView(this).apply {
                text = error ?: getString(R.string.toolbox_ruleset_no_match)
            })
            return
        }
        shown.forEach { match ->
            binding.matchesContainer.addView(TextView(this).apply {
                text = getString(R.string.toolbox_ruleset_match, match.name, match.kind, match.via, match.count) +
                    if (match.referenced) " ✓" else ""
                setPadding(0, dp2px(6), 0, dp2px(6))
                setOnClickListener { onRuleSetMatchClick(this@RuleSetLookupActivity, match, it) }
                setOnLongClickListener { rowLongClick(this@RuleSetLookupActivity, match, it) }
            })
        }
    }

    /** A sample of a rule set's entries in a dialog. */
    private fun showSample(match: RuleSetMatchModel) {
        runOnDefaultDispatcher {
            val sample = ToolboxModels.parseRuleSetSampleResult(
                runCatching { Libcore.inspectRuleSetSampleJSON(match.file, match.name, SAMPLE_LIMIT) }.getOrDefault("")
            )
            onMainDispatcher {
                MaterialAlertDialogBuilder(this@RuleSetLookupActivity)
                    .setTitle(match.name)
                    .setMessage(
                        when {
                            sample == null -> getString(R.string.error_title)
                            sample.error.isNotBlank() -> sample.error
                            else -> "${sample.kind} · ${sample.total}\n\n" + sample.samples.joinToString("\n")
                        }
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    fun copyText(text: String) {
        val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mgr.setPrimaryClip(ClipData.newPlainText("rule set", text))
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    private fun pushHistory(query: String) {
        ToolboxUiHelper.pushHistory(HISTORY_KEY, query, MAX_HISTORY)
        renderHistory()
    }

    private fun clearHistory() =
        ToolboxUiHelper.clearHistoryWithUndo(binding.root, HISTORY_KEY, MAX_HISTORY) { renderHistory() }

    private fun renderHistory() {
        val history = ToolboxUiHelper.readHistory(HISTORY_KEY)
        binding.historyBar.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        ToolboxUiHelper.fillHistoryRow(binding.historyRow, history, binding.searchInput)
    }

    companion object {
        private const val HISTORY_KEY = "toolbox_ruleset_lookup_history"
        private const val MAX_HISTORY = 8
        private const val SAMPLE_LIMIT = 20

        /** The Done key of the search field looks up. */
        @JvmStatic
        fun onEditorAction(activity: RuleSetLookupActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) return false
            if (activity.binding.submitBtn.isEnabled) activity.submit()
            return true
        }

        /** A match: show a sample of its rule set. */
        @JvmStatic
        fun onRuleSetMatchClick(activity: RuleSetLookupActivity, match: RuleSetMatchModel, view: View) {
            activity.showSample(match)
        }

        /** A long press on a match copies the rule set's name. */
        @JvmStatic
        fun rowLongClick(activity: RuleSetLookupActivity, match: RuleSetMatchModel, view: View): Boolean {
            activity.copyText(match.name)
            return true
        }
    }
}
