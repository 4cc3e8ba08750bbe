/*
 * Runs speed tests one item after another, each in a session the factory builds, and hands every
 * snapshot on with the item's index and the count. cancel() stops the running session and the
 * rest of the queue.
 */
package io.nekohasekai.sagernet.bg.proto

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class SpeedTestQueueRunner<T>(private val sessionFactory: (T) -> SpeedTestNodeSession) {

    @Volatile
    private var current: SpeedTestNodeSession? = null

    @Volatile
    var cancelled = false
        private set

    suspend fun run(items: List<T>, onSnapshot: (index: Int, total: Int, snapshot: SpeedTestSnapshot) -> Any?) {
        for ((index, item) in items.withIndex()) {
            currentCoroutineContext().ensureActive()
            if (cancelled) throw CancellationException("speed test cancelled")
            sessionFactory(item).use { session ->
                current = session
                try {
                    session.run { snapshot -> onSnapshot(index, items.size, snapshot as SpeedTestSnapshot) }
                } finally {
                    current = null
                }
            }
        }
    }

    fun cancel() {
        cancelled = true
        current?.cancel()
    }
}
