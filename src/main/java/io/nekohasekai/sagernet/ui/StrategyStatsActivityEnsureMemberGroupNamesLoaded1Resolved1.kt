/*
 * Resolves group display names for a set of profile ids by joining the loaded groups and the
 * matching proxy entities on groupId.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.SagerDatabase

/**
 * Maps each of [profileIds] to the display name of the group its entity
 * belongs to. Ungrouped groups, unknown groups and blank names are left
 * out; database failures yield an empty lookup instead of throwing.
 */
internal fun ensureMemberGroupNamesLoaded1Resolved1(profileIds: Set<Long>): Map<Long, String> {
    // Groups are loaded first into an id-to-name map, so each entity then needs only one map
    // lookup.
    val groupNames = runCatching { SagerDatabase.groupDao.allGroups() }.getOrDefault(emptyList())
        .filter { group -> !group.ungrouped }
        .associate { group -> group.id to group.displayName() }
    val entities = runCatching { SagerDatabase.proxyDao.getEntities(profileIds.toList()) }.getOrDefault(emptyList())
    return buildMap {
        for (entity in entities) {
            // A missing group or a blank name skips the entity, so callers must read an absent key
            // as having no label.
            val name = groupNames[entity.groupId]?.takeIf { it.isNotBlank() } ?: continue
            put(entity.id, name)
        }
    }
}
