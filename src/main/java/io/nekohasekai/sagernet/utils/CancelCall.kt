/*
 * Cancellation handler that cancels the given OkHttp call and ignores the cause it receives.
 */
package io.nekohasekai.sagernet.utils

import okhttp3.Call

internal class CancelCall(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        call.cancel()
    }
}
