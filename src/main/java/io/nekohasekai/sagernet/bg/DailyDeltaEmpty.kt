/*
 * TrafficStatsRecorder calls isEmpty() on a daily delta, whose isEmpty is a property.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.database.TrafficStatsDb

internal fun TrafficStatsDb.DailyDelta.isEmpty(): Boolean = isEmpty
