/*
 * Stores per-day traffic counters in a local SQLite database and reads them back as summed rows
 * for display. Callers build mutable delta objects and pass them to addBatch or addToolboxBatch
 * with a day key from formatDay. Each delta becomes an INSERT OR IGNORE of a zeroed row followed
 * by an additive UPDATE, so repeated batches for the same day add up. The query methods group
 * these day rows into the immutable row types, either from a sinceDay key onward or over all days.
 * pruneOlderThanDays and clearAll delete rows, and every method goes through one lazily created
 * Helper.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.ktx.Logs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TrafficStatsDb {

    /**
     * Mutable accumulator for one day's totals, split by route (proxy or direct) and by direction
     * (rx or tx). The fields are var, so values can be added in place before the object is passed
     * to addBatch, which adds all four to the daily_traffic row.
     */
    data class DailyDelta(
        var proxyRx: Long = 0,
        var proxyTx: Long = 0,
        var directRx: Long = 0,
        var directTx: Long = 0
    ) {
        /**
         * True only when all four counters are exactly zero, and addBatch then skips the daily
         * table. A delta holding a negative counter is not empty, and its values are added as
         * given.
         */
        val isEmpty get() = proxyRx == 0L && proxyTx == 0L && directRx == 0L && directTx == 0L
    }

    /**
     * Per-profile byte counts for one day, keyed by profileId in daily_profile_traffic. In
     * addBatch, an empty profileName or profileType leaves the stored text unchanged. A delta
     * whose rx and tx are both at or below zero is skipped entirely.
     */
    data class ProfileDelta(
        val profileId: Long,
        var profileName: String,
        var profileType: String,
        var rx: Long = 0,
        var tx: Long = 0
    )

    /**
     * Per-app counters keyed by appKey, not by uid, so two deltas with the same appKey merge into
     * one row per day. The insert seeds the row with the first delta's uid and packageName. Later,
     * a negative uid or an empty packageName keeps what the row already holds.
     */
    data class AppDelta(
        val appKey: String,
        val uid: Int,
        val packageName: String,
        var proxyRx: Long = 0,
        var proxyTx: Long = 0,
        var directRx: Long = 0,
        var directTx: Long = 0
    )

    /**
     * Per-host counters for one day. hits is counted apart from bytes, so a delta with only hits >
     * 0 still creates or updates a row. addToolboxBatch drops blank hosts.
     */
    data class HostDelta(
        val host: String,
        var proxyRx: Long = 0,
        var proxyTx: Long = 0,
        var directRx: Long = 0,
        var directTx: Long = 0,
        var hits: Long = 0
    )

    /**
     * Same shape as HostDelta, but keyed by the rule text stored in the rule_name column; blank
     * rules are dropped.
     */
    data class RuleDelta(
        val rule: String,
        var proxyRx: Long = 0,
        var proxyTx: Long = 0,
        var directRx: Long = 0,
        var directTx: Long = 0,
        var hits: Long = 0
    )

    /**
     * Counters for one hour of a day. addToolboxBatch accepts only hour values 0 through 23, and
     * no hit count is kept per hour.
     */
    data class HourlyDelta(
        val hour: Int,
        var proxyRx: Long = 0,
        var proxyTx: Long = 0,
        var directRx: Long = 0,
        var directTx: Long = 0
    )

    /**
     * Read-only result of queryDailyRows, one per day key. The totals are computed on each access:
     * proxyRx 300, proxyTx 100, directRx 50 and directTx 50 give totalProxy 400, totalDirect 100
     * and totalAll 500.
     */
    data class DailyRow(
        val day: String,
        val proxyRx: Long,
        val proxyTx: Long,
        val directRx: Long,
        val directTx: Long
    ) {
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    /**
     * One profile's rx and tx summed over all the days the query covered.
     */
    data class ProfileRow(
        val profileId: Long,
        val profileName: String,
        val profileType: String,
        val rx: Long,
        val tx: Long
    ) {
        val total get() = rx + tx
    }

    /**
     * Per-app totals summed over the queried days; uid and packageName come from MAX over those
     * days.
     */
    data class AppRow(
        val appKey: String,
        val uid: Int,
        val packageName: String,
        val proxyRx: Long,
        val proxyTx: Long,
        val directRx: Long,
        val directTx: Long
    ) {
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    /**
     * Per-host totals with sums both by route and by direction; totalRx plus totalTx equals
     * totalAll.
     */
    data class HostRow(
        val host: String,
        val proxyRx: Long,
        val proxyTx: Long,
        val directRx: Long,
        val directTx: Long,
        val hits: Long
    ) {
        val totalRx get() = proxyRx + directRx
        val totalTx get() = proxyTx + directTx
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    /**
     * Per-rule totals as returned by queryRuleRows; the getters match HostRow.
     */
    data class RuleRow(
        val rule: String,
        val proxyRx: Long,
        val proxyTx: Long,
        val directRx: Long,
        val directTx: Long,
        val hits: Long
    ) {
        val totalRx get() = proxyRx + directRx
        val totalTx get() = proxyTx + directTx
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    /**
     * One hour's counters for a single day; queryHourlyRows does not filter out zero rows.
     */
    data class HourlyRow(
        val hour: Int,
        val proxyRx: Long,
        val proxyTx: Long,
        val directRx: Long,
        val directTx: Long
    ) {
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    private const val DB_NAME = "traffic_stats.db"
    /**
     * A database created below version 2 gets the host, rule and hourly tables through
     * Helper.onUpgrade. Any schema change needs this number raised and a matching branch there.
     */
    private const val DB_VERSION = 2

    /**
     * Created on first use from the application context, so no method may run before
     * SagerNet.application is set. SQLiteOpenHelper opens the file, and runs onCreate or
     * onUpgrade, on the first readableDatabase or writableDatabase call.
     */
    private val helper by lazy { Helper(SagerNet.application) }

    /**
     * Produces the day key used by every table: zero-padded yyyy-MM-dd in the device's default
     * time zone. Because the width is fixed, string comparisons such as day >= ? follow calendar
     * order. Locale.US keeps the digits ASCII whatever the user's locale, and a new formatter per
     * call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    fun formatDay(time: Long = System.currentTimeMillis()): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(Date(time))
    }

    /**
     * Empties all six tables in one transaction, so either every table is cleared or, on failure,
     * none is. Errors are logged and swallowed, so callers get no signal.
     */
    @Synchronized
    fun clearAll() {
        try {
            val db = helper.writableDatabase
            // Immediate-mode transaction; under write-ahead logging, the query methods can keep
            // reading while these deletes run.
            db.beginTransactionNonExclusive()
            try {
                db.delete("daily_traffic", null, null)
                db.delete("daily_profile_traffic", null, null)
                db.delete("daily_app_traffic", null, null)
                db.delete("daily_host_traffic", null, null)
                db.delete("daily_rule_traffic", null, null)
                db.delete("hourly_traffic", null, null)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb clearAll failed", e)
        }
    }

    /**
     * Deletes rows whose day key sorts before the cutoff from dayDaysAgo. With the default of 90,
     * the day exactly 90 days back is kept and the day before it is removed. Runs as one
     * transaction, like clearAll.
     */
    @Synchronized
    fun pruneOlderThanDays(days: Int = 90) {
        val cutoff = dayDaysAgo(days)
        try {
            val db = helper.writableDatabase
            db.beginTransactionNonExclusive()
            try {
                // The string < comparison works as a date comparison only because every key has
                // the same yyyy-MM-dd form.
                db.delete("daily_traffic", "day < ?", arrayOf(cutoff))
                db.delete("daily_profile_traffic", "day < ?", arrayOf(cutoff))
                db.delete("daily_app_traffic", "day < ?", arrayOf(cutoff))
                db.delete("daily_host_traffic", "day < ?", arrayOf(cutoff))
                db.delete("daily_rule_traffic", "day < ?", arrayOf(cutoff))
                db.delete("hourly_traffic", "day < ?", arrayOf(cutoff))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb prune failed", e)
        }
    }

    /**
     * Adds one flush of daily, per-profile and per-app counters for the given day key inside a
     * single transaction. A failure part-way rolls back the whole batch, so no table is left
     * half-updated. day should come from formatDay; any other string is stored as given and will
     * not sort in date order in range queries.
     */
    @Synchronized
    fun addBatch(
        day: String,
        daily: DailyDelta?,
        profiles: List<ProfileDelta>,
        apps: List<AppDelta>
    ) {
        // Returns before touching the database when nothing would be written. Lists that hold only
        // zero entries still open a transaction that then commits nothing.
        val hasDaily = daily != null && !daily.isEmpty
        if (!hasDaily && profiles.isEmpty() && apps.isEmpty()) return
        try {
            val db = helper.writableDatabase
            db.beginTransactionNonExclusive()
            try {
                if (daily != null && hasDaily) {
                    // Two-step upsert: INSERT OR IGNORE makes sure a zeroed row exists for the
                    // key, then the UPDATE adds the delta. With 100 proxy bytes stored and a delta
                    // of 50, the row ends at 150, and a second identical call takes it to 200.
                    db.execSQL(
                        "INSERT OR IGNORE INTO daily_traffic (day, proxy_rx, proxy_tx, direct_rx, direct_tx) VALUES (?, 0, 0, 0, 0)",
                        arrayOf(day)
                    )
                    db.execSQL(
                        "UPDATE daily_traffic SET proxy_rx = proxy_rx + ?, proxy_tx = proxy_tx + ?, direct_rx = direct_rx + ?, direct_tx = direct_tx + ? WHERE day = ?",
                        arrayOf(daily.proxyRx, daily.proxyTx, daily.directRx, daily.directTx, day)
                    )
                }
                for (delta in profiles) {
                    // Skips the profile only when both directions are at or below zero. rx 0 with
                    // tx 5 is still written, and a negative rx next to a positive tx is added as
                    // given.
                    if (delta.rx <= 0 && delta.tx <= 0) continue
                    db.execSQL(
                        "INSERT OR IGNORE INTO daily_profile_traffic (day, profile_id, profile_name, profile_type, rx, tx) VALUES (?, ?, ?, ?, 0, 0)",
                        arrayOf(day, delta.profileId, delta.profileName, delta.profileType)
                    )
                    // Each text value is bound twice because the CASE expression both tests and
                    // uses it. An empty name or type keeps the text stored earlier, so a later
                    // batch without a name does not blank the row.
                    db.execSQL(
                        "UPDATE daily_profile_traffic SET profile_name = CASE WHEN ? != '' THEN ? ELSE profile_name END, profile_type = CASE WHEN ? != '' THEN ? ELSE profile_type END, rx = rx + ?, tx = tx + ? WHERE day = ? AND profile_id = ?",
                        arrayOf(
                            delta.profileName,
                            delta.profileName,
                            delta.profileType,
                            delta.profileType,
                            delta.rx,
                            delta.tx,
                            day,
                            delta.profileId
                        )
                    )
                }
                for (delta in apps) {
                    // Same skip test as for profiles, applied to all four counters.
                    if (delta.proxyRx <= 0 && delta.proxyTx <= 0 && delta.directRx <= 0 && delta.directTx <= 0) continue
                    db.execSQL(
                        "INSERT OR IGNORE INTO daily_app_traffic (day, app_key, uid, package_name, proxy_rx, proxy_tx, direct_rx, direct_tx) VALUES (?, ?, ?, ?, 0, 0, 0, 0)",
                        arrayOf(day, delta.appKey, delta.uid, delta.packageName)
                    )
                    // uid is replaced only by a non-negative value and package_name only by a
                    // non-empty one. A row first inserted with uid -1 therefore takes a real uid
                    // when a later delta brings one: -1 followed by 5 stores 5.
                    db.execSQL(
                        "UPDATE daily_app_traffic SET uid = CASE WHEN ? >= 0 THEN ? ELSE uid END, package_name = CASE WHEN ? != '' THEN ? ELSE package_name END, proxy_rx = proxy_rx + ?, proxy_tx = proxy_tx + ?, direct_rx = direct_rx + ?, direct_tx = direct_tx + ? WHERE day = ? AND app_key = ?",
                        arrayOf(
                            delta.uid,
                            delta.uid,
                            delta.packageName,
                            delta.packageName,
                            delta.proxyRx,
                            delta.proxyTx,
                            delta.directRx,
                            delta.directTx,
                            day,
                            delta.appKey
                        )
                    )
                }
                // Must stay the last statement in the try: an exception before it skips the call,
                // and endTransaction then rolls everything back.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb addBatch failed", e)
        }
    }

    /**
     * Counterpart of addBatch for the host, rule and hourly tables. It uses the same single
     * transaction, the same two-step upsert and the same log-and-swallow error handling.
     */
    @Synchronized
    fun addToolboxBatch(
        day: String,
        hosts: List<HostDelta>,
        rules: List<RuleDelta>,
        hours: List<HourlyDelta>
    ) {
        // Returns before opening the database when all three lists are empty.
        if (hosts.isEmpty() && rules.isEmpty() && hours.isEmpty()) return
        try {
            val db = helper.writableDatabase
            db.beginTransactionNonExclusive()
            try {
                for (delta in hosts) {
                    // Hosts that are empty or whitespace-only are never stored.
                    if (delta.host.isBlank()) continue
                    // A delta with zero bytes but hits > 0 is still written, so connections that
                    // moved no data are still counted.
                    if (delta.proxyRx <= 0 && delta.proxyTx <= 0 && delta.directRx <= 0 && delta.directTx <= 0 && delta.hits <= 0) continue
                    db.execSQL(
                        "INSERT OR IGNORE INTO daily_host_traffic (day, host, proxy_rx, proxy_tx, direct_rx, direct_tx, hits) VALUES (?, ?, 0, 0, 0, 0, 0)",
                        arrayOf(day, delta.host)
                    )
                    db.execSQL(
                        "UPDATE daily_host_traffic SET proxy_rx = proxy_rx + ?, proxy_tx = proxy_tx + ?, direct_rx = direct_rx + ?, direct_tx = direct_tx + ?, hits = hits + ? WHERE day = ? AND host = ?",
                        arrayOf(
                            delta.proxyRx,
                            delta.proxyTx,
                            delta.directRx,
                            delta.directTx,
                            delta.hits,
                            day,
                            delta.host
                        )
                    )
                }
                for (delta in rules) {
                    if (delta.rule.isBlank()) continue
                    if (delta.proxyRx <= 0 && delta.proxyTx <= 0 && delta.directRx <= 0 && delta.directTx <= 0 && delta.hits <= 0) continue
                    db.execSQL(
                        "INSERT OR IGNORE INTO daily_rule_traffic (day, rule_name, proxy_rx, proxy_tx, direct_rx, direct_tx, hits) VALUES (?, ?, 0, 0, 0, 0, 0)",
                        arrayOf(day, delta.rule)
                    )
                    db.execSQL(
                        "UPDATE daily_rule_traffic SET proxy_rx = proxy_rx + ?, proxy_tx = proxy_tx + ?, direct_rx = direct_rx + ?, direct_tx = direct_tx + ?, hits = hits + ? WHERE day = ? AND rule_name = ?",
                        arrayOf(
                            delta.proxyRx,
                            delta.proxyTx,
                            delta.directRx,
                            delta.directTx,
                            delta.hits,
                            day,
                            delta.rule
                        )
                    )
                }
                for (delta in hours) {
                    // Hours outside 0..23, such as 24 or -1, are dropped without any log.
                    if (delta.hour !in 0..23) continue
                    if (delta.proxyRx <= 0 && delta.proxyTx <= 0 && delta.directRx <= 0 && delta.directTx <= 0) continue
                    db.execSQL(
                        "INSERT OR IGNORE INTO hourly_traffic (day, hour, proxy_rx, proxy_tx, direct_rx, direct_tx) VALUES (?, ?, 0, 0, 0, 0)",
                        arrayOf(day, delta.hour)
                    )
                    db.execSQL(
                        "UPDATE hourly_traffic SET proxy_rx = proxy_rx + ?, proxy_tx = proxy_tx + ?, direct_rx = direct_rx + ?, direct_tx = direct_tx + ? WHERE day = ? AND hour = ?",
                        arrayOf(
                            delta.proxyRx,
                            delta.proxyTx,
                            delta.directRx,
                            delta.directTx,
                            day,
                            delta.hour
                        )
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb addToolboxBatch failed", e)
        }
    }

    /**
     * Removes every day's row for one profile, but only from daily_profile_traffic. The daily, app
     * and toolbox tables keep their totals, so summaries still include that profile's traffic. Ids
     * at or below zero return at once, and the single delete needs no explicit transaction.
     */
    @Synchronized
    fun deleteProfileStats(profileId: Long) {
        if (profileId <= 0L) return
        try {
            helper.writableDatabase.delete(
                "daily_profile_traffic",
                "profile_id = ?",
                arrayOf(profileId.toString())
            )
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb deleteProfileStats failed", e)
        }
    }

    /**
     * Returns one row per stored day, newest first, from sinceDay inclusive, or over all days when
     * sinceDay is null. Days whose four counters sum to zero are dropped here in Kotlin, not in
     * SQL. On any error, the rows read so far are returned and the failure is only logged.
     */
    fun queryDailyRows(sinceDay: String?): List<DailyRow> {
        val rows = ArrayList<DailyRow>()
        try {
            helper.readableDatabase.rawQuery(
                if (sinceDay != null)
                    "SELECT day, proxy_rx, proxy_tx, direct_rx, direct_tx FROM daily_traffic WHERE day >= ? ORDER BY day DESC"
                else
                    "SELECT day, proxy_rx, proxy_tx, direct_rx, direct_tx FROM daily_traffic ORDER BY day DESC",
                if (sinceDay != null) arrayOf(sinceDay) else null
            ).use { c ->
                while (c.moveToNext()) {
                    val row = DailyRow(
                        day = c.getString(0),
                        proxyRx = c.getLong(1),
                        proxyTx = c.getLong(2),
                        directRx = c.getLong(3),
                        directTx = c.getLong(4)
                    )
                    // Filters out days whose counters total zero or less.
                    if (row.totalAll > 0) rows.add(row)
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryDailyRows failed", e)
        }
        return rows
    }

    /**
     * Sums each profile's per-day rows over the range and orders the result by total bytes,
     * largest first. MAX picks one name and one type from the grouped days by text order, since
     * rows from different days may hold different values. A null string read from the cursor
     * becomes an empty string.
     */
    fun queryProfileRows(sinceDay: String?): List<ProfileRow> {
        val rows = ArrayList<ProfileRow>()
        try {
            // The WHERE clause and its bound argument come from the same sinceDay test, so the
            // number of placeholders always matches the argument array.
            helper.readableDatabase.rawQuery(
                (
                    """
                SELECT profile_id, MAX(profile_name), MAX(profile_type), SUM(rx), SUM(tx)
                FROM daily_profile_traffic
                ${if (sinceDay != null) "WHERE day >= ? " else ""}
                GROUP BY profile_id
                ORDER BY (SUM(rx) + SUM(tx)) DESC
            """
                    ).trimIndent(),
                if (sinceDay != null) arrayOf(sinceDay) else null
            ).use { c ->
                while (c.moveToNext()) {
                    val rx = c.getLong(3)
                    val tx = c.getLong(4)
                    // Groups whose summed rx and tx are not positive are left out of the result.
                    if (rx + tx > 0) {
                        rows.add(
                            ProfileRow(
                                profileId = c.getLong(0),
                                profileName = c.getString(1) ?: "",
                                profileType = c.getString(2) ?: "",
                                rx = rx,
                                tx = tx
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryProfileRows failed", e)
        }
        return rows
    }

    /**
     * Same grouping as queryProfileRows, keyed by app_key. MAX(uid) means any real uid wins over
     * the -1 default when the days differ.
     */
    fun queryAppRows(sinceDay: String?): List<AppRow> {
        val rows = ArrayList<AppRow>()
        try {
            helper.readableDatabase.rawQuery(
                (
                    """
                SELECT app_key, MAX(uid), MAX(package_name), SUM(proxy_rx), SUM(proxy_tx), SUM(direct_rx), SUM(direct_tx)
                FROM daily_app_traffic
                ${if (sinceDay != null) "WHERE day >= ? " else ""}
                GROUP BY app_key
                ORDER BY (SUM(proxy_rx) + SUM(proxy_tx) + SUM(direct_rx) + SUM(direct_tx)) DESC
            """
                    ).trimIndent(),
                if (sinceDay != null) arrayOf(sinceDay) else null
            ).use { c ->
                while (c.moveToNext()) {
                    val proxyRx = c.getLong(3)
                    val proxyTx = c.getLong(4)
                    val directRx = c.getLong(5)
                    val directTx = c.getLong(6)
                    // Keeps only apps whose four summed counters add up to a positive number.
                    if (proxyRx + proxyTx + directRx + directTx > 0) {
                        rows.add(
                            AppRow(
                                appKey = c.getString(0),
                                uid = c.getInt(1),
                                packageName = c.getString(2) ?: "",
                                proxyRx = proxyRx,
                                proxyTx = proxyTx,
                                directRx = directRx,
                                directTx = directTx
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryAppRows failed", e)
        }
        return rows
    }

    /**
     * Returns at most limit hosts for the range, heaviest by total bytes first. LIMIT is applied
     * before the Kotlin filter, so fewer than limit rows can come back when some groups have zero
     * bytes and zero hits.
     */
    fun queryHostRows(sinceDay: String?, limit: Int = 100): List<HostRow> {
        val rows = ArrayList<HostRow>()
        try {
            // Android's rawQuery binds only strings, so limit is passed as text after any sinceDay
            // argument, matching the order of the placeholders.
            helper.readableDatabase.rawQuery(
                (
                    """
                SELECT host, SUM(proxy_rx), SUM(proxy_tx), SUM(direct_rx), SUM(direct_tx), SUM(hits)
                FROM daily_host_traffic
                ${if (sinceDay != null) "WHERE day >= ? " else ""}
                GROUP BY host
                ORDER BY (SUM(proxy_rx) + SUM(proxy_tx) + SUM(direct_rx) + SUM(direct_tx)) DESC
                LIMIT ?
            """
                    ).trimIndent(),
                if (sinceDay != null) arrayOf(sinceDay, limit.toString()) else arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val proxyRx = c.getLong(1)
                    val proxyTx = c.getLong(2)
                    val directRx = c.getLong(3)
                    val directTx = c.getLong(4)
                    val hits = c.getLong(5)
                    // A host is kept if it carried bytes or only had hits; for example, 0 bytes
                    // with 3 hits stays in the list.
                    if (proxyRx + proxyTx + directRx + directTx > 0 || hits > 0) {
                        rows.add(
                            HostRow(
                                host = c.getString(0),
                                proxyRx = proxyRx,
                                proxyTx = proxyTx,
                                directRx = directRx,
                                directTx = directTx,
                                hits = hits
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryHostRows failed", e)
        }
        return rows
    }

    /**
     * Like queryHostRows but grouped by rule_name. The two queries share the same limit rules and
     * the same filter on zero bytes and zero hits.
     */
    fun queryRuleRows(sinceDay: String?, limit: Int = 100): List<RuleRow> {
        val rows = ArrayList<RuleRow>()
        try {
            // Ties on total bytes are broken by hit count, so rules that matched connections
            // without moving data are still ordered among themselves.
            helper.readableDatabase.rawQuery(
                (
                    """
                SELECT rule_name, SUM(proxy_rx), SUM(proxy_tx), SUM(direct_rx), SUM(direct_tx), SUM(hits)
                FROM daily_rule_traffic
                ${if (sinceDay != null) "WHERE day >= ? " else ""}
                GROUP BY rule_name
                ORDER BY (SUM(proxy_rx) + SUM(proxy_tx) + SUM(direct_rx) + SUM(direct_tx)) DESC, SUM(hits) DESC
                LIMIT ?
            """
                    ).trimIndent(),
                if (sinceDay != null) arrayOf(sinceDay, limit.toString()) else arrayOf(limit.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    val proxyRx = c.getLong(1)
                    val proxyTx = c.getLong(2)
                    val directRx = c.getLong(3)
                    val directTx = c.getLong(4)
                    val hits = c.getLong(5)
                    if (proxyRx + proxyTx + directRx + directTx > 0 || hits > 0) {
                        rows.add(
                            RuleRow(
                                rule = c.getString(0),
                                proxyRx = proxyRx,
                                proxyTx = proxyTx,
                                directRx = directRx,
                                directTx = directTx,
                                hits = hits
                            )
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryRuleRows failed", e)
        }
        return rows
    }

    /**
     * Returns the stored hours of one day in ascending order and does not fill in missing hours.
     * If traffic happened only at hours 3 and 14, the list has two entries, and the caller has to
     * place them by the hour field.
     */
    fun queryHourlyRows(day: String): List<HourlyRow> {
        val rows = ArrayList<HourlyRow>()
        try {
            helper.readableDatabase.rawQuery(
                """
                SELECT hour, proxy_rx, proxy_tx, direct_rx, direct_tx
                FROM hourly_traffic
                WHERE day = ?
                ORDER BY hour ASC
            """.trimIndent(),
                arrayOf(day)
            ).use { c ->
                while (c.moveToNext()) {
                    // Rows are added without a zero-total check, unlike the other queries.
                    rows.add(
                        HourlyRow(
                            hour = c.getInt(0),
                            proxyRx = c.getLong(1),
                            proxyTx = c.getLong(2),
                            directRx = c.getLong(3),
                            directTx = c.getLong(4)
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb queryHourlyRows failed", e)
        }
        return rows
    }

    /**
     * Range totals from querySummary; the all-zero defaults are also the value returned on error.
     */
    data class TrafficSummary(
        val proxyRx: Long = 0,
        val proxyTx: Long = 0,
        val directRx: Long = 0,
        val directTx: Long = 0
    ) {
        val totalRx get() = proxyRx + directRx
        val totalTx get() = proxyTx + directTx
        val totalProxy get() = proxyRx + proxyTx
        val totalDirect get() = directRx + directTx
        val totalAll get() = totalProxy + totalDirect
    }

    /**
     * Totals only daily_traffic, so it reflects addBatch's daily deltas, not sums of the profile
     * or app tables. COALESCE turns the NULL that SUM gives when no rows match into 0, so an empty
     * range yields an all-zero summary.
     */
    fun querySummary(sinceDay: String?): TrafficSummary {
        try {
            helper.readableDatabase.rawQuery(
                if (sinceDay != null)
                    "SELECT COALESCE(SUM(proxy_rx),0), COALESCE(SUM(proxy_tx),0), COALESCE(SUM(direct_rx),0), COALESCE(SUM(direct_tx),0) FROM daily_traffic WHERE day >= ?"
                else
                    "SELECT COALESCE(SUM(proxy_rx),0), COALESCE(SUM(proxy_tx),0), COALESCE(SUM(direct_rx),0), COALESCE(SUM(direct_tx),0) FROM daily_traffic",
                if (sinceDay != null) arrayOf(sinceDay) else null
            ).use { c ->
                if (c.moveToFirst()) return TrafficSummary(
                    proxyRx = c.getLong(0),
                    proxyTx = c.getLong(1),
                    directRx = c.getLong(2),
                    directTx = c.getLong(3)
                )
            }
        } catch (e: Throwable) {
            Logs.w("TrafficStatsDb querySummary failed", e)
        }
        // Reached only when the query throws or returns no row; the return inside use closes the
        // cursor before leaving.
        return TrafficSummary()
    }

    /**
     * Moves the current local time back by days calendar days and formats it like formatDay, so
     * the result compares directly with stored keys. Calendar handles month and year boundaries.
     * days 0 gives today's key, and a negative value gives a future key.
     */
    fun dayDaysAgo(days: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -days)
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return fmt.format(cal.time)
    }

    /**
     * Owns schema creation and migration. SQLiteOpenHelper compares the version stored in the file
     * with DB_VERSION and calls onCreate for a new file or onUpgrade for an older one.
     */
    class Helper(context: Context) : SQLiteOpenHelper(
        context, DB_NAME, null, DB_VERSION
    ) {

        init {
            // Write-ahead logging lets the query methods, which take no lock, read while one of
            // the synchronized writers holds a transaction.
            setWriteAheadLoggingEnabled(true)
        }

        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            // Wait up to 3 s on a locked database instead of failing with SQLITE_BUSY.
            try {
                db.rawQuery("PRAGMA busy_timeout=3000", null)?.close()
            } catch (_: Throwable) {
            }
        }

        /**
         * Builds the full current schema on a fresh file, toolbox tables included, so onUpgrade
         * does not run on new installs. Each table's primary key, day plus the item key, is what
         * makes the writers' INSERT OR IGNORE calls create at most one row per day and item.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS daily_traffic (
                    day TEXT PRIMARY KEY,
                    proxy_rx INTEGER NOT NULL DEFAULT 0,
                    proxy_tx INTEGER NOT NULL DEFAULT 0,
                    direct_rx INTEGER NOT NULL DEFAULT 0,
                    direct_tx INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS daily_profile_traffic (
                    day TEXT NOT NULL,
                    profile_id INTEGER NOT NULL,
                    profile_name TEXT NOT NULL DEFAULT '',
                    profile_type TEXT NOT NULL DEFAULT '',
                    rx INTEGER NOT NULL DEFAULT 0,
                    tx INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (day, profile_id)
                )
            """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS daily_app_traffic (
                    day TEXT NOT NULL,
                    app_key TEXT NOT NULL,
                    uid INTEGER NOT NULL DEFAULT -1,
                    package_name TEXT NOT NULL DEFAULT '',
                    proxy_rx INTEGER NOT NULL DEFAULT 0,
                    proxy_tx INTEGER NOT NULL DEFAULT 0,
                    direct_rx INTEGER NOT NULL DEFAULT 0,
                    direct_tx INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (day, app_key)
                )
            """.trimIndent()
            )
            // These day indexes serve the day >= ? and day < ? filters; daily_traffic needs none,
            // since day is its primary key.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_profile_day ON daily_profile_traffic(day)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_app_day ON daily_app_traffic(day)")
            createToolboxTables(db)
        }

        /**
         * Only adds tables: a version-1 database keeps its existing data and gains the three
         * toolbox tables. Because of IF NOT EXISTS, running it again creates nothing twice.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 2) {
                createToolboxTables(db)
            }
        }

        /**
         * Shared by onCreate and onUpgrade, so both paths produce the same host, rule and hourly
         * tables.
         */
        private fun createToolboxTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS daily_host_traffic (
                    day TEXT NOT NULL,
                    host TEXT NOT NULL,
                    proxy_rx INTEGER NOT NULL DEFAULT 0,
                    proxy_tx INTEGER NOT NULL DEFAULT 0,
                    direct_rx INTEGER NOT NULL DEFAULT 0,
                    direct_tx INTEGER NOT NULL DEFAULT 0,
                    hits INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (day, host)
                )
            """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS daily_rule_traffic (
                    day TEXT NOT NULL,
                    rule_name TEXT NOT NULL,
                    proxy_rx INTEGER NOT NULL DEFAULT 0,
                    proxy_tx INTEGER NOT NULL DEFAULT 0,
                    direct_rx INTEGER NOT NULL DEFAULT 0,
                    direct_tx INTEGER NOT NULL DEFAULT 0,
                    hits INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (day, rule_name)
                )
            """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS hourly_traffic (
                    day TEXT NOT NULL,
                    hour INTEGER NOT NULL,
                    proxy_rx INTEGER NOT NULL DEFAULT 0,
                    proxy_tx INTEGER NOT NULL DEFAULT 0,
                    direct_rx INTEGER NOT NULL DEFAULT 0,
                    direct_tx INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY (day, hour)
                )
            """.trimIndent()
            )
            // hourly_traffic gets no separate day index; its primary key starts with day, and
            // SQLite can use that key for the day filters.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_host_day ON daily_host_traffic(day)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_rule_day ON daily_rule_traffic(day)")
        }
    }
}
