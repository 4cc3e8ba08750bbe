/*
 * Profile reads and writes that screens share. After a profile changes, postUpdate hands the
 * stored row to the registered listeners (the profile lists), which redraw it.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean

object ProfileManager {

    interface Listener {
        suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun listeners() = synchronized(listeners) { listeners.toList() }

    suspend fun postUpdate(profile: ProxyEntity, noTraffic: Boolean) {
        listeners().forEach { it.onUpdated(profile, noTraffic) }
    }

    suspend fun postUpdate(profileId: Long) {
        postUpdate(getProfile(profileId) ?: return, false)
    }

    fun getProfile(profileId: Long): ProxyEntity? = SagerDatabase.proxyDao.getById(profileId)

    fun getProfiles(profileIds: List<Long>): List<ProxyEntity> = SagerDatabase.proxyDao.getEntities(profileIds)

    fun updateTraffic(profileId: Long, rx: Long, tx: Long) {
        SagerDatabase.proxyDao.updateTraffic(profileId, rx, tx)
    }

    /** Adds the bean as the last profile of the group, then has the group's lists reload. */
    suspend fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        val order = SagerDatabase.proxyDao.getByGroup(groupId).maxOfOrNull { it.userOrder } ?: 0L
        val profile = ProxyEntity(groupId = groupId, userOrder = order + 1).putBean(bean)
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        GroupManager.postReload(groupId)
        return profile
    }

    /** Stores the profile as it is now, then has the lists redraw it. */
    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
        postUpdate(profile, true)
    }
}
