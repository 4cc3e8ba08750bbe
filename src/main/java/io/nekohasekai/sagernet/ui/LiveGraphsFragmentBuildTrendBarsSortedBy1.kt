/*
 * Orders items by their DailyRow day, smallest day first. Any element that is not a DailyRow
 * throws ClassCastException.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.TrafficStatsDb

class LiveGraphsFragmentBuildTrendBarsSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as TrafficStatsDb.DailyRow).day, (b as TrafficStatsDb.DailyRow).day)
    }
}
