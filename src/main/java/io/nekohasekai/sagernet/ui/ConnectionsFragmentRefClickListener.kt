/*
 * Sends a view click, with the held reference holder and context, to one of three static
 * ConnectionsFragment handlers chosen by kind; every value other than 0 and 1 reaches
 * handleContextClick2.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref

class ConnectionsFragmentRefClickListener(
    private val ref: Ref.ObjectRef<*>,
    private val context: Context,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> ConnectionsFragment.handleContextClick0(ref, context, view)
            1 -> ConnectionsFragment.handleContextClick1(ref, context, view)
            else -> ConnectionsFragment.handleContextClick2(ref, context, view)
        }
    }
}
