/*
 * Asks the native library for a new age key pair of the given type, then on the main dispatcher
 * re-enables the generate button and shows the keys or an error toast.
 */
package io.nekohasekai.sagernet.ui

import android.widget.Toast
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.utils.ToolboxModels
import libcore.Libcore

internal suspend fun ageGenKeyTask(activity: AgeToolActivity, algo: String) {
    val json = Libcore.ageGenerateKeyWithType(algo)
    val kp = ToolboxModels.parseAgeKeyPair(json)
    onMainDispatcher {
        // The button is re-enabled before any check, so it comes back even when generation fails.
        activity.binding.ageGenKeyPairBtn.isEnabled = true
        if (!activity.isFinishing && !activity.isDestroyed && kp != null && kp.error.isBlank()) {
            activity.binding.keySecretInput.setText(kp.secretKey)
            activity.binding.keyPublicText.setText(kp.publicKey)
        } else {
            Toast.makeText(activity, R.string.toolbox_error_network, Toast.LENGTH_SHORT).show()
        }
    }
}
