/*
 * Handles a tap on the retry control by calling LandingIpBottomSheet.onRetryClick with the
 * captured views, values and Ref holders, and with the tapped view last. It is the only listener
 * here that is handed errorView and retryButton. Its constructor takes arguments in a different
 * order from the lookup listeners, so positions cannot be copied over from their call sites. The
 * holders for currentCard, currentCtx, currentState, jobRef and pendingRef are the same kind of
 * shared mutable boxes. This lets a retry act on whatever an earlier callback left in them.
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
 * Here jobRef, loadingView and contentView come before mainScope, and the longitude through tor
 * views and pendingRef come after onCancel. Any call site building this listener must follow this
 * order, not the lookup listeners' order.
 */
class LandingIpRetryClickListener(
    private val isAutoTriggered: Ref.BooleanRef,
    private val currentCard: Ref.ObjectRef<*>,
    private val info: LandingIpInfo,
    private val currentCtx: Ref.ObjectRef<*>,
    private val currentState: Ref.ObjectRef<*>,
    private val errorView: View,
    private val retryButton: View,
    private val ctx: Activity,
    private val text: EditText,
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
        // The arguments follow this constructor's field order, which is also onRetryClick's
        // parameter order, with the tapped view appended.
        LandingIpBottomSheet.onRetryClick(
            isAutoTriggered, currentCard, info, currentCtx, currentState, errorView, retryButton,
            ctx, text, ipRow, geoRow, ipText, flagIcon, flagRes, isFinal, countryText, cityText,
            scoreGauge, riskPrimaryColor, flagsChipGroup, tagsChipGroup, platformChipGroup,
            asnText, orgText, domainText, timezoneText, latitudeText, riskScoreValue, jobRef,
            loadingView, contentView, mainScope, dialog, onCancel, longitudeText, addressText,
            ispText, ipLocationText, proxyText, vpnText, torText, pendingRef, v,
        )
    }
}
