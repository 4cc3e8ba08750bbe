/*
 * Sends a three-argument callback either to the about screen's contributor binder or to one of two
 * ConfigurationFragment speed test progress handlers. The owning fragment and a view binding are
 * captured when the object is created. The second argument always arrives as an unboxed Int, while
 * the first and third are cast for each target.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.databinding.LayoutAboutBinding
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import io.nekohasekai.sagernet.ui.about.ContributorItem

// Three-argument callback shared by the about and speed test screens; classId selects the target.
internal class AboutFragmentTripleFunction(private val fragment: ToolbarFragment, private val payload: Any?, private val classId: Int) : Function3<Any?, Int, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Int, p3: Any?): Any? {
        when (classId) {
            0 -> {
                val holder = p1 as ContributorItem
                val position = p2
                // fragment is declared as ToolbarFragment and narrowed here, so any other subclass
                // makes this cast throw.
                return AboutFragment.onContributorBound(fragment as AboutFragment, payload as LayoutAboutBinding, holder, position, p3 as View)
            }
            1 -> {
                // For speed tests, p1 is cast to Int and sent as the index, and p2 is sent as the
                // total.
                val index = p1 as Int
                val total = p2
                return ConfigurationFragment.onSpeedTestUpdate(fragment as ConfigurationFragment, payload as LayoutProgressListBinding, index, total, p3 as SpeedTestSnapshot)
            }
            else -> {
                // Any classId other than 0 and 1 picks the single-update variant, which takes the
                // same arguments as classId 1.
                val index = p1 as Int
                val total = p2
                return ConfigurationFragment.onSpeedTestSingleUpdate(fragment as ConfigurationFragment, payload as LayoutProgressListBinding, index, total, p3 as SpeedTestSnapshot)
            }
        }
    }
}
