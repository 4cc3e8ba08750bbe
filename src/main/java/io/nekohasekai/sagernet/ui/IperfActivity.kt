/*
 * Runs an iperf3 throughput tool with two roles: a client that tests against a typed, scanned or
 * quick-picked host, and a server that listens on a chosen port. Selector taps write into the
 * activity's config fields. startClient serialises those fields to JSON and hands them to Libcore
 * on a background dispatcher, while startServer sends only the port. Each IperfStateModel snapshot
 * passed to applyState is rendered into the live panel and kept as lastState for the copy-report
 * menu. The clientRunning and serverRunning flags gate every control, choose the action button's
 * label and keep the screen on, and they are cleared on the main thread once the Libcore call
 * returns or throws.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.view.KeyEvent

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.google.android.material.color.MaterialColors

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutToolboxIperfBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.utils.IperfStateModel
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import libcore.Libcore

import org.json.JSONObject

class IperfActivity : ThemedActivity() {

	/**
	 * Assigned in onCreate; the many binding!! reads in the setup helpers rely on onCreate having
	 * inflated it first.
	 */
	private var binding: LayoutToolboxIperfBinding? = null

	/**
	 * Decides which config panel is visible and whether the action button starts and stops the
	 * server or the client; only selectRole changes it, and only while nothing runs.
	 */
	private var isServerRole = false
	/**
	 * True from startClient until the background Libcore call ends or stopClient runs; while set,
	 * the selectors, the port dialog and scanning ignore taps.
	 */
	var clientRunning = false
	var serverRunning = false
	private var clientRunId = 0

	/**
	 * Shared by the client and the server; changed only through the 1..65535 dialog or an in-range
	 * port from a scanned code.
	 */
	var port = 5201
	private var protocol = "tcp"
	private var direction = "upload"
	private var parallel = 4
	private var duration = 10
	/**
	 * Sent as "bandwidth" in every client config, TCP runs included; the default of 100 matches
	 * bandwidth preset index 1, which setupSelectors styles at startup.
	 */
	private var udpBandwidth = 100.0

	/**
	 * Replaced in onCreate by the detected LAN address, with loopback as the fallback; it feeds
	 * the server card, the command pill, the QR payload and the listening hint.
	 */
	private var lanIp = "127.0.0.1"

	/**
	 * Null until the first applyState and reset by every startClient; it controls whether the copy
	 * item is visible and is the source of the copied report.
	 */
	private var lastState: IperfStateModel? = null
	/**
	 * Stays null until onCreateOptionsMenu runs, so the safe calls before that are no-ops.
	 */
	private var copyMenuItem: MenuItem? = null

	/**
	 * Renders one snapshot. An error returns early after setting only the badge, the hero and the
	 * footer, so the chart, the tiles and the interval rows keep whatever the previous state drew.
	 * Otherwise every readout is rebuilt from this state alone, so applying the same state twice
	 * gives the same screen.
	 */
	fun applyState(state: IperfStateModel) {
		lastState = state
		copyMenuItem?.isVisible = true
		// Switch from empty hero to live panel once the first state arrives.
		binding?.iperfEmptyState?.visibility = View.GONE
		binding?.iperfLivePanel?.visibility = View.VISIBLE

		val primaryColor = getColorAttr(this, R.attr.colorPrimary)

		// A blank error means success. Known codes map to localized messages, and any other code
		// is appended raw in parentheses after the generic network error.
		if (state.error.isNotBlank()) {
			val errorColor = android.graphics.Color.parseColor("#D93025")
			binding?.iperfStatusBadge?.setText(R.string.error_title)
			binding?.iperfStatusBadge?.setTextColor(errorColor)
			binding?.iperfStatusBadge?.background = ToolboxUiHelper.makePillDrawable(
				ColorUtils.setAlphaComponent(errorColor, 28), dp2px(10).toFloat()
			)
			binding?.iperfLiveMbps?.text = "--"
			val errorMsg = when (state.error) {
				"timeout" -> getString(R.string.toolbox_reply_timeout)
				"busy" -> getString(R.string.toolbox_iperf_error_busy)
				"cancelled" -> getString(R.string.toolbox_cancelled)
				"refused" -> getString(R.string.toolbox_iperf_error_refused)
				else -> getString(R.string.toolbox_error_network) + " (${state.error})"
			}
			binding?.iperfPeerFooter?.text = errorMsg
			return
		}

		// Live badge color reflects the test outcome: green when done,
		// primary otherwise.
		val outcomeColor = if (state.phase == "done") {
			android.graphics.Color.parseColor("#1E8E3E")
		} else {
			primaryColor
		}
		binding?.iperfStatusBadge?.setTextColor(outcomeColor)
		binding?.iperfStatusBadge?.background = ToolboxUiHelper.makePillDrawable(
			ColorUtils.setAlphaComponent(outcomeColor, 28), dp2px(10).toFloat()
		)

		// --- Live Stats Cards ---
		val isBidirData = state.direction == "bidirectional" &&
			(state.uploadSpeed > 0.0 || state.downloadSpeed > 0.0)
		// Hero number shows the current speed while running, the average otherwise.
		val heroSpeed = if (state.phase == "running") state.speed else state.avgSpeed
		binding?.iperfLiveMbps?.text = if (isBidirData) {
			"\u2191 %.1f".format(state.uploadSpeed) + " / \u2193 %.1f".format(state.downloadSpeed) + " Mbps"
		} else {
			"%.1f".format(heroSpeed) + " Mbps"
		}
		val directionLabel = when (state.direction) {
			"download" -> getString(R.string.toolbox_iperf_dir_down)
			"bidirectional" -> getString(R.string.toolbox_iperf_dir_bidir)
			else -> getString(R.string.toolbox_iperf_dir_up)
		}
		// Badge annotates the state: connecting -> "Connecting…", running ->
		// protocol + direction, anything else -> "Completed".
		binding?.iperfStatusBadge?.text = when (state.phase) {
			"connecting" -> getString(R.string.toolbox_nat_phase_connecting)
			"running" -> state.protocol.uppercase() + " · " + directionLabel
			else -> getString(R.string.toolbox_completed)
		}
		// The chart receives the full sample list and the primary color on every call.
		binding?.iperfWaveChart?.setSamples(state.samples, primaryColor)
		binding?.metricIperfAvg?.text = if (isBidirData) {
			"\u2191%.1f".format(state.uploadSpeed) + " \u2193%.1f".format(state.downloadSpeed)
		} else {
			"%.1f".format(state.avgSpeed) + " Mbps"
		}
		// The byte tile also needs a positive per-direction byte count before it splits; otherwise
		// it shows the total bytes.
		binding?.metricIperfBytes?.text = if (isBidirData && (state.uploadBytes > 0 || state.downloadBytes > 0)) {
			"\u2191" + ToolboxModels.formatBytes(state.uploadBytes) + " / \u2193" + ToolboxModels.formatBytes(state.downloadBytes)
		} else {
			ToolboxModels.formatBytes(state.bytes)
		}
		// UDP with counted packets shows jitter and loss. For example, 3 lost of 200 gives 3 *
		// 100.0 / 200 = 1.5, shown as "x.xms / 1.5%"; the packets > 0 check keeps the division
		// from running on zero. Otherwise it shows elapsed time over the planned duration, for
		// example 4.2 of 10.0 becomes "4.2 / 10s".
		binding?.metricIperfExtra?.text = if (state.protocol == "udp" && state.packets > 0) {
			val lossPct = state.lostPackets * 100.0 / state.packets
			"%.1fms / %.1f%%".format(state.jitterMs, lossPct)
		} else {
			"%.1f / %ds".format(state.elapsed, state.duration.toInt())
		}
		// Footer shows the peer reported by the state and the number of parallel streams.
		binding?.iperfPeerFooter?.text = "对端: ${state.peer} · ${state.parallel} 并发流"

		// --- Latest 15 intervals, newest first ---
		val container = binding?.iperfIntervalsContainer
		// Cleared on each call so the rows reflect only this state and never pile up.
		container?.removeAllViews()
		val ticksTextCol = getColorAttr(this, android.R.attr.textColorSecondary)
		val secondsTextCol = getColorAttr(this, android.R.attr.textColorPrimary)

		// asReversed puts the newest interval first and take(15) caps the list, so 30 intervals
		// yield rows for the 30th down to the 16th. Each row has a fixed 44dp seconds column, a
		// weighted bytes column and a bold speed.
		state.intervals.asReversed().take(15).forEach { interval ->
			val tickRow = LinearLayout(this).apply {
				orientation = LinearLayout.HORIZONTAL
				setPadding(0, dp2px(4), 0, dp2px(4))
			}
			val secTick = TextView(this).apply {
				text = "${interval.sec}s"
				textSize = 12.5f
				setTextColor(ticksTextCol)
				layoutParams = LinearLayout.LayoutParams(dp2px(44), ViewGroup.LayoutParams.WRAP_CONTENT)
			}
			tickRow.addView(secTick)

			val vol = TextView(this).apply {
				text = ToolboxModels.formatBytes(interval.bytes)
				textSize = 12.5f
				setTextColor(ticksTextCol)
				layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
			}
			tickRow.addView(vol)

			val spd = TextView(this).apply {
				text = "%.1f".format(interval.speed) + " Mbps"
				textSize = 13f
				setTypeface(null, Typeface.BOLD)
				setTextColor(secondsTextCol)
			}
			tickRow.addView(spd)
			container?.addView(tickRow)
		}
	}

	/**
	 * Rebuilds the quick-host strip from scratch: a gateway pill first, only when detection found
	 * a gateway, then a loopback pill that is always added.
	 */
	private fun populateQuickHosts() {
		binding?.iperfQuickHosts?.removeAllViews()
		val endpoints = ToolboxUiHelper.detectLocalNetworkEndpoints(this)
		val primaryColor = getColorAttr(this, R.attr.colorPrimary)
		val surfaceVariantColor = MaterialColors.getColor(this, io.nekohasekai.sagernet.R.attr.colorSurfaceVariant, Color.WHITE)

		endpoints.gateway?.let { gw ->
			addPill(this, primaryColor, surfaceVariantColor, getString(R.string.toolbox_quick_gateway) + " $gw", gw, isGateway = true)
		}
		addPill(this, primaryColor, surfaceVariantColor, "127.0.0.1", "127.0.0.1", isGateway = false)
	}

	/**
	 * Builds one tappable pill. A tap writes value, not label, into the host field and moves the
	 * cursor to its end; the gateway label carries an extra prefix. Gateway pills get a tinted
	 * fill and a router icon, and other pills use the surface-variant fill.
	 */
	private fun addPill(
		host: IperfActivity,
		primaryColor: Int,
		surfaceVariantColor: Int,
		label: String,
		value: String,
		isGateway: Boolean
	) {
		val pill = LinearLayout(host).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			background = ToolboxUiHelper.makePillDrawable(
				if (isGateway) ColorUtils.setAlphaComponent(primaryColor, 24) else surfaceVariantColor,
				dp2px(16).toFloat()
			)
			setPadding(dp2px(12), dp2px(7), dp2px(12), dp2px(7))
			layoutParams = LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
			).apply { marginEnd = dp2px(8) }
			setOnClickListener {
				host.binding?.iperfHostInput?.setText(value)
				host.binding?.iperfHostInput?.setSelection(value.length)
			}
		}
		if (isGateway) {
			val routerIcon = ImageView(host).apply {
				setImageResource(R.drawable.ic_hardware_router)
				imageTintList = android.content.res.ColorStateList.valueOf(primaryColor)
				layoutParams = LinearLayout.LayoutParams(dp2px(15), dp2px(15)).apply { marginEnd = dp2px(6) }
			}
			pill.addView(routerIcon)
		}
		val labelView = TextView(host).apply {
			text = label
			textSize = 12.5f
			setTextColor(if (isGateway) primaryColor else getColorAttr(host, android.R.attr.textColorPrimary))
		}
		pill.addView(labelView)
		host.binding?.iperfQuickHosts?.addView(pill)
	}

	fun refreshServerCard() {
		val b = binding ?: return
		if (serverRunning) {
			b.iperfKeepAwakeHint.setText(R.string.toolbox_iperf_keep_awake)
		} else {
			b.iperfKeepAwakeHint.setText(R.string.ui_iperf_waiting)
		}
		b.iperfLocalIpText.text = lanIp
		b.iperfServerPortBadge.text = ":$port"
		b.iperfCommandPill.text = "iperf3 -c $lanIp -p $port"
		if (serverRunning) {
			val qr = ToolboxUiHelper.createQrBitmap("iperf3://$lanIp:$port", dp2px(160), 0xFF000000.toInt(), Color.WHITE)
			b.iperfServerQrImage.visibility = if (qr != null) View.VISIBLE else View.GONE
			if (qr != null) {
				b.iperfServerQrImage.setImageBitmap(qr)
			}
		} else {
			b.iperfServerQrImage.visibility = View.GONE
		}
	}

	private fun setupHostControls() {
		// Sets the initial visibility from the current text, because the watcher below fires only
		// on later edits.
		binding?.iperfClearBtn?.visibility = if (binding?.iperfHostInput?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
		binding?.iperfHostInput?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
				binding?.iperfClearBtn?.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
			}
			override fun afterTextChanged(s: Editable?) {}
		})
		binding?.iperfClearBtn?.setOnClickListener {
			binding?.iperfHostInput?.setText("")
			binding?.iperfHostInput?.requestFocus()
		}
		binding?.iperfScanBtn?.setOnClickListener {
			// Scanning is ignored while either role runs; the result arrives in qrScanLauncher,
			// which asks the scanner for raw text.
			if (clientRunning || serverRunning) return@setOnClickListener
			val intent = Intent(this, ScannerActivity::class.java)
			intent.putExtra("return_raw_text", true)
			qrScanLauncher.launch(intent)
		}
		// The Done key starts a client only in client role and when no client runs; returning
		// false leaves the key to default handling.
		binding?.iperfHostInput?.setOnEditorActionListener(EditorActionDispatcher(0, this))
		// One picker shared by the client and server port badges, so both always show the same
		// port; accepting updates the client badge and rebuilds the server card.
		val showPortPicker = {
			if (!clientRunning && !serverRunning) {
				ToolboxUiHelper.showNumberInputDialog(
					this,
					getString(R.string.toolbox_port_hint),
					"1 - 65535",
					port,
					1,
					65535
				) {
					port = it
					binding?.iperfPortBadge?.text = ":${port}"
					refreshServerCard()
				}
			}
		}
		binding?.iperfPortBadge?.setOnClickListener { showPortPicker() }
		binding?.iperfServerPortBadge?.setOnClickListener { showPortPicker() }
		// Copies whatever the pill currently shows, which refreshServerCard keeps in step with
		// lanIp and port.
		binding?.iperfCommandPill?.setOnClickListener {
			val cmd = binding?.iperfCommandPill?.text?.toString()
			val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			mgr.setPrimaryClip(ClipData.newPlainText("iPerf3 Command", cmd))
			Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * Each row writes one config field and restyles itself, and every handler ignores taps while a
	 * client runs. The initial styling calls mirror the field defaults: client role, TCP index 0,
	 * upload index 0 and bandwidth index 1.
	 */
	private fun setupSelectors() {
		// Role toggle (Client / Server)
		val roleViews = listOf(binding!!.tabRoleClient, binding!!.tabRoleServer)
		roleViews[0].setOnClickListener { selectRole(roleViews, 0) }
		roleViews[1].setOnClickListener { selectRole(roleViews, 1) }
		selectRole(roleViews, 0)

		// Protocol toggle (TCP / UDP)
		val protoViews = listOf(binding!!.iperfTcp, binding!!.iperfUdp)
		protoViews[0].setOnClickListener {
			if (clientRunning) return@setOnClickListener
			protocol = "tcp"
			ToolboxUiHelper.stylePresetRow(protoViews, 0, this)
			// The bandwidth row is hidden for TCP and shown for UDP.
			binding?.iperfBwRow?.visibility = View.GONE
		}
		protoViews[1].setOnClickListener {
			if (clientRunning) return@setOnClickListener
			protocol = "udp"
			ToolboxUiHelper.stylePresetRow(protoViews, 1, this)
			binding?.iperfBwRow?.visibility = View.VISIBLE
		}
		ToolboxUiHelper.stylePresetRow(protoViews, 0, this)

		// Direction toggle
		val dirValues = listOf("upload", "download", "bidirectional")
		val dirViews = listOf(binding!!.iperfDirUp, binding!!.iperfDirDown, binding!!.iperfDirBidir)
		// dirValues and dirViews are index-aligned, so view i selects value i.
		dirViews.forEachIndexed { i, tv ->
			tv.setOnClickListener {
				if (clientRunning) return@setOnClickListener
				direction = dirValues[i]
				ToolboxUiHelper.stylePresetRow(dirViews, i, this)
			}
		}
		ToolboxUiHelper.stylePresetRow(dirViews, 0, this)

		// Parallel streams toggle
		val parallelValues = listOf(1, 4, 8)
		// Four views but three presets: index 3 is the custom tile, which opens a 1..64 dialog
		// instead of taking a preset.
		val parallelViews = listOf(binding!!.iperfP1, binding!!.iperfP4, binding!!.iperfP8, binding!!.iperfPCustom)
		parallelViews.take(3).forEachIndexed { i, tv ->
			tv.setOnClickListener {
				if (clientRunning) return@setOnClickListener
				parallel = parallelValues[i]
				refreshParallel(parallelValues, this, parallelViews)
			}
		}
		binding?.iperfPCustom?.setOnClickListener {
			if (clientRunning) return@setOnClickListener
			ToolboxUiHelper.showNumberInputDialog(
				this,
				getString(R.string.toolbox_streams_label),
				"1 - 64",
				parallel,
				1,
				64
			) {
				parallel = it
				refreshParallel(parallelValues, this, parallelViews)
			}
		}
		refreshParallel(parallelValues, this, parallelViews)

		// Duration selector
		val durValues = listOf(5, 10, 30)
		// Same layout as parallel: three presets plus a custom tile whose dialog accepts 1..300
		// seconds.
		val durViews = listOf(binding!!.iperfDur5, binding!!.iperfDur10, binding!!.iperfDur30, binding!!.iperfDurCustom)
		durViews.take(3).forEachIndexed { i, tv ->
			tv.setOnClickListener {
				if (clientRunning) return@setOnClickListener
				duration = durValues[i]
				refreshDuration(durValues, this, durViews)
			}
		}
		binding?.iperfDurCustom?.setOnClickListener {
			if (clientRunning) return@setOnClickListener
			ToolboxUiHelper.showNumberInputDialog(
				this,
				getString(R.string.toolbox_duration_label),
				"1 - 300",
				duration,
				1,
				300
			) {
				duration = it
				refreshDuration(durValues, this, durViews)
			}
		}
		refreshDuration(durValues, this, durViews)

		// Bandwidth selector
		val bwValues = listOf(50.0, 100.0, 500.0)
		val bwViews = listOf(binding!!.iperfBw50, binding!!.iperfBw100, binding!!.iperfBw500)
		bwViews.forEachIndexed { i, tv ->
			tv.setOnClickListener {
				if (clientRunning) return@setOnClickListener
				udpBandwidth = bwValues[i]
				ToolboxUiHelper.stylePresetRow(bwViews, i, this)
			}
		}
		ToolboxUiHelper.stylePresetRow(bwViews, 1, this)
	}

	/**
	 * Highlights the preset that matches duration, or else the custom tile. For example, 10 gives
	 * index 1 and the custom tile keeps its edit icon; 20 gives -1, so index 3 is highlighted and
	 * the tile shows "20s".
	 */
	private fun refreshDuration(durValues: List<Int>, activity: IperfActivity, durViews: List<TextView>) {
		val index = durValues.indexOf(activity.duration)
		ToolboxUiHelper.stylePresetRow(durViews, if (index >= 0) index else 3, activity)
		ToolboxUiHelper.setEditIconOrText(
			activity.binding!!.iperfDurCustom,
			if (index == -1) "${activity.duration}s" else null,
			index == -1,
			activity
		)
	}

	/**
	 * Same logic for streams: 8 highlights index 2, while 16 highlights the custom tile and shows
	 * "16".
	 */
	private fun refreshParallel(parallelValues: List<Int>, activity: IperfActivity, parallelViews: List<TextView>) {
		val index = parallelValues.indexOf(activity.parallel)
		ToolboxUiHelper.stylePresetRow(parallelViews, if (index >= 0) index else 3, activity)
		ToolboxUiHelper.setEditIconOrText(
			activity.binding!!.iperfPCustom,
			if (index == -1) "${activity.parallel}" else null,
			index == -1,
			activity
		)
	}

	/**
	 * Refuses while anything runs, so the running flag that updateActionButtonUi reads always
	 * belongs to the role that started the run.
	 */
	private fun selectRole(roleViews: List<TextView>, index: Int) {
		if (clientRunning || serverRunning) return
		isServerRole = index == 1
		ToolboxUiHelper.styleSegmentedGroup(roleViews, index, this)
		binding?.iperfClientConfig?.visibility = if (isServerRole) View.GONE else View.VISIBLE
		binding?.iperfServerConfig?.visibility = if (isServerRole) View.VISIBLE else View.GONE
		updateActionButtonUi()
	}

	/**
	 * The port, server-port and status badges share one drawable instance; applyState later gives
	 * the status badge its own.
	 */
	private fun setupVisualStyles() {
		val primaryColor = getColorAttr(this, R.attr.colorPrimary)
		val textPrimary = getColorAttr(this, android.R.attr.textColorPrimary)
		val subtleFill = ColorUtils.setAlphaComponent(textPrimary, 12)
		val cornerRadius = dp2px(12).toFloat()

		listOf(
			binding!!.iperfRoleTrack, binding!!.iperfProtoTrack, binding!!.iperfDirTrack,
			binding!!.iperfParallelTrack, binding!!.iperfDurTrack, binding!!.iperfBwTrack
		).forEach { track ->
			track.background = ToolboxUiHelper.makeSegmentedTrackDrawable(this)
		}

		binding?.iperfEmptyIconBg?.background = ToolboxUiHelper.makeCircleDrawable(ColorUtils.setAlphaComponent(primaryColor, 28))
		binding?.iperfScanBtn?.background = ToolboxUiHelper.makeCircleDrawable(ColorUtils.setAlphaComponent(primaryColor, 24))
		binding?.iperfScanBtn?.imageTintList = android.content.res.ColorStateList.valueOf(primaryColor)

		val primaryPill = ToolboxUiHelper.makePillDrawable(ColorUtils.setAlphaComponent(primaryColor, 28), dp2px(10).toFloat())
		binding?.iperfPortBadge?.background = primaryPill
		binding?.iperfPortBadge?.setTextColor(primaryColor)
		binding?.iperfServerPortBadge?.background = primaryPill
		binding?.iperfServerPortBadge?.setTextColor(primaryColor)
		binding?.iperfStatusBadge?.background = primaryPill
		binding?.iperfStatusBadge?.setTextColor(primaryColor)

		binding?.iperfCommandPill?.background = ToolboxUiHelper.makePillDrawable(subtleFill, cornerRadius)

		listOf(binding!!.tileIperfAvg, binding!!.tileIperfBytes, binding!!.tileIperfExtra).forEach { tile ->
			tile.background = ToolboxUiHelper.makePillDrawable(subtleFill, cornerRadius)
		}
	}

	/**
	 * A blank host is rejected before any state changes. After that the panel is reset so no
	 * readout from a previous run survives.
	 */
	private fun startClient() {
		val host = binding?.iperfHostInput?.text?.toString()?.trim().orEmpty()
		if (host.isEmpty()) {
			Toast.makeText(this, R.string.toolbox_error_invalid_target, Toast.LENGTH_SHORT).show()
			return
		}
		lastState = null
		// Switch from empty hero to the live monitoring panel with reset readouts.
		binding?.iperfEmptyState?.visibility = View.GONE
		binding?.iperfLivePanel?.visibility = View.VISIBLE
		binding?.iperfLiveMbps?.text = "0.0 Mbps"
		binding?.iperfStatusBadge?.setText(R.string.toolbox_nat_phase_connecting)
		binding?.iperfWaveChart?.setSamples(emptyList(), getColorAttr(this, R.attr.colorPrimary))
		binding?.iperfIntervalsContainer?.removeAllViews()
		binding?.metricIperfAvg?.text = "--"
		binding?.metricIperfBytes?.text = "--"
		binding?.metricIperfExtra?.text = "--"
		binding?.iperfPeerFooter?.text = ""
		// Set before the background call starts, so a second tap on the action button routes to
		// stopClient.
		clientRunning = true
		val runId = ++clientRunId
		updateActionButtonUi()

		val config = JSONObject().apply {
			put("host", host)
			put("port", port)
			put("protocol", protocol)
			put("direction", direction)
			put("parallel", parallel)
			put("duration", duration)
			put("bandwidth", udpBandwidth)
		}.toString()

		// A failure shows a toast. The finally block runs on the main thread on every exit path and,
		// unless a newer client run has started, clears the flag and restores the button; it also
		// runs after stopClient has already cleared the flag.
		runOnDefaultDispatcher {
			try {
				startIperfClient(config)
			} catch (e: Exception) {
				withContext(Dispatchers.Main) {
					Toast.makeText(this@IperfActivity, R.string.error_title, Toast.LENGTH_LONG).show()
				}
			} finally {
				withContext(Dispatchers.Main) {
					if (runId != clientRunId) return@withContext
					clientRunning = false
					// Cancel is also issued here, so every exit path makes the same call as
					// stopClient and onDestroy.
					Libcore.cancelIperfClient()
					updateActionButtonUi()
				}
			}
		}
	}

	/**
	 * Only the port is sent. The empty hero turns into a listening hint with the connect command,
	 * and the live panel stays hidden until applyState shows it.
	 */
	private fun startServer() {
		val config = JSONObject().apply { put("port", port) }.toString()
		serverRunning = true
		// Show the "listening" hint in the empty hero until a state arrives.
		binding?.iperfEmptyState?.visibility = View.VISIBLE
		binding?.iperfLivePanel?.visibility = View.GONE
		binding?.iperfEmptyTitle?.setText(R.string.toolbox_iperf_server_listening)
		binding?.iperfEmptySubtitle?.text = "iperf3 -c $lanIp -p $port"
		refreshServerCard()
		updateActionButtonUi()

		runOnDefaultDispatcher {
			try {
				startIperfServer(config)
			} catch (e: Exception) {
				withContext(Dispatchers.Main) {
					Toast.makeText(this@IperfActivity, R.string.error_title, Toast.LENGTH_LONG).show()
				}
			} finally {
				// Restores the idle hero texts and the server card once the Libcore call returns
				// or throws.
				withContext(Dispatchers.Main) {
					if (serverRunning) return@withContext
					serverRunning = false
					Libcore.stopIperfServer()
					binding?.iperfEmptyTitle?.setText(R.string.toolbox_iperf_result_title)
					binding?.iperfEmptySubtitle?.setText(R.string.toolbox_iperf_empty_hint)
					refreshServerCard()
					updateActionButtonUi()
				}
			}
		}
	}

	/**
	 * Clears the flag at once; the background finally of startClient later clears it again and
	 * repeats the cancel.
	 */
	private fun stopClient() {
		Libcore.cancelIperfClient()
		clientRunning = false
		updateActionButtonUi()
	}

	/**
	 * Mirrors the cleanup in startServer's finally block, for a user-initiated stop.
	 */
	private fun stopServer() {
		Libcore.stopIperfServer()
		serverRunning = false
		binding?.iperfEmptyTitle?.setText(R.string.toolbox_iperf_result_title)
		binding?.iperfEmptySubtitle?.setText(R.string.toolbox_iperf_empty_hint)
		refreshServerCard()
		updateActionButtonUi()
	}

	/**
	 * Runs after every flag or role change. It refreshes keep-screen-on first, then styles the
	 * button from the current role's flag, and hides the copy item when lastState has been
	 * cleared.
	 */
	fun updateActionButtonUi() {
		updateKeepScreenOn()
		val isRunning = if (isServerRole) serverRunning else clientRunning
		val primaryColor = getColorAttr(this, R.attr.colorPrimary)
		
		val startCta = getString(if (isServerRole) R.string.toolbox_iperf_start_server_cta else R.string.toolbox_iperf_start_client_cta)
		val stopCta = getString(if (isServerRole) R.string.toolbox_iperf_stop_server_cta else R.string.toolbox_iperf_stop_client_cta)
		
		ToolboxUiHelper.styleActionButton(binding!!.iperfActionBtn, isRunning, primaryColor, startCta, stopCta)
		copyMenuItem?.isVisible = lastState != null
	}

	/**
	 * The screen stays on while either role runs, whichever role is shown.
	 */
	private fun updateKeepScreenOn() {
		if (clientRunning || serverRunning) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	/**
	 * Created as a property initializer, so it is registered before the activity starts, as the
	 * Activity Result API requires. The result goes to handleActivityResult.
	 */
	private val qrScanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), IperfActivityCallbacks(this, 0))

	/**
	 * Order matters: binding is inflated before any setup reads it, and lanIp is detected before
	 * refreshServerCard and the command text use it.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = LayoutToolboxIperfBinding.inflate(layoutInflater)
		setContentView(binding!!.root)

		val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
		setSupportActionBar(toolbar)
		supportActionBar?.apply {
			setTitle(R.string.toolbox_iperf)
			setDisplayHomeAsUpEnabled(true)
			setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
		}
		toolbar.setNavigationOnClickListener { finish() }

		// Pads the bottom bar by the navigation-bar inset plus 16dp, so the action button clears
		// the system bar.
		ViewCompat.setOnApplyWindowInsetsListener(binding!!.bottomBar) { view, insets ->
			val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
			view.updatePadding(bottom = navBars.bottom + dp2px(16))
			insets
		}

		lanIp = ToolboxUiHelper.detectLocalLanIp(this) ?: "127.0.0.1"
		setupVisualStyles()
		setupSelectors()
		setupHostControls()
		populateQuickHosts()
		refreshServerCard()
		updateActionButtonUi()

		binding?.iperfActionBtn?.setOnClickListener {
			if (isServerRole) {
				if (serverRunning) stopServer() else startServer()
			} else {
				if (clientRunning) stopClient() else startClient()
			}
		}
	}

	/**
	 * Captures the item so applyState and updateActionButtonUi can toggle it, and shows it
	 * immediately if a state already exists.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_toolbox_copy, menu)
		copyMenuItem = menu.findItem(R.id.action_copy_report)
		copyMenuItem?.isVisible = lastState != null
		return true
	}

	/**
	 * Clears the keep-screen flag and issues both stop calls whatever the running flags say.
	 */
	override fun onDestroy() {
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		// Stop both client and server unconditionally.
		Libcore.cancelIperfClient()
		Libcore.stopIperfServer()
		super.onDestroy()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.action_copy_report) {
			// With no state the tap is still consumed, but nothing is copied.
			val state = lastState ?: return true
			val mgr = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			mgr.setPrimaryClip(ClipData.newPlainText("iPerf3", ToolboxModels.formatIperfReport(state)))
			Toast.makeText(this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	companion object {
		/** Done on the host field starts the client (not in server role or while it runs). */
		@JvmStatic
		fun onEditorAction(activity: IperfActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
			if (actionId == EditorInfo.IME_ACTION_DONE && !activity.isServerRole && !activity.clientRunning) {
				activity.startClient()
				return true
			}
			return false
		}

		/**
		 * The scan's answer. Only a successful, non-blank scan that parses is applied. The port is
		 * taken only if it is in 1..65535; otherwise the current port stays, and the badge and card
		 * are refreshed either way.
		 */
		@JvmStatic
		fun handleActivityResult(activity: IperfActivity, result: ActivityResult) {
			if (result.resultCode != RESULT_OK) return
			val raw = result.data?.getStringExtra("scanned_text")?.trim().orEmpty()
			if (raw.isEmpty()) return
			val target = ToolboxModels.parseIperfScanTarget(raw)
			if (target == null) {
				Toast.makeText(activity, R.string.toolbox_iperf_scan_invalid, Toast.LENGTH_SHORT).show()
				return
			}
			val (host, targetPort) = target
			activity.binding?.iperfHostInput?.setText(host)
			activity.binding?.iperfHostInput?.setSelection(host.length)
			if (targetPort != null && targetPort in 1..65535) {
				activity.port = targetPort
			}
			activity.binding?.iperfPortBadge?.text = ":${activity.port}"
			activity.refreshServerCard()
		}

		/** A progress state of the client run (startIperfClient), applied on the main dispatcher. */
		@JvmStatic
		fun onClientStateUpdate(activity: IperfActivity, state: String?) {
			if (state.isNullOrBlank()) return
			val parsed = ToolboxModels.parseIperfState(state) ?: return
			runOnMainDispatcher {
				activity.applyState(parsed)
			}
		}

		/** A state of the running server (startIperfServer), applied while the activity lives. */
		@JvmStatic
		fun onServerStateUpdate(activity: IperfActivity, state: String?) {
			if (state.isNullOrBlank()) return
			val parsed = ToolboxModels.parseIperfState(state) ?: return
			runOnMainDispatcher {
				if (activity.isFinishing || activity.isDestroyed) return@runOnMainDispatcher
				activity.applyState(parsed)
			}
		}
	}
}
