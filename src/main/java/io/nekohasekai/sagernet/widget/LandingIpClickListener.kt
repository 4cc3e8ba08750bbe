/*
 * Forwards a click on the lookup control to LandingIpBottomSheet.onLookupClick, handing over every
 * view, value and holder captured at construction, plus the clicked view. The Ref holders
 * (currentCard, currentCtx, currentState, jobRef, pendingRef and isAutoTriggered) are mutable
 * boxes. When sibling listeners are built over the same holder instances, a value one callback
 * stores is what the others read on their next call. The listener keeps no state of its own, so
 * every click acts on whatever those holders contain at that moment.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import io.nekohasekai.sagernet.utils.LandingIpInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as flagRes, riskPrimaryColor, riskScoreValue and isFinal are copied in at
 * construction. A listener built earlier keeps passing those old values even after the Ref holders
 * have moved on.
 */
class LandingIpClickListener(
    private val text: EditText,
    private val ctx: Activity,
    private val isAutoTriggered: Ref.BooleanRef,
    private val info: LandingIpInfo,
    private val currentCard: Ref.ObjectRef<*>,
    private val currentCtx: Ref.ObjectRef<*>,
    private val currentState: Ref.ObjectRef<*>,
    private val ipRow: View,
    private val geoRow: View,
    private val ipText: TextView,
    private val flagIcon: ImageView,
    private val flagRes: Int,
    private val isFinal: Boolean,
    private val countryText: TextView,
    private val cityText: TextView,
    private val scoreGauge: RiskScoreGaugeView,
    private val riskPrimaryColor: Int,
    private val flagsChipGroup: ChipGroup,
    private val tagsChipGroup: ChipGroup,
    private val platformChipGroup: ChipGroup,
    private val asnText: TextView,
    private val orgText: TextView,
    private val domainText: TextView,
    private val timezoneText: TextView,
    private val latitudeText: TextView,
    private val riskScoreValue: Float,
    private val longitudeText: TextView,
    private val addressText: TextView,
    private val ispText: TextView,
    private val ipLocationText: TextView,
    private val proxyText: TextView,
    private val vpnText: TextView,
    private val torText: TextView,
    private val jobRef: Ref.ObjectRef<*>,
    private val mainScope: CoroutineScope,
    private val dialog: BottomSheetDialog,
    private val onCancel: () -> Unit,
    private val pendingRef: Ref.ObjectRef<*>,
    private val loadingView: View,
    private val contentView: View,
) : View.OnClickListener {
    override fun onClick(clicked: View) {
        // Arguments are positional and many share a type, such as TextView and ChipGroup. Swapping
        // two of them still compiles but fills the wrong view, so the order must track
        // onLookupClick's parameter list exactly.
        LandingIpBottomSheet.onLookupClick(
            text, ctx, isAutoTriggered, info, currentCard, currentCtx, currentState, ipRow,
            geoRow, ipText, flagIcon, flagRes, isFinal, countryText, cityText, scoreGauge,
            riskPrimaryColor, flagsChipGroup, tagsChipGroup, platformChipGroup, asnText, orgText,
            domainText, timezoneText, latitudeText, riskScoreValue, longitudeText, addressText,
            ispText, ipLocationText, proxyText, vpnText, torText, jobRef, mainScope, dialog,
            onCancel, pendingRef, loadingView, contentView, clicked,
        )
    }
}
