/*
 * Orders DisplayRow items by totalBytes, smallest first. Any item that is not a DisplayRow throws
 * ClassCastException.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedBy3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as LiveGraphsFragment.DisplayRow).totalBytes, (b as LiveGraphsFragment.DisplayRow).totalBytes)
    }
}
