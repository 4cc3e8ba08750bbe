/*
 * Routes OkHttp authentication challenges by classId: 0 goes to
 * LandingIpManager.landingAuthenticate, any other value to
 * ServiceDiagnosticsManager.serviceAuthenticate, both passing the stored arg, route and response.
 */
package io.nekohasekai.sagernet.utils

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class LandingIpAuthenticator(
    private val classId: Int,
    private val arg: String
) : Authenticator {
    override fun authenticate(
        route: Route?,
        response: Response
    ): Request? = when (classId) {
        0 -> LandingIpManager.landingAuthenticate(arg, route, response)
        else -> ServiceDiagnosticsManager.serviceAuthenticate(arg, route, response)
    }
}
