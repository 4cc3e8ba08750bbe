/*
 * Forwards a header click to IperfActivity with the stored MainActivityAction, using the primary
 * handler for classId 0 and the secondary one for any other id.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

class IperfHeaderClickListener(
    val action: MainActivityAction,
    val classId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (classId) {
            0 -> IperfActivity.onHeaderPrimaryClick(action, view)
            else -> IperfActivity.onHeaderSecondaryClick(action, view)
        }
    }
}
