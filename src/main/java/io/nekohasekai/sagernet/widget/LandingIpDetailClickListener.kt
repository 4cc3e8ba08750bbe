/*
 * Forwards a tap on the detail control to LandingIpBottomSheet.onDetailClick, along with the
 * captured result views, score values and Ref holders. It is the only listener here built without
 * the EditText and the LandingIpInfo, so this path never receives the typed text or that info
 * object directly. The currentCard, currentCtx, currentState, jobRef and pendingRef holders are
 * shared boxes. The detail call therefore sees whatever another callback last stored in them.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The order starts with ipRow and geoRow and interleaves the holders with the views. It matches
 * onDetailClick's parameters rather than the other listeners' constructors.
 */
class LandingIpDetailClickListener(
    private val ipRow: View,
    private val geoRow: View,
    private val currentCard: Ref.ObjectRef<*>,
    private val isAutoTriggered: Ref.BooleanRef,
    private val ipText: TextView,
    private val currentCtx: Ref.ObjectRef<*>,
    private val flagIcon: ImageView,
    private val flagRes: Int,
    private val currentState: Ref.ObjectRef<*>,
    private val ctx: Activity,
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
    private val jobRef: Ref.ObjectRef<*>,
    private val loadingView: View,
    private val contentView: View,
    private val mainScope: CoroutineScope,
    private val dialog: BottomSheetDialog,
    private val onCancel: () -> Unit,
    private val longitudeText: TextView,
    private val addressText: TextView,
    private val ispText: TextView,
    private val ipLocationText: TextView,
    private val proxyText: TextView,
    private val vpnText: TextView,
    private val torText: TextView,
    private val pendingRef: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The fields are passed in constructor order, with the tapped view last.
        LandingIpBottomSheet.onDetailClick(
            ipRow, geoRow, currentCard, isAutoTriggered, ipText, currentCtx, flagIcon, flagRes,
            currentState, ctx, isFinal, countryText, cityText, scoreGauge, riskPrimaryColor,
            flagsChipGroup, tagsChipGroup, platformChipGroup, asnText, orgText, domainText,
            timezoneText, latitudeText, riskScoreValue, jobRef, loadingView, contentView,
            mainScope, dialog, onCancel, longitudeText, addressText, ispText, ipLocationText,
            proxyText, vpnText, torText, pendingRef, v,
        )
    }
}
