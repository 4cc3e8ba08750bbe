/*
 * A routing rule: the matchers (domains, ip, ports, network, source, protocol, rule sets,
 * packages) and where matched traffic goes (outbound: -1 direct, 0 proxy, or a profile id).
 */
package io.nekohasekai.sagernet.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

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

    /** The rule's name, else the summary of its matchers. */
    fun displayName(): String = name.takeIf { it.isNotBlank() } ?: mkSummary()

    /** The rule's matchers as "key: values" lines; empty when it matches nothing. */
    fun mkSummary(): String = listOf(
        "domain" to domains, "ip" to ip, "port" to port, "source_port" to sourcePort,
        "network" to network, "source" to source, "protocol" to protocol, "rule_set" to ruleset,
        "package" to packages.joinToString("\n"),
    ).filter { it.second.isNotBlank() }
        .joinToString("\n") { (key, value) -> "$key: ${value.lines().filter { it.isNotBlank() }.joinToString(", ")}" }

    @androidx.room.Dao
    interface Dao {
        @Query("SELECT * FROM rules ORDER BY userOrder")
        fun allRules(): List<RuleEntity>

        @Insert
        fun insert(rules: List<RuleEntity>)

        @Query("SELECT * FROM rules WHERE enabled = 1 ORDER BY userOrder")
        fun enabledRules(): List<RuleEntity>

        @Query("SELECT * FROM rules WHERE id = :ruleId")
        fun getById(ruleId: Long): RuleEntity?

        @Query("SELECT MAX(userOrder) + 1 FROM rules")
        fun nextOrder(): Long?

        @Insert
        fun createRule(rule: RuleEntity): Long

        @Update
        fun updateRule(rule: RuleEntity): Int

        @Update
        fun updateRules(rules: List<RuleEntity>): Int

        @Delete
        fun deleteRule(rule: RuleEntity): Int

        @Query("DELETE FROM rules")
        fun reset(): Int
    }
}
