/*
 * The DNS query tool: a domain, a record type chip and a mode (follow the app's DNS, the system's
 * resolvers, or a custom server picked in the server sheet) make one query through
 * Libcore.queryDns; with the compare switch on, every mode is asked at once and the answers are
 * shown side by side. Clicks reach the activity through DnsQueryClickListener (handleClick0..7)
 * and DnsQueryCompareClickListener (onCompareClick); recent domains are kept as history pills.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutToolboxDnsQueryBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.utils.DnsQueryRecordModel
import io.nekohasekai.sagernet.utils.DnsQueryResultModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import libcore.Libcore
import org.json.JSONObject

/**
 * Runs DNS lookups and shows their answers. submit() reads the trimmed domain, picks either the
 * current mode or all three MODES when comparing, clears the live panel and adds the domain to
 * history before any query runs. Each query is built by runSingleQuery from its mode argument plus
 * the shared recordType and customServer fields. A single result goes to applyQueryResult on the
 * main dispatcher, while a compare run goes to executeQueryModes. The results on screen are kept
 * in lastResults, which copyReport and onCompareClick read later. The mode tabs, the server sheet
 * and the type chips only change fields, so none of them starts a query.
 */
class DnsQueryActivity : ThemedActivity() {

    /**
     * Set in onCreate; the companion handlers and the top-level handleClick functions all reach
     * views through it, so they must not run before onCreate.
     */
    lateinit var binding: LayoutToolboxDnsQueryBinding

    /** One of MODES; set by the mode tabs. */
    var mode = MODE_FOLLOW
        /**
         * Only selectMode writes this. runSingleQuery uses its own mode parameter, so this field
         * decides which single mode submit() runs.
         */
        private set

    /** The custom server, used in the custom mode ("udp://", "tcp://", "https://" or host[:port]). */
    var customServer = PRESET_SERVERS.first()
        /**
         * Only selectServer writes this. A query sends it only in custom mode; every other mode
         * sends an empty server.
         */
        private set

    /**
     * The last chip clicked. runSingleQuery reads it each time it builds a request, not once per
     * submit.
     */
    private var recordType = RECORD_TYPES.first()
    /** The results on screen: one, or one per mode when comparing. */
    var lastResults: List<DnsQueryResultModel> = emptyList()
        /**
         * copyReport picks the single or the compare report by this list's size, and
         * onCompareClick finds a header's mode here by index.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxDnsQueryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_dns_query)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }

        // The position in this list is the index each listener receives, and it maps to
        // handleClick0..7 in order. For example, the compare banner is index 7 and copies the
        // report. Reordering the list changes which handler each view runs.
        listOf(
            binding.tabModeFollow, binding.tabModeSystem, binding.tabModeCustom, binding.dnsServerRow,
            binding.dnsSubmitBtn, binding.dnsClearBtn, binding.dnsClearHistoryBtn, binding.dnsCompareSummaryBanner,
        ).forEachIndexed { index, view -> view.setOnClickListener(DnsQueryClickListener(this, index)) }
        binding.dnsDomainInput.setOnEditorActionListener(EditorActionDispatcher(2, this))

        // Adds one chip per record type; only the chip matching the initial recordType ("A")
        // starts checked.
        RECORD_TYPES.forEach { type ->
            binding.dnsTypeChipGroup.addView(Chip(this).apply {
                text = type
                isCheckable = true
                isChecked = type == recordType
                setOnClickListener { recordType = type }
            })
        }
        // Single selection keeps one chip checked on screen, while recordType follows each chip
        // click.
        binding.dnsTypeChipGroup.isSingleSelection = true
        binding.dnsSelectedServerText.text = customServer
        // mode already holds MODE_FOLLOW; this call sets the matching tab and panel visibility to
        // agree with it.
        selectMode(MODE_FOLLOW)
        renderHistory()
        showEmpty()
    }

    /**
     * The tabs are matched to MODES by position. Custom shows only the server panel, follow shows
     * only the warning, and system hides both.
     */
    fun selectMode(newMode: String) {
        mode = newMode
        val tabs = listOf(binding.tabModeFollow, binding.tabModeSystem, binding.tabModeCustom)
        tabs.forEachIndexed { index, tab -> tab.isSelected = MODES[index] == newMode }
        binding.dnsCustomPanel.visibility = if (newMode == MODE_CUSTOM) View.VISIBLE else View.GONE
        binding.dnsFollowWarning.visibility = if (newMode == MODE_FOLLOW) View.VISIBLE else View.GONE
    }

