/*
 * Orders DailyRow items by day, largest first, by passing b before a to compareValues.
 * Non-DailyRow items throw ClassCastException.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.TrafficStatsDb

class LiveGraphsFragmentLoadStatsSortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as TrafficStatsDb.DailyRow).day, (a as TrafficStatsDb.DailyRow).day)
    }
}
