/*
 * The exit (landing) IP details sheet. show() opens it over an activity for one LandingIpInfo: a
 * header with the address (tap to copy, edit for a custom address, reset back to the exit), the
 * basic details card (location, type, network, source) and, in risk mode, the risk report card
 * (fused score on the gauge, severity badge, hit chips per group, geo and network lines). The
 * sheet's state lives in shared Ref boxes (the active address, the basic info, the risk report,
 * the running jobs, whether a custom address is shown); the listener classes in this package carry
 * those boxes and views to the static handlers below, the re-check of the live exit is
 * reverifyLandingIp (LandingIpBottomSheetShow22.kt).
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.getSystemService
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutLandingIpDetailsBinding
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.utils.IpRiskReport
import io.nekohasekai.sagernet.utils.IpRiskSeverity
import io.nekohasekai.sagernet.utils.LandingIpInfo
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.utils.currentCache
import io.nekohasekai.sagernet.utils.getCachedRiskReport
import io.nekohasekai.sagernet.utils.ipDetailCache
import io.nekohasekai.sagernet.utils.isPrivateOrLocalIp
import io.nekohasekai.sagernet.utils.normalizeIpInput
import io.nekohasekai.sagernet.utils.queryIpBasicDetail
import io.nekohasekai.sagernet.utils.queryIpRiskReport
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. show creates fresh Ref boxes, a scope and views for each sheet, and
 * every handler below works only on what it is handed, so two open sheets never share state.
 */
object LandingIpBottomSheet {

    /** Opens the sheet for [info]; [onRefresh] runs when the sheet shows another exit address. */
    fun show(activity: Activity, info: LandingIpInfo, onRefresh: () -> Unit) {
        // A new dialog and layout on each call; the binding's views are captured by the listeners
        // below and live as long as this dialog.
        val dialog = BottomSheetDialog(activity)
        val binding = LayoutLandingIpDetailsBinding.inflate(activity.layoutInflater)
        dialog.setContentView(binding.root)

        // Coroutines in this scope run on the main thread, so a lookup can update views directly
        // after it resumes. The scope goes to the dismiss listener together with both job boxes.
        val sheetScope: CoroutineScope = MainScope()
        // False at first: the sheet opens on the exit address, and the reset button stays hidden
        // until a custom address has been looked up.
        val isCustomIp = Ref.BooleanRef()
        // Both boxes start with the exit info. currentBasicInfo follows whatever address is shown,
        // while landingInfo keeps the exit info so the reset action can return to it.
        val currentBasicInfo = Ref.ObjectRef<LandingIpInfo?>().apply { element = info }
        val landingInfo = Ref.ObjectRef<LandingIpInfo?>().apply { element = info }
        // Typed Any? like the other boxes, so the handlers can take them as Ref.ObjectRef<*>. Each
        // load compares this box with the address it started for and drops results that no longer
        // match.
        val activeIp = Ref.ObjectRef<Any?>().apply { element = info.ip }
        // Seeded from the risk cache so a report fetched earlier appears at once; null gives the
        // card's empty state.
        val currentRiskReport = Ref.ObjectRef<Any?>().apply { element = LandingIpManager.getCachedRiskReport(info.ip) }
        // These two boxes hold the running risk lookup and basic lookup, so that a newer lookup or
        // the dismissal can cancel them.
        val activeRiskJob = Ref.ObjectRef<Any?>()
        val basicJob = Ref.ObjectRef<Any?>()
        // The text typed in the custom address field, kept between edit sessions; it stays null
        // until the first cancel.
        val customText = Ref.ObjectRef<Any?>()
        // Read once: the severity colours keep this choice until the sheet is opened again.
        val isNight = Theme.usingNightMode(activity)
        val primaryTextColor = activity.getColorAttr(com.google.android.material.R.attr.colorOnSurface)
        val cardBgColor = activity.getColorAttr(com.google.android.material.R.attr.colorSurfaceContainerHigh)
        // Converts dp values, such as the chip height and the sheet width, into pixels.
        val density = activity.resources.displayMetrics.density

        with(binding) {
            // The custom address field starts hidden; the edit button swaps it in for the address
            // row.
            layoutIpEdit.isVisible = false
            // Runs after setContentView, because applyMode finds its containers through
            // dialog.findViewById.
            applyMode(dialog)
            bindBasicView(currentBasicInfo, activity, tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg, tvAsn, tvSource, primaryTextColor)
            renderHeader(isCustomIp, currentBasicInfo, tvIpAddress, activeIp, btnResetIp, primaryTextColor)
            // Shows the cached report, or the empty state with "--", before any query runs.
            bindRiskView(currentRiskReport, currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp, tvRiskSource, primaryTextColor, density)
            // The loading row and the error card stay hidden until loadRiskForActiveIp starts a
            // query or a query fails.
            layoutRiskLoading.isVisible = false
            cardRiskError.isVisible = false

            // Both listeners take the activeIp box rather than a string, so a tap uses the address
            // shown at that moment, whether custom or exit.
            tvIpAddress.setOnClickListener(LandingIpCopyClickListener(activeIp, activity))
            ivIpLocation.setOnClickListener(LandingIpCopyClickListener(activity, activeIp))
            // The edit and cancel buttons share one listener class and get the same rows, field
            // and customText box.
            btnEditIp.setOnClickListener(LandingIpEditClickListener(layoutIpDisplay, layoutIpEdit, activity, etCustomIp, customText, 0))
            btnCancelEditIp.setOnClickListener(LandingIpEditClickListener(layoutIpDisplay, layoutIpEdit, activity, etCustomIp, customText, 1))
            // The confirm button gets every box and view that a custom lookup touches, because
            // that lookup rebinds the header, the basic card and the risk card.
            btnConfirmIp.setOnClickListener(LandingIpClickListener(
                etCustomIp, activity, isCustomIp, info, currentBasicInfo, activeIp, currentRiskReport, layoutIpDisplay,
                layoutIpEdit, tvIpAddress, btnResetIp, primaryTextColor, isNight, tvFraudScoreValue, tvRiskBadge,
                gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity,
                tvRiskOrgAsn, tvRiskIsp, tvRiskSource, density, tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg,
                tvAsn, tvSource, activeRiskJob, sheetScope, dialog, onRefresh, basicJob, layoutRiskLoading, cardRiskError,
            ))
            // Gets the same arguments as the confirm button, so the keyboard action runs the same
            // lookup: onLookupEditorAction ends in onLookupClick.
            etCustomIp.setOnEditorActionListener(LandingIpEditorActionListener(
                etCustomIp, activity, isCustomIp, info, currentBasicInfo, activeIp, currentRiskReport, layoutIpDisplay,
                layoutIpEdit, tvIpAddress, btnResetIp, primaryTextColor, isNight, tvFraudScoreValue, tvRiskBadge,
                gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity,
                tvRiskOrgAsn, tvRiskIsp, tvRiskSource, density, tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg,
                tvAsn, tvSource, activeRiskJob, sheetScope, dialog, onRefresh, basicJob, layoutRiskLoading, cardRiskError,
            ))
            // Retry reloads the risk report of the shown address and skips the cache.
            btnRiskRetry.setOnClickListener(LandingIpRetryClickListener(
                isCustomIp, currentBasicInfo, info, activeIp, currentRiskReport, cardRiskError, btnRiskRetry, activity,
                etCustomIp, layoutIpDisplay, layoutIpEdit, tvIpAddress, btnResetIp, primaryTextColor, isNight,
                tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists,
                groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp, tvRiskSource, density, activeRiskJob,
                layoutRiskLoading, cardRiskError, sheetScope, dialog, onRefresh, tvBasicLocation, tvLevel, tvType,
                tvHitTag, tvOrg, tvAsn, tvSource, basicJob,
            ))
            // The basic refresh looks a custom address up again, or re-verifies the exit
            // otherwise.
            btnBasicRefresh.setOnClickListener(LandingIpDetailClickListener(
                layoutIpDisplay, layoutIpEdit, currentBasicInfo, isCustomIp, tvIpAddress, activeIp, btnResetIp,
                primaryTextColor, currentRiskReport, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore,
                cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn,
                tvRiskIsp, tvRiskSource, density, activeRiskJob, layoutRiskLoading, cardRiskError, sheetScope, dialog,
                onRefresh, tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg, tvAsn, tvSource, basicJob,
            ))
            // The risk refresh always queries anew instead of reading the cache.
            btnRiskRefresh.setOnClickListener(LandingIpSheetClickListener(
                activeIp, activeRiskJob, layoutRiskLoading, cardRiskError, sheetScope, currentRiskReport,
                currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor,
                groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp,
                tvRiskSource, primaryTextColor, density, isCustomIp, dialog, onRefresh, tvIpAddress, btnResetIp,
            ))
            // The toggle and reset buttons share a listener class but are built with different
            // argument orders. Both get the landingInfo box holding the exit info.
            btnToggleMode.setOnClickListener(LandingIpActionClickListener(
                isCustomIp, activeIp, activeRiskJob, layoutRiskLoading, cardRiskError, sheetScope, currentRiskReport,
                currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor,
                groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp,
                tvRiskSource, primaryTextColor, density, dialog, onRefresh, tvIpAddress, btnResetIp, landingInfo,
                tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg, tvAsn, tvSource,
            ))
            btnResetIp.setOnClickListener(LandingIpActionClickListener(
                activeIp, activeRiskJob, sheetScope, isCustomIp, dialog, currentRiskReport, onRefresh, tvFraudScoreValue,
                btnResetIp, cardBgColor, activity, tvRiskBadge, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp,
                tvRiskSource, tvIpAddress, currentBasicInfo, isNight, tvBasicLocation, tvLevel, gaugeRiskScore,
                primaryTextColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvType, tvHitTag, tvOrg, tvAsn,
                tvSource, density, landingInfo, layoutRiskLoading, cardRiskError,
            ))
        }

        // Caps the sheet at 90% of the screen height: a 2400 px tall display gives 2160 px.
        val maxHeight = (activity.resources.displayMetrics.heightPixels * 0.9f).toInt()
        // The show listener receives a width of 360 dp in pixels and the height cap; onDialogShown
        // then limits and expands the sheet.
        dialog.setOnShowListener(LandingIpShowListener(dialog, currentBasicInfo, currentRiskReport, 360f * density, maxHeight))
        // The dismiss listener receives both job boxes and the scope, so the lookups can be
        // stopped once the sheet closes.
        dialog.setOnDismissListener(LandingIpDismissListener(activeRiskJob, basicJob, sheetScope))
        // The sheet is shown before the first load, because a query's result is used only while
        // dialog.isShowing is true.
        dialog.show()

        // In risk mode the report loads right away; forceRefresh false lets a cached report skip
        // the query.
        if (DataStore.landingIpDetailRiskMode) {
            with(binding) {
                loadRiskForActiveIp(
                    activeIp, activeRiskJob, layoutRiskLoading, cardRiskError, sheetScope, currentRiskReport,
                    currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor,
                    groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp,
                    tvRiskSource, primaryTextColor, density, isCustomIp, dialog, onRefresh, tvIpAddress, btnResetIp, false,
                )
            }
        }
    }

