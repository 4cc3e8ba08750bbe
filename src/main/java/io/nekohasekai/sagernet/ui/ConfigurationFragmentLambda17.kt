/*
 * Runnable that hands its captured fragment, enabled flag, refresh id and download-profile flag to
 * one of two ConfigurationFragment state handlers. Only classId 0 selects the first.
 */
package io.nekohasekai.sagernet.ui

class ConfigurationFragmentLambda17(val fragment: ConfigurationFragment, val enabled: Boolean, val refreshId: Int, val isDownloadProfile: Boolean, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> ConfigurationFragment.applyStateLambda0(fragment, enabled, refreshId, isDownloadProfile)
            else -> ConfigurationFragment.applyStateLambda1(fragment, enabled, refreshId, isDownloadProfile)
        }
    }
}
