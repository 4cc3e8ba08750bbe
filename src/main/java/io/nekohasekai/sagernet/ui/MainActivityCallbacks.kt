/*
 * One object holding a MainActivity serves two roles. It is an activity-result callback that
 * expects a Boolean result, and it is a window-insets listener whose returned insets come from a
 * NodeTopologyPopup handler.
 */
package io.nekohasekai.sagernet.ui

import android.view.View

import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class MainActivityCallbacks(private val activity: MainActivity?) : ActivityResultCallback<Any?>, OnApplyWindowInsetsListener {
    override fun onActivityResult(obj: Any?) {
        // The cast to a non-null Boolean throws if the result is null or is not a Boolean.
        MainActivity.onVpnConsentResult(this.activity, obj as Boolean)
    }

    override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        return NodeTopologyPopup.applySystemBarInsets(this.activity, view, windowInsetsCompat)
    }
}
