/*
 * Turns a fixed set of detail-sheet views into a function of one connection item, so the sheet can
 * be filled again with new data without being rebuilt. Every field is set once at construction and
 * never changed. Each invoke passes all of the fields, plus the item it receives, to
 * ConnectionsFragment.bindConnectionDetails, which does the actual binding.
 */
package io.nekohasekai.sagernet.ui

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import kotlin.jvm.internal.Ref

/**
 * Implementing Function1 lets an instance be stored and called wherever a (ConnectionItem) -> Unit
 * is expected.
 */
class ConnectionsFragmentDetailUpdater(
    private val firstRef: Ref.ObjectRef<*>,
    private val fragment: ConnectionsFragment,
    private val text1: TextView,
    private val text2: TextView,
    private val text3: TextView,
    private val text4: TextView,
    private val text5: TextView,
    private val image: ImageView,
    private val text6: TextView,
    private val text7: TextView,
    private val text8: TextView,
    private val text9: TextView,
    private val text10: TextView,
    private val text11: TextView,
    private val text12: TextView,
    private val text13: TextView,
    private val text14: TextView,
    private val text15: TextView,
    private val text16: TextView,
    private val text17: TextView,
    private val chipGroup: ChipGroup,
    private val layout: LinearLayout,
    private val text18: TextView,
    private val text19: TextView,
    private val button: MaterialButton,
    private val text20: TextView,
    private val text21: TextView,
    private val text22: TextView,
    private val secondRef: Ref.ObjectRef<*>,
    private val dialog: BottomSheetDialog
) : Function1<ConnectionsFragment.ConnectionItem, Unit> {
    override fun invoke(item: ConnectionsFragment.ConnectionItem) {
        // The argument order must match bindConnectionDetails' parameter list exactly. Many
        // neighbouring arguments share the TextView type, so swapping two of them still compiles
        // but fills the wrong view.
        ConnectionsFragment.bindConnectionDetails(
            firstRef,
            fragment,
            text1,
            text2,
            text3,
            text4,
            text5,
            image,
            text6,
            text7,
            text8,
            text9,
            text10,
            text11,
            text12,
            text13,
            text14,
            text15,
            text16,
            text17,
            chipGroup,
            layout,
            text18,
            text19,
            button,
            text20,
            text21,
            text22,
            secondRef,
            dialog,
            item
        )
    }
}
