/*
 * A balancer profile. Members come from explicit profile ids (balancerType 0), from target groups
 * filtered by name patterns (1) or from both (2); BalancerMemberResolver turns these fields into
 * the ordered member list. strategy picks latency (default), fallback or priority; in priority
 * mode the tiers order members by group and name. frontProxy and landingProxy (0 = none) wrap
 * the chosen member.
 */
package io.nekohasekai.sagernet.fmt.internal

import io.nekohasekai.sagernet.fmt.AbstractBean
import org.json.JSONArray
import java.io.Serializable

class BalancerBean : AbstractBean() {

    /**
     * One priority tier: members of groupId (any group when 0) whose name matches nameFilter
     * (any name when blank).
     */
    data class PriorityTier(
        val groupId: Long = 0L,
        val nameFilter: String? = null,
    ) : Serializable

    @JvmField
    var balancerType: Int = 0

    @JvmField
    var proxies: MutableList<Long> = ArrayList()

    @JvmField
    var targetGroupIds: MutableList<Long>? = ArrayList()

    @Deprecated("Replaced by targetGroupIds")
    @JvmField
    var targetGroupId: Long = 0L

    @JvmField
    var nameInclude: String? = ""

    @JvmField
    var nameExclude: String? = ""

    @JvmField
    var strategy: String = STRATEGY_LATENCY

    @JvmField
    var tiers: MutableList<PriorityTier?>? = ArrayList()

    @JvmField
    var frontProxy: Long = 0L

    @JvmField
    var landingProxy: Long = 0L

    fun isFallbackMode() = strategy == STRATEGY_FALLBACK

    fun isPriorityMode() = strategy == STRATEGY_PRIORITY

    override fun displayAddress() = ""

    companion object {
        private const val serialVersionUID = 1L

        const val STRATEGY_LATENCY = "latency"
        const val STRATEGY_FALLBACK = "fallback"
        const val STRATEGY_PRIORITY = "priority"

        /**
         * Reads a JSON array of {"groupId": Long, "nameFilter": String}; malformed input or
         * entries give an empty list or are skipped.
         */
        fun parseTiersJson(json: String): List<PriorityTier> {
            val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                PriorityTier(item.optLong("groupId", 0L), item.optString("nameFilter", ""))
            }
        }
    }
}
