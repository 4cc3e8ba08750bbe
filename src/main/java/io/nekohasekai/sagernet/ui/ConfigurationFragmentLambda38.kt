/*
 * Receives a nullable Uri from an activity-result launcher and passes it with the fragment to one
 * of three ConfigurationFragment handlers, chosen by classId.
 */
package io.nekohasekai.sagernet.ui

import android.net.Uri
import androidx.activity.result.ActivityResultCallback

class ConfigurationFragmentLambda38(val fragment: ConfigurationFragment, val classId: Int) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) {
        when (classId) {
            0 -> ConfigurationFragment.importFromPickedFile(fragment, uri)
            // Any classId other than 0 or 1 goes to the third handler.
            1 -> ConfigurationFragment.exportToCreatedFile(fragment, uri)
            else -> ConfigurationFragment.importFromQrPicture(fragment, uri)
        }
    }
}
