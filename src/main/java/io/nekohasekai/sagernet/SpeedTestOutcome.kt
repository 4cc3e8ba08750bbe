/*
 * The result a finished speed test leaves on its profile: the mode it ran in and the download and
 * upload rates in bits per second. Only a complete run, not cancelled and without an error, has
 * one.
 */
package io.nekohasekai.sagernet

import libcore.Libcore

data class SpeedTestOutcome(
    val mode: String,
    val downloadBitsPerSecond: Long,
    val uploadBitsPerSecond: Long,
) {
    companion object {
        fun completedOrNull(
            mode: String,
            stage: String,
            done: Boolean,
            cancelled: Boolean,
            error: String,
            downloadBitsPerSecond: Long,
            uploadBitsPerSecond: Long,
        ): SpeedTestOutcome? {
            if (!done || cancelled || error.isNotBlank() || stage != Libcore.SpeedTestStageComplete) return null
            return SpeedTestOutcome(mode, downloadBitsPerSecond, uploadBitsPerSecond)
        }
    }
}
