/*
 * Works out which stored proxy entities make up a balancer and in what order they are used. The
 * bean-based resolve turns the stored fields into a FilterSpec. The spec-based resolve then
 * collects group members first and explicit members second, removes duplicates by id, and drops
 * ineligible or name-filtered entries. It orders the survivors by selection mode and, in priority
 * mode, splits them into tier buckets. Database and DataStore access come in as lambdas with
 * defaults, so callers can substitute the data sources. Regex compile failures become flags on
 * ResolutionResult instead of exceptions.
 */
package io.nekohasekai.sagernet.fmt.internal

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase

/**
 * Centralizes how Balancer member proxies are resolved from the stored configuration.
 */
object BalancerMemberResolver {

    /**
     * Lowercases the name and returns true when it contains any keyword from a fixed Chinese and
     * English list as a substring. For example, "Traffic: 10GB" becomes "traffic: 10gb" and
     * matches "traffic". Because this is substring matching, a real node named "reset-hk" also
     * matches. Blank names always return false.
     */
    fun isInformationalPlaceholderName(name: String): Boolean {
        if (name.isBlank()) return false
        val rawName = name
        val normalized = rawName.lowercase()
        return listOf(
            // Chinese informational nodes
            "剩余流量", "到期", "过期", "套餐", "官网", "网址", "群组", "频道",
            "重置", "维护", "公告", "通知", "客服", "续费", "更新订阅", "距离下次",
            // English informational nodes
            "expire", "traffic", "reset", "website", "channel",
        ).any { normalized.contains(it) }
    }

    /**
     * When resolve builds this, matchedCandidateCount and availableCount are computed before tier
     * reordering. Reordering keeps the same set of members, so both counts still describe this
     * members list. With tiers, tierCounts has tiers.size + 1 entries, and the last entry counts
     * the unmatched bucket.
     */
    data class ResolutionResult(
        val members: List<ProxyEntity> = emptyList(),
        val groupMatchedCount: Int = 0,
        val extraAddedCount: Int = 0,
        val excludeRegexInvalid: Boolean = false,
        val includeRegexInvalid: Boolean = false,
        val tierRegexInvalid: Boolean = false,
        val tierCounts: List<Int> = emptyList(),
        val memberTierIndices: Map<Long, Int> = emptyMap(),
        val matchedCandidateCount: Int = members.size,
        // Statuses 2 and 3 count as unusable.
        val availableCount: Int = members.count { it.status != 2 && it.status != 3 },
    ) {
        val totalCount: Int get() = members.size
        // Any true flag means at least one non-blank pattern failed to compile and behaves as
        // described in resolve and assignTierIndices.
        val hasRegexError: Boolean get() = excludeRegexInvalid || includeRegexInvalid || tierRegexInvalid
    }

    /**
     * Resolves the members of a Balancer bean.
     *
     * @param bean The Balancer bean to resolve
     * @param selfId Exclude self from members (0 = no exclusion)
     * @param frontProxyId Exclude front proxy (defaults to bean.frontProxy)
     * @param landingProxyId Exclude landing proxy (defaults to bean.landingProxy)
     * @param proxiesOfGroup Function to get proxies by group ID (for DI)
     * @param getEntities Function to get entities by ID (for DI)
     * @param isGroupDisabled Function to check if group is disabled (for DI)
     * @param checkHealthy Optional node health check; not consulted during resolution
     * @return Ordered members together with match counts and regex errors
     */
    fun resolve(
        bean: BalancerBean,
        selfId: Long = 0L,
        frontProxyId: Long = bean.frontProxy,
        landingProxyId: Long = bean.landingProxy,
        proxiesOfGroup: (Long) -> List<ProxyEntity> = { SagerDatabase.proxyDao.getByGroup(it) },
        getEntities: (List<Long>) -> List<ProxyEntity> = { SagerDatabase.proxyDao.getEntities(it) },
        isGroupDisabled: (Long) -> Boolean = { gid ->
            if (SagerNet.isInitialized()) DataStore.isGroupDisabled(gid) else false
        },
        checkHealthy: ((Long) -> Boolean)? = null,
    ): ResolutionResult {
        // A non-empty list field takes precedence and drops non-positive ids. Otherwise the single
        // targetGroupId is used if it is positive. For example, targetGroupIds [0, 5, 5] becomes
        // [5, 5], and the duplicate is removed later by distinct().
        @Suppress("DEPRECATION")
        val normalizedTargetGroupIds = when {
            !bean.targetGroupIds.isNullOrEmpty() -> bean.targetGroupIds!!.filter { it > 0L }
            bean.targetGroupId > 0L -> listOf(bean.targetGroupId)
            else -> emptyList()
        }
        // checkHealthy is not forwarded. Null tier entries are dropped and the rest are copied, so
        // the spec does not share tier objects with the bean. countryFilter and countryMatchMode
        // keep their defaults.
        return resolve(
            FilterSpec(
                balancerType = bean.balancerType,
                targetGroupIds = normalizedTargetGroupIds,
                explicitProxyIds = bean.proxies ?: emptyList(),
                nameExclude = bean.nameExclude ?: "",
                nameInclude = bean.nameInclude ?: "",
                selfId = selfId,
                frontProxyId = frontProxyId,
                landingProxyId = landingProxyId,
                selectionMode = when {
                    // Fallback is tested first, so a bean for which both checks report true
                    // resolves as fallback.
                    bean.isFallbackMode() -> "fallback"
                    bean.isPriorityMode() -> "priority"
                    else -> "latency"
                },
                tiers = bean.tiers?.mapNotNull { it?.copy() } ?: emptyList(),
            ),
            proxiesOfGroup = proxiesOfGroup,
            getEntities = getEntities,
            isGroupDisabled = isGroupDisabled,
        )
    }

