/*
 * Tags each row of a docs list as a category header or an entry.
 */
package io.nekohasekai.sagernet.ui

sealed class DocListItem {
    data class Header(val category: DocCategory) : DocListItem()
    data class Entry(val entry: DocEntry) : DocListItem()
}
