/*
 * Protocol helpers for profile lists: a colour per profile type, a shorter text for common
 * connection errors, and the key under which two profiles count as duplicates.
 */
package moe.landaro.nb4a

import android.content.Context
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.AbstractBean

object Protocols {

    /**
     * Same server, same settings: the bean with its name cleared, and the type shown to users.
     */
    class Deduplication(val bean: AbstractBean, val type: String) {

        fun hash(): String {
            val copy = bean.clone()
            copy.name = ""
            return type + ":" + copy.serialize().contentHashCode() + ":" + copy.displayAddress()
        }
    }

    fun getProtocolColor(context: Context, type: Int): Int = when (type) {
        ProxyEntity.TYPE_SOCKS, ProxyEntity.TYPE_HTTP -> 0xFF78909C.toInt()
        ProxyEntity.TYPE_SS -> 0xFF7E57C2.toInt()
        ProxyEntity.TYPE_VMESS, ProxyEntity.TYPE_TROJAN -> 0xFF42A5F5.toInt()
        ProxyEntity.TYPE_HYSTERIA, ProxyEntity.TYPE_TUIC -> 0xFFFFA726.toInt()
        ProxyEntity.TYPE_WG -> 0xFF26A69A.toInt()
        ProxyEntity.TYPE_CHAIN, ProxyEntity.TYPE_BALANCER -> 0xFFEC407A.toInt()
        else -> 0xFF9E9E9E.toInt()
    }

    /**
     * Maps the errors a failed test most often gives to a short text; other errors come back
     * unchanged.
     */
    fun genFriendlyMsg(msg: String): String {
        val lower = msg.lowercase()
        return when {
            "deadline exceeded" in lower || "timeout" in lower || "timed out" in lower -> "Timeout"
            "connection refused" in lower -> "Connection refused"
            "no such host" in lower || "unknown host" in lower -> "DNS lookup failed"
            "connection reset" in lower -> "Connection reset"
            else -> msg
        }
    }
}
