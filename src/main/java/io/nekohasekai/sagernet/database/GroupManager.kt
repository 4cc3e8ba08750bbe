/*
 * Group writes that screens share. updateGroup stores the group and tells the registered
 * listeners (the group lists) it changed; postReload asks them to reload the group's profiles.
 */
package io.nekohasekai.sagernet.database

object GroupManager {

    interface Listener {
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupReload(groupId: Long)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun listeners() = synchronized(listeners) { listeners.toList() }

    suspend fun updateGroup(group: ProxyGroup) {
        SagerDatabase.groupDao.updateGroup(group)
        listeners().forEach { it.groupUpdated(group) }
    }

    suspend fun postReload(groupId: Long) {
        listeners().forEach { it.groupReload(groupId) }
    }
}