    /** Shows the basic details or the risk report, as the detail mode setting says. */
    private fun applyMode(dialog: BottomSheetDialog) {
        // The setting is read on every call, so once the toggle has flipped it, the next call
        // shows the other mode.
        val risk = DataStore.landingIpDetailRiskMode
        // The basic containers take the opposite visibility of the risk ones. An id that
        // findViewById cannot find is skipped.
        for (id in intArrayOf(R.id.container_basic_mode, R.id.card_basic_info)) {
            dialog.findViewById<View>(id)?.isVisible = !risk
        }
        for (id in intArrayOf(R.id.container_risk_mode, R.id.card_fraud_score, R.id.card_risk_checks)) {
            dialog.findViewById<View>(id)?.isVisible = risk
        }
    }

    /**
     * The handlers receive star-projected boxes, and this cast lets them read and write the info.
     * Generics are erased, so the cast itself checks nothing: a wrong element type shows up only
     * when the value is read as LandingIpInfo.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Ref.ObjectRef<*>.infoRef() = this as Ref.ObjectRef<LandingIpInfo?>

    /**
     * Does the same as infoRef for boxes that hold addresses, reports or jobs, which are typed
     * Any?.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Ref.ObjectRef<*>.anyRef() = this as Ref.ObjectRef<Any?>

    /** The basic details card of the info in [currentBasicInfo]. */
    @JvmStatic
    fun bindBasicView(
        currentBasicInfo: Ref.ObjectRef<LandingIpInfo?>,
        activity: Activity,
        tvBasicLocation: TextView,
        tvLevel: TextView,
        tvType: TextView,
        tvHitTag: TextView,
        tvOrg: TextView,
        tvAsn: TextView,
        tvSource: TextView,
        primaryTextColor: Int,
    ) {
        // A null info fills every line with the unknown text.
        val info = currentBasicInfo.element
        // A blank value becomes the unknown string, and the text colour is set again on every
        // bind.
        fun TextView.line(value: String) {
            text = value.ifBlank { activity.getString(R.string.landing_ip_unknown) }
            setTextColor(primaryTextColor)
        }
        // Blank parts are dropped before joining, so a missing flag leaves no leading space: a
        // blank flag and the location "Paris" give "Paris".
        tvBasicLocation.line(info?.let { listOf(it.countryFlag, it.locationText).filter { s -> s.isNotBlank() }.joinToString(" ") }.orEmpty())
        tvLevel.line(info?.qualityLabel.orEmpty())
        tvType.line(info?.typeLabel.orEmpty())
        // Only the flags that are true are listed, for example hosting and VPN together give
        // "<hosting> · VPN". No flags give an empty line, which is shown as unknown.
        tvHitTag.line(
            listOfNotNull(
                activity.getString(R.string.landing_ip_hosting).takeIf { info?.isHosting == true },
                activity.getString(R.string.landing_ip_proxy).takeIf { info?.isProxy == true },
                "VPN".takeIf { info?.isVpn == true },
                "Tor".takeIf { info?.isTor == true },
            ).joinToString(" · ")
        )
        // A blank org falls back to the ISP.
        tvOrg.line(info?.org?.ifBlank { info.isp }.orEmpty())
        tvAsn.line(info?.asn.orEmpty())
        // The latency is appended only when it is above zero: source "s" with 85 ms shows "s · 85
        // ms".
        tvSource.line(info?.let { if (it.latencyMs > 0) "${it.source} · ${it.latencyMs} ms" else it.source }.orEmpty())
    }

