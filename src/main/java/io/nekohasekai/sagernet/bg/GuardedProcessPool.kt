/*
 * Holds the helper processes a running profile starts (plugins) and reports the first unexpected
 * exit through onFatal. This build starts no helper executables, so the pool only keeps what is
 * handed to it and ends it on close.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.ktx.Logs

class GuardedProcessPool(private val onFatal: (Throwable) -> Unit) {

    private val processes = mutableListOf<Process>()

    @Volatile
    private var closed = false

    /** Watches process; an exit before close counts as fatal. */
    fun guard(name: String, process: Process) {
        synchronized(processes) { processes.add(process) }
        Thread {
            val code = process.waitFor()
            if (!closed) onFatal(IllegalStateException("$name exited with $code"))
        }.apply { isDaemon = true }.start()
    }

    fun close() {
        closed = true
        synchronized(processes) {
            for (process in processes) {
                runCatching { process.destroy() }.onFailure { Logs.w(it) }
            }
            processes.clear()
        }
    }
}
