/*
 * The asset files added to the core at run time (geo databases and rule sets in the app's files
 * directory), named in one line for the About screen's module row.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HotPlugAssets {
    suspend fun installedModulesLabel(): String = withContext(Dispatchers.IO) {
        val names = app.filesDir.listFiles().orEmpty()
            .filter { it.isFile && (it.name.endsWith(".db") || it.name.endsWith(".srs")) }
            .map { it.name }.sorted()
        names.joinToString(", ").ifEmpty { app.getString(R.string.about_modules_none) }
    }
}
