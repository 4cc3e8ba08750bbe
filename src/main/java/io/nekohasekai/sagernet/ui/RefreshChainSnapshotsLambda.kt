/*
 * Runs the refresh in two phases. Database reads and snapshot building happen in the calling
 * coroutine. Only chains with a fresh snapshot are then rebound on the main dispatcher. The
 * adapter caches and the reverse-dependency index are written before that hop.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the given chain profiles, rebuilds their display snapshots and
 * dependency maps in the adapter caches, and then rebinds the affected rows
 * on the main dispatcher.
 */
internal class RefreshChainSnapshotsLambda(
    private val targetChainIds: Set<Long>,
    private val groupNamesSnapshot: Map<Long, String>,
    private val adapter: ConfigurationFragment.GroupFragment.ConfigurationAdapter,
    private val fragment: ConfigurationFragment.GroupFragment,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val resolvedProxies = buildList {
            // Non-positive ids are dropped and the rest are loaded in batches of 100. A failing
            // batch is swallowed by runCatching, so its chains end up unresolved.
            targetChainIds.filter { it > 0L }.distinct().chunked(100).forEach { batch ->
                runCatching { addAll(SagerDatabase.proxyDao.getEntities(batch)) }
            }
        }
        // An empty snapshot map falls back to loading every group. If that load fails, no names
        // are used.
        val groupNames = groupNamesSnapshot.ifEmpty {
            runCatching {
                SagerDatabase.groupDao.allGroups()
                    .associate { it.id to it.displayName() }
            }.getOrDefault(emptyMap())
        }
        val built = adapter.buildChainSnapshotsOffMain(
            // type 8: chain profiles
            resolvedProxies.filter { it.type == 8 },
            groupNames,
        )
        val (freshSnapshots, freshDeps) = built
        // Targets that got no fresh snapshot have their cache and dependency entries evicted. This
        // covers chains that failed to load or are not chain profiles.
        val unresolvedIds = targetChainIds - freshSnapshots.keys
        unresolvedIds.forEach { unresolved ->
            adapter.chainSnapshotCache.remove(unresolved)
            adapter.chainDepsByChainId.remove(unresolved)
        }
        adapter.chainSnapshotCache.putAll(freshSnapshots)
        adapter.chainDepsByChainId.putAll(freshDeps)
        // The reverse index is rebuilt after both the removals and the puts so that it matches
        // chainDepsByChainId.
        adapter.rebuildChainReverseDeps()
        if (freshSnapshots.isEmpty()) return
        onMainDispatcher {
            val inner = RefreshChainSnapshotsInnerLambda(fragment, freshSnapshots, adapter)
            inner.invoke(this)
        }
    }
}
