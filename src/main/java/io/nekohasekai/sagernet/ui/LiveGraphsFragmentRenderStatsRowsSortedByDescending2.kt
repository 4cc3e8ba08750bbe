/*
 * Orders DisplayRow items by col2Bytes, largest first, by passing b before a to compareValues.
 * Non-DisplayRow items throw.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedByDescending2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as LiveGraphsFragment.DisplayRow).col2Bytes, (a as LiveGraphsFragment.DisplayRow).col2Bytes)
    }
}
