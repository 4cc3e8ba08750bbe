/*
 * Builds the documentation list shown to the user. filter keeps the entries that pass the category
 * filter and whose text contains every query token, then emits each category that has matches as a
 * header followed by its entries, in the order of categories. Matching ignores case and also
 * searches the category's chip label and header title.
 */
package io.nekohasekai.sagernet.ui

// Holds the token matcher and the filter that groups documentation entries under their
// categories for the list.
object DocsCatalog {

//region matching

    private fun matchesAllTokens(entry: DocEntry, category: DocCategory, tokens: List<String>): Boolean {
        val haystacks = listOf(
            entry.title, entry.badge,
            entry.summary, entry.desc, entry.notes, entry.recommendation, entry.keywords,
            category.chipLabel, category.headerTitle,
        )
        // Each token needs only one field to hold it, and different tokens may match different
        // fields, so "wifi proxy" matches a title "WiFi" with notes naming "proxy".
        return tokens.all { token ->
            haystacks.any { it.contains(token, ignoreCase = true) }
        }
    }

    val entries: List<DocEntry>

    private val categoryById: Map<String, DocCategory> =
        categories.associateBy { it.id }

//endregion

//region filter

    /**
     * Tokens are split on whitespace, lower-cased. All tokens must appear (AND) somewhere
     * across the entry's searchable fields. Zero tokens → filter-only mode.
     */
    fun filter(categoryFilter: String, query: String): List<DocListItem> {
        // "  Wifi  DNS " becomes ["wifi", "dns"]. A blank query splits into one empty string,
        // which is dropped, leaving no tokens.
        val tokens = query
            .trim()
            .split("\\s+".toRegex())
            .filter { it.isNotEmpty() }
            .map { it.lowercase() }

        val matchingByCategory = LinkedHashMap<String, MutableList<DocEntry>>()
        categories.forEach { matchingByCategory[it.id] = mutableListOf() }
        entries.forEach { entry ->
            if (categoryFilter != "all" && entry.categoryId != categoryFilter) return@forEach
            // Entries whose categoryId matches no category are skipped.
            val cat = categoryById[entry.categoryId] ?: return@forEach
            if (tokens.isNotEmpty() && !matchesAllTokens(entry, cat, tokens)) return@forEach
            matchingByCategory[entry.categoryId]?.add(entry)
        }

        val out = mutableListOf<DocListItem>()
        categories.forEach { cat ->
            val list = matchingByCategory[cat.id].orEmpty()
            // Categories with no matching entries get no header.
            if (list.isNotEmpty()) {
                out.add(DocListItem.Header(cat))
                list.forEach { out.add(DocListItem.Entry(it)) }
            }
        }
        return out
    }

//endregion
}
