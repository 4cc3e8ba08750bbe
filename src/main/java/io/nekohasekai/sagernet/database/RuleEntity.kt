/*
 * A routing rule: the matchers (domains, ip, ports, network, source, protocol, rule sets,
 * packages) and where matched traffic goes (outbound: -1 direct, 0 proxy, or a profile id).
 */
package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Insert
import androidx.room.Query

@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) var id: Long = 0L,
    var name: String = "",
    var config: String = "",
    var userOrder: Long = 0L,
    var enabled: Boolean = false,
    var domains: String = "",
    var ip: String = "",
    var port: String = "",
    var sourcePort: String = "",
    var network: String = "",
    var source: String = "",
    var protocol: String = "",
    var ruleset: String = "",
    var outbound: Long = 0L,
    var packages: Set<String> = emptySet(),
) {

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM rules ORDER BY userOrder")
        fun allRules(): List<RuleEntity>

        @Insert
        fun insert(rules: List<RuleEntity>)

        @Query("DELETE FROM rules")
        fun reset(): Int
    }
}
