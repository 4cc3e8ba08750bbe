/*
 * Derives the public key for an age secret through the native library, then on the main dispatcher
 * shows it and switches the key-type tabs to match, or toasts the library's error.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import io.nekohasekai.sagernet.utils.ToolboxUiHelper
import libcore.Libcore

internal suspend fun ageDerivePublicKeyTask(activity: AgeToolActivity, sec: String) {
    val json = Libcore.ageDerivePublicKey(sec)
    val kp = ToolboxModels.parseAgeKeyPair(json)
    onMainDispatcher {
        // A finishing or destroyed activity gets no update and no toast.
        if (activity.isFinishing || activity.isDestroyed) return@onMainDispatcher
        if (kp != null && kp.error.isBlank()) {
            activity.binding.keyPublicText.setText(kp.publicKey)
            // Only the exact type string mlkem768-x25519 selects the post-quantum tab (index 1);
            // any other type selects index 0.
            activity.usePQKey = kp.keyType == "mlkem768-x25519"
            ToolboxUiHelper.styleSegmentedGroup(
                listOf(activity.binding.tabKeyX25519, activity.binding.tabKeyPQ),
                if (activity.usePQKey) 1 else 0,
                activity,
            )
        } else {
            Toast.makeText(
                activity,
                kp?.error ?: activity.getString(R.string.toolbox_error_network),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
