/*
 * The toolbox speed test: latency, download and upload against a server picked from the
 * directory sheet (or typed there), or Cloudflare's when none is picked. onStartTest packs the
 * settings into the params of Libcore.startToolboxSpeedTest and runs it on a background
 * dispatcher; each streamed state, and the final one, is applied by applyState while its run is
 * still the current one (canApplyRun). The server sheet is a SpeedSheet whose directory is fetched
 * by loadServerPicker and drawn by renderServerList; results are kept as a short history.
 */
package io.nekohasekai.sagernet.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutToolboxSpeedtestBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.SpeedTestHistoryItem
import io.nekohasekai.sagernet.utils.SpeedTestServerModel
import io.nekohasekai.sagernet.utils.SpeedTestStateModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import libcore.Libcore
import org.json.JSONObject
import java.util.UUID

class ToolboxSpeedTestActivity : ThemedActivity() {

    lateinit var binding: LayoutToolboxSpeedtestBinding

    /** A directory fetch or probe in flight: through the service when one is bound, else Libcore. */
    class DirectoryRequest(val service: ISagerNetService?) {
        /**
         * Set through cancel() on the main thread, while the fetch it belongs to runs on the
         * default dispatcher; volatile makes the flag visible there.
         */
        @Volatile
        var cancelled = false
            private set

        fun cancel() {
            cancelled = true
        }
    }

    /** A directory entry as the sheet lists it. */
    class DirectoryServer(val server: SpeedTestServerModel)

    /** The server sheet's views and the fetch state its callbacks share. */
    class SpeedSheet(val activity: ToolboxSpeedTestActivity, val dialog: BottomSheetDialog, val useProxy: Boolean) {
        lateinit var listLayout: LinearLayout
        lateinit var progress: ProgressBar
        lateinit var directorySummary: TextView
        lateinit var searchInput: EditText
        lateinit var customInput: EditText
        /**
         * These Ref holders are passed by reference to loadServerPicker and renderServerList, so
         * what one writes the others read; listRequest is the fetch in flight and fetchSeq is
         * incremented for each new fetch.
         */
        val listRequest = Ref.ObjectRef<DirectoryRequest?>()
        val fetchSeq = Ref.IntRef()
        val isFetching = Ref.BooleanRef()
        /**
         * Starts empty, so renderServerList shows a status row until a fetch fills it.
         */
        val allServers = Ref.ObjectRef<List<SpeedTestServerModel>>().apply { element = emptyList() }
        /**
         * renderServerList tests this only against "unavailable"; the empty start value falls
         * through to the "directory empty" text.
         */
        val listStatus = Ref.ObjectRef<String>().apply { element = "" }
        val completedQuery = Ref.ObjectRef<String?>()
        val fetchServers = Ref.ObjectRef<Ref.IntRef?>()
        val textSec = Ref.IntRef()
        var primary = 0
        var searchDelay: Job? = null
    }

    enum class DirectRegion { AUTO, MAINLAND, GLOBAL }

    /** The region direct tests count as; the directory's summary names it. */
    val directRegion = DirectRegion.AUTO
    private var useProxy = false
    private var streams = Libcore.DefaultSpeedTestConnections.toInt()
    /**
     * Seconds per direction; 10 is in DURATIONS, so the picker preselects index 2.
     */
    private var duration = 10

    /** The picked server; null tests against Cloudflare. */
    var selectedServer: SpeedTestServerModel? = null
        private set

    private var running = false
    /**
     * Incremented by each start, cancel and failure; callbacks carry the value they started with
     * and are dropped by canApplyRun once it no longer matches.
     */
    private var runSeq = 0
    /**
     * The last state applied; the copy button's visibility, onRetest and onShareResult all depend
     * on it being non-null.
     */
    private var lastState: SpeedTestStateModel? = null
    /**
     * Holds the picker's current choice and is copied into duration only on OK.
     */
    private var pendingDuration = 10
    /**
     * onSheetShown takes its sheet from here and checks the dialog identity, so only the latest
     * sheet reacts.
     */
    private var openSheet: SpeedSheet? = null

    fun usesProxy(): Boolean = useProxy

