/*
 * Orders DisplayRow items by col2Bytes, smallest first. Any item that is not a DisplayRow throws
 * ClassCastException.
 */
package io.nekohasekai.sagernet.ui

class LiveGraphsFragmentRenderStatsRowsSortedBy2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as LiveGraphsFragment.DisplayRow).col2Bytes, (b as LiveGraphsFragment.DisplayRow).col2Bytes)
    }
}
