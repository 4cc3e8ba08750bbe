/*
 * Finds neighbouring profiles within a group through the proxy DAO so the current profile can be
 * cycled; canCycle checks that the group holds several profiles, and neighbour picks the next or
 * previous one by its position in the group's id list.
 */
package io.nekohasekai.sagernet.database;

import java.util.List;

public final class ProfileOrder {

    public static final ProfileOrder INSTANCE = new ProfileOrder();

    private ProfileOrder() {

    }

    /**
     * Returns true if there are at least 2 profiles in the same group,
     * i.e. cycling makes sense.
     */
    public static boolean canCycle(long profileId) {
        ProxyEntity entity = SagerDatabase.Companion.getProxyDao().getById(profileId);
        if (entity == null) return false;
        long groupId = entity.getGroupId();
        return SagerDatabase.Companion.getProxyDao().countByGroup(groupId) > 1;
    }

    /**
     * Returns the profile that should be switched to when cycling from `profileId`.
     * offset = +1 for next, -1 for prev. Wraps around.
     * Returns null if the profile is missing or its group has fewer than 2 profiles.
     */
    public static ProxyEntity neighbour(long profileId, int offset) {
        ProxyEntity entity = SagerDatabase.Companion.getProxyDao().getById(profileId);
        if (entity == null) return null;

        long groupId = entity.getGroupId();
        List<Long> ids = SagerDatabase.Companion.getProxyDao().getIdsByGroup(groupId);

        // A group with one profile has no neighbour, so cycling stops here.
        if (ids.size() < 2) return null;
        int idx = ids.indexOf(Long.valueOf(profileId));
        if (idx < 0) return null;
        int n = ids.size();
        // The double modulo keeps the index non-negative: idx 0, offset -1, n 3 gives ((-1 % 3) +
        // 3) % 3 = 2, the last id.
        long nextId = ids.get(((idx + offset) % n + n) % n).longValue();
        return SagerDatabase.Companion.getProxyDao().getById(nextId);
    }
}
