/*
 * A Runnable that calls one of four handlers with two captured values. The handler is chosen by
 * the ordinal, which comes first in the primary constructor.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import androidx.appcompat.widget.SearchView

class `MainActivity$$ExternalSyntheticLambda2`(
    private val ordinal: Int,
    private val `f$0`: Any?,
    private val `f$1`: Any?
) : Runnable {
    /**
     * A shortcut for ordinal 2 that stores the fragment in f$0 and the view in f$1, so the view is
     * the first parameter here but the second field.
     */
    constructor(view: View?, configurationFragment: ConfigurationFragment?) : this(2, configurationFragment, view)

    override fun run() {
        when (ordinal) {
            0 -> MainActivity.`$r8$lambda$VtRhWNy0D1Gc41oiXvnrU7kx_9g`(`f$0` as MainActivity?, `f$1` as View?)
            1 -> ConfigurationFragment.`$r8$lambda$Z5CipmnTu1pMSZ2g_gfh1bG_OyA`(`f$0` as ConfigurationFragment?, `f$1` as SearchView?)
            // Branch 2 passes f$1 before f$0, undoing the swap made by the secondary constructor,
            // so the handler receives the view and then the fragment.
            2 -> ConfigurationFragment.`$r8$lambda$vIL7JCoo5V563p2VQMDD2OfvwlI`(`f$1` as View?, `f$0` as ConfigurationFragment?)
            else -> RouteFragment.RuleAdapter.`$r8$lambda$6QA3PDUWQNkJ8R6pPzixMc7qrz0`(`f$0` as RouteFragment.RuleAdapter?, `f$1` as RouteFragment?)
        }
    }
}