    private fun showEmpty() {
        binding.dnsEmptyState.visibility = View.VISIBLE
        binding.dnsLivePanel.visibility = View.GONE
    }

    /**
     * Both callbacks capture this activity, so a preset pick or a typed server lands in
     * selectServer.
     */
    fun showServerSheet() {
        showServerPickerSheet(PRESET_SERVERS, customServer,
            { server, dialog, view -> onPresetServerClick(this, server, dialog, view) },
            { input, dialog, view -> onCustomServerConfirm(input, this, dialog, view) })
    }

    private fun selectServer(server: String) {
        customServer = server
        binding.dnsSelectedServerText.text = server
    }

    /**
     * Trailing dots are dropped after trimming, so " example.com. " queries "example.com", and "."
     * becomes empty and only shows the toast. With the compare switch on, all three modes run
     * whatever tab is selected. The submit button is disabled here, which is what onEditorAction
     * checks before starting another query.
     */
    fun submit() {
        val domain = binding.dnsDomainInput.text?.toString()?.trim().orEmpty().trimEnd('.')
        if (domain.isEmpty()) {
            Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
            return
        }
        val direct = binding.dnsDirectSwitch.isChecked
        val modes = if (binding.dnsCompareSwitch.isChecked) MODES else listOf(mode)
        binding.dnsSubmitBtn.isEnabled = false
        binding.dnsEmptyState.visibility = View.GONE
        binding.dnsLivePanel.visibility = View.VISIBLE
        binding.dnsResultTitle.setText(R.string.toolbox_probing)
        binding.dnsAnswersContainer.removeAllViews()
        binding.dnsCompareSummaryBanner.visibility = View.GONE
        // The domain joins history before the query runs, so it is recorded even when the lookup
        // fails.
        pushHistory(domain)
        // A single mode and a compare run take different result paths; only the single path is
        // applied here on the main dispatcher.
        runOnDefaultDispatcher {
            if (modes.size == 1) {
                val result = runSingleQuery(modes.first(), domain, direct)
                onMainDispatcher { applyQueryResult(result) }
            } else {
                executeQueryModes(modes, domain, direct)
            }
        }
    }

    /** One query in the given mode; null when the core's answer cannot be read. */
    suspend fun runSingleQuery(mode: String, domain: String, direct: Boolean): DnsQueryResultModel? {
        val params = JSONObject().apply {
            put("domain", domain)
            put("type", recordType)
            put("mode", mode)
            put("server", if (mode == MODE_CUSTOM) customServer else "")
            put("direct", direct)
        }.toString()
        // Anything the core throws is turned into an empty string, so a failed call reaches the
        // parser the same way an unreadable answer does.
        val raw = runCatching { Libcore.queryDns(params) }.getOrDefault("")
        return ToolboxModels.parseDnsQueryResult(raw)
    }

    /**
     * A non-blank error wins: the title becomes the error title and the error is the only row,
     * drawn in red. With no error and no records, one "no answer" row is shown. Each record row
     * copies its data, labelled with its type.
     */
    fun applyResult(res: DnsQueryResultModel) {
        lastResults = listOf(res)
        binding.dnsResultTitle.text = if (res.error.isNotBlank()) getString(R.string.error_title) else "${res.domain} (${res.type})"
        renderBadges(res)
        binding.dnsAnswersContainer.removeAllViews()
        if (res.error.isNotBlank()) {
            binding.dnsAnswersContainer.addView(answerRow(res.error, Color.parseColor("#D93025")))
            return
        }
        if (res.answers.isEmpty()) {
            binding.dnsAnswersContainer.addView(answerRow(getString(R.string.toolbox_dns_no_answer), null))
        }
        res.answers.forEach { record ->
            binding.dnsAnswersContainer.addView(answerRow("${record.type}  ${record.data}  TTL ${record.ttl}", null).apply {
                setOnClickListener { onRecordClick(this@DnsQueryActivity, record, it) }
            })
        }
    }

