/*
 * Completes a suspended strict GET. When a generation is present, both callbacks first remove the
 * call from LandingIpManager.activeCalls, so tracked calls never outlive their completion. Each
 * callback then resumes the continuation with the body text or null.
 */
package io.nekohasekai.sagernet.utils

import java.io.IOException

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class StrictGetCallback(
    private val myGen: Long?,
    private val cont: CancellableContinuation<String?>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (myGen != null) {
            LandingIpManager.activeCalls.remove(call)
        }
        if (cont.isActive) {
            cont.resume(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (myGen != null) {
            LandingIpManager.activeCalls.remove(call)
        }
        // A failure while reading or closing the body resumes with null.
        val body = runCatching {
            // Only 2xx responses yield a body, and use closes the response either way.
            response.use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull()
        if (cont.isActive) {
            cont.resume(body)
        }
    }
}