    /** The address line; the reset button shows while a custom address is shown. */
    @JvmStatic
    fun renderHeader(
        isCustomIp: Ref.BooleanRef,
        currentBasicInfo: Ref.ObjectRef<LandingIpInfo?>,
        tvIpAddress: TextView,
        activeIp: Ref.ObjectRef<Any?>,
        btnResetIp: ImageView,
        primaryTextColor: Int,
    ) {
        // The active address wins; the basic info's address is used only when the box holds no
        // string.
        val ip = activeIp.element as? String ?: currentBasicInfo.element?.ip.orEmpty()
        // The flag is used only when the basic info is for this same address, so a custom address
        // never shows the exit's flag while its own details load.
        val flag = currentBasicInfo.element?.takeIf { it.ip == ip }?.countryFlag.orEmpty()
        tvIpAddress.text = listOf(flag, ip).filter { it.isNotBlank() }.joinToString(" ")
        tvIpAddress.setTextColor(primaryTextColor)
        // The reset button shows only while a custom address is shown.
        btnResetIp.isVisible = isCustomIp.element
    }

    /** The risk report card of the report in [currentRiskReport], or its empty state. */
    @JvmStatic
    fun bindRiskView(
        currentRiskReport: Ref.ObjectRef<Any?>,
        currentBasicInfo: Ref.ObjectRef<LandingIpInfo?>,
        activity: Activity,
        isNight: Boolean,
        tvFraudScoreValue: TextView,
        tvRiskBadge: TextView,
        gaugeRiskScore: RiskScoreGaugeView,
        cardBgColor: Int,
        groupDcProxy: ChipGroup,
        groupBlacklists: ChipGroup,
        groupProxyTypes: ChipGroup,
        tvRiskCountry: TextView,
        tvRiskCity: TextView,
        tvRiskOrgAsn: TextView,
        tvRiskIsp: TextView,
        tvRiskSource: TextView,
        primaryTextColor: Int,
        density: Float,
    ) {
        // Anything other than an IpRiskReport, null included, renders the empty state.
        val report = currentRiskReport.element as? IpRiskReport
        // The chips are cleared on every bind, so rebinding never stacks chips from an earlier
        // report.
        for (group in listOf(groupDcProxy, groupBlacklists, groupProxyTypes)) group.removeAllViews()
        if (report == null) {
            tvFraudScoreValue.text = "--"
            tvRiskBadge.text = ""
            // With no report the gauge gets -1 and the plain text colour.
            gaugeRiskScore.setScore(-1, primaryTextColor)
            for (line in listOf(tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp, tvRiskSource)) line.text = ""
            return
        }
        // One severity colour tints the score, the badge, the gauge and the hit chips.
        val color = severityColor(report.severity, isNight)
        tvFraudScoreValue.text = report.score.toString()
        tvFraudScoreValue.setTextColor(color)
        tvRiskBadge.text = activity.getString(
            when (report.severity) {
                IpRiskSeverity.LOW -> R.string.landing_ip_risk_low
                IpRiskSeverity.MEDIUM -> R.string.landing_ip_risk_medium
                IpRiskSeverity.HIGH -> R.string.landing_ip_risk_high
                IpRiskSeverity.VERY_HIGH -> R.string.landing_ip_risk_very_high
            }
        )
        tvRiskBadge.setTextColor(color)
        gaugeRiskScore.setScore(report.score, color)
        // Checks whose group is not one of these three are skipped by the loop below.
        val groups = mapOf(
            io.nekohasekai.sagernet.utils.IpRiskGroup.DATACENTER to groupDcProxy,
            io.nekohasekai.sagernet.utils.IpRiskGroup.BLACKLIST to groupBlacklists,
            io.nekohasekai.sagernet.utils.IpRiskGroup.PROXY to groupProxyTypes,
        )
        // Within each group the chips appear in the report's check order.
        for (check in report.checks) {
            val group = groups[check.group] ?: continue
            group.addView(Chip(activity).apply {
                // Falls back to the check's key when its label is blank.
                text = check.label.ifBlank { check.key }
                isClickable = false
                // Only hit == true is filled with the severity colour; false and null both keep
                // the card colour.
                chipBackgroundColor = ColorStateList.valueOf(if (check.hit == true) color else cardBgColor)
                setTextColor(if (check.hit == true) Color.WHITE else primaryTextColor)
                // 24 dp in pixels.
                chipMinHeight = 24 * density
            })
        }
        // The basic info is used only when it is for the report's address; it fills in the country
        // when the report has none.
        val basic = currentBasicInfo.element?.takeIf { it.ip == report.ip }
        tvRiskCountry.text = listOf(report.countryFlag, report.country.ifBlank { basic?.country.orEmpty() })
            .filter { it.isNotBlank() }.joinToString(" ")
        // distinct drops a region that equals the city: "Paris" and "Paris" show once, while
        // "Paris" and "Île-de-France" show as "Paris, Île-de-France".
        tvRiskCity.text = listOf(report.city, report.region).filter { it.isNotBlank() }.distinct().joinToString(", ")
        // The ASN comes first, then the org, with blanks dropped: "AS64500 Example".
        tvRiskOrgAsn.text = listOf(report.asn, report.org).filter { it.isNotBlank() }.joinToString(" ")
        tvRiskIsp.text = report.isp
        tvRiskSource.text = report.source
    }

