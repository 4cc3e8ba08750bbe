/*
 * Bundles the full state of a landing IP sheet: its views, shared Ref boxes, fixed score values
 * and seven extra line views. A click on the attached view goes to one of two LandingIpBottomSheet
 * handlers. The constructor used picks the handler once: the primary constructor leaves mode 0 and
 * routes to handleLandingIpAction, while the secondary constructor takes the same 36 values in
 * another order, sets mode 1 and routes to handleLandingIpSecondaryAction. Both handlers get the
 * same arguments in the same order, plus the clicked view. Because the Ref holders and doneFlag
 * are shared objects, writes made elsewhere are visible when the click arrives.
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

class LandingIpActionClickListener(
    private val doneFlag: Ref.BooleanRef,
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
    private val dialog: BottomSheetDialog,
    private val callback: (() -> Unit),
    private val linkView: TextView,
    private val iconView: ImageView,
    private val extraRef: Ref.ObjectRef<*>,
    private val lineOneView: TextView,
    private val lineTwoView: TextView,
    private val lineThreeView: TextView,
    private val lineFourView: TextView,
    private val lineFiveView: TextView,
    private val lineSixView: TextView,
    private val lineSevenView: TextView,
) : View.OnClickListener {
    /**
     * Picks the handler in onClick: 0 calls handleLandingIpAction, and any other value calls
     * handleLandingIpSecondaryAction. The field is private and only the constructors write it, so
     * a listener never changes handlers after it is built.
     */
    private var mode: Int = 0

    /**
     * The two constructors differ only in parameter order, which keeps their signatures distinct,
     * so the argument order at the call site decides the mode. Each value is passed on by name to
     * its slot in the primary constructor. For example, ipRef is first here but lands in the
     * primary's second slot, after doneFlag.
     */
    constructor(
        ipRef: Ref.ObjectRef<*>,
        scoreRef: Ref.ObjectRef<*>,
        scope: CoroutineScope,
        doneFlag: Ref.BooleanRef,
        dialog: BottomSheetDialog,
        cityRef: Ref.ObjectRef<*>,
        callback: (() -> Unit),
        titleView: TextView,
        iconView: ImageView,
        score: Int,
        activity: Activity,
        subtitleView: TextView,
        summaryView: TextView,
        detailView: TextView,
        hintView: TextView,
        noteView: TextView,
        tipView: TextView,
        linkView: TextView,
        ispRef: Ref.ObjectRef<*>,
        isLanding: Boolean,
        lineOneView: TextView,
        lineTwoView: TextView,
        gaugeView: RiskScoreGaugeView,
        level: Int,
        tagGroup: ChipGroup,
        featureGroup: ChipGroup,
        warningGroup: ChipGroup,
        lineThreeView: TextView,
        lineFourView: TextView,
        lineFiveView: TextView,
        lineSixView: TextView,
        lineSevenView: TextView,
        ratio: Float,
        extraRef: Ref.ObjectRef<*>,
        riskPanel: View,
        scorePanel: View
    ) : this(
        doneFlag,
        ipRef,
        scoreRef,
        riskPanel,
        scorePanel,
        scope,
        cityRef,
        ispRef,
        activity,
        isLanding,
        titleView,
        subtitleView,
        gaugeView,
        score,
        tagGroup,
        featureGroup,
        warningGroup,
        summaryView,
        detailView,
        hintView,
        noteView,
        tipView,
        level,
        ratio,
        dialog,
        callback,
        linkView,
        iconView,
        extraRef,
        lineOneView,
        lineTwoView,
        lineThreeView,
        lineFourView,
        lineFiveView,
        lineSixView,
        lineSevenView
    ) {
        // This runs after the primary constructor has set mode to 0, so this assignment is what
        // routes the listener to the secondary handler.
        this.mode = 1
    }

    override fun onClick(view: View) {
        when (this.mode) {
            // Both calls pass the same fields in the primary constructor's order. Many TextView
            // and ChipGroup parameters sit next to each other, so a swapped pair would still
            // compile. Any change to the handler signatures means updating both calls together.
            0 -> LandingIpBottomSheet.handleLandingIpAction(
                this.doneFlag,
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
                this.dialog,
                this.callback,
                this.linkView,
                this.iconView,
                this.extraRef,
                this.lineOneView,
                this.lineTwoView,
                this.lineThreeView,
                this.lineFourView,
                this.lineFiveView,
                this.lineSixView,
                this.lineSevenView,
                view
            )

            else -> LandingIpBottomSheet.handleLandingIpSecondaryAction(
                this.doneFlag,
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
                this.dialog,
                this.callback,
                this.linkView,
                this.iconView,
                this.extraRef,
                this.lineOneView,
                this.lineTwoView,
                this.lineThreeView,
                this.lineFourView,
                this.lineFiveView,
                this.lineSixView,
                this.lineSevenView,
                view
            )
        }
    }
}
