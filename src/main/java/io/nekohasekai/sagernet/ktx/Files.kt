/*
 * Opens the system file picker through a page's result launcher; where no app can pick files, the
 * page says so instead.
 */
package io.nekohasekai.sagernet.ktx

import android.content.ActivityNotFoundException
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

fun <I> Fragment.startFilesForResult(launcher: ActivityResultLauncher<I>, input: I) {
    try {
        launcher.launch(input)
    } catch (_: ActivityNotFoundException) {
        safeSnackbar(R.string.file_manager_missing)
    } catch (_: SecurityException) {
        safeSnackbar(R.string.file_manager_missing)
    }
}
