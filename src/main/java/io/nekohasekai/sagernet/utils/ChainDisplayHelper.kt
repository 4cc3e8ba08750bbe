/*
 * Turns a chain's ordered profile ids into a flat list of hops with roles, plus short one-line
 * summaries of that list. resolveHops sets up the shared state: an output list, boxed missing and
 * cycle flags, and a visiting set seeded with the chain's own id. It then calls the recursive
 * expand, which inlines nested chains and substitutes placeholder hops for unusable entries. Roles
 * are assigned only after expansion finishes, so they reflect the flattened order.
 * collectReferencedIds and collectDependencyIds walk the same nesting to gather metadata or ids
 * ahead of time. formatSummary renders a snapshot as text, and withActiveBalancerLeaf refreshes
 * balancer labels without resolving the chain again.
 */
package io.nekohasekai.sagernet.utils

/**
 * Pure helpers for flattening chained configurations into hop lists for display.
 *
 * A [ChainSnapshot] captures the entire chain in execution order so renderers can decide how
 * to draw each hop.
 */
object ChainDisplayHelper {

    /** Hard cap on nested chain expansion. */
    const val MAX_CHAIN_NEST_DEPTH = 6

    /**
     * Set by position in the flattened hop list; MIDDLE is only the default before resolveHops
     * assigns the final role.
     */
    enum class ChainHopRole { ENTRY, MIDDLE, EXIT, SINGLE }

    /**
     * nestedChainProxies is read only when type equals the caller's chainType, and null is treated
     * as an empty list.
     */
    data class ChainNodeMeta(
        val id: Long,
        val name: String,
        val type: Int,
        val protocolLabel: String,
        val groupId: Long,
        val groupName: String,
        val ping: Int,
        val status: Int,
        val nestedChainProxies: List<Long>? = null,
    )

    /**
     * Placeholder hops for missing or cyclic entries carry protocolTypeInt -1, empty labels and
     * zero ping and status.
     */
    data class ChainHopNode(
        val profileId: Long,
        val name: String,
        val protocolLabel: String,
        val protocolTypeInt: Int,
        val groupName: String,
        val ping: Int,
        val status: Int,
        val missing: Boolean = false,
        val cyclic: Boolean = false,
        val isBalancer: Boolean = false,
        val activeLeafName: String? = null,
        val role: ChainHopRole = ChainHopRole.MIDDLE,
    )

    /**
     * hasMissing and hasCycle are true if any placeholder of that kind was produced, including one
     * from deep inside an expanded nested chain.
     */
    data class ChainSnapshot(
        val chainId: Long,
        val hops: List<ChainHopNode>,
        val hasMissing: Boolean,
        val hasCycle: Boolean,
    )

    /**
     * Resolve [ids] (execution order, entry-first) into a flattened [ChainSnapshot].
     * Nested chains are expanded inline so the hop list represents the actual hop count.
     */
    fun resolveHops(
        chainId: Long,
        ids: List<Long>,
        metaLookup: (Long) -> ChainNodeMeta?,
        balancerLabelLookup: (Long) -> String? = { null },
        balancerType: Int,
        chainType: Int,
        missingName: String,
        cyclicName: String,
    ): ChainSnapshot {
        val out = ArrayList<ChainHopNode>()
        // Boxed so that every level of the recursive expand can set the flag and the caller still
        // sees it.
        val sawMissing = BooleanRef(false)
        val sawCycle = BooleanRef(false)
        val visiting = HashSet<Long>()
        // Seeding with the outer chain id makes a nested reference back to this chain count as a
        // cycle; a non-positive chainId seeds nothing.
        if (chainId > 0L) visiting.add(chainId)
        expand(
            out = out,
            sawMissing = sawMissing,
            sawCycle = sawCycle,
            ids = ids,
            metaLookup = metaLookup,
            balancerLabelLookup = balancerLabelLookup,
            balancerType = balancerType,
            chainType = chainType,
            depth = 0,
            visiting = visiting,
            missingName = missingName,
            cyclicName = cyclicName,
        )
        // For ids [A, C] where C is a chain of [B, D], the flattened list is A, B, D, giving
        // ENTRY, MIDDLE, EXIT.
        val finalized = out.mapIndexed { index, node ->
            val role = when {
                // Checked first, so a one-hop chain is SINGLE rather than ENTRY.
                out.size == 1 -> ChainHopRole.SINGLE
                index == 0 -> ChainHopRole.ENTRY
                index == out.lastIndex -> ChainHopRole.EXIT
                else -> ChainHopRole.MIDDLE
            }
            node.copy(role = role)
        }
        return ChainSnapshot(
            chainId = chainId,
            hops = finalized,
            hasMissing = sawMissing.value,
            hasCycle = sawCycle.value,
        )
    }

    /** Mutable boolean box shared with the recursive expander. */
    private class BooleanRef(initial: Boolean) {
        var value: Boolean = initial
    }