    fun applyCompareResults(domain: String, results: List<DnsQueryResultModel>) {
        lastResults = results
        binding.dnsResultTitle.text = domain
        binding.dnsBadgesRow.removeAllViews()
        binding.dnsAnswersContainer.removeAllViews()
        val answerSets = results.filter { it.error.isBlank() }.map { r -> r.answers.map { it.data }.toSet() }.distinct()
        binding.dnsCompareSummaryBanner.visibility = View.VISIBLE
        binding.dnsCompareSummaryBanner.setText(
            if (answerSets.size <= 1) R.string.toolbox_dns_compare_same else R.string.toolbox_dns_compare_differ
        )
        results.forEachIndexed { index, res ->
            val lines = ArrayList(res.answers.map { "${it.type}  ${it.data}" })
            // The mode, the server (or "-" when blank) and the elapsed time rounded to whole
            // milliseconds, for example 12.6 becomes "13 ms".
            val header = "[${res.mode}] ${res.server.ifBlank { "-" }}  ${String.format("%.0f ms", res.elapsed)}"
            binding.dnsAnswersContainer.addView(answerRow(header, null).apply {
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setOnClickListener(
                    DnsQueryCompareClickListener(this@DnsQueryActivity, domain, lines, index, lines.size, res.elapsed.toFloat(), currentTextColor)
                )
            })
            if (res.error.isNotBlank()) {
                binding.dnsAnswersContainer.addView(answerRow(res.error, Color.parseColor("#D93025")))
            } else {
                lines.forEach { line ->
                    binding.dnsAnswersContainer.addView(answerRow(line, null).apply {
                        setOnClickListener { onValueClick(this@DnsQueryActivity, line, it) }
                    })
                }
            }
        }
    }

    /**
     * Blank mode, rcode or server values get no badge; the elapsed badge always has text.
     */
    private fun renderBadges(res: DnsQueryResultModel) {
        binding.dnsBadgesRow.removeAllViews()
        listOf(res.mode, res.rcode, String.format("%.0f ms", res.elapsed), res.server)
            .filter { it.isNotBlank() }
            .forEach { text ->
                binding.dnsBadgesRow.addView(TextView(this).apply {
                    this.text = text
                    setPadding(dp2px(8), dp2px(2), dp2px(8), dp2px(2))
                })
            }
    }

    /**
     * A null colour keeps the TextView's default text colour.
     */
    private fun answerRow(text: String, color: Int?) = TextView(this).apply {
        this.text = text
        setPadding(0, dp2px(6), 0, dp2px(6))
        setTextIsSelectable(false)
        if (color != null) setTextColor(color)
    }

