/*
 * Opens a file picker through the fragment's export launcher, suggesting the file name
 * profiles_<name>.txt.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.ktx.startFilesForResult

/**
 * Initiates export of profiles to a file.
 */
internal fun startProfilesExport(fragment: ConfigurationFragment, name: String) {
    fragment.startFilesForResult(fragment.exportProfilesToFile, "profiles_$name.txt")
}