    /**
     * Walks depth-first and appends to out in execution order, so a nested chain's hops land
     * exactly where that chain sat in its parent.
     */
    private fun expand(
        out: ArrayList<ChainHopNode>,
        sawMissing: BooleanRef,
        sawCycle: BooleanRef,
        ids: List<Long>,
        metaLookup: (Long) -> ChainNodeMeta?,
        balancerLabelLookup: (Long) -> String?,
        balancerType: Int,
        chainType: Int,
        depth: Int,
        visiting: HashSet<Long>,
        missingName: String,
        cyclicName: String,
    ) {
        for (id in ids) {
            // Non-positive ids are never passed to metaLookup; they become missing placeholders
            // directly.
            if (id <= 0L) {
                sawMissing.value = true
                out.add(
                    ChainHopNode(
                        profileId = id,
                        name = missingName,
                        protocolLabel = "",
                        protocolTypeInt = -1,
                        groupName = "",
                        ping = 0,
                        status = 0,
                        missing = true,
                    ),
                )
                continue
            }
            val meta = metaLookup(id)
            if (meta == null) {
                sawMissing.value = true
                out.add(
                    ChainHopNode(
                        profileId = id,
                        name = missingName,
                        protocolLabel = "",
                        protocolTypeInt = -1,
                        groupName = "",
                        ping = 0,
                        status = 0,
                        missing = true,
                    ),
                )
                continue
            }
            // A nested chain adds no hop of its own, only the hops of its children.
            if (meta.type == chainType) {
                // visiting holds the chains on the current recursion path, and add returns false
                // when a chain is already on it. Hitting the depth cap also yields a cyclic
                // placeholder even without a real cycle: a chain met at depth 6 is not expanded.
                if (depth >= MAX_CHAIN_NEST_DEPTH || !visiting.add(meta.id)) {
                    appendCyclicHop(sawCycle, out, cyclicName, meta.id)
                    continue
                }
                expand(
                    out = out,
                    sawMissing = sawMissing,
                    sawCycle = sawCycle,
                    ids = meta.nestedChainProxies ?: emptyList(),
                    metaLookup = metaLookup,
                    balancerLabelLookup = balancerLabelLookup,
                    balancerType = balancerType,
                    chainType = chainType,
                    depth = depth + 1,
                    visiting = visiting,
                    missingName = missingName,
                    cyclicName = cyclicName,
                )
                // Removing the id after expansion lets one chain appear twice side by side without
                // being flagged; only real recursion trips the check.
                visiting.remove(meta.id)
            } else {
                val isBalancer = meta.type == balancerType
                out.add(
                    ChainHopNode(
                        profileId = meta.id,
                        name = meta.name,
                        protocolLabel = meta.protocolLabel,
                        protocolTypeInt = meta.type,
                        groupName = meta.groupName,
                        ping = meta.ping,
                        status = meta.status,
                        isBalancer = isBalancer,
                        activeLeafName = if (isBalancer) {
                            // A blank or whitespace-only label becomes null, so renderers fall
                            // back to the balancer's own name.
                            balancerLabelLookup(meta.id)?.trim()?.takeIf { it.isNotBlank() }
                        } else {
                            null
                        },
                    ),
                )
            }
        }
    }

    private fun appendCyclicHop(
        sawCycle: BooleanRef,
        out: ArrayList<ChainHopNode>,
        cyclicName: String,
        id: Long,
    ) {
        sawCycle.value = true
        out.add(
            ChainHopNode(
                profileId = id,
                name = cyclicName,
                protocolLabel = "",
                protocolTypeInt = -1,
                groupName = "",
                ping = 0,
                status = 0,
                cyclic = true,
            ),
        )
    }

    /** Collect every profile id reachable from [ids], expanding nested chains. */
    fun collectDependencyIds(
        chainId: Long,
        ids: List<Long>,
        metaLookup: (Long) -> ChainNodeMeta?,
        chainType: Int,
    ): Set<Long> {
        val out = mutableSetOf<Long>()
        val visiting = HashSet<Long>()
        if (chainId > 0L) visiting.add(chainId)
        fun visit(list: List<Long>, depth: Int) {
            // Unlike expand, this stops before the loop, so ids listed in a chain reached at depth
            // 6 are not collected at all.
            if (depth >= MAX_CHAIN_NEST_DEPTH) return
            for (id in list) {
                if (id <= 0L) continue
                // The id is added before the lookup, so ids with no metadata and the nested chain
                // ids themselves are both in the result.
                out.add(id)
                val meta = metaLookup(id) ?: continue
                // visiting is never emptied here, so each nested chain is walked at most once;
                // with a set as output this loses nothing.
                if (meta.type == chainType && visiting.add(meta.id)) {
                    visit(meta.nestedChainProxies ?: emptyList(), depth + 1)
                }
            }
        }
        visit(ids, 0)
        return out
    }

