/*
 * The two sources the live graphs page reads under the names it uses: the service's live samples
 * after a session and serial (ISagerNetService.liveStats), and clearing one profile's statistics
 * (TrafficStatsDb.deleteProfileStats).
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.aidl.LiveStatsBatch
import io.nekohasekai.sagernet.database.TrafficStatsDb

/** Samples recorded after [serial] of [session]; a foreign session gets all that is kept. */
fun ISagerNetService.getLiveStats(session: Long, serial: Long): LiveStatsBatch? = liveStats(session, serial)

fun TrafficStatsDb.clearProfile(profileId: Long) = deleteProfileStats(profileId)
