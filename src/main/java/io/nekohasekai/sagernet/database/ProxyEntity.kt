/*
 * A stored profile: its group, place in the group (userOrder), last test result (status 0 untested,
 * 1 available, 2 plugin missing, 3 failed; ping in ms; error), traffic and speed-test figures, and
 * its protocol bean, kept serialized in beanData with type naming the bean class. requireBean
 * reads the bean once and keeps it; putBean replaces it.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.http.toUri
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.hysteria.toUri
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.internal.ChainBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.shadowsocks.toUri
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.socks.toUri
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.tuic.toUri
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.v2ray.toTrojanLink
import io.nekohasekai.sagernet.fmt.v2ray.toVLESSLink
import io.nekohasekai.sagernet.fmt.v2ray.toVMessLink
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.fmt.wireguard.toUri

/**
 * The groupId index serves the Dao's per-group queries: getByGroup, getIdsByGroup, countByGroup
 * and deleteByGroup.
 */
@Entity(tableName = "proxy_entities", indices = [Index("groupId", name = "groupId")])
class ProxyEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var groupId: Long = 0L,
    var type: Int = 0,
    var userOrder: Long = 0L,
    var tx: Long = 0L,
    var rx: Long = 0L,
    var status: Int = 0,
    var ping: Int = 0,
    var error: String? = null,
    var speedTestMode: String? = null,
    var downloadBps: Long = 0L,
    var uploadBps: Long = 0L,
    var beanData: ByteArray = ByteArray(0),
) {

    /**
     * These values are stored in the type column, so an existing number must keep its meaning once
     * rows use it.
     */
    companion object {
        const val TYPE_SOCKS = 0
        const val TYPE_HTTP = 1
        const val TYPE_SS = 2
        const val TYPE_VMESS = 4
        const val TYPE_TROJAN = 6
        const val TYPE_CHAIN = 8
        const val TYPE_HYSTERIA = 15
        const val TYPE_TUIC = 18
        const val TYPE_WG = 19
        const val TYPE_BALANCER = 25

        /**
         * Unknown bean classes make error() throw an IllegalStateException, so putBean fails
         * before it changes anything.
         */
        fun typeOf(bean: AbstractBean) = when (bean) {
            is SOCKSBean -> TYPE_SOCKS
            is HttpBean -> TYPE_HTTP
            is ShadowsocksBean -> TYPE_SS
            is VMessBean -> TYPE_VMESS
            is TrojanBean -> TYPE_TROJAN
            is ChainBean -> TYPE_CHAIN
            is HysteriaBean -> TYPE_HYSTERIA
            is TuicBean -> TYPE_TUIC
            is WireGuardBean -> TYPE_WG
            is BalancerBean -> TYPE_BALANCER
            else -> error("unknown bean ${bean.javaClass.simpleName}")
        }
    }

    @Ignore
    private var bean: AbstractBean? = null

    /**
     * Later calls return the same object. Edits to that object are not reflected in beanData until
     * putBean is called with it.
     */
    fun requireBean(): AbstractBean = bean ?: AbstractBean.deserialize(beanData).also { bean = it }

    /**
     * Sets type, beanData and the cached bean together so the three agree. Returns this so calls
     * can chain, as createProfile does.
     */
    fun putBean(bean: AbstractBean): ProxyEntity {
        type = typeOf(bean)
        beanData = bean.serialize()
        this.bean = bean
        return this
    }

    /**
     * Null for any other bean. Still decodes beanData on first use.
     */
    val wgBean get() = requireBean() as? WireGuardBean

    val balancerBean get() = requireBean() as? BalancerBean

    fun displayName(): String = requireBean().displayName()

    fun displayAddress(): String = requireBean().displayAddress()

    /**
     * HTTP with security "tls" shows as "HTTPS". A Hysteria protocolVersion of 2 gives "Hysteria2"
     * and any other gives "Hysteria". A bean not listed shows its class name without "Bean", e.g.
     * FooBean gives "Foo".
     */
    fun displayType(): String = when (val bean = requireBean()) {
        is SOCKSBean -> "SOCKS"
        is HttpBean -> if (bean.security == "tls") "HTTPS" else "HTTP"
        is ShadowsocksBean -> "Shadowsocks"
        is VMessBean -> if (bean.isVLESS) "VLESS" else "VMess"
        is TrojanBean -> "Trojan"
        is ChainBean -> "Chain"
        is HysteriaBean -> "Hysteria" + if (bean.protocolVersion == 2) "2" else ""
        is TuicBean -> "TUIC"
        is WireGuardBean -> if (bean.isAwg) "AmneziaWG" else "WireGuard"
        is BalancerBean -> "Balancer"
        else -> bean.javaClass.simpleName.removeSuffix("Bean")
    }

    /**
     * The profile's share link; chains and balancers have none and give "".
     */
    fun toStdLink(compact: Boolean = false): String = when (val bean = requireBean()) {
        is SOCKSBean -> bean.toUri(compact)
        is HttpBean -> bean.toUri(compact)
        is ShadowsocksBean -> bean.toUri(compact)
        is VMessBean -> if (bean.isVLESS) bean.toVLESSLink(compact) else bean.toVMessLink()
        is TrojanBean -> bean.toTrojanLink(compact)
        is HysteriaBean -> bean.toUri(compact)
        is TuicBean -> bean.toUri(compact)
        is WireGuardBean -> bean.toUri(compact)
        else -> ""
    }

    /**
     * None of these is suspend, so each call blocks its thread until the database answers. Callers
     * must already be off the main thread.
     */
    @androidx.room.Dao
    interface Dao {
        /**
         * Groups in id order, and profiles by userOrder inside each group.
         */
        @Query("SELECT * FROM proxy_entities ORDER BY groupId, userOrder")
        fun getAll(): List<ProxyEntity>

        /**
         * Null when no row has the id.
         */
        @Query("SELECT * FROM proxy_entities WHERE id = :proxyId")
        fun getById(proxyId: Long): ProxyEntity?

        @Query("SELECT * FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getByGroup(groupId: Long): List<ProxyEntity>

        /**
         * No ORDER BY, so rows do not follow the order of proxyIds. Ids with no row are simply
         * absent from the result.
         */
        @Query("SELECT * FROM proxy_entities WHERE id IN (:proxyIds)")
        fun getEntities(proxyIds: List<Long>): List<ProxyEntity>

        @Query("SELECT id FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder")
        fun getIdsByGroup(groupId: Long): List<Long>

        /**
         * Counts rows only, without loading them.
         */
        @Query("SELECT COUNT(*) FROM proxy_entities WHERE groupId = :groupId")
        fun countByGroup(groupId: Long): Long


        /**
         * Returns the inserted row's id. An id of 0 lets the primary key be generated.
         */
        @Insert
        fun addProxy(proxy: ProxyEntity): Long

        /**
         * Returns the number of rows changed, 0 when no row has the entity's id.
         */
        @Update
        fun updateProxy(proxy: ProxyEntity): Int

        @Update
        fun updateProxy(proxies: List<ProxyEntity>): Int

        /**
         * Writes only the test columns, leaving the bean, traffic and speed-test figures as they
         * are.
         */
        @Query("UPDATE proxy_entities SET status = :status, ping = :ping, error = :error WHERE id = :proxyId")
        fun updatePingResult(proxyId: Long, status: Int, ping: Int, error: String?): Int

        /**
         * Touches only the speed-test columns, so a ping result stored earlier stays.
         */
        @Query("UPDATE proxy_entities SET speedTestMode = :mode, downloadBps = :downloadBps, uploadBps = :uploadBps WHERE id = :proxyId")
        fun updateSpeedTestResult(proxyId: Long, mode: String, downloadBps: Long, uploadBps: Long): Int

        /**
         * Overwrites the totals instead of adding to them. TrafficLooper passes its running totals
         * here.
         */
        @Query("UPDATE proxy_entities SET rx = :rx, tx = :tx WHERE id = :proxyId")
        fun updateTraffic(proxyId: Long, rx: Long, tx: Long): Int

        @Query("DELETE FROM proxy_entities WHERE id = :proxyId")
        fun deleteById(proxyId: Long): Int

        @Query("DELETE FROM proxy_entities WHERE groupId = :groupId")
        fun deleteByGroup(groupId: Long): Int

        /**
         * Deletes every profile of every group.
         */
        @Query("DELETE FROM proxy_entities")
        fun reset(): Int
    }
}