    fun copyText(label: String, text: String) {
        val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        mgr.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing before the first result. One result gives the single report, and more than one
     * gives the compare report.
     */
    fun copyReport() {
        if (lastResults.isEmpty()) return
        copyText(
            "DNS",
            if (lastResults.size == 1) ToolboxModels.formatDnsQueryReport(lastResults.first())
            else ToolboxModels.formatDnsCompareReport(lastResults),
        )
    }

    private fun pushHistory(domain: String) {
        ToolboxUiHelper.pushHistory(HISTORY_KEY, domain, MAX_HISTORY)
        renderHistory()
    }

    /**
     * Writes an empty JSON array under the history key, so renderHistory then reads no entries and
     * hides the row.
     */
    fun clearHistory() {
        DataStore.profileCacheStore.putString(HISTORY_KEY, "[]")
        renderHistory()
    }

    /**
     * An empty history hides the row, but the container is still filled, with QUICK_DOMAINS in
     * place of history entries.
     */
    private fun renderHistory() {
        val history = ToolboxUiHelper.readHistory(HISTORY_KEY)
        binding.dnsHistoryRow.visibility = if (history.isEmpty()) View.GONE else View.VISIBLE
        ToolboxUiHelper.fillHistoryRow(binding.dnsQuickDomainsContainer, history.ifEmpty { QUICK_DOMAINS }, binding.dnsDomainInput)
    }

    companion object {
        const val MODE_FOLLOW = "follow"
        const val MODE_SYSTEM = "system"
        const val MODE_CUSTOM = "custom"
        val MODES = listOf(MODE_FOLLOW, MODE_SYSTEM, MODE_CUSTOM)
        val RECORD_TYPES = listOf("A", "AAAA", "CNAME", "MX", "TXT", "NS", "HTTPS")
        val PRESET_SERVERS = listOf("udp://223.5.5.5", "udp://1.1.1.1", "https://dns.google/dns-query")
        val QUICK_DOMAINS = listOf("www.google.com", "www.cloudflare.com", "github.com")
        private const val HISTORY_KEY = "toolbox_dns_query_history"
        private const val MAX_HISTORY = 8

        /** The Done key of the domain field submits. */
        @JvmStatic
        fun onEditorAction(activity: DnsQueryActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Handles both the Done and the Search key. It returns true even while the button is
            // disabled, so the key is consumed without starting a second query.
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) return false
            if (activity.binding.dnsSubmitBtn.isEnabled) activity.submit()
            return true
        }

        /** A preset row of the server sheet. */
        @JvmStatic
        fun onPresetServerClick(activity: DnsQueryActivity?, server: String?, dialog: BottomSheetDialog?, view: View?) {
            // A null activity or server leaves the sheet open and nothing changes.
            if (activity == null || server == null) return
            activity.selectServer(server)
            dialog?.dismiss()
        }

        /** The server sheet's confirm button: the typed server. */
        @JvmStatic
        fun onCustomServerConfirm(input: EditText?, activity: DnsQueryActivity?, dialog: BottomSheetDialog?, view: View?) {
            // Blank input is ignored: the sheet stays open and customServer keeps its value.
            val server = input?.text?.toString()?.trim().orEmpty()
            if (activity == null || server.isEmpty()) return
            activity.selectServer(server)
            dialog?.dismiss()
        }

        /** A line of the compare view: copy it. */
        @JvmStatic
        fun onValueClick(activity: DnsQueryActivity, value: String, view: View) {
            activity.copyText("DNS", value)
        }

        /** A record of a single answer: copy its data. */
        @JvmStatic
        fun onRecordClick(activity: DnsQueryActivity, record: DnsQueryRecordModel, view: View) {
            activity.copyText(record.type, record.data)
        }
    }
}

/* Clicks of DnsQueryClickListener, in the order onCreate gives the views their classIds. */

fun handleClick0(activity: DnsQueryActivity) = activity.selectMode(DnsQueryActivity.MODE_FOLLOW)

fun handleClick1(activity: DnsQueryActivity) = activity.selectMode(DnsQueryActivity.MODE_SYSTEM)

fun handleClick2(activity: DnsQueryActivity) = activity.selectMode(DnsQueryActivity.MODE_CUSTOM)

fun handleClick3(activity: DnsQueryActivity) = activity.showServerSheet()

fun handleClick4(activity: DnsQueryActivity) = activity.submit()

fun handleClick5(activity: DnsQueryActivity) {
    // Only the input is cleared; results, badges and history stay on screen.
    activity.binding.dnsDomainInput.setText("")
    activity.binding.dnsDomainInput.requestFocus()
}

fun handleClick6(activity: DnsQueryActivity) = activity.clearHistory()

fun handleClick7(activity: DnsQueryActivity) = activity.copyReport()

/**
 * A mode header of the compare view: copies that mode's answers (lines) for the queried domain;
 * index is the mode's place among the results, subIndex its answer count, weight its time in ms
 * and extra the header's colour.
 */
fun onCompareClick(
    activity: DnsQueryActivity,
    query: String,
    list: ArrayList<String>,
    index: Int,
    subIndex: Int,
    weight: Float,
    extra: Int,
) {
    // The mode comes from lastResults at this header's index and is empty when there is no result
    // there. The copied text looks like "example.com [system] 13 ms", followed by the first
    // subIndex answer lines, one per line.
    val mode = activity.lastResults.getOrNull(index)?.mode.orEmpty()
    activity.copyText(query, "$query [$mode] ${String.format("%.0f ms", weight)}\n" + list.take(subIndex).joinToString("\n"))
}
