/*
 * Fetches one live statistics batch from the service for a session and serial. It returns null on
 * any exception, so callers see a failure as no data.
 */
package io.nekohasekai.sagernet.ui

import android.os.RemoteException
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.ktx.Logs

internal fun pullBatch1(service: ISagerNetService, session: Long, serial: Long): LiveStatsBatch? {
    return try {
        service.liveStats(session, serial)
    } catch (e: RemoteException) {
        null
    } catch (e: Exception) {
        Logs.w(e)
        null
    }
}
