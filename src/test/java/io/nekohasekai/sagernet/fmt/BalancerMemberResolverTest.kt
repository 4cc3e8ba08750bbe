package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.internal.BalancerMemberResolver
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalancerMemberResolverTest {

    private fun node(id: Long, groupId: Long, name: String, ping: Int) = ProxyEntity(id = id, groupId = groupId, status = 1, ping = ping)
        .putBean(SOCKSBean().apply { serverAddress = "127.0.0.1"; serverPort = 1000 + id.toInt(); this.name = name; initializeDefaultValues() })

    private val nodes = listOf(node(1, 7, "HK 1", 300), node(2, 7, "JP 1", 100), node(3, 7, "HK 2", 50), node(4, 8, "US 1", 20))

    @Test
    fun membersFollowTheBeanModeAndTiers() {
        val bean = BalancerBean().apply {
            balancerType = 2
            targetGroupIds = mutableListOf(7L)
            proxies = mutableListOf(4L, 2L)
            nameExclude = "JP"
        }
        fun resolve() = BalancerMemberResolver.resolve(
            bean,
            proxiesOfGroup = { gid -> nodes.filter { it.groupId == gid } },
            getEntities = { ids -> nodes.filter { it.id in ids } },
            isGroupDisabled = { false },
        )
        // Latency mode: fastest first; JP 1 is excluded from the group but added back explicitly.
        assertEquals(listOf(4L, 3L, 2L, 1L), resolve().members.map { it.id })

        bean.strategy = BalancerBean.STRATEGY_PRIORITY
        bean.tiers = BalancerBean.parseTiersJson("""[{"groupId":0,"nameFilter":"^HK"},{"groupId":8}]""").toMutableList()
        val result = resolve()
        assertEquals(listOf(1L, 3L, 4L, 2L), result.members.map { it.id })
        assertEquals(listOf(2, 1, 1), result.tierCounts)
    }
}
