/*
 * Bridges an asynchronous OkHttp call into a suspended coroutine. The coroutine resumes with the
 * response body text, or with null on a network failure or a non-success status.
 */
package io.nekohasekai.sagernet.utils

import java.io.IOException

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DirectGetCallback(private val cont: CancellableContinuation<String?>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips resuming a continuation that was already cancelled or resumed.
        if (cont.isActive) cont.resume(null)
    }
    override fun onResponse(call: Call, response: Response) {
        // A failure while reading or closing the body resumes with null.
        val body = runCatching {
            response.use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull()
        if (cont.isActive) cont.resume(body)
    }
}
