/*
 * Routes a view click to one of fifteen handlers, picked by an ordinal fixed at construction. Each
 * instance keeps up to three captured values in untyped fields. It casts them to the chosen
 * handler's parameter types only when the click arrives, and passes the clicked view last. One
 * class thus serves click listeners in several screens. The ordinal and the order of the captured
 * values must match the chosen handler, or the cast throws a ClassCastException at click time.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.ui.dashboard.DashboardItem

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The fields f$0 to f$2 are held as Any? so one constructor fits every branch. What each one means
 * depends entirely on the ordinal.
 */
class `MainActivity$$ExternalSyntheticLambda0`(
    private val `f$0`: Any?,
    private val `f$1`: Any?,
    private val `f$2`: Any?,
    private val ordinal: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Ordinals 0 to 13 pick a handler explicitly. Any other value, whether negative or 14 and
        // up, falls to the WebviewFragment handler in the else branch.
        when (ordinal) {
            // Every cast targets a nullable type, so a null capture passes through to the handler
            // instead of failing here. Only a value of the wrong type throws.
            0 -> MainActivity.`$r8$lambda$j7fJFeQUpym6NcVNqmXCd40dCF8`(`f$0` as Function0<*>?, `f$1` as MainActivity?, `f$2`, view)
            1 -> `ProfileSelectActivity$showSelectedNodesSheet$1$3`.`$r8$lambda$lrv9kkdy1Yvn8J933Jx3DQBmtxQ`(`f$0` as List<*>?, `f$1` as ProfileSelectActivity?, `f$2` as BottomSheetDialog?, view)
            2 -> ConfigurationFragment.`$r8$lambda$cCon11S6T_BtqIS_watTQppcpDY`(`f$0` as ConfigurationFragment?, `f$1` as AlertDialog?, `f$2` as ProxyEntity?, view)
            3 -> ConfigurationFragment.`$r8$lambda$CN07gJ3auYubaK9qx434akP9D6g`(`f$0` as View?, `f$1` as ConfigurationFragment?, `f$2` as SearchView?, view)
            4 -> ConfigurationFragment.`$r8$lambda$l68tBjZiviOi5kbX23VcjWcjcVw`(`f$0` as ConfigurationFragment?, `f$1` as AlertDialog?, `f$2` as String?, view)
            5 -> ConfigurationFragment.GroupFragment.`$r8$lambda$6JTLVklTHFVn0TjEUYsXCBMMG6w`(`f$0` as ConfigurationFragment.GroupFragment?, `f$1` as ProxyGroup?, `f$2` as MaterialButton?, view)
            // Ref.ObjectRef is a mutable holder, so the handler reads whatever the capturing code
            // last stored in it, not a value fixed when this listener was built.
            6 -> ConnectionsFragment.`$r8$lambda$xVif5WQj13QRujfPvSbpQfWagNY`(`f$0` as ConnectionsFragment?, `f$1` as Ref.ObjectRef<*>?, `f$2` as BottomSheetDialog?, view)
            7 -> DnsQueryActivity.onPresetServerClick(`f$0` as DnsQueryActivity?, `f$1` as String?, `f$2` as BottomSheetDialog?, view)
            8 -> DnsQueryActivity.onCustomServerConfirm(`f$0` as EditText?, `f$1` as DnsQueryActivity?, `f$2` as BottomSheetDialog?, view)
            9 -> DocsFragment.CardHolder.`$r8$lambda$NCLoAF__wRACaIRuGv7gPFZVeSI`(`f$0` as DocsFragment.CardHolder?, `f$1` as DocsFragment?, `f$2` as DocEntry?, view)
            10 -> NetworkFragment.onGroupHeaderClick(`f$0` as NetworkFragment?, `f$1` as ImageView?, `f$2` as LinearLayout?, view)
            11 -> StunActivity.onPresetServerClick(`f$0` as StunActivity?, `f$1` as String?, `f$2` as BottomSheetDialog?, view)
            12 -> StunActivity.onCustomServerConfirm(`f$0` as EditText?, `f$1` as StunActivity?, `f$2` as BottomSheetDialog?, view)
            13 -> {
                // This branch first copies its captures into locals, but the call order matches
                // the other branches: f$0, f$1, f$2, then the view.
                val objectRef = `f$1` as Ref.ObjectRef<*>?
                val editText = `f$2` as EditText?
                ToolboxSpeedTestActivity.onCustomServerConfirm(`f$0` as BottomSheetDialog?, objectRef, editText, view)
            }
            else -> WebviewFragment.`$r8$lambda$hUjrOUurVfz0sIM_4Shebx18y30`(`f$0` as DashboardItem?, `f$1` as WebviewFragment?, `f$2` as Ref.ObjectRef<*>?, view)
        }
    }
}
