/*
 * One reading of a profile's speed test: the core's stage and mode, the rates so far (bits per
 * second), the bytes moved, and whether it is done, cancelled or failed.
 */
package io.nekohasekai.sagernet.bg.proto

data class SpeedTestSnapshot(
    val profileId: Long,
    val mode: String,
    val stage: String,
    val done: Boolean,
    val cancelled: Boolean,
    val error: String,
    val downloadBitsPerSecond: Long,
    val uploadBitsPerSecond: Long,
    val downloadBytes: Long,
    val uploadBytes: Long,
    val latencyMs: Long,
)
