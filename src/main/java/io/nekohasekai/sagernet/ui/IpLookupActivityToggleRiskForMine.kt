/*
 * Fetches a risk report for an exit card, stores it on the proxy or direct card and redraws the
 * network section.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ui.IpLookupActivity.IpCardEntry
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.queryIpRiskReport

internal suspend fun IpLookupActivity.toggleRiskForMine(current: IpCardEntry, isProxy: Boolean) {
    val report = LandingIpManager.queryIpRiskReport(current.ip, isProxy, forceRefresh = true).getOrNull()
    val originCard = if (isProxy) proxyExitEntry else directExitEntry
    // The card may have been replaced while the report was loading.
    if (originCard.ip != current.ip) return
    // riskChecked is set even when the fetch gives no report; riskMissing then records that
    // absence, so a failed check and a found report are both kept on the card.
    val nextCard = originCard.copy(
        risk = report,
        riskLoading = false,
        riskMissing = report == null,
        riskChecked = true,
    )
    if (isProxy) {
        proxyExitEntry = nextCard
    } else {
        directExitEntry = nextCard
    }
    renderMyNetwork()
}
