/*
 * Cancellation handler that cancels the call and, when a generation was given, removes it from
 * LandingIpManager.activeCalls.
 */
package io.nekohasekai.sagernet.utils

import okhttp3.Call

internal class CancelStrictGetCall(private val call: Call, private val myGen: Long?) :
    (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        call.cancel()
        if (myGen != null) {
            LandingIpManager.activeCalls.remove(call)
        }
    }
}
