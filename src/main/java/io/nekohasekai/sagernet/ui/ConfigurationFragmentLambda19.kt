/*
 * Two-argument function taking a ProxyEntity and an Exception and returning the chosen
 * ConfigurationFragment handler's result. classId 0 selects the first handler and any other value
 * the second.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity

class ConfigurationFragmentLambda19(val classId: Int) : Function2<ProxyEntity, Exception, Any?> {
    override fun invoke(entity: ProxyEntity, exception: Exception): Any? {
        return when (classId) {
            0 -> ConfigurationFragment.markTestFailed(entity, exception)
            else -> ConfigurationFragment.markPluginMissing(entity, exception)
        }
    }
}
