/*
 * Forwards a view click, together with the captured fragment, to one of two static AboutFragment
 * handlers.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

// Shared click listener; classId selects which handler of AboutFragment runs.
internal class AboutFragmentClickListener(private val fragment: AboutFragment, private val classId: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> AboutFragment.onDonateClick(fragment, v)
            else -> AboutFragment.onContributorsClick(fragment, v)
        }
    }
}
