/*
 * Builds and sanitizes transport-path descriptions for display. configured walks a node tree
 * through the resolve callback and flattens chains into hops, within a depth limit and a shared
 * row budget. It then adds group front and landing hops. observed maps runtime tag names to entity
 * ids, strategyMember picks the single member seen alongside the exit, and summarize groups
 * observed paths into counted rows. safeName masks sensitive text.
 */
package io.nekohasekai.sagernet.utils

/** Pure transport-topology logic. */
object NodeTopology {

    private const val MAX_DEPTH = 6
    /**
     * Every visit spends one row of this budget, whether the node is an endpoint, a chain or
     * missing.
     */
    private const val MAX_ROWS = 48

    enum class Kind { ENDPOINT, CHAIN, STRATEGY, OPAQUE }

    enum class Origin { CONFIGURED, GROUP_FRONT, GROUP_LANDING, MISSING, CYCLE, TRUNCATED }

    data class Node(val id: Long, val kind: Kind, val children: List<Long> = emptyList())

    data class Hop(val id: Long?, val kind: Kind?, val origin: Origin)

    data class ObservedRow(val path: List<Long?>, val count: Int)

    data class ObservedSummary(val rows: List<ObservedRow>, val total: Int)

    private val credentialUri = Regex("""(?i)[^\s,;<>]+:[^\s,;<>]+@[^\s,;<>]+""")
    private val addressOrLink = Regex(
        """(?i)(?<![\p{L}\p{N}])(?:[^\s,;<>]*://[^\s,;<>]+|www\.[^\s,;<>]+|""" +
            """\[[0-9a-f:.%]+\](?::\d+)?|[0-9a-f.]*:[0-9a-f:.%]*:[0-9a-f:.%]+|""" +
            """(?:(?:[\p{L}\p{N}_-]+\.)+[\p{L}\p{N}_-]+)(?::\d+)?)""",
    )
    private val unsafeCharacters = Regex("""[\p{Cc}\p{Cf}]""")

    /** Masks credentials, the given own name, addresses and links, and strips control characters. */
    fun safeName(raw: String, ownName: String?): String {
        /**
         * Credentials are replaced before addresses so that a user:pass@host run is masked as one
         * piece. Input is cut to 1024 characters before matching and the result to 240 after
         * trimming.
         */
        val cleaned = raw.take(1024)
            .replace(credentialUri, "•••")
            .let { value ->
                if (ownName.isNullOrBlank()) value
                else value.replace(ownName, "•••", ignoreCase = true)
            }
            .replace(addressOrLink, "•••")
            .replace(unsafeCharacters, " ")
            .trim()
            .take(240)
        return cleaned
    }

    fun configured(
        root: Node?,
        frontEntityId: Long,
        landingEntityId: Long,
        resolve: (Long) -> Node?,
    ): List<Hop> {
        var remaining = MAX_ROWS
        val stack = LinkedHashSet<Long>()
        var truncated = false
        fun visit(node: Node?, depth: Int): List<Hop> {
            if (remaining <= 0) {
                truncated = true
                return emptyList()
            }
            remaining -= 1
            if (node == null) return listOf(Hop(null, null, Origin.MISSING))
            if (node.kind != Kind.CHAIN) return listOf(Hop(node.id, node.kind, Origin.CONFIGURED))
            // Depth is checked only for chains, so endpoints are emitted at any depth.
            if (depth >= MAX_DEPTH) {
                truncated = true
                return emptyList()
            }
            if (node.children.isEmpty()) return listOf(Hop(null, null, Origin.MISSING))
            // Ids stay on stack only while their chain is being expanded, so a chain reached
            // again along its own path reports CYCLE.
            if (!stack.add(node.id)) return listOf(Hop(null, null, Origin.CYCLE))
            val result = mutableListOf<Hop>()
            for (childId in node.children) {
                if (remaining <= 0) {
                    truncated = true
                    break
                }
                result += visit(resolve(childId), depth + 1)
            }
            stack.remove(node.id)
            return result
        }
        val result = visit(root, 0).toMutableList()
        val visited = result.mapNotNull { it.id }.toMutableSet()
        fun inherited(id: Long, origin: Origin): Hop? {
            // Ids of zero or below are skipped, as are ids already in the path, so an entity is
            // never listed twice.
            if (id <= 0 || !visited.add(id)) return null
            val node = resolve(id) ?: return Hop(null, null, origin)
            // A chain entity is not expanded here and is shown as OPAQUE.
            return Hop(id, if (node.kind == Kind.CHAIN) Kind.OPAQUE else node.kind, origin)
        }
        // The front hop is prepended and the landing hop appended, and any TRUNCATED marker always
        // comes last.
        inherited(frontEntityId, Origin.GROUP_FRONT)?.let { result.add(0, it) }
        inherited(landingEntityId, Origin.GROUP_LANDING)?.let { result.add(it) }
        if (truncated) result.add(Hop(null, null, Origin.TRUNCATED))
        return result
    }

    fun observed(
        exitId: Long,
        names: List<String>,
        entityIdByName: Map<String, Set<Long>>,
    ): List<Long?>? {
        val tags = names.filter { it.isNotBlank() }.take(24)
        // A name resolves only when exactly one entity has it. With exit 1, a→{1} and b→{2,3},
        // names [a, b] give [1, null].
        val path = tags.map { entityIdByName[it]?.singleOrNull() }
        return path.takeIf { exitId in it }
    }

    fun strategyMember(
        exitTag: String,
        members: List<String>,
        includeAfterExit: Set<String>,
        entityIdByName: Map<String, Set<Long>>,
    ): Long? {
        if (exitTag.isBlank() || exitTag !in members) return null
        // Exactly one distinct non-exit member must be in includeAfterExit; none or several yield
        // null.
        val observed = members.asSequence()
            .filterNot { it.equals(exitTag) }
            .filter { it in includeAfterExit }
            .distinct()
            .singleOrNull() ?: return null
        return entityIdByName[observed]?.singleOrNull()
    }

    fun summarize(
        exitId: Long,
        paths: Sequence<List<String>>,
        entityIdByName: Map<String, Set<Long>>,
    ): ObservedSummary {
        val rows = linkedMapOf<List<String>, ObservedRow>()
        var total = 0
        for (names in paths) {
            // Paths that lack the exit id are skipped.
            val ids = observed(exitId, names, entityIdByName) ?: continue
            total += 1
            val existing = rows[names]
            if (existing != null) {
                rows[names] = existing.copy(count = existing.count + 1)
                continue
            }
            // Only the first 12 distinct name lists get rows, but total still counts every
            // matching path.
            if (rows.size < 12) rows[names] = ObservedRow(ids, 1)
        }
        return ObservedSummary(rows.values.toList(), total)
    }
}