    /**
     * sortedWith is stable, so entries with equal rank and effective ping keep their input order.
     * Lists with zero or one element are returned as the same instance.
     */
    fun sortForColdStart(members: List<ProxyEntity>): List<ProxyEntity> {
        if (members.size <= 1) return members
        return members.sortedWith { a, b ->
            // Lower rank sorts first; statuses 2 and 3 count as unusable, 1 as working.
            fun rank(entity: ProxyEntity): Int {
                // Only entries without a positive ping can be treated as placeholders, so a
                // measured node is never demoted because of its name.
                val looksInformational = entity.ping <= 0 && isInformationalPlaceholderName(entity.displayName())
                // Worked ranks: status 1 with ping 80 gives 0; status 0 with ping 120 gives 1;
                // status 0 with ping 0 and an ordinary name gives 2; status 2 gives 3; status 0
                // with ping 0 named "expire soon" gives 4. A negative status with an ordinary name
                // also gives 3.
                return when {
                    entity.status == 1 && entity.ping > 0 -> 0
                    entity.status != 2 &&
                        entity.status != 3 &&
                        entity.status >= 0 &&
                        entity.ping > 0 -> 1
                    entity.status != 2 &&
                        entity.status != 3 &&
                        entity.status >= 0 &&
                        !looksInformational -> 2
                    looksInformational -> 4
                    else -> 3
                }
            }
            // Unmeasured or unusable entries get Int.MAX_VALUE. Only positive pings within the
            // same rank are ordered against each other, fastest first, and the rest tie.
            fun effectivePing(entity: ProxyEntity): Int {
                return if (entity.ping > 0 &&
                    entity.status != 2 &&
                    entity.status != 3 &&
                    entity.status >= 0
                ) entity.ping else Int.MAX_VALUE
            }

            // Comparing ranks with compareValues, not subtraction, avoids overflow when ping is
            // Int.MAX_VALUE.
            val byRank = compareValues(rank(a), rank(b))
            if (byRank != 0) byRank else compareValues(effectivePing(a), effectivePing(b))
        }
    }

    /**
     * Input for member resolution, independent of how the balancer is stored.
     */
    data class FilterSpec(
        val balancerType: Int,
        val targetGroupIds: List<Long>,
        val explicitProxyIds: List<Long>,
        val nameExclude: String = "",
        val nameInclude: String = "",
        val selfId: Long = 0L,
        val frontProxyId: Long = 0L,
        val landingProxyId: Long = 0L,
        val countryFilter: String = "",
        val countryMatchMode: String = "smart",
        val selectionMode: String = "latency",
        val tiers: List<BalancerBean.PriorityTier> = emptyList(),
    )

    /**
     * hasRegexText is kept apart from regex so that a pattern that failed to compile matches no
     * name, while a blank pattern matches every name.
     */
    data class CompiledTier(
        val groupId: Long,
        val hasRegexText: Boolean,
        val regex: Regex?,
    )

