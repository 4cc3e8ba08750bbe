/*
 * Decides whether node groups and proxy profiles match a search box query. The query is split on
 * whitespace into tokens, and every token must appear, ignoring case. All matchers call
 * tokenizeQuery first, and a query with no tokens matches everything.
 */
package io.nekohasekai.sagernet.fmt.internal

import io.nekohasekai.sagernet.database.ProxyEntity

/** 节点列表搜索匹配 */
object NodeSearchMatcher {

    private val WHITESPACE_REGEX = Regex("\\s+")

    /** 多关键词均须出现在 [text] 中（不区分大小写） */
    fun matchesAllTokens(text: String?, query: String): Boolean {
        val tokens = tokenizeQuery(query)
        if (tokens.isEmpty()) return true
        val hay = text.orEmpty()
        if (hay.isEmpty()) return false
        return tokens.all { hay.contains(it, ignoreCase = true) }
    }

    fun matchesGroupSearch(
        groupName: String?,
        profileDisplayNames: Collection<String>,
        query: String
    ): Boolean {
        // This check is separate so that an empty query still matches a group whose name is null
        // and which has no profiles.
        if (tokenizeQuery(query).isEmpty()) return true
        if (matchesAllTokens(groupName, query)) return true
        return profileDisplayNames.any { matchesAllTokens(it, query) }
    }

    fun matchesProfileSearch(
        entity: ProxyEntity,
        rawQuery: String,
        nameOnly: Boolean,
        skipFailedStatus: Boolean = false
    ): Boolean {
        // This runs before tokenizing, so status 2 or 3 is rejected even for a blank query.
        if (skipFailedStatus && (entity.status == 2 ||
                entity.status == 3)
        ) return false
        val tokens = tokenizeQuery(rawQuery)
        if (tokens.isEmpty()) return true
        val displayName = entity.displayName().orEmpty()
        if (nameOnly) {
            return tokens.all { displayName.contains(it, ignoreCase = true) }
        }
        val displayType = entity.displayType().orEmpty()
        val displayAddress = entity.displayAddress().orEmpty()
        // Each token may be found in a different field. For example, "vmess tokyo" matches type
        // "VMess" with name "Tokyo 1".
        return tokens.all { displayName.contains(it, true) || displayType.contains(it, true) || displayAddress.contains(it, true) }
    }

    /**
     * The filter drops empty pieces, so "  " gives an empty list.
     */
    fun tokenizeQuery(query: String): List<String> =
        query.trim().split(WHITESPACE_REGEX).filter { it.isNotEmpty() }


}
