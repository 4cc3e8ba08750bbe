/*
 * Holds every view, shared Ref box and fixed value that a landing IP sheet uses. On a click it
 * passes all of them, plus the clicked view, to LandingIpBottomSheet.handleLandingIpClick, and it
 * keeps no state of its own. The Ref holders and doneFlag are shared objects, so the handler sees
 * whatever other code has written into them since this listener was built. score, level, ratio and
 * isLanding are fixed at construction.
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

class LandingIpSheetClickListener(
    private val ipRef: Ref.ObjectRef<*>,
    private val scoreRef: Ref.ObjectRef<*>,
    private val riskPanel: View,
    private val scorePanel: View,
    private val scope: CoroutineScope,
    private val cityRef: Ref.ObjectRef<*>,
    private val ispRef: Ref.ObjectRef<*>,
    private val activity: Activity,
    private val isLanding: Boolean,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val gaugeView: RiskScoreGaugeView,
    private val score: Int,
    private val tagGroup: ChipGroup,
    private val featureGroup: ChipGroup,
    private val warningGroup: ChipGroup,
    private val summaryView: TextView,
    private val detailView: TextView,
    private val hintView: TextView,
    private val noteView: TextView,
    private val tipView: TextView,
    private val level: Int,
    private val ratio: Float,
    private val doneFlag: Ref.BooleanRef,
    private val dialog: BottomSheetDialog,
    private val callback: (() -> Unit),
    private val linkView: TextView,
    private val iconView: ImageView,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The arguments must match handleLandingIpClick's parameter order exactly. Many
        // neighbouring parameters share a type, such as TextView, ChipGroup or Ref.ObjectRef, so a
        // swapped pair still compiles but puts a value into the wrong slot.
        LandingIpBottomSheet.handleLandingIpClick(
            this.ipRef,
            this.scoreRef,
            this.riskPanel,
            this.scorePanel,
            this.scope,
            this.cityRef,
            this.ispRef,
            this.activity,
            this.isLanding,
            this.titleView,
            this.subtitleView,
            this.gaugeView,
            this.score,
            this.tagGroup,
            this.featureGroup,
            this.warningGroup,
            this.summaryView,
            this.detailView,
            this.hintView,
            this.noteView,
            this.tipView,
            this.level,
            this.ratio,
            this.doneFlag,
            this.dialog,
            this.callback,
            this.linkView,
            this.iconView,
            view
        )
    }
}
