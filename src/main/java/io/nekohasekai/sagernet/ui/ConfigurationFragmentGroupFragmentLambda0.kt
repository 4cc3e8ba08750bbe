/*
 * Click listener for GroupFragment that forwards the fragment and the clicked view to one of four
 * handlers. classId 0 to 2 pick the first three, and every other value picks the fourth.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import io.nekohasekai.sagernet.ui.ConfigurationFragment.GroupFragment

class ConfigurationFragmentGroupFragmentLambda0(val fragment: GroupFragment, val classId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> GroupFragment.onImportFromClipboard(fragment, view)
            1 -> GroupFragment.onClearSearch(fragment, view)
            2 -> GroupFragment.onSaveOrder(fragment, view)
            else -> GroupFragment.onImportFromFile(fragment, view)
        }
    }
}