    /**
     * Each severity has one colour for night mode and one for day; isNight picks between them.
     */
    private fun severityColor(severity: IpRiskSeverity, isNight: Boolean): Int = Color.parseColor(
        when (severity) {
            IpRiskSeverity.LOW -> if (isNight) "#4ADE80" else "#16A34A"
            IpRiskSeverity.MEDIUM -> if (isNight) "#FACC15" else "#CA8A04"
            IpRiskSeverity.HIGH -> if (isNight) "#FB923C" else "#EA580C"
            IpRiskSeverity.VERY_HIGH -> if (isNight) "#F87171" else "#DC2626"
        }
    )

    /**
     * Loads the risk report of the active address into the card: a cached one at once unless
     * [forceRefresh], else a query with the loading row, and the error card when it fails. A newer
     * load cancels the older one; a result for an address no longer shown is dropped.
     */
    @JvmStatic
    fun loadRiskForActiveIp(
        activeIp: Ref.ObjectRef<Any?>,
        activeRiskJob: Ref.ObjectRef<Any?>,
        layoutRiskLoading: View,
        cardRiskError: View,
        sheetScope: CoroutineScope,
        currentRiskReport: Ref.ObjectRef<Any?>,
        currentBasicInfo: Ref.ObjectRef<LandingIpInfo?>,
        activity: Activity,
        isNight: Boolean,
        tvFraudScoreValue: TextView,
        tvRiskBadge: TextView,
        gaugeRiskScore: RiskScoreGaugeView,
        cardBgColor: Int,
        groupDcProxy: ChipGroup,
        groupBlacklists: ChipGroup,
        groupProxyTypes: ChipGroup,
        tvRiskCountry: TextView,
        tvRiskCity: TextView,
        tvRiskOrgAsn: TextView,
        tvRiskIsp: TextView,
        tvRiskSource: TextView,
        primaryTextColor: Int,
        density: Float,
        isCustomIp: Ref.BooleanRef,
        dialog: BottomSheetDialog,
        onRefresh: () -> Unit,
        tvIpAddress: TextView,
        btnResetIp: ImageView,
        forceRefresh: Boolean,
    ) {
        // Without a string address nothing happens, not even a cancel. Otherwise the previous risk
        // job is cancelled first, so an older query can never overwrite the newer result.
        val ip = activeIp.element as? String ?: return
        (activeRiskJob.element as? Job)?.cancel()
        // Rebinds the card from whatever currentRiskReport holds at the time of the call.
        fun bind() = bindRiskView(
            currentRiskReport, currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore,
            cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn,
            tvRiskIsp, tvRiskSource, primaryTextColor, density,
        )
        // A new load always clears the previous error first.
        cardRiskError.isVisible = false
        // The cache path returns before any launch, so the loading row never appears for a cached
        // report.
        if (!forceRefresh) {
            LandingIpManager.getCachedRiskReport(ip)?.let {
                currentRiskReport.element = it
                layoutRiskLoading.isVisible = false
                bind()
                return
            }
        }
        // The loading row is shown only for a query, and is hidden again when the result is used.
        layoutRiskLoading.isVisible = true
        // Stored so that the next load, or the dismissal, can cancel this job.
        activeRiskJob.element = sheetScope.launch {
            // Passes whether the address is the exit rather than a custom one, and whether the
            // cache must be bypassed.
            val result = LandingIpManager.queryIpRiskReport(ip, !isCustomIp.element, forceRefresh)
            // A result that arrives after dismissal, or after another address became active, is
            // discarded untouched. For example, a reset to the exit during a custom query drops
            // the custom result.
            if (!dialog.isShowing || activeIp.element != ip) return@launch
            layoutRiskLoading.isVisible = false
            result.onSuccess {
                currentRiskReport.element = it
                bind()
                // The header is rebuilt from the current basic info as well.
                renderHeader(isCustomIp, currentBasicInfo, tvIpAddress, activeIp, btnResetIp, primaryTextColor)
            }.onFailure {
                // The old report is cleared, so the card cannot show another address's report
                // under the error.
                currentRiskReport.element = null
                bind()
                // The error text is found through the dialog; an exception without a message
                // leaves the detail part of the text empty.
                dialog.findViewById<TextView>(R.id.tv_risk_error)?.text =
                    activity.getString(R.string.landing_ip_risk_failed, it.message.orEmpty())
                cardRiskError.isVisible = true
            }
        }
    }