    fun mainlandDirect(useProxy: Boolean): Boolean = !useProxy && directRegion == DirectRegion.MAINLAND

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutToolboxSpeedtestBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The layout must contain R.id.toolbar, or this throws.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.toolbox_speed_test)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }

        // Each view gets its position in this list as classId, so reordering the list changes the
        // id each view's listener receives.
        listOf(
            binding.speedStartBtn, binding.speedServerRow, binding.speedGaugeStatus,
            binding.speedInfoCard, binding.speedCopyResult, binding.speedConfigBadge,
        ).forEachIndexed { classId, view -> view.setOnClickListener(ToolboxSpeedTestButtonClickListener(this, classId)) }
        binding.speedSourceBadge.setOnClickListener {
            // The source cannot change mid-run, so the badge always matches the "direct" flag the
            // running test was started with.
            if (running) return@setOnClickListener
            useProxy = !useProxy
            refreshConfig()
        }
        binding.legendDlDot.setBackgroundColor(DOWNLOAD_COLOR)
        binding.legendUlDot.setBackgroundColor(UPLOAD_COLOR)
        refreshConfig()
        refreshServer()
        // Starts idle; the copy button stays hidden because no state exists yet.
        setRunningUi(false)
    }

    private fun refreshConfig() {
        binding.speedSourceBadge.setText(if (useProxy) R.string.toolbox_speed_via_proxy else R.string.toolbox_direct)
        binding.speedConfigBadge.text = getString(R.string.toolbox_speed_config, streams, duration)
    }

    private fun refreshServer() {
        val server = selectedServer
        // Blank parts are skipped; for example sponsor "S", name "N" and a blank host show as "S ·
        // N", and no picked server shows the automatic label.
        binding.speedServerText.text = server?.let { listOf(it.sponsor, it.name, it.host).filter { s -> s.isNotBlank() }.joinToString(" · ") }
            ?: getString(R.string.toolbox_speed_server_auto)
    }

    private fun setRunningUi(run: Boolean) {
        running = run
        binding.speedStartBtn.setText(if (run) R.string.toolbox_stop else R.string.toolbox_speed_start)
        binding.speedProgress.visibility = if (run) View.VISIBLE else View.GONE
        // The copy result button appears only while idle and after some state has been applied.
        binding.speedCopyResult.visibility = if (!run && lastState != null) View.VISIBLE else View.GONE
    }

    /**
     * A callback applies only when it belongs to the latest run and the activity is still alive.
     */
    fun canApplyRun(seq: Int): Boolean = seq == runSeq && !isFinishing && !isDestroyed

    private fun startSpeedTest() {
        // seq is captured for this run; the request id also lets streamed states be matched to
        // this request.
        val seq = ++runSeq
        val requestId = UUID.randomUUID().toString()
        // Cleared so copy and share do not offer the previous run's result during this one.
        lastState = null
        val params = JSONObject().apply {
            val server = selectedServer
            // No picked server means the Cloudflare test; a picked one is sent in full under
            // "server".
            put("provider", if (server == null) "cloudflare" else "speedtest")
            put("streams", streams)
            put("duration", duration)
            put("request-id", requestId)
            put("direct", !useProxy)
            if (server != null) {
                put("server", JSONObject().apply {
                    put("host", server.host)
                    put("name", server.name)
                    put("cc", server.cc)
                    put("sponsor", server.sponsor)
                })
            }
        }.toString()
        // Metrics are reset to "--"; applyState overwrites only measured values, so anything not
        // yet measured keeps the placeholder.
        binding.metricDownload.text = "--"
        binding.metricUpload.text = "--"
        binding.metricIdleLatency.text = "--"
        binding.metricLoadedLatency.text = "--"
        binding.metricJitter.text = "--"
        binding.speedDualChart.setSamples(emptyList(), emptyList(), DOWNLOAD_COLOR, UPLOAD_COLOR)
        binding.speedGaugeView.setSpeed(0.0, DOWNLOAD_COLOR)
        binding.speedGaugeStatus.setText(R.string.toolbox_probing)
        setRunningUi(true)
        // The test runs off the main thread; states streamed to the callback arrive while it runs,
        // and its return value is parsed as the final state.
        runOnDefaultDispatcher {
            val raw = runCatching {
                Libcore.startToolboxSpeedTest(params) { json ->
                    val state = json?.let { ToolboxModels.parseSpeedTestState(it) } ?: return@startToolboxSpeedTest
                    runOnMainDispatcher { if (canApplyRun(seq) && state.requestId == requestId) applyState(state) }
                }
            }.getOrNull()
            val finalState = raw?.let { ToolboxModels.parseSpeedTestState(it) }
            onMainDispatcher {
                // A run that was cancelled or replaced meanwhile shows nothing.
                if (!canApplyRun(seq)) return@onMainDispatcher
                // A missing final state, or one for another request, is reported through
                // showRunFailure, which also increments runSeq so late streamed posts are ignored.
                if (finalState != null && finalState.requestId == requestId) applyState(finalState)
                else showRunFailure(R.string.toolbox_error_network)
            }
        }
    }

    fun applyState(state: SpeedTestStateModel) {
        lastState = state
        // Progress is scaled by 100 and truncated, for example 0.425 becomes 42.
        binding.speedProgress.progress = (state.progress * 100).toInt()
        // Negative latency, jitter or loaded latency and non-positive speeds count as not measured
        // and leave the current text.
        if (state.latency >= 0) binding.metricIdleLatency.text = String.format("%.0f ms", state.latency)
        if (state.jitter >= 0) binding.metricJitter.text = String.format("%.1f ms", state.jitter)
        if (state.downloadLatency >= 0) binding.metricLoadedLatency.text = String.format("%.0f ms", state.downloadLatency)
        if (state.download > 0) binding.metricDownload.text = String.format("%.2f", state.download)
        if (state.upload > 0) binding.metricUpload.text = String.format("%.2f", state.upload)
        binding.speedBytesSummary.text = ToolboxModels.formatBytes(state.bytes)
        binding.speedDualChart.setSamples(state.downloadSamples, state.uploadSamples, DOWNLOAD_COLOR, UPLOAD_COLOR)
        val current = when (state.phase) {
            // The gauge follows the newest sample of the phase being measured and falls back to
            // state.speed before the first sample exists.
            Libcore.SpeedTestStageDownload -> state.downloadSamples.lastOrNull() ?: state.speed
            Libcore.SpeedTestStageUpload -> state.uploadSamples.lastOrNull() ?: state.speed
            else -> state.speed
        }
        binding.speedGaugeView.setSpeed(
            current,
            if (state.phase == Libcore.SpeedTestStageUpload) UPLOAD_COLOR else DOWNLOAD_COLOR,
        )
        val primary = getColorAttr(this, R.attr.colorPrimary)
        val steps = listOf(
            Libcore.SpeedTestStageLatency to binding.stepLatencyDot,
            Libcore.SpeedTestStageDownload to binding.stepDownloadDot,
            Libcore.SpeedTestStageUpload to binding.stepUploadDot,
        )
        // For example, phase Download gives reached = 1, so the latency and download dots are
        // coloured and upload stays grey; Complete colours all three, and a phase not listed, such
        // as Error, gives -1 and leaves them grey.
        val reached = steps.indexOfFirst { it.first == state.phase }
        steps.forEachIndexed { index, (_, dot) ->
            dot.setBackgroundColor(if (state.phase == Libcore.SpeedTestStageComplete || index <= reached) primary else Color.LTGRAY)
        }
        when (state.phase) {
            Libcore.SpeedTestStageError -> {
                binding.speedGaugeStatus.text = state.error.ifBlank { getString(R.string.toolbox_error_network) }
                setRunningUi(false)
            }
            Libcore.SpeedTestStageCancelled -> {
                binding.speedGaugeStatus.setText(R.string.toolbox_speed_cancelled)
                setRunningUi(false)
            }
            Libcore.SpeedTestStageComplete -> {
                binding.speedGaugeStatus.setText(R.string.toolbox_completed)
                // History is written only while still running; if a streamed Complete was applied
                // first, running is already false when the final Complete arrives, so the run is
                // stored once.
                if (running) pushHistory(state)
                setRunningUi(false)
            }
            else -> binding.speedGaugeStatus.text = state.phase
        }
    }

    fun showRunFailure(@StringRes message: Int) {
        // Incrementing runSeq here makes every pending callback of the failed run fail
        // canApplyRun.
        runSeq++
        Libcore.cancelToolboxSpeedTest()
        binding.speedGaugeStatus.setText(message)
        setRunningUi(false)
    }

    private fun pushHistory(state: SpeedTestStateModel) {
        val item = SpeedTestHistoryItem(
            timestamp = System.currentTimeMillis(),
            provider = state.provider,
            direct = state.direct,
            outbound = state.outbound,
            serverLabel = listOf(state.serverSponsor, state.serverHost).filter { it.isNotBlank() }.joinToString(" "),
            exitIp = state.exitIp,
            protocol = state.protocol,
            download = state.download,
            upload = state.upload,
            latency = state.latency,
            jitter = state.jitter,
            bytes = state.bytes,
        )
        // The new item is put first, so the stored list reads newest first.
        val history = listOf(item) + ToolboxModels.parseSpeedTestHistory(DataStore.profileCacheStore.getString(HISTORY_KEY).orEmpty())
        DataStore.profileCacheStore.putString(HISTORY_KEY, ToolboxModels.serializeSpeedTestHistory(history))
    }

    // ---- ToolboxSpeedTestButtonClickListener ----

    fun onStartTest(view: View) {
        // The start button doubles as stop: while running it increments runSeq, cancels the native
        // test and shows the cancelled state.
        if (running) {
            runSeq++
            Libcore.cancelToolboxSpeedTest()
            binding.speedGaugeStatus.setText(R.string.toolbox_speed_cancelled)
            setRunningUi(false)
        } else {
            startSpeedTest()
        }
    }

    fun onSelectServer(view: View) {
        if (running) return
        // Each opening builds a fresh sheet and replaces openSheet, so callbacks from an older
        // sheet no longer match it.
        val sheet = SpeedSheet(this, BottomSheetDialog(this), useProxy)
        openSheet = sheet
        ToolboxSpeedTestSheetCallable(sheet, this, 0).invoke()
        // Set before show() so the show listener fires for this showing.
        sheet.dialog.setOnShowListener(ConnectionsFragmentShowListener(sheet.dialog, this, 1))
        sheet.dialog.show()
    }

    fun onRetest(view: View) {
        // Retesting needs a finished or applied earlier run.
        if (!running && lastState != null) startSpeedTest()
    }

    fun onShowHistory(view: View) {
        val history = ToolboxModels.parseSpeedTestHistory(DataStore.profileCacheStore.getString(HISTORY_KEY).orEmpty())
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.toolbox_speed_history)
            .setMessage(
                history.joinToString("\n") {
                    // For example, a blank label, provider "cloudflare", 95.3, 12.1 and 18 give
                    // "cloudflare  ↓ 95.30  ↑ 12.10 Mbps  18 ms"; an empty history shows the
                    // empty-history text instead.
                    String.format("%s  ↓ %.2f  ↑ %.2f Mbps  %.0f ms", it.serverLabel.ifBlank { it.provider }, it.download, it.upload, it.latency)
                }.ifEmpty { getString(R.string.toolbox_speed_history_empty) }
            )
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    fun onShareResult(view: View) {
        // Nothing is shared before any state exists.
        val state = lastState ?: return
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, ToolboxModels.formatSpeedTestReport(state)),
                getString(R.string.toolbox_speed_test),
            )
        )
    }

    /** The settings picker: how long each direction runs. */
    fun onOpenSettings(view: View) {
        if (running) return
        // The picker starts from the committed value, so a previous cancelled choice does not
        // carry over.
        pendingDuration = duration
        val labels = DURATIONS.map { getString(R.string.toolbox_speed_duration_seconds, it) }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.toolbox_duration_label)
            .setSingleChoiceItems(labels, DURATIONS.indexOf(duration)) { _, which -> pendingDuration = DURATIONS[which] }
            .setPositiveButton(R.string.ok, ToolboxSpeedTestDialogClickListener(this, 0))
            .setNegativeButton(R.string.cancel, ToolboxSpeedTestDialogClickListener(this, 1))
            .show()
    }

    fun onPickerDialogConfirm(dialog: DialogInterface, which: Int) {
        // OK commits the choice and updates the config badge.
        duration = pendingDuration
        refreshConfig()
    }

    fun onPickerDialogDismiss(dialog: DialogInterface, which: Int) {
        // Cancel drops the choice and restores the committed duration.
        pendingDuration = duration
        dialog.dismiss()
    }

    /** The sheet's status row: fetch the directory again for what the search field holds. */
    fun onServerRowClick(
        listRequest: Ref.ObjectRef<Any?>,
        fetchSeq: Ref.IntRef,
        textSec: Ref.IntRef,
        fetchServers: Ref.ObjectRef<Any?>,
        isFetching: Ref.BooleanRef,
        sheet: SpeedSheet,
        view: View,
    ) {
        (listRequest.element as? DirectoryRequest)?.cancel()
        // The old request is cancelled and cleared here, so fetchServerList finds nothing left to
        // cancel.
        listRequest.element = null
        isFetching.element = false
        // The fetch is repeated for whatever the search field holds now.
        fetchServerList(sheet.useProxy, this, sheet.searchInput.text?.toString().orEmpty(), sheet)
    }

    private fun selectServer(server: SpeedTestServerModel) {
        // Changed only here, which onServerChosen reaches after a successful probe; refreshServer
        // then updates the server row.
        selectedServer = server
        refreshServer()
    }

    override fun onDestroy() {
        // Leaving during a run cancels the native test; states still in flight are dropped because
        // canApplyRun sees the activity destroyed.
        if (running) Libcore.cancelToolboxSpeedTest()
        super.onDestroy()
    }

    companion object {
        /**
         * The key under which profileCacheStore holds the serialized history.
         */
        private const val HISTORY_KEY = "toolbox_speed_test_history"
        /**
         * Seconds each direction runs, as offered by the settings picker.
         */
        private val DURATIONS = listOf(3, 5, 10, 15)
        private val DOWNLOAD_COLOR = Color.parseColor("#1E88E5")
        private val UPLOAD_COLOR = Color.parseColor("#8E24AA")

        /** Fetches the directory for query into the sheet; a newer fetch supersedes this one. */
        @JvmStatic
        fun fetchServerList(useProxy: Boolean, activity: ToolboxSpeedTestActivity, query: String, sheet: SpeedSheet) {
            // A new fetch cancels the one in flight before taking its place in listRequest.
            sheet.listRequest.element?.cancel()
            val request = DirectoryRequest(null)
            sheet.listRequest.element = request
            // Each fetch gets the incremented counter as its own seq, alongside the shared holder,
            // for loadServerPicker.
            val seq = ++sheet.fetchSeq.element
            sheet.isFetching.element = true
            sheet.progress.visibility = View.VISIBLE
            val params = JSONObject().apply {
                put("url", Libcore.DefaultSpeedTestServerListURL)
                // The search text is sent trimmed.
                put("search", query.trim())
                put("direct", !useProxy)
            }.toString()
            runOnDefaultDispatcher {
                // The colours and seq are copied as values at call time, while the Ref holders are
                // passed as shared, so loadServerPicker can update the sheet's state.
                activity.loadServerPicker(
                    request, params, sheet.dialog, seq, sheet.fetchSeq, useProxy, activity, sheet.listRequest,
                    sheet.isFetching, sheet.progress, sheet.directorySummary, query, sheet.allServers, sheet.listStatus,
                    sheet.completedQuery, sheet.searchInput, sheet.listLayout, sheet.textSec.element, sheet.primary,
                    sheet.fetchServers,
                )
            }
        }

        /** Probes the chosen server, then takes it for the next run and closes the sheet. */
        @JvmStatic
        fun onServerChosen(useProxy: Boolean, activity: ToolboxSpeedTestActivity, server: SpeedTestServerModel, dialog: BottomSheetDialog) {
            val params = JSONObject().apply {
                // Only the host is sent for the probe.
                put("server", JSONObject().put("host", server.host))
                put("provider", "speedtest")
                put("direct", !useProxy)
            }.toString()
            runOnDefaultDispatcher {
                // An exception or a reply that is not a JSON object becomes null, which shows the
                // network error below.
                val probe = runCatching { JSONObject(activity.probeToolboxTargetRaw(DirectoryRequest(null), params)) }.getOrNull()
                onMainDispatcher {
                    // The result is dropped if the activity is going away.
                    if (activity.isFinishing || activity.isDestroyed) return@onMainDispatcher
                    if (probe?.optBoolean("ready") == true) {
                        // The probe's latency replaces the listed one when present, and the server
                        // is marked ready before it is taken.
                        activity.selectServer(server.copy(latency = probe.optDouble("latency", server.latency), ready = true))
                        dialog.dismiss()
                    } else {
                        Toast.makeText(
                            activity,
                            probe?.optString("error")?.ifBlank { null } ?: activity.getString(R.string.toolbox_error_network),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }

        /** Builds the sheet: search field, status, the server list, and a field for any other server. */
        @JvmStatic
        fun buildSpeedSheet(sheet: SpeedSheet, activity: ToolboxSpeedTestActivity) {
            val pad = dp2px(16)
            // Both colours are resolved once per sheet and reused for every row.
            sheet.primary = getColorAttr(activity, R.attr.colorPrimary)
            sheet.textSec.element = getColorAttr(activity, android.R.attr.textColorSecondary)
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
            }
            sheet.searchInput = EditText(activity).apply {
                setHint(R.string.toolbox_speed_search_hint)
                setSingleLine()
            }
            sheet.progress = ProgressBar(activity).apply { visibility = View.GONE }
            sheet.directorySummary = TextView(activity).apply { visibility = View.GONE }
            sheet.listLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            sheet.customInput = EditText(activity).apply {
                setHint(R.string.toolbox_custom_server_hint)
                setSingleLine()
            }
            // The sheet is wrapped in a Ref so onCustomServerConfirm can take it through its
            // Ref.ObjectRef<*> parameter.
            val customRef = Ref.ObjectRef<SpeedSheet>().apply { element = sheet }
            val customButton = MaterialButton(activity).apply {
                setText(R.string.ok)
                setOnClickListener { onCustomServerConfirm(sheet.dialog, customRef, sheet.customInput, it) }
            }
            content.addView(sheet.searchInput)
            content.addView(sheet.progress)
            content.addView(sheet.directorySummary)
            content.addView(sheet.listLayout)
            content.addView(sheet.customInput)
            content.addView(customButton)
            // The holders' element types differ from Any?, but generics are erased, so the cast
            // succeeds at runtime.
            @Suppress("UNCHECKED_CAST")
            sheet.directorySummary.setOnClickListener(
                ToolboxSpeedTestRowClickListener(
                    activity, sheet.listRequest as Ref.ObjectRef<Any?>, sheet.fetchSeq, sheet.textSec,
                    sheet.fetchServers as Ref.ObjectRef<Any?>, sheet.isFetching, sheet,
                )
            )
            // Any editor action on the search field starts a fetch, and returning true consumes
            // it.
            sheet.searchInput.setOnEditorActionListener { _, _, _ ->
                onSpeedSheetClick(activity, sheet, sheet.searchInput)
                true
            }
            sheet.dialog.setContentView(content)
        }

        /**
         * The directory is fetched on the first search, not on opening, so a server typed into the
         * sheet's own field needs no directory at all.
         */
        @JvmStatic
        fun onSheetShown(dialog: BottomSheetDialog, activity: ToolboxSpeedTestActivity) {
            // A show from a dialog that is no longer openSheet's is ignored.
            val sheet = activity.openSheet?.takeIf { it.dialog === dialog } ?: return
            // Before any fetch, allServers is empty and isFetching is false, so the list shows the
            // empty-directory row.
            renderServerList(
                sheet.listLayout, activity, sheet.useProxy, sheet.completedQuery, sheet.allServers, sheet.isFetching,
                dialog, sheet.listStatus, sheet.textSec.element, sheet.primary, sheet.fetchServers, sheet.searchInput, "",
            )
            // Focus goes to search, since the directory loads only after a search.
            sheet.searchInput.requestFocus()
        }

        /** The server sheet on show (ConnectionsFragmentShowListener): onSheetShown. */
        @JvmStatic
        fun handleShow(sheet: BottomSheetDialog, activity: ToolboxSpeedTestActivity, dialog: DialogInterface?) {
            // The DialogInterface argument is not used; the sheet dialog identifies the sheet.
            onSheetShown(sheet, activity)
        }

        /** The search action of the sheet: fetch the directory near what was typed. */
        @JvmStatic
        fun onSpeedSheetClick(activity: ToolboxSpeedTestActivity, sheet: SpeedSheet, view: View) {
            // The same fetch as the status row, but without cancelling the current request first
            // here; fetchServerList cancels it itself.
            fetchServerList(sheet.useProxy, activity, sheet.searchInput.text?.toString().orEmpty(), sheet)
        }

        /** Clears the field the button belongs to. */
        @JvmStatic
        fun onRefButtonClick(ref: Ref.ObjectRef<*>, input: EditText, view: View) {
            input.setText("")
        }

        /** The sheet's own server: "host[:port]" or a URL, probed like a directory entry. */
        @JvmStatic
        fun onCustomServerConfirm(dialog: BottomSheetDialog?, ref: Ref.ObjectRef<*>?, input: EditText?, view: View?) {
            // Without a SpeedSheet in the Ref nothing happens.
            val sheet = ref?.element as? SpeedSheet ?: return
            val host = input?.text?.toString()?.trim().orEmpty()
            // A blank or whitespace-only entry is ignored.
            if (host.isEmpty()) return
            // The typed text goes through the same probe as a directory entry; a null dialog falls
            // back to the sheet's own.
            onServerChosen(sheet.useProxy, sheet.activity, SpeedTestServerModel(host, host, "", "", -1.0), dialog ?: sheet.dialog)
        }
    }
}

/**
 * Draws the sheet's server list: the directory entries matching displayQuery, each a row that
 * picks it, or a status row while fetching or when the directory gave nothing. The callers keep
 * their fetch state in Ref holders of their own element types, hence the projections.
 */
fun renderServerList(
    listLayout: LinearLayout,
    activity: ToolboxSpeedTestActivity,
    useProxy: Boolean,
    completedQuery: Ref.ObjectRef<String?>,
    allServers: Ref.ObjectRef<out List<*>>,
    isFetching: Ref.BooleanRef,
    dialog: BottomSheetDialog,
    listStatus: Ref.ObjectRef<*>,
    textSec: Int,
    primary: Int,
    fetchServers: Ref.ObjectRef<*>,
    searchInput: EditText,
    displayQuery: String,
) {
    // The list is rebuilt from scratch on every call.
    listLayout.removeAllViews()
    val query = displayQuery.trim().lowercase()
    // Entries can be plain models or DirectoryServer wrappers; anything else is dropped.
    val servers = allServers.element.orEmpty().mapNotNull {
        when (it) {
            is SpeedTestServerModel -> it
            is ToolboxSpeedTestActivity.DirectoryServer -> it.server
            else -> null
        }
    }.filter {
        // An empty query, or one equal to completedQuery, keeps every entry; otherwise matching is
        // by case-insensitive substring, so "ber" keeps a server named "Berlin".
        query.isEmpty() || query == completedQuery.element ||
            listOf(it.name, it.sponsor, it.host, it.cc).any { field -> field.lowercase().contains(query) }
    }
    val pad = dp2px(10)
    // With no entries one status row is shown: probing while a fetch runs, unavailable when
    // listStatus says so, otherwise empty.
    if (servers.isEmpty()) {
        listLayout.addView(TextView(activity).apply {
            setText(
                when {
                    isFetching.element -> R.string.toolbox_probing
                    listStatus.element == "unavailable" -> R.string.toolbox_speed_directory_unavailable
                    else -> R.string.toolbox_speed_directory_empty
                }
            )
            setTextColor(textSec)
            setPadding(0, pad, 0, pad)
        })
        return
    }
    servers.forEach { server ->
        listLayout.addView(TextView(activity).apply {
            text = buildString {
                // Sponsor and name are joined with " · ", and the host is used when both are
                // blank.
                append(listOf(server.sponsor, server.name).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { server.host })
                // Only a positive latency is shown, rounded, for example 23.6 gives "  24 ms".
                if (server.latency > 0) append(String.format("  %.0f ms", server.latency))
            }
            // Only an entry whose ready is false is greyed; the others use the primary colour.
            setTextColor(if (server.ready == false) textSec else primary)
            setPadding(0, pad, 0, pad)
            setOnClickListener { ToolboxSpeedTestProbeCallable(useProxy, activity, server, dialog, 1).invoke() }
        })
    }
}
