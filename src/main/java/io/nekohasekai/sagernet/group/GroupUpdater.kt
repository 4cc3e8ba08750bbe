/*
 * Updates subscription groups: downloads the group's link (through the proxy while the service
 * runs, with the group's or the global User-Agent and, when enabled, the device headers of
 * DeviceHwidManager), parses it with RawUpdater, and replaces the group's profiles: a profile whose
 * server and settings come again keeps its id and takes the new name and order, the others are
 * removed. The subscription-userinfo header gives the traffic and expiry recorded on the group,
 * with the time of the update. One update runs per group at a time; the ids being updated are in
 * [updating]. Listeners of GroupManager hear of every change and of the end of each update.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.USER_AGENT
import io.nekohasekai.sagernet.ktx.deduplicateProxies
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import io.nekohasekai.sagernet.utils.DeviceHwidManager
import libcore.Libcore
import moe.landaro.nb4a.Protocols
import moe.landaro.nb4a.utils.Util
import java.util.Collections

object GroupUpdater {

    val updating: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /** The traffic and expiry fields of a subscription-userinfo header value. */
    private val USERINFO_FIELD = Regex("(upload|download|total|expire)\\s*=\\s*(\\d+)", RegexOption.IGNORE_CASE)

    class UpdateException(message: String) : Exception(message)

    /**
     * Updates the group; returns null when done, else the error. A group already updating, or
     * one without a subscription link, is left alone.
     */
    suspend fun executeUpdate(group: ProxyGroup): String? {
        val subscription = group.subscription
        if (group.type != GroupType.SUBSCRIPTION || subscription?.link.isNullOrBlank()) return null
        if (!updating.add(group.id)) return null
        return try {
            doUpdate(group, subscription!!)
            null
        } catch (e: Exception) {
            e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        } finally {
            updating.remove(group.id)
            GroupManager.postReload(group.id)
        }
    }

    fun userAgentOf(subscription: SubscriptionBean): String =
        subscription.customUserAgent?.takeIf { it.isNotBlank() }
            ?: DataStore.subscriptionUserAgent.takeIf { it.isNotBlank() }
            ?: USER_AGENT

    private suspend fun doUpdate(group: ProxyGroup, subscription: SubscriptionBean) {
        val client = Libcore.newHttpClient().apply {
            modernTLS()
            keepAlive()
            if (DataStore.serviceState.started) tryProxyOutbound(this)
        }
        val (text, userInfo) = try {
            val response = client.newRequest().apply {
                setURL(subscription.link)
                setUserAgent(userAgentOf(subscription))
                if (DataStore.subscriptionSendHwidHeaders) {
                    DeviceHwidManager.buildSubscriptionHeaders().forEach { (key, value) -> setHeader(key, value) }
                }
            }.execute()
            Util.getStringBox(response.contentString) to Util.getStringBox(response.getHeader("subscription-userinfo"))
        } finally {
            client.close()
        }

        var beans: List<AbstractBean> = try {
            RawUpdater.parseRaw(text)
        } catch (e: Exception) {
            null
        } ?: throw UpdateException("no profiles in the subscription")
        if (subscription.deduplication == true) beans = deduplicateProxies(beans)

        replaceProfiles(group.id, beans)

        if (userInfo.isNotBlank()) {
            val fields = USERINFO_FIELD.findAll(userInfo).associate { it.groupValues[1].lowercase() to it.groupValues[2].toLong() }
            val used = (fields["upload"] ?: 0L) + (fields["download"] ?: 0L)
            subscription.subscriptionUserinfo = userInfo
            subscription.bytesUsed = used
            subscription.bytesRemaining = fields["total"]?.let { (it - used).coerceAtLeast(0L) }
            subscription.expiryDate = fields["expire"]?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt()
        }
        subscription.lastUpdated = (System.currentTimeMillis() / 1000).toInt()
        GroupManager.updateGroup(group)
    }

    /** The group's profiles become [beans], in order; unchanged servers keep their profile. */
    fun replaceProfiles(groupId: Long, beans: List<AbstractBean>) {
        fun keyOf(bean: AbstractBean) = Protocols.Deduplication(bean, ProxyEntity().putBean(bean).displayType()).hash()
        val existing = SagerDatabase.proxyDao.getByGroup(groupId)
            .groupByTo(LinkedHashMap()) { keyOf(it.requireBean()) }
        beans.forEachIndexed { index, bean ->
            val reused = existing[keyOf(bean)]?.removeFirstOrNull()
            if (reused != null) {
                reused.userOrder = index + 1L
                SagerDatabase.proxyDao.updateProxy(reused.putBean(bean))
            } else {
                SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = groupId, userOrder = index + 1L).putBean(bean))
            }
        }
        existing.values.flatten().forEach { SagerDatabase.proxyDao.deleteById(it.id) }
    }
}
