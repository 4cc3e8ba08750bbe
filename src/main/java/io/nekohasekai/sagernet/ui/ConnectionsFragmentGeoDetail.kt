/*
 * Looks up geo data for a destination IP and fills the detail sheet's ASN, location and org rows.
 * A null result shows the bare IP and a fallback message instead.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.nekohasekai.sagernet.utils.LandingIpManager
import kotlin.jvm.internal.Ref

private suspend fun ConnectionsFragment.updateGeoDetail(
    destIp: String,
    dialog: BottomSheetDialog,
    currentItem: Ref.ObjectRef<ConnectionsFragment.ConnectionItem>,
    detailGeoIpAsn: TextView,
    detailGeoLocation: TextView,
    detailGeoOrg: TextView,
) {
    // This call suspends, and the sheet may close or switch to another connection meanwhile, hence
    // the check below.
    val geo = LandingIpManager.lookupIpGeo(destIp)

    // 对话框已关闭或已切换到其他连接时不再更新
    if (!isAdded || !dialog.isShowing || currentItem.element.destinationIp != destIp) return

    if (geo == null) {
        // 兜底
        detailGeoIpAsn.text = destIp
        detailGeoLocation.text = "归属查询超时或暂不可用"
        detailGeoLocation.visibility = View.VISIBLE
        detailGeoOrg.visibility = View.GONE
        return
    }

    // 已命中
    detailGeoIpAsn.text = if (geo.asn.isNotBlank()) "${geo.ip} (${geo.asn})" else geo.ip
    // A blank location or org hides its row rather than leaving an empty line.
    detailGeoLocation.text = geo.location
    detailGeoLocation.visibility = if (geo.location.isNotBlank()) View.VISIBLE else View.GONE

    detailGeoOrg.text = geo.org
    detailGeoOrg.visibility = if (geo.org.isNotBlank()) View.VISIBLE else View.GONE
}