    /**
     * Maps each member id to the index of the first tier whose group constraint (only when groupId
     * > 0) and name pattern both match. For tiers [group 3, no filter] and [any group, "HK"], a
     * member of group 7 named "HK 1" gets 1, any group 3 member gets 0, and the rest get 2. The
     * Boolean reports whether any non-blank pattern failed to compile.
     */
    fun assignTierIndices(
        members: List<ProxyEntity>,
        tiers: List<BalancerBean.PriorityTier>,
    ): Pair<Map<Long, Int>, Boolean> {
        if (tiers.isEmpty() || members.isEmpty()) return emptyMap<Long, Int>() to false
        var tierRegexInvalid = false
        val compiled = tiers.map { tier ->
            val text = tier.nameFilter ?: ""
            val regex = if (text.isBlank()) null else runCatching { Regex(text) }.getOrNull()
            if (text.isNotBlank() && regex == null) tierRegexInvalid = true
            CompiledTier(
                groupId = tier.groupId,
                hasRegexText = text.isNotBlank(),
                regex = regex,
            )
        }
        // Members matching no tier get index tiers.size, the trailing fallback bucket.
        val tierRank = LinkedHashMap<Long, Int>(members.size)
        for (entity in members) {
            val name = entity.displayName()
            tierRank[entity.id] = compiled.indexOfFirst { tier ->
                if (tier.groupId > 0 && entity.groupId != tier.groupId) return@indexOfFirst false
                // A failed pattern leaves regex null, so this evaluates to false for every name.
                !tier.hasRegexText || tier.regex?.containsMatchIn(name) == true
            }.takeIf { it >= 0 } ?: tiers.size
        }
        return tierRank to tierRegexInvalid
    }

