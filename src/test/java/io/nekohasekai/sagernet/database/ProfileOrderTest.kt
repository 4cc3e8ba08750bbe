package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileOrderTest {

    private fun profile(groupId: Long, order: Long, name: String) = ProxyEntity(groupId = groupId, userOrder = order).putBean(
        SOCKSBean().apply { serverAddress = "127.0.0.1"; serverPort = 1080; this.name = name; initializeDefaultValues() }
    )

    @Test
    fun groupProfilesAreSavedListedReorderedAndDeleted() {
        val groupId = SagerDatabase.groupDao.createGroup(ProxyGroup(name = "g"))
        val (a, b, c) = listOf("a", "b", "c").mapIndexed { index, name ->
            SagerDatabase.proxyDao.addProxy(profile(groupId, index + 1L, name))
        }
        assertEquals(listOf("a", "b", "c"), SagerDatabase.proxyDao.getByGroup(groupId).map { it.displayName() })
        assertTrue(ProfileOrder.canCycle(a))
        assertEquals(b, ProfileOrder.neighbour(a, 1)!!.id)
        assertEquals(c, ProfileOrder.neighbour(a, -1)!!.id)

        // Move c to the front.
        val moved = SagerDatabase.proxyDao.getById(c)!!.apply { userOrder = 0L }
        SagerDatabase.proxyDao.updateProxy(moved)
        assertEquals(listOf(c, a, b), SagerDatabase.proxyDao.getIdsByGroup(groupId))
        assertEquals(b, ProfileOrder.neighbour(c, -1)!!.id)

        SagerDatabase.proxyDao.deleteById(a)
        SagerDatabase.proxyDao.deleteById(b)
        assertFalse(ProfileOrder.canCycle(c))
        assertNull(ProfileOrder.neighbour(c, 1))
        assertEquals(1L, SagerDatabase.proxyDao.countByGroup(groupId))
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        SagerDatabase.groupDao.deleteGroup(SagerDatabase.groupDao.getById(groupId)!!)
        assertNull(SagerDatabase.groupDao.getById(groupId))
        assertNull(SagerDatabase.proxyDao.getById(c))
    }
}
