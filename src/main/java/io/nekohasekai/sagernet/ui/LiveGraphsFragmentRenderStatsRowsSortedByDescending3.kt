/*
 * Orders DisplayRow items by totalBytes, largest first, by passing b before a to compareValues.
 * Non-DisplayRow items throw.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedByDescending3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as LiveGraphsFragment.DisplayRow).totalBytes, (a as LiveGraphsFragment.DisplayRow).totalBytes)
    }
}