    fun resolve(
        spec: FilterSpec,
        proxiesOfGroup: (Long) -> List<ProxyEntity> = { SagerDatabase.proxyDao.getByGroup(it) },
        getEntities: (List<Long>) -> List<ProxyEntity> = { SagerDatabase.proxyDao.getEntities(it) },
        isGroupDisabled: (Long) -> Boolean = { gid ->
            if (SagerNet.isInitialized()) DataStore.isGroupDisabled(gid) else false
        },
        checkHealthy: ((Long) -> Boolean)? = null,
    ): ResolutionResult {
        // Pre-compile name filters; an invalid pattern is reported instead of thrown
        val includeRegex = if (spec.nameInclude.isBlank()) null else runCatching { Regex(spec.nameInclude) }.getOrNull()
        // The include and exclude patterns are compiled once and reused for every group member.
        val includeRegexInvalid = spec.nameInclude.isNotBlank() && includeRegex == null
        val excludeRegex = if (spec.nameExclude.isBlank()) null else runCatching { Regex(spec.nameExclude) }.getOrNull()
        val excludeRegexInvalid = spec.nameExclude.isNotBlank() && excludeRegex == null

        val members = ArrayList<ProxyEntity>()
        val seenIds = HashSet<Long>()
        val addedByGroup = HashSet<Long>()

        // Types 1 and 2 draw from groups, types 0 and 2 from explicit proxies.
        val parsedGroup = spec.balancerType == 1 || spec.balancerType == 2
        val parsedProxies = spec.balancerType == 0 || spec.balancerType == 2

        // Step 1: Group members
        val groupMembers = if (parsedGroup && spec.targetGroupIds.isNotEmpty()) {
            // Group ids are de-duplicated, but an entity appearing through several groups is only
            // collapsed later by seenIds. Order follows targetGroupIds, then the DAO's order
            // within each group.
            spec.targetGroupIds.distinct().flatMap { proxiesOfGroup(it) }
        } else {
            emptyList()
        }

        // Step 2: Explicit/manual members
        val explicitIds = if (parsedProxies && spec.explicitProxyIds.isNotEmpty()) {
            spec.explicitProxyIds.filter { it > 0L }.distinct()
        } else {
            emptyList()
        }
        val explicitMap = if (explicitIds.isNotEmpty()) {
            // The map is used for lookup so members follow the configured explicitIds order rather
            // than the order returned by getEntities. Ids with no entity are skipped in step 4.
            getEntities(explicitIds).associateBy { it.id }
        } else {
            emptyMap()
        }

        // A zero or negative self, front or landing id disables that exclusion. isGroupDisabled
        // runs once per candidate.
        fun isEligibleMember(entity: ProxyEntity): Boolean {
            if (entity.id == spec.selfId && spec.selfId > 0L) return false
            if (entity.id == spec.frontProxyId && spec.frontProxyId > 0L) return false
            if (entity.id == spec.landingProxyId && spec.landingProxyId > 0L) return false
            // Type 25 entries are balancers themselves.
            if (entity.type == 25) return false
            if (isGroupDisabled(entity.groupId)) return false
            return true
        }

        // Step 3: Add group entities
        if (groupMembers.isNotEmpty()) {
            for (e in groupMembers) {
                // A rejected id is removed from seenIds again, so the same proxy can still be
                // added in step 4.
                if (!seenIds.add(e.id)) continue
                if (!isEligibleMember(e)) {
                    seenIds.remove(e.id)
                    continue
                }
                val name = e.displayName()
                if (includeRegex != null && !includeRegex.containsMatchIn(name)) {
                    seenIds.remove(e.id)
                    continue
                }
                if (excludeRegex != null && excludeRegex.containsMatchIn(name)) {
                    seenIds.remove(e.id)
                    continue
                }
                // Include and exclude patterns apply only to group members. Explicit proxies skip
                // name filtering but still pass isEligibleMember.
                members.add(e)
                addedByGroup.add(e.id)
            }
        }

        // Step 4: Add explicit entities
        if (explicitIds.isNotEmpty()) {
            for (eid in explicitIds) {
                val entity = explicitMap[eid] ?: continue
                if (!seenIds.add(entity.id)) continue
                if (!isEligibleMember(entity)) {
                    seenIds.remove(entity.id)
                    continue
                }
                members.add(entity)
            }
        }

        // The counts are taken before ordering and tiering. Those steps only reorder the list, so
        // the totals stay valid.
        val matchedCandidateCount = members.size
        val availableCount = members.count {
            it.status != 2 && it.status != 3
        }

        // Latency mode orders members by their last known state; priority and fallback keep configured order.
        val ordered = if (spec.selectionMode == "priority" || spec.selectionMode == "fallback") {
            members
        } else {
            sortForColdStart(members)
        }

        // Configured tiers are ignored in latency and fallback modes.
        val tiers = if (spec.selectionMode == "priority") spec.tiers else emptyList()

        val tierRegexInvalid: Boolean
        val tierCounts: List<Int>
        val memberTierIndices: Map<Long, Int>
        val orderedWithTierFallback = if (tiers.isEmpty()) {
            tierRegexInvalid = false
            tierCounts = emptyList()
            memberTierIndices = emptyMap()
            ordered
        } else {
            // Partition members into tier buckets in config order, with a trailing bucket for unmatched ones.
            val (tierRank, invalid) = assignTierIndices(ordered, tiers)
            tierRegexInvalid = invalid
            val buckets = List(tiers.size + 1) { ArrayList<ProxyEntity>() }
            for (entity in ordered) {
                // Each bucket keeps the order from the previous step, so tiers are concatenated in
                // config order with the unmatched bucket last.
                buckets[(tierRank[entity.id] ?: tiers.size).coerceIn(0, tiers.size)].add(entity)
            }
            val flattened = buckets.flatten()
            val counts = IntArray(tiers.size + 1)
            val indices = LinkedHashMap<Long, Int>(flattened.size)
            // For example, with 2 tiers and members ranked [1, 0, 2, 0], the flattened order is
            // both rank-0 members, then the rank-1 member, then the unmatched one, giving counts
            // [2, 1, 1].
            for (entity in flattened) {
                val index = (tierRank[entity.id] ?: tiers.size).coerceIn(0, tiers.size)
                counts[index]++
                indices[entity.id] = index
            }
            tierCounts = counts.toList()
            memberTierIndices = indices
            flattened
        }

        // Members added from groups are counted here. The remainder, reported as extraAddedCount,
        // are the explicit additions.
        val groupMatchedCount = orderedWithTierFallback.count { it.id in addedByGroup }
        return ResolutionResult(
            members = orderedWithTierFallback,
            groupMatchedCount = groupMatchedCount,
            extraAddedCount = orderedWithTierFallback.size - groupMatchedCount,
            excludeRegexInvalid = excludeRegexInvalid,
            includeRegexInvalid = includeRegexInvalid,
            tierRegexInvalid = tierRegexInvalid,
            tierCounts = tierCounts,
            memberTierIndices = memberTierIndices,
            matchedCandidateCount = matchedCandidateCount,
            availableCount = availableCount,
        )
    }
}
