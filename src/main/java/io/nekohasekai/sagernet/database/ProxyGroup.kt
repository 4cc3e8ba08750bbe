/*
 * A group of profiles: a basic group, or a subscription group that carries its SubscriptionBean.
 * userOrder places the group among the others; order is how its profiles are sorted (0 = by the
 * user's order). The ungrouped group holds profiles added without a group.
 */
package io.nekohasekai.sagernet.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.app

@Entity(tableName = "proxy_groups")
class ProxyGroup(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var userOrder: Long = 0L,
    var ungrouped: Boolean = false,
    var name: String? = null,
    var type: Int = GroupType.BASIC,
    var subscription: SubscriptionBean? = null,
    var order: Int = 0,
    var frontProxy: Long = 0L,
    var landingProxy: Long = 0L,
) {

    /** The ungrouped group goes by its own title; another by its name, else "#id". */
    fun displayName() = if (ungrouped) app.getString(R.string.group_default) else name.takeIf { !it.isNullOrBlank() } ?: "#$id"

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM proxy_groups ORDER BY userOrder")
        fun allGroups(): List<ProxyGroup>

        @Query("SELECT * FROM proxy_groups WHERE id = :groupId")
        fun getById(groupId: Long): ProxyGroup?

        @Insert
        fun createGroup(group: ProxyGroup): Long

        @Update
        fun updateGroup(group: ProxyGroup): Int

        @Delete
        fun deleteGroup(group: ProxyGroup): Int

        @Query("DELETE FROM proxy_groups")
        fun reset(): Int
    }
}
