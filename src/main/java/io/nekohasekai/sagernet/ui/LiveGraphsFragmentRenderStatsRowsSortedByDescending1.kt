/*
 * Orders DisplayRow items by col1Bytes, largest first, by passing b before a to compareValues.
 * Non-DisplayRow items throw.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as LiveGraphsFragment.DisplayRow).col1Bytes, (a as LiveGraphsFragment.DisplayRow).col1Bytes)
    }
}
