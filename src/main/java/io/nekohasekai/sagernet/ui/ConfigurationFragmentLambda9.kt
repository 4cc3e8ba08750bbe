/*
 * Runnable that runs one of two ConfigurationFragment actions on the captured fragment. Only
 * classId 0 selects the first.
 */
package io.nekohasekai.sagernet.ui

class ConfigurationFragmentLambda9(val fragment: ConfigurationFragment, val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> ConfigurationFragment.updateTabEdges(fragment)
            else -> ConfigurationFragment.refreshSelectBar(fragment)
        }
    }
}
