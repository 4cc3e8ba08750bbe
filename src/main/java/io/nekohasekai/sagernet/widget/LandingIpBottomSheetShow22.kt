/*
 * Re-queries the egress address of the selected proxy and writes the result into the landing-IP
 * sheet's shared Ref holders and views. The basic-info card is rebound whenever a result arrives.
 * The header, the risk report and the refresh callback are touched only when the address differs
 * from the active one. In risk mode, the cached report is drawn first and a load for the new
 * address is then started with the same Refs and views.
 */
package io.nekohasekai.sagernet.widget

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.LandingIpInfo
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.getCachedRiskReport
import io.nekohasekai.sagernet.utils.reverifyLiveEgress

// Re-checks the live egress of the selected proxy and refreshes the sheet when the landing IP changed.
internal suspend fun reverifyLandingIp(
    dialog: com.google.android.material.bottomsheet.BottomSheetDialog,
    isCustomIp: kotlin.jvm.internal.Ref.BooleanRef,
    currentBasicInfo: kotlin.jvm.internal.Ref.ObjectRef<LandingIpInfo?>,
    activeIp: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    currentRiskReport: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    onRefresh: () -> Unit,
    activity: android.app.Activity,
    tvBasicLocation: android.widget.TextView,
    tvLevel: android.widget.TextView,
    tvType: android.widget.TextView,
    tvHitTag: android.widget.TextView,
    tvOrg: android.widget.TextView,
    tvAsn: android.widget.TextView,
    tvSource: android.widget.TextView,
    primaryTextColor: Int,
    tvIpAddress: android.widget.TextView,
    btnResetIp: android.widget.ImageView,
    isNight: Boolean,
    tvFraudScoreValue: android.widget.TextView,
    tvRiskBadge: android.widget.TextView,
    gaugeRiskScore: io.nekohasekai.sagernet.widget.RiskScoreGaugeView,
    cardBgColor: Int,
    groupDcProxy: com.google.android.material.chip.ChipGroup,
    groupBlacklists: com.google.android.material.chip.ChipGroup,
    groupProxyTypes: com.google.android.material.chip.ChipGroup,
    tvRiskCountry: android.widget.TextView,
    tvRiskCity: android.widget.TextView,
    tvRiskOrgAsn: android.widget.TextView,
    tvRiskIsp: android.widget.TextView,
    tvRiskSource: android.widget.TextView,
    density: Float,
    activeRiskJob: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    layoutRiskLoading: android.view.View,
    cardRiskError: android.view.View,
    sheetScope: kotlinx.coroutines.CoroutineScope
) {
    // A failed lookup returns at once, leaving the sheet as it was.
    val info = LandingIpManager.reverifyLiveEgress(DataStore.selectedProxy).getOrNull() ?: return
    // This check comes after the suspending lookup because the sheet may have been dismissed, or
    // switched to a user-entered IP, while waiting. Writing after that would overwrite what the
    // user now sees.
    if (!dialog.isShowing || isCustomIp.element) return
    currentBasicInfo.element = info
    // The basic view is rebound even when the address is unchanged, so it picks up new location or
    // org values for the same IP.
    LandingIpBottomSheet.bindBasicView(currentBasicInfo, activity, tvBasicLocation, tvLevel, tvType, tvHitTag, tvOrg, tvAsn, tvSource, primaryTextColor)
    // An unchanged address keeps the current risk report and starts no new load.
    if (info.ip != activeIp.element) {
        activeIp.element = info.ip
        // The cache lookup gives the risk card data for the new address right away, before the
        // load below finishes.
        currentRiskReport.element = LandingIpManager.getCachedRiskReport(info.ip)
        LandingIpBottomSheet.renderHeader(isCustomIp, currentBasicInfo, tvIpAddress, activeIp, btnResetIp, primaryTextColor)
        // With the detail risk mode setting off, only the header reflects the new address.
        if (DataStore.landingIpDetailRiskMode) {
            LandingIpBottomSheet.bindRiskView(currentRiskReport, currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp, tvRiskSource, primaryTextColor, density)
            // The loader gets the same Ref holders, so it works against the activeIp just stored.
            LandingIpBottomSheet.loadRiskForActiveIp(
                activeIp, activeRiskJob, layoutRiskLoading, cardRiskError, sheetScope, currentRiskReport, currentBasicInfo, activity, isNight, tvFraudScoreValue, tvRiskBadge, gaugeRiskScore, cardBgColor, groupDcProxy, groupBlacklists, groupProxyTypes, tvRiskCountry, tvRiskCity, tvRiskOrgAsn, tvRiskIsp, tvRiskSource, primaryTextColor, density, isCustomIp, dialog, onRefresh, tvIpAddress, btnResetIp, false
            )
        }
        // This runs only on an address change, after the header and risk views are bound.
        onRefresh()
    }
}
