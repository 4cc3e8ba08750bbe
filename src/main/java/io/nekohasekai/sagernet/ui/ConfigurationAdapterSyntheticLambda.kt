/*
 * Wraps a map as a function of a Long and chooses the ConfigurationAdapter helper by classId: 0
 * calls lambda0, any other value calls lambda1.
 */
package io.nekohasekai.sagernet.ui

class ConfigurationAdapterSyntheticLambda(
    private val classId: Int,
    private val f0: Map<*, *>,
) : (Long) -> Any? {
    override fun invoke(v1: Long): Any? {
        return when (classId) {
            0 -> ConfigurationFragment.GroupFragment.ConfigurationAdapter.lambda0(f0, v1)
            else -> ConfigurationFragment.GroupFragment.ConfigurationAdapter.lambda1(f0, v1)
        }
    }
}
