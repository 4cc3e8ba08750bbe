/*
 * Races delayed suspend tasks in one scope: the children share a deferred, the first non-null
 * result completes it, and the last child to finish completes it with null; the caller awaits it
 * and then cancels every child.
 */
package io.nekohasekai.sagernet.utils

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Starts each task after its delay and returns the first non-null result,
// or null once every task has finished without one.
suspend fun raceFirstNonNull(
    tasks: List<Pair<Long, suspend () -> Any?>>,
): Any? = coroutineScope {
    if (tasks.isEmpty()) return@coroutineScope null

    val winner = CompletableDeferred<Any?>()
    val jobs = ArrayList<Job>(tasks.size)
    val remaining = AtomicInteger(tasks.size)

    fun finishOne() {
        // Only the child that drops the count to zero, such as the third of three, may settle the
        // race with null.
        if (remaining.decrementAndGet() != 0) return

        if (!winner.isCompleted) {
            winner.complete(null)
        }
    }

    for ((delayMs, fetch) in tasks) {
        jobs += launch {
            try {
                if (delayMs > 0) {
                    delay(delayMs)
                }

                val result = fetch()
                if (result != null) {
                    winner.complete(result)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancellation propagates and is not swallowed like the other
                // errors.
                throw cancellation
            } catch (_: Throwable) {
                // 单路异常不影响其他通道竞争，最终由 finally 收口返回 null。
            } finally {
                finishOne()
            }
        }
    }

    try {
        winner.await()
    } finally {
        // Once any result arrives, children that are still delaying or fetching are cancelled.
        for (job in jobs) job.cancel()
    }
}
