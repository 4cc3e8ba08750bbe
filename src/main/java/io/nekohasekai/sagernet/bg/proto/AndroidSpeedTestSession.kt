/*
 * The speed test of one profile: an engine of the profile's own (TestInstance) becomes the main
 * box, and the core's speed-test session measures through it with the settings' mode, timeout and
 * download URL. run() reads the session's result every SAMPLE_MS and hands each reading to the
 * block until the session is done; the last reading is the result.
 */
package io.nekohasekai.sagernet.bg.proto

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import libcore.Libcore
import libcore.SpeedTestResult
import libcore.SpeedTestSession

class AndroidSpeedTestSession(private val profile: ProxyEntity) : SpeedTestNodeSession {

    private val instance = TestInstance(profile)

    @Volatile
    private var session: SpeedTestSession? = null

    @Volatile
    private var cancelled = false

    override suspend fun run(block: Function1<Any?, Any?>): Any? = withContext(Dispatchers.IO) {
        instance.init()
        instance.launch()
        instance.box.setAsMain()
        val timeout = DataStore.speedTestTimeoutMs.toLongOrNull()
            ?.coerceIn(1000L, 120000L)?.toInt() ?: Libcore.DefaultSpeedTestTimeoutMs
        val speedTest = Libcore.newSpeedTestSession(
            DataStore.speedTestMode,
            Libcore.DefaultSpeedTestServerListURL,
            null,
            Libcore.FallbackSpeedTestServerListURL,
            timeout,
            DataStore.simpleDownloadURL,
            CLOUDFLARE,
            CLOUDFLARE,
        )
        session = speedTest
        if (cancelled) speedTest.cancel() else speedTest.start()
        while (true) {
            delay(SAMPLE_MS)
            val snapshot = speedTest.result.toSnapshot()
            block(snapshot)
            if (snapshot.done) return@withContext snapshot
        }
    }

    private fun SpeedTestResult.toSnapshot() = SpeedTestSnapshot(
        profileId = profile.id,
        mode = mode.orEmpty(),
        stage = stage.orEmpty(),
        done = done,
        cancelled = cancelled,
        error = error.orEmpty(),
        downloadBitsPerSecond = downloadBitsPerSecond,
        uploadBitsPerSecond = uploadBitsPerSecond,
        downloadBytes = downloadBytes,
        uploadBytes = uploadBytes,
        latencyMs = latencyMs,
    )

    override fun cancel() {
        cancelled = true
        session?.cancel()
    }

    override fun close() {
        session?.close()
        session = null
        instance.close()
    }

    companion object {
        const val SAMPLE_MS = 250L
        const val CLOUDFLARE = "https://speed.cloudflare.com"
    }
}
