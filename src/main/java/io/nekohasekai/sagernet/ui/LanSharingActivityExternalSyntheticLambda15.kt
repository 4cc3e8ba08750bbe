/*
 * Lets one object serve as both a Boolean activity-result callback and a window-insets listener,
 * forwarding each event with the held activity to a static LanSharingActivity handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class LanSharingActivityExternalSyntheticLambda15(
    val activity: LanSharingActivity,
) : ActivityResultCallback<Boolean>, OnApplyWindowInsetsListener {

    override fun onActivityResult(result: Boolean) {
        LanSharingActivity.onLocalNetworkPermissionResult(activity, result)
    }

    override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        // The handler's return value is passed back unchanged, so the handler alone decides which
        // insets reach the view's children.
        return LanSharingActivity.applySystemInsets(activity, view, windowInsetsCompat)
    }
}