    /**
     * Resolve many chain definitions at once, walking nested chains so children referenced only
     * from another chain are also included. [resolve] is given batches of profile ids and returns
     * the metadata it found for them. Capped at [MAX_CHAIN_NEST_DEPTH] iterations.
     */
    fun collectReferencedIds(
        chains: Collection<Pair<Long, List<Long>>>,
        resolve: (List<Long>) -> Map<Long, ChainNodeMeta>,
    ): Map<Long, ChainNodeMeta> {
        if (chains.isEmpty()) return emptyMap()
        val result = LinkedHashMap<Long, ChainNodeMeta>()
        val visited = HashSet<Long>()
        // pending holds the next level's batch; visited ensures each id is passed to resolve at
        // most once across all levels.
        val pending = LinkedHashSet<Long>()
        for ((_, ids) in chains) {
            for (id in ids) {
                if (id > 0L && visited.add(id)) pending.add(id)
            }
        }
        var depth = 0
        // Each pass resolves one nesting level, and after six batches it stops even if pending
        // still holds ids.
        while (pending.isNotEmpty() && depth < MAX_CHAIN_NEST_DEPTH) {
            val batch = pending.toList()
            pending.clear()
            val resolved = resolve(batch)
            result.putAll(resolved)
            for (meta in resolved.values) {
                // Nested ids are followed for any resolved entry that has them, whatever its type.
                val nested = meta.nestedChainProxies ?: continue
                for (id in nested) {
                    if (id > 0L && visited.add(id)) pending.add(id)
                }
            }
            depth++
        }
        return result
    }

    /** Compose a one-line summary of the chain. */
    fun formatSummary(
        snapshot: ChainSnapshot,
        compact: Boolean,
        hopCountLabel: (Int) -> String,
    ): String {
        val hops = snapshot.hops
        if (hops.isEmpty()) return ""
        val entryLimit = if (compact) 16 else 28
        if (hops.size == 1) {
            // A lone hop gets double the budget: 56 characters normally, or 32 when compact.
            return formatHopLabel(hops[0], entryLimit * 2)
        }
        if (hops.size == 2) {
            return "${formatHopLabel(hops[0], entryLimit)} → ${
                formatHopLabel(
                    hops[1],
                    entryLimit,
                )
            }"
        }
        // With three or more hops only the two endpoints are shown, with tighter limits, and the
        // count comes from hopCountLabel.
        val endpointLimit = if (compact) 12 else 22
        val first = formatHopLabel(hops.first(), endpointLimit)
        val last = formatHopLabel(hops.last(), endpointLimit)
        return "$first → … → $last ${hopCountLabel(hops.size)}"
    }

    private fun formatHopLabel(node: ChainHopNode, maxChars: Int): String {
        val name = node.name.trim()
        val active = node.activeLeafName?.trim()?.takeIf { it.isNotBlank() }
        if (node.isBalancer && active != null) {
            // If the active leaf repeats the balancer's name, ignoring case, it is shown once
            // instead of as name(name).
            if (name.isBlank() || name.equals(active, ignoreCase = true)) {
                return truncateSmart(active, maxChars)
            }
            // The budget splits about 45/55 with a minimum of 6 each: 28 gives 12 and 15, and
            // compact 16 gives 7 and 8.
            val nameBudget = (maxChars * 0.45f).toInt().coerceAtLeast(6)
            val activeBudget = (maxChars * 0.55f).toInt().coerceAtLeast(6)
            return "${truncateSmart(name, nameBudget)}(${truncateSmart(active, activeBudget)})"
        }
        return truncateSmart(name, maxChars)
    }

    /** Keep the leading and trailer characters so truncated names stay recognizable. */
    internal fun truncateSmart(text: String, maxChars: Int): String {
        // Worked example: a 16-character text with maxChars 12 gives head 8, so 8 leading
        // characters, an ellipsis and the last 3, which is exactly 12 characters.
        if (text.length <= maxChars) return text
        if (maxChars <= 1) return "…"
        // Below 10 there is no room for a useful tail, so for maxChars 5 the result is 4
        // characters plus an ellipsis.
        if (maxChars < 10) return text.take(maxChars - 1) + "…"
        val head = maxChars - 4
        return text.take(head.coerceAtLeast(1)) + "…" + text.takeLast(3)
    }

    /**
     * Re-reads each balancer hop's current leaf label and returns a new snapshot only if some
     * label changed. Otherwise the same instance is returned, so a caller can skip redrawing.
     */
    fun withActiveBalancerLeaf(
        snapshot: ChainSnapshot,
        balancerLabelLookup: (Long) -> String?,
    ): ChainSnapshot {
        if (snapshot.hops.none { it.isBalancer }) return snapshot
        var changed = false
        val updated = snapshot.hops.map { hop ->
            if (!hop.isBalancer) return@map hop
            // Normalized the same way as in expand, so an unchanged label compares equal to the
            // stored one.
            val latest = balancerLabelLookup(hop.profileId)?.trim()?.takeIf { it.isNotBlank() }
            if (latest == hop.activeLeafName) return@map hop
            changed = true
            hop.copy(activeLeafName = latest)
        }
        return if (changed) snapshot.copy(hops = updated) else snapshot
    }
}
