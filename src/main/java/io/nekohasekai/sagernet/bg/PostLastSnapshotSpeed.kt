/*
 * Does nothing when there is no proxy or no looper.
 */
package io.nekohasekai.sagernet.bg

// Emits one last speed snapshot from the running proxy's traffic looper.
suspend fun BaseService.Data.postLastSnapshotSpeed() {
    proxy?.looper?.postLastSnapshotSpeed()
}