    /**
     * Shows [ip] (typed by the user) in the sheet: its basic details from a lookup, and its risk
     * report in risk mode. Private, local and malformed input only raises a toast.
     */
    private fun lookupCustomIp(
        input: String,
        ctx: Activity,
        isCustomIp: Ref.BooleanRef,
        currentBasicInfo: Ref.ObjectRef<LandingIpInfo?>,
        activeIp: Ref.ObjectRef<Any?>,
        currentRiskReport: Ref.ObjectRef<Any?>,
        ipRow: View,
        geoRow: View,
        ipText: TextView,
        resetButton: ImageView,
        primaryTextColor: Int,
        risk: RiskViews,
        basic: List<TextView>,
        activeRiskJob: Ref.ObjectRef<Any?>,
        scope: CoroutineScope,
        dialog: BottomSheetDialog,
        onRefresh: () -> Unit,
        basicJob: Ref.ObjectRef<Any?>,
        loadingView: View,
        errorView: View,
    ) {
        // The input is normalised first. Empty text, anything that is not an IP literal, and
        // private or local addresses only raise a toast and leave the sheet's state as it was.
        val ip = LandingIpManager.normalizeIpInput(input)
        if (ip.isEmpty() || !isIpLiteral(ip) || LandingIpManager.isPrivateOrLocalIp(ip)) {
            Toast.makeText(ctx, R.string.landing_ip_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        // The keyboard is hidden using the header view's window token.
        ctx.getSystemService<InputMethodManager>()?.hideSoftInputFromWindow(ipText.windowToken, 0)
        // The rows are switched only after validation, so rejected input leaves them as they were.
        ipRow.isVisible = true
        geoRow.isVisible = false
        // From here on the sheet is in custom mode: the reset button shows, and risk queries are
        // made for a custom address.
        isCustomIp.element = true
        activeIp.element = ip
        // The cached basic info and the cached report show at once. Either may be null, and the
        // cards then show unknown or empty values until the lookups return.
        currentBasicInfo.element = LandingIpManager.ipDetailCache[ip]
        currentRiskReport.element = LandingIpManager.getCachedRiskReport(ip)
        renderHeader(isCustomIp, currentBasicInfo, ipText, activeIp, resetButton, primaryTextColor)
        bindBasicView(currentBasicInfo, ctx, basic[0], basic[1], basic[2], basic[3], basic[4], basic[5], basic[6], primaryTextColor)
        // This render uses the cache only, before any network result arrives.
        risk.bind(currentRiskReport, currentBasicInfo, ctx)
        (basicJob.element as? Job)?.cancel()
        // The previous basic lookup was cancelled just above. A failure keeps the cached or null
        // info and toasts the message. On success or failure the header and basic card are
        // rebuilt, unless the sheet closed or the address changed in the meantime.
        basicJob.element = scope.launch {
            val result = LandingIpManager.queryIpBasicDetail(ip, allowDirectLookup = true)
            if (!dialog.isShowing || activeIp.element != ip) return@launch
            result.onSuccess { currentBasicInfo.element = it }
                .onFailure { Toast.makeText(ctx, it.message ?: ctx.getString(R.string.landing_ip_unknown), Toast.LENGTH_SHORT).show() }
            renderHeader(isCustomIp, currentBasicInfo, ipText, activeIp, resetButton, primaryTextColor)
            bindBasicView(currentBasicInfo, ctx, basic[0], basic[1], basic[2], basic[3], basic[4], basic[5], basic[6], primaryTextColor)
        }
        // In basic mode only the cached report is bound; the risk query waits until the mode is
        // switched.
        if (DataStore.landingIpDetailRiskMode) {
            risk.load(activeIp, activeRiskJob, loadingView, errorView, scope, currentRiskReport, currentBasicInfo, ctx, isCustomIp, dialog, onRefresh, ipText, resetButton, false)
        }
    }

    /**
     * Guava's InetAddresses.forString parses IPv4 and IPv6 literals without any DNS lookup and
     * throws for anything else, so host names fail this check.
     */
    private fun isIpLiteral(ip: String) = runCatching { com.google.common.net.InetAddresses.forString(ip) }.isSuccess

    /** The risk card's views and fixed values, as the handlers receive them. */
    private class RiskViews(
        val isNight: Boolean,
        val tvFraudScoreValue: TextView,
        val tvRiskBadge: TextView,
        val gauge: RiskScoreGaugeView,
        val cardBgColor: Int,
        val groupDcProxy: ChipGroup,
        val groupBlacklists: ChipGroup,
        val groupProxyTypes: ChipGroup,
        val lines: List<TextView>,
        val primaryTextColor: Int,
        val density: Float,
    ) {
        /**
         * The five lines go to bindRiskView in this order: country, city, org and ASN, ISP,
         * source.
         */
        fun bind(report: Ref.ObjectRef<Any?>, basic: Ref.ObjectRef<LandingIpInfo?>, activity: Activity) = bindRiskView(
            report, basic, activity, isNight, tvFraudScoreValue, tvRiskBadge, gauge, cardBgColor, groupDcProxy,
            groupBlacklists, groupProxyTypes, lines[0], lines[1], lines[2], lines[3], lines[4], primaryTextColor, density,
        )

        /**
         * Forwards to loadRiskForActiveIp with the card's fixed views and values filled in.
         */
        fun load(
            activeIp: Ref.ObjectRef<Any?>, job: Ref.ObjectRef<Any?>, loading: View, error: View, scope: CoroutineScope,
            report: Ref.ObjectRef<Any?>, basic: Ref.ObjectRef<LandingIpInfo?>, activity: Activity,
            isCustomIp: Ref.BooleanRef, dialog: BottomSheetDialog, onRefresh: () -> Unit, ipText: TextView,
            resetButton: ImageView, forceRefresh: Boolean,
        ) = loadRiskForActiveIp(
            activeIp, job, loading, error, scope, report, basic, activity, isNight, tvFraudScoreValue, tvRiskBadge,
            gauge, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, lines[0], lines[1], lines[2], lines[3],
            lines[4], primaryTextColor, density, isCustomIp, dialog, onRefresh, ipText, resetButton, forceRefresh,
        )
    }

    /** The confirm button of the custom address row. */
    @JvmStatic
    fun onLookupClick(
        text: EditText, ctx: Activity, isAutoTriggered: Ref.BooleanRef, info: LandingIpInfo,
        currentCard: Ref.ObjectRef<*>, currentCtx: Ref.ObjectRef<*>, currentState: Ref.ObjectRef<*>,
        ipRow: View, geoRow: View, ipText: TextView, flagIcon: ImageView, flagRes: Int, isFinal: Boolean,
        countryText: TextView, cityText: TextView, scoreGauge: RiskScoreGaugeView, riskPrimaryColor: Int,
        flagsChipGroup: ChipGroup, tagsChipGroup: ChipGroup, platformChipGroup: ChipGroup,
        asnText: TextView, orgText: TextView, domainText: TextView, timezoneText: TextView, latitudeText: TextView,
        riskScoreValue: Float, longitudeText: TextView, addressText: TextView, ispText: TextView,
        ipLocationText: TextView, proxyText: TextView, vpnText: TextView, torText: TextView,
        jobRef: Ref.ObjectRef<*>, mainScope: CoroutineScope, dialog: BottomSheetDialog, onCancel: () -> Unit,
        pendingRef: Ref.ObjectRef<*>, loadingView: View, contentView: View, clicked: View,
    ) {
        // Arguments are passed on by position. isAutoTriggered is the custom flag, currentCard the
        // basic info box, currentCtx the active address, currentState the report, flagIcon the
        // reset button, flagRes the text colour and riskScoreValue the density. isFinal is the
        // night flag, and countryText and cityText are the score and the badge. asnText to
        // latitudeText are the risk lines and longitudeText to torText the basic lines. jobRef and
        // pendingRef are the risk and basic jobs, onCancel is the refresh callback and contentView
        // is the error card.
        lookupCustomIp(
            text.text.toString(), ctx, isAutoTriggered, currentCard.infoRef(), currentCtx.anyRef(),
            currentState.anyRef(), ipRow, geoRow, ipText, flagIcon, flagRes,
            RiskViews(isFinal, countryText, cityText, scoreGauge, riskPrimaryColor, flagsChipGroup, tagsChipGroup,
                platformChipGroup, listOf(asnText, orgText, domainText, timezoneText, latitudeText), flagRes, riskScoreValue),
            listOf(longitudeText, addressText, ispText, ipLocationText, proxyText, vpnText, torText),
            jobRef.anyRef(), mainScope, dialog, onCancel, pendingRef.anyRef(), loadingView, contentView,
        )
    }

    /** The keyboard's done or go action in the custom address field looks the address up. */
    @JvmStatic
    fun onLookupEditorAction(
        text: EditText, ctx: Activity, isAutoTriggered: Ref.BooleanRef, info: LandingIpInfo,
        currentCard: Ref.ObjectRef<*>, currentCtx: Ref.ObjectRef<*>, currentState: Ref.ObjectRef<*>,
        ipRow: View, geoRow: View, ipText: TextView, flagIcon: ImageView, flagRes: Int, isFinal: Boolean,
        countryText: TextView, cityText: TextView, scoreGauge: RiskScoreGaugeView, riskPrimaryColor: Int,
        flagsChipGroup: ChipGroup, tagsChipGroup: ChipGroup, platformChipGroup: ChipGroup,
        asnText: TextView, orgText: TextView, domainText: TextView, timezoneText: TextView, latitudeText: TextView,
        riskScoreValue: Float, longitudeText: TextView, addressText: TextView, ispText: TextView,
        ipLocationText: TextView, proxyText: TextView, vpnText: TextView, torText: TextView,
        jobRef: Ref.ObjectRef<*>, mainScope: CoroutineScope, dialog: BottomSheetDialog, onCancel: () -> Unit,
        pendingRef: Ref.ObjectRef<*>, loadingView: View, contentView: View, v: TextView, actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // An Enter key press also counts, but only on key down, so a hardware keyboard's Enter
        // starts one lookup. event is null for a plain IME action.
        val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
        // Any other action returns false, so the field handles it as usual.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO &&
            actionId != EditorInfo.IME_ACTION_SEARCH && !enter
        ) return false
        // v, the edited field, is passed on as the clicked view.
        onLookupClick(
            text, ctx, isAutoTriggered, info, currentCard, currentCtx, currentState, ipRow, geoRow, ipText,
            flagIcon, flagRes, isFinal, countryText, cityText, scoreGauge, riskPrimaryColor, flagsChipGroup,
            tagsChipGroup, platformChipGroup, asnText, orgText, domainText, timezoneText, latitudeText,
            riskScoreValue, longitudeText, addressText, ispText, ipLocationText, proxyText, vpnText, torText,
            jobRef, mainScope, dialog, onCancel, pendingRef, loadingView, contentView, v,
        )
        // Returning true consumes the action, so the IME does not apply it as well.
        return true
    }

    /** The risk card's retry: hides the error and loads the report of the shown address again. */
    @JvmStatic
    fun onRetryClick(
        isAutoTriggered: Ref.BooleanRef, currentCard: Ref.ObjectRef<*>, info: LandingIpInfo,
        currentCtx: Ref.ObjectRef<*>, currentState: Ref.ObjectRef<*>, errorView: View, retryButton: View,
        ctx: Activity, text: EditText, ipRow: View, geoRow: View, ipText: TextView, flagIcon: ImageView,
        flagRes: Int, isFinal: Boolean, countryText: TextView, cityText: TextView, scoreGauge: RiskScoreGaugeView,
        riskPrimaryColor: Int, flagsChipGroup: ChipGroup, tagsChipGroup: ChipGroup, platformChipGroup: ChipGroup,
        asnText: TextView, orgText: TextView, domainText: TextView, timezoneText: TextView, latitudeText: TextView,
        riskScoreValue: Float, jobRef: Ref.ObjectRef<*>, loadingView: View, contentView: View,
        mainScope: CoroutineScope, dialog: BottomSheetDialog, onCancel: () -> Unit, longitudeText: TextView,
        addressText: TextView, ispText: TextView, ipLocationText: TextView, proxyText: TextView,
        vpnText: TextView, torText: TextView, pendingRef: Ref.ObjectRef<*>, v: View,
    ) {
        // The error card is hidden first; the new load then shows the loading row.
        errorView.isVisible = false
        // Uses the same positional roles as onLookupClick; forceRefresh true makes the retry skip
        // the cache and query anew.
        RiskViews(isFinal, countryText, cityText, scoreGauge, riskPrimaryColor, flagsChipGroup, tagsChipGroup,
            platformChipGroup, listOf(asnText, orgText, domainText, timezoneText, latitudeText), flagRes, riskScoreValue)
            .load(currentCtx.anyRef(), jobRef.anyRef(), loadingView, contentView, mainScope, currentState.anyRef(),
                currentCard.infoRef(), ctx, isAutoTriggered, dialog, onCancel, ipText, flagIcon, true)
    }

    /**
     * The basic card's refresh: a custom address is looked up again, the exit is re-verified
     * through the proxy (reverifyLandingIp).
     */
    @JvmStatic
    fun onDetailClick(
        ipRow: View, geoRow: View, currentCard: Ref.ObjectRef<*>, isAutoTriggered: Ref.BooleanRef,
        ipText: TextView, currentCtx: Ref.ObjectRef<*>, flagIcon: ImageView, flagRes: Int,
        currentState: Ref.ObjectRef<*>, ctx: Activity, isFinal: Boolean, countryText: TextView,
        cityText: TextView, scoreGauge: RiskScoreGaugeView, riskPrimaryColor: Int, flagsChipGroup: ChipGroup,
        tagsChipGroup: ChipGroup, platformChipGroup: ChipGroup, asnText: TextView, orgText: TextView,
        domainText: TextView, timezoneText: TextView, latitudeText: TextView, riskScoreValue: Float,
        jobRef: Ref.ObjectRef<*>, loadingView: View, contentView: View, mainScope: CoroutineScope,
        dialog: BottomSheetDialog, onCancel: () -> Unit, longitudeText: TextView, addressText: TextView,
        ispText: TextView, ipLocationText: TextView, proxyText: TextView, vpnText: TextView, torText: TextView,
        pendingRef: Ref.ObjectRef<*>, v: View,
    ) {
        // Built with the same positional roles as in onLookupClick.
        val risk = RiskViews(isFinal, countryText, cityText, scoreGauge, riskPrimaryColor, flagsChipGroup,
            tagsChipGroup, platformChipGroup, listOf(asnText, orgText, domainText, timezoneText, latitudeText),
            flagRes, riskScoreValue)
        // These are the seven basic lines in bindBasicView's order: location, level, type, hit
        // tags, org, ASN, source.
        val basic = listOf(longitudeText, addressText, ispText, ipLocationText, proxyText, vpnText, torText)
        // For a custom address, the same lookup as confirming it runs again on the string in
        // currentCtx; a non-string returns without doing anything. That lookup shows the cached
        // details first and then queries.
        if (isAutoTriggered.element) {
            lookupCustomIp(
                currentCtx.element as? String ?: return, ctx, isAutoTriggered, currentCard.infoRef(),
                currentCtx.anyRef(), currentState.anyRef(), ipRow, geoRow, ipText, flagIcon, flagRes, risk, basic,
                jobRef.anyRef(), mainScope, dialog, onCancel, pendingRef.anyRef(), loadingView, contentView,
            )
            return
        }
        (pendingRef.element as? Job)?.cancel()
        // Otherwise the exit is re-verified in a job stored in pendingRef, the basic job box. The
        // previous job is cancelled first, so repeated taps leave one running and the dismissal
        // stops it.
        pendingRef.anyRef().element = mainScope.launch {
            reverifyLandingIp(
                dialog, isAutoTriggered, currentCard.infoRef(), currentCtx.anyRef(), currentState.anyRef(), onCancel,
                ctx, longitudeText, addressText, ispText, ipLocationText, proxyText, vpnText, torText, flagRes,
                ipText, flagIcon, isFinal, countryText, cityText, scoreGauge, riskPrimaryColor, flagsChipGroup,
                tagsChipGroup, platformChipGroup, asnText, orgText, domainText, timezoneText, latitudeText,
                riskScoreValue, jobRef.anyRef(), loadingView, contentView, mainScope,
            )
        }
    }

    /** The risk card's refresh: the report of the shown address, queried anew. */
    @JvmStatic
    fun handleLandingIpClick(
        ipRef: Ref.ObjectRef<*>, scoreRef: Ref.ObjectRef<*>, riskPanel: View, scorePanel: View,
        scope: CoroutineScope, cityRef: Ref.ObjectRef<*>, ispRef: Ref.ObjectRef<*>, activity: Activity,
        isLanding: Boolean, titleView: TextView, subtitleView: TextView, gaugeView: RiskScoreGaugeView,
        score: Int, tagGroup: ChipGroup, featureGroup: ChipGroup, warningGroup: ChipGroup,
        summaryView: TextView, detailView: TextView, hintView: TextView, noteView: TextView, tipView: TextView,
        level: Int, ratio: Float, doneFlag: Ref.BooleanRef, dialog: BottomSheetDialog, callback: () -> Unit,
        linkView: TextView, iconView: ImageView, view: View,
    ) {
        // Roles by position: ipRef is the active address, scoreRef the risk job, riskPanel and
        // scorePanel the loading row and the error card. cityRef is the report and ispRef the
        // basic info. isLanding is the night flag, score the card colour, level the text colour
        // and ratio the density. doneFlag is the custom flag, and linkView and iconView are the
        // header text and the reset button. forceRefresh is true, so the cache is bypassed.
        loadRiskForActiveIp(
            ipRef.anyRef(), scoreRef.anyRef(), riskPanel, scorePanel, scope, cityRef.anyRef(), ispRef.infoRef(),
            activity, isLanding, titleView, subtitleView, gaugeView, score, tagGroup, featureGroup, warningGroup,
            summaryView, detailView, hintView, noteView, tipView, level, ratio, doneFlag, dialog, callback,
            linkView, iconView, true,
        )
    }

    /** The mode button: switches between the basic details and the risk report, and remembers it. */
    @JvmStatic
    fun handleLandingIpAction(
        doneFlag: Ref.BooleanRef, ipRef: Ref.ObjectRef<*>, scoreRef: Ref.ObjectRef<*>, riskPanel: View,
        scorePanel: View, scope: CoroutineScope, cityRef: Ref.ObjectRef<*>, ispRef: Ref.ObjectRef<*>,
        activity: Activity, isLanding: Boolean, titleView: TextView, subtitleView: TextView,
        gaugeView: RiskScoreGaugeView, score: Int, tagGroup: ChipGroup, featureGroup: ChipGroup,
        warningGroup: ChipGroup, summaryView: TextView, detailView: TextView, hintView: TextView,
        noteView: TextView, tipView: TextView, level: Int, ratio: Float, dialog: BottomSheetDialog,
        callback: () -> Unit, linkView: TextView, iconView: ImageView, extraRef: Ref.ObjectRef<*>,
        lineOneView: TextView, lineTwoView: TextView, lineThreeView: TextView, lineFourView: TextView,
        lineFiveView: TextView, lineSixView: TextView, lineSevenView: TextView, view: View,
    ) {
        // The setting is flipped and stored before applyMode, which reads it. show reads it too,
        // so the next sheet opens in the chosen mode.
        DataStore.landingIpDetailRiskMode = !DataStore.landingIpDetailRiskMode
        applyMode(dialog)
        if (DataStore.landingIpDetailRiskMode) {
            // Switching to risk mode uses a cached report when there is one and queries otherwise.
            loadRiskForActiveIp(
                ipRef.anyRef(), scoreRef.anyRef(), riskPanel, scorePanel, scope, cityRef.anyRef(), ispRef.infoRef(),
                activity, isLanding, titleView, subtitleView, gaugeView, score, tagGroup, featureGroup, warningGroup,
                summaryView, detailView, hintView, noteView, tipView, level, ratio, doneFlag, dialog, callback,
                linkView, iconView, false,
            )
        } else {
            // Back in basic mode the card is rebound from the current basic info, with level as
            // the text colour, and nothing is queried.
            bindBasicView(ispRef.infoRef(), activity, lineOneView, lineTwoView, lineThreeView, lineFourView,
                lineFiveView, lineSixView, lineSevenView, level)
        }
    }

    /** The reset button: back from a custom address to the exit address the sheet opened with. */
    @JvmStatic
    fun handleLandingIpSecondaryAction(
        doneFlag: Ref.BooleanRef, ipRef: Ref.ObjectRef<*>, scoreRef: Ref.ObjectRef<*>, riskPanel: View,
        scorePanel: View, scope: CoroutineScope, cityRef: Ref.ObjectRef<*>, ispRef: Ref.ObjectRef<*>,
        activity: Activity, isLanding: Boolean, titleView: TextView, subtitleView: TextView,
        gaugeView: RiskScoreGaugeView, score: Int, tagGroup: ChipGroup, featureGroup: ChipGroup,
        warningGroup: ChipGroup, summaryView: TextView, detailView: TextView, hintView: TextView,
        noteView: TextView, tipView: TextView, level: Int, ratio: Float, dialog: BottomSheetDialog,
        callback: () -> Unit, linkView: TextView, iconView: ImageView, extraRef: Ref.ObjectRef<*>,
        lineOneView: TextView, lineTwoView: TextView, lineThreeView: TextView, lineFourView: TextView,
        lineFiveView: TextView, lineSixView: TextView, lineSevenView: TextView, view: View,
    ) {
        // extraRef carries the exit info kept since the sheet opened; anything else returns
        // without a change.
        val landing = extraRef.element as? LandingIpInfo ?: return
        // The state returns to the exit: custom mode off, the exit address and info, and the
        // exit's cached report, which may be null.
        doneFlag.element = false
        ipRef.anyRef().element = landing.ip
        ispRef.infoRef().element = landing
        cityRef.anyRef().element = LandingIpManager.getCachedRiskReport(landing.ip)
        // The header and both cards are rebuilt at once from that state.
        renderHeader(doneFlag, ispRef.infoRef(), linkView, ipRef.anyRef(), iconView, level)
        bindBasicView(ispRef.infoRef(), activity, lineOneView, lineTwoView, lineThreeView, lineFourView,
            lineFiveView, lineSixView, lineSevenView, level)
        bindRiskView(cityRef.anyRef(), ispRef.infoRef(), activity, isLanding, titleView, subtitleView, gaugeView,
            score, tagGroup, featureGroup, warningGroup, summaryView, detailView, hintView, noteView, tipView, level, ratio)
        // A custom basic lookup that is still running is not cancelled here. Its result is dropped
        // because the active address no longer matches, unless it is the same address. In risk
        // mode the exit's report loads, from the cache when present.
        if (DataStore.landingIpDetailRiskMode) {
            loadRiskForActiveIp(
                ipRef.anyRef(), scoreRef.anyRef(), riskPanel, scorePanel, scope, cityRef.anyRef(), ispRef.infoRef(),
                activity, isLanding, titleView, subtitleView, gaugeView, score, tagGroup, featureGroup, warningGroup,
                summaryView, detailView, hintView, noteView, tipView, level, ratio, doneFlag, dialog, callback,
                linkView, iconView, false,
            )
        }
    }

    /** Copies the shown address. */
    @JvmStatic
    fun onAddressClick(activity: Activity, ref: Ref.ObjectRef<*>, view: View) {
        // Only a string address is copied, and the toast shows only when trySetPrimaryClip reports
        // success.
        val ip = ref.element as? String ?: return
        if (SagerNet.trySetPrimaryClip(ip)) {
            Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
    }

    /** Copies the shown address with its location and network, as the basic card shows them. */
    @JvmStatic
    fun onAddressLongClick(activity: Activity, ref: Ref.ObjectRef<*>, view: View) {
        val ip = ref.element as? String ?: return
        // The details come from the detail cache, or else from the current exit cache, and only
        // when that cache is for this same address.
        val info = LandingIpManager.ipDetailCache[ip] ?: LandingIpManager.currentCache?.takeIf { it.ip == ip }
        val text = listOfNotNull(ip, info?.locationText, info?.asn, info?.org)
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (SagerNet.trySetPrimaryClip(text)) {
            Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
    }

    /** The edit button: the address row gives way to the custom address field, with the keyboard. */
    @JvmStatic
    fun onApplyIpClick(
        firstView: View, secondView: View, activity: Activity, editText: EditText, textRef: Ref.ObjectRef<*>,
        view: View,
    ) {
        // firstView is hidden and secondView shown. The field gets the text kept from the last
        // cancel, or empty text at first, with the cursor at the end.
        firstView.isVisible = false
        secondView.isVisible = true
        editText.setText(textRef.element as? String ?: "")
        editText.setSelection(editText.text.length)
        val imm = activity.getSystemService<InputMethodManager>() ?: return
        // Posted so that focus and the keyboard are requested after the field, just made visible,
        // has been laid out. Without an InputMethodManager no keyboard is requested.
        editText.post(LandingIpRunnable(imm, editText))
    }

    /** The cancel button of the custom address field: back to the address row, typed text kept. */
    @JvmStatic
    fun onCancelIpClick(
        firstView: View, secondView: View, activity: Activity, editText: EditText, textRef: Ref.ObjectRef<*>,
        view: View,
    ) {
        // The typed text is saved first, so the next edit restores it.
        textRef.anyRef().element = editText.text.toString()
        activity.getSystemService<InputMethodManager>()?.hideSoftInputFromWindow(editText.windowToken, 0)
        secondView.isVisible = false
        firstView.isVisible = true
    }

    /**
     * Run by the runnable that onApplyIpClick posts to the field.
     */
    @JvmStatic
    fun showKeyboard(imm: InputMethodManager, text: EditText) {
        // Focus comes first, because the keyboard is requested for the focused field.
        text.requestFocus()
        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }

    /** Once shown, the sheet opens fully, no taller than [maxCardHeightPx]. */
    @JvmStatic
    fun onDialogShown(
        dialog: BottomSheetDialog, latestCard: Ref.ObjectRef<*>, latestState: Ref.ObjectRef<*>,
        cardWidthPx: Float, maxCardHeightPx: Int, dialogInterface: DialogInterface,
    ) {
        // This is the Material container of the sheet; if it cannot be found, the sheet keeps its
        // default size and state.
        val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(sheet)
        // The height cap computed in show, 90% of the screen.
        behavior.maxHeight = maxCardHeightPx
        // With skipCollapsed, dragging down hides the sheet instead of stopping at the peek
        // height.
        behavior.skipCollapsed = true
        // Posted so it runs after layout, once the sheet's height has been measured.
        sheet.post(LandingIpExpandRunnable(sheet, behavior))
    }

    @JvmStatic
    fun expand(bottomSheet: FrameLayout, behavior: BottomSheetBehavior<FrameLayout>) {
        // The peek height is set to the full measured height, so even the collapsed position shows
        // the whole sheet.
        behavior.peekHeight = bottomSheet.height
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Closing the sheet stops its lookups. */
    @JvmStatic
    fun onLandingIpDismiss(
        dialogInterface: DialogInterface, ipRef: Ref.ObjectRef<*>, scoreRef: Ref.ObjectRef<*>, scope: CoroutineScope,
    ) {
        (ipRef.element as? Job)?.cancel()
        (scoreRef.element as? Job)?.cancel()
        // Cancelling the scope also stops any other coroutine launched in it. A cancelled scope
        // cannot launch again, and each opened sheet creates a new one in show.
        scope.cancel()
    }
}
