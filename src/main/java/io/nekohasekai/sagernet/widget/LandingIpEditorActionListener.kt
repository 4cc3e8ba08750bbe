/*
 * Routes an IME action from the lookup field to LandingIpBottomSheet.onLookupEditorAction. It
 * passes the same captured views, values and Ref holders as the lookup click listener, followed by
 * the TextView, the action id and the optional key event. The Boolean from that call goes straight
 * back to Android, which treats true as the action having been consumed. With false, the framework
 * goes on to apply its default handling for that action. When built over the same holder instances
 * as the click listener, a lookup started from the keyboard and one started from the button share
 * jobRef and pendingRef.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.KeyEvent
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
 * Constructor parameters are in the same order as LandingIpClickListener's, so both listeners can
 * be built from one argument list. The only difference is what each appends when forwarding: a
 * clicked view there, and the view, action id and event here.
 */
class LandingIpEditorActionListener(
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
) : TextView.OnEditorActionListener {
    // The key event is null for IME actions
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The result is returned unaltered, so onLookupEditorAction alone decides whether the
        // action counts as handled.
        return LandingIpBottomSheet.onLookupEditorAction(
            text, ctx, isAutoTriggered, info, currentCard, currentCtx, currentState, ipRow,
            geoRow, ipText, flagIcon, flagRes, isFinal, countryText, cityText, scoreGauge,
            riskPrimaryColor, flagsChipGroup, tagsChipGroup, platformChipGroup, asnText, orgText,
            domainText, timezoneText, latitudeText, riskScoreValue, longitudeText, addressText,
            ispText, ipLocationText, proxyText, vpnText, torText, jobRef, mainScope, dialog,
            onCancel, pendingRef, loadingView, contentView, v, actionId, event,
        )
    }
}
