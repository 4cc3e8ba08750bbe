/*
 * Binds arg into a function that forwards each input to LandingIpManager.transformLandingIp.
 */
package io.nekohasekai.sagernet.utils

private class LandingIpTransform(private val arg: String) : (String) -> Any? {
    override fun invoke(input: String): Any? = LandingIpManager.transformLandingIp(arg, input)
}
