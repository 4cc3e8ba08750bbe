/*
 * Orders DisplayRow items by col1Bytes, smallest first. Any item that is not a DisplayRow throws
 * ClassCastException.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as LiveGraphsFragment.DisplayRow).col1Bytes, (b as LiveGraphsFragment.DisplayRow).col1Bytes)
    }
}
