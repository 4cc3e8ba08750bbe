/*
 * Buffers traffic counters in memory and writes them in batches to TrafficStatsDb. Each record
 * call adds clamped, non-negative deltas to two sets of buffers: pending buffers, which are
 * written out and cleared, and session buffers, which only accumulate until onSessionStart or
 * clearSession. Host, rule and hourly counters exist only on the pending side. flushToDb takes a
 * snapshot of the pending buffers and clears them while holding the object lock, then writes to
 * the database without it. rollDayIfNeeded runs before every record and writes the previous day's
 * pending data when the formatted day changes, so each batch lands under the day it was collected.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.database.TrafficStatsDb
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

object TrafficStatsRecorder {
    /**
     * Throttle for unforced flushes: after a flush at t=0, a call at t=20_000 returns at once and
     * a call at t=30_000 goes ahead.
     */
    private const val FLUSH_INTERVAL_MS = 30_000L

    /**
     * Starts at 0, so the first unforced flush of the process always goes ahead; onSessionStart
     * sets it to the current time, so the first unforced flush of a session waits a full interval.
     */
    private var lastFlushMs = 0L

    /**
     * Day label for every pending map. Only rollDayIfNeeded changes it, so flushToDb writes under
     * the day the data was collected in.
     */
    private var pendingDay = TrafficStatsDb.formatDay()
    private var pendingDaily = TrafficStatsDb.DailyDelta()
    private val pendingProfiles = HashMap<Long, TrafficStatsDb.ProfileDelta>()
    private val pendingApps = HashMap<String, TrafficStatsDb.AppDelta>()
    private val pendingHosts = HashMap<String, TrafficStatsDb.HostDelta>()
    private val pendingRules = HashMap<String, TrafficStatsDb.RuleDelta>()
    private val pendingHours = HashMap<Int, TrafficStatsDb.HourlyDelta>()

    /**
     * Totals since onSessionStart or clearSession. flushToDb never clears these, so they can hold
     * more than the pending totals.
     */
    private var sessionSummary = TrafficStatsDb.DailyDelta()
    private val sessionProfiles = HashMap<Long, TrafficStatsDb.ProfileDelta>()
    private val sessionApps = HashMap<String, TrafficStatsDb.AppDelta>()
    private var sessionDay = TrafficStatsDb.formatDay()

    /**
     * Empty at start, so the first flush of the process always prunes; after that pruning runs at
     * most once for each new day label that gets flushed.
     */
    private var lastPruneDay = ""

    /**
     * Discards unflushed pending data without writing it and resets the session. pendingDay and
     * lastFlushMs keep their values.
     */
    @Synchronized
    fun clearSession() {
        pendingDaily = TrafficStatsDb.DailyDelta()
        pendingProfiles.clear()
        pendingApps.clear()
        pendingHosts.clear()
        pendingRules.clear()
        pendingHours.clear()
        sessionSummary = TrafficStatsDb.DailyDelta()
        sessionProfiles.clear()
        sessionApps.clear()
        sessionDay = TrafficStatsDb.formatDay()
    }

    /**
     * Not synchronized as a whole, so record calls only wait for the snapshot step and not for the
     * database writes. Pass force to skip the 30-second throttle.
     */
    fun flushToDb(force: Boolean = false) {
        var day: String
        var summary: TrafficStatsDb.DailyDelta
        var profiles: List<TrafficStatsDb.ProfileDelta>
        var apps: List<TrafficStatsDb.AppDelta>
        var hosts: List<TrafficStatsDb.HostDelta>
        var rules: List<TrafficStatsDb.RuleDelta>
        var hours: List<TrafficStatsDb.HourlyDelta>
        var shouldPrune = false

        synchronized(this) {
            val now = System.currentTimeMillis()
            // Because synchronized is inline, this return leaves flushToDb itself and writes
            // nothing.
            if (!force && now - lastFlushMs < FLUSH_INTERVAL_MS) return

            lastFlushMs = now

            // The pending objects are handed over and replaced with fresh ones. Later record calls
            // go into the new objects and cannot change the snapshot being written.
            day = pendingDay
            summary = pendingDaily
            profiles = pendingProfiles.values.toList()
            apps = pendingApps.values.toList()
            hosts = pendingHosts.values.toList()
            rules = pendingRules.values.toList()
            hours = pendingHours.values.toList()

            pendingDaily = TrafficStatsDb.DailyDelta()
            pendingProfiles.clear()
            pendingApps.clear()
            pendingHosts.clear()
            pendingRules.clear()
            pendingHours.clear()

            if (lastPruneDay != day) {
                lastPruneDay = day
                shouldPrune = true
            }
        }

        // Avoids an empty database batch. Traffic and toolbox data are written in separate calls,
        // so either one can happen without the other.
        if (!summary.isEmpty() || profiles.isNotEmpty() || apps.isNotEmpty()) {
            TrafficStatsDb.addBatch(
                day,
                summary,
                profiles,
                apps,
            )
        }

        if (hosts.isNotEmpty() || rules.isNotEmpty() || hours.isNotEmpty()) {
            TrafficStatsDb.addToolboxBatch(day, hosts, rules, hours)
        }

        if (shouldPrune) {
            // Retention is 90 days. This runs after the writes, outside the lock.
            TrafficStatsDb.pruneOlderThanDays(90)
        }
    }

    /**
     * Shows only data not yet written for pendingDay. It does not roll the day, so just after
     * midnight it can still carry yesterday's label until the next record call.
     */
    @Synchronized
    fun getPendingJson(): String {
        return buildStatsJson(
            day = pendingDay,
            summary = pendingDaily,
            profiles = pendingProfiles.values,
            apps = pendingApps.values,
        )
    }

    @Synchronized
    fun getPendingToolboxJson(): String {
        // The output keys are "hosts", "rules" and "hourly". Hosts and rules count hits in their
        // emptiness check, while hours check only bytes.
        val json = JSONObject()
        json.put("day", pendingDay)

        val hosts = JSONArray()
        pendingHosts.values.forEach { item ->
            if (item.proxyRx + item.proxyTx + item.directRx + item.directTx + item.hits <= 0L) return@forEach
            hosts.put(
                JSONObject().apply {
                    put("host", item.host)
                    put("proxyRx", item.proxyRx)
                    put("proxyTx", item.proxyTx)
                    put("directRx", item.directRx)
                    put("directTx", item.directTx)
                    put("hits", item.hits)
                },
            )
        }
        json.put("hosts", hosts)

        val rules = JSONArray()
        pendingRules.values.forEach { item ->
            if (item.proxyRx + item.proxyTx + item.directRx + item.directTx + item.hits <= 0L) return@forEach
            rules.put(
                JSONObject().apply {
                    put("rule", item.rule)
                    put("proxyRx", item.proxyRx)
                    put("proxyTx", item.proxyTx)
                    put("directRx", item.directRx)
                    put("directTx", item.directTx)
                    put("hits", item.hits)
                },
            )
        }
        json.put("rules", rules)

        val hours = JSONArray()
        pendingHours.values.forEach { item ->
            if (item.proxyRx + item.proxyTx + item.directRx + item.directTx <= 0L) return@forEach
            hours.put(
                JSONObject().apply {
                    put("hour", item.hour)
                    put("proxyRx", item.proxyRx)
                    put("proxyTx", item.proxyTx)
                    put("directRx", item.directRx)
                    put("directTx", item.directTx)
                },
            )
        }
        json.put("hourly", hours)

        return json.toString()
    }

    @Synchronized
    fun getSessionJson(): String {
        return buildStatsJson(
            day = sessionDay,
            summary = sessionSummary,
            profiles = sessionProfiles.values,
            apps = sessionApps.values,
        )
    }

    @Synchronized
    fun onSessionStart() {
        sessionSummary = TrafficStatsDb.DailyDelta()
        sessionProfiles.clear()
        sessionApps.clear()
        sessionDay = TrafficStatsDb.formatDay()
        lastFlushMs = System.currentTimeMillis()
    }

    @Synchronized
    fun recordAppDeltasJson(appDeltasJson: String?) {
        // Null or blank input is ignored before any day roll.
        if (appDeltasJson.isNullOrBlank()) return

        // Rolls first, so a batch arriving after midnight counts toward the new day and
        // yesterday's buffers are written before anything new is added.
        rollDayIfNeeded()

        // Malformed JSON is dropped silently. Entries that are not objects are skipped in the loop
        // below.
        val arr = runCatching { JSONArray(appDeltasJson) }.getOrNull() ?: return

        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val packageName = item.optString("packageName", "").trim()
            val uid = item.optInt("uid", -1)
            // The input names proxyDown and proxyUp map to rx and tx. A negative value counts as
            // 0, so proxyDown=-5 adds nothing.
            val proxyRx = item.optLong("proxyDown", 0L).coerceAtLeast(0L)
            val proxyTx = item.optLong("proxyUp", 0L).coerceAtLeast(0L)
            val directRx = item.optLong("directDown", 0L).coerceAtLeast(0L)
            val directTx = item.optLong("directUp", 0L).coerceAtLeast(0L)

            if (proxyRx == 0L && proxyTx == 0L && directRx == 0L && directTx == 0L) continue

            // Example: packageName "" and uid 10123 give the key "uid:10123", and uid -1 gives
            // "system". Entries with the same key merge, and the uid and packageName from the
            // first entry stay on the stored delta.
            val key = when {
                packageName.isNotEmpty() -> packageName
                uid >= 0 -> "uid:$uid"
                else -> "system"
            }

            val pending = pendingApps.getOrPut(key) { TrafficStatsDb.AppDelta(key, uid, packageName) }
            pending.proxyRx += proxyRx
            pending.proxyTx += proxyTx
            pending.directRx += directRx
            pending.directTx += directTx

            val session = sessionApps.getOrPut(key) { TrafficStatsDb.AppDelta(key, uid, packageName) }
            session.proxyRx += proxyRx
            session.proxyTx += proxyTx
            session.directRx += directRx
            session.directTx += directTx
        }
    }

    @Synchronized
    fun recordProfileDelta(
        profileId: Long,
        profileName: String,
        profileType: String,
        rxDelta: Long,
        txDelta: Long,
    ) {
        // Non-positive profile ids are never recorded.
        if (profileId <= 0L) return
        // Goes on if either value is positive. For example, rx=500 and tx=-3 record rx 500 and tx
        // 0 after clamping.
        if (rxDelta <= 0L && txDelta <= 0L) return

        rollDayIfNeeded()

        val rx = rxDelta.coerceAtLeast(0L)
        val tx = txDelta.coerceAtLeast(0L)

        val pending = pendingProfiles.getOrPut(profileId) {
            TrafficStatsDb.ProfileDelta(profileId, profileName, profileType)
        }
        // A blank name or type never overwrites a stored one. The most recent non-blank value
        // wins.
        if (profileName.isNotBlank()) {
            pending.profileName = profileName
        }
        if (profileType.isNotBlank()) {
            pending.profileType = profileType
        }
        pending.rx += rx
        pending.tx += tx

        val session = sessionProfiles.getOrPut(profileId) {
            TrafficStatsDb.ProfileDelta(profileId, profileName, profileType)
        }
        if (profileName.isNotBlank()) {
            session.profileName = profileName
        }
        if (profileType.isNotBlank()) {
            session.profileType = profileType
        }
        session.rx += rx
        session.tx += tx
    }

    /**
     * Adds host, rule and hourly counters to the pending maps only. These have no session totals.
     */
    @Synchronized
    fun recordToolboxDeltasJson(toolboxDeltasJson: String?) {
        if (toolboxDeltasJson.isNullOrBlank()) return

        rollDayIfNeeded()

        // An unparsable payload is ignored. A missing "hosts", "rules" or "hourly" array is simply
        // skipped.
        val payload = runCatching { JSONObject(toolboxDeltasJson) }.getOrNull() ?: return

        val hosts = payload.optJSONArray("hosts")
        if (hosts != null) {
            for (i in 0 until hosts.length()) {
                val item = hosts.optJSONObject(i) ?: continue
                val host = item.optString("host", "").trim()
                if (host.isEmpty()) continue

                val proxyRx = item.optLong("proxyRx", 0L).coerceAtLeast(0L)
                val proxyTx = item.optLong("proxyTx", 0L).coerceAtLeast(0L)
                val directRx = item.optLong("directRx", 0L).coerceAtLeast(0L)
                val directTx = item.optLong("directTx", 0L).coerceAtLeast(0L)
                val hits = item.optLong("hits", 0L).coerceAtLeast(0L)
                // Hits alone are enough to keep an entry, so a host with zero bytes and hits=1 is
                // still counted.
                if (proxyRx == 0L && proxyTx == 0L && directRx == 0L && directTx == 0L && hits == 0L) continue

                val pending = pendingHosts.getOrPut(host) { TrafficStatsDb.HostDelta(host) }
                pending.proxyRx += proxyRx
                pending.proxyTx += proxyTx
                pending.directRx += directRx
                pending.directTx += directTx
                pending.hits += hits
            }
        }

        val rules = payload.optJSONArray("rules")
        if (rules != null) {
            for (i in 0 until rules.length()) {
                val item = rules.optJSONObject(i) ?: continue
                val rule = item.optString("rule", "").trim()
                if (rule.isEmpty()) continue

                val proxyRx = item.optLong("proxyRx", 0L).coerceAtLeast(0L)
                val proxyTx = item.optLong("proxyTx", 0L).coerceAtLeast(0L)
                val directRx = item.optLong("directRx", 0L).coerceAtLeast(0L)
                val directTx = item.optLong("directTx", 0L).coerceAtLeast(0L)
                val hits = item.optLong("hits", 0L).coerceAtLeast(0L)
                if (proxyRx == 0L && proxyTx == 0L && directRx == 0L && directTx == 0L && hits == 0L) continue

                // Rules are keyed by their trimmed text, so repeated entries for the same rule add
                // together.
                val pending = pendingRules.getOrPut(rule) { TrafficStatsDb.RuleDelta(rule) }
                pending.proxyRx += proxyRx
                pending.proxyTx += proxyTx
                pending.directRx += directRx
                pending.directTx += directTx
                pending.hits += hits
            }
        }

        // All hourly entries are summed into the bucket of the current hour.
        val hourIndex = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).coerceIn(0, 23)
        // Any hour field in the entries is ignored. For example, two entries with proxyRx 100 and
        // 50 received at 14:20 both go into bucket 14, which gains 150.
        val hourly = payload.optJSONArray("hourly")
        if (hourly != null) {
            var proxyRxSum = 0L
            var proxyTxSum = 0L
            var directRxSum = 0L
            var directTxSum = 0L

            for (i in 0 until hourly.length()) {
                val item = hourly.optJSONObject(i) ?: continue
                proxyRxSum += item.optLong("proxyRx", 0L).coerceAtLeast(0L)
                proxyTxSum += item.optLong("proxyTx", 0L).coerceAtLeast(0L)
                directRxSum += item.optLong("directRx", 0L).coerceAtLeast(0L)
                directTxSum += item.optLong("directTx", 0L).coerceAtLeast(0L)
            }

            // A bucket is created only when some sum is positive, so an all-zero "hourly" array
            // adds no empty hour.
            if (proxyRxSum > 0L || proxyTxSum > 0L || directRxSum > 0L || directTxSum > 0L) {
                val pendingHour = pendingHours.getOrPut(hourIndex) { TrafficStatsDb.HourlyDelta(hourIndex) }
                pendingHour.proxyRx += proxyRxSum
                pendingHour.proxyTx += proxyTxSum
                pendingHour.directRx += directRxSum
                pendingHour.directTx += directTxSum
            }
        }
    }

    /**
     * Feeds the daily summary on both the pending and session sides. This is the only method that
     * changes pendingDaily and sessionSummary.
     */
    @Synchronized
    fun recordTrafficDelta(proxyRx: Long, proxyTx: Long, directRx: Long, directTx: Long) {
        // Returns before the day roll when no value is positive. Negative parts of a mixed call
        // are then clamped to 0.
        if (proxyRx <= 0L && proxyTx <= 0L && directRx <= 0L && directTx <= 0L) return

        rollDayIfNeeded()

        val proxyRxSafe = proxyRx.coerceAtLeast(0L)
        val proxyTxSafe = proxyTx.coerceAtLeast(0L)
        val directRxSafe = directRx.coerceAtLeast(0L)
        val directTxSafe = directTx.coerceAtLeast(0L)

        pendingDaily.proxyRx += proxyRxSafe
        pendingDaily.proxyTx += proxyTxSafe
        pendingDaily.directRx += directRxSafe
        pendingDaily.directTx += directTxSafe

        sessionSummary.proxyRx += proxyRxSafe
        sessionSummary.proxyTx += proxyTxSafe
        sessionSummary.directRx += directRxSafe
        sessionSummary.directTx += directTxSafe
    }

    /**
     * Drops unflushed and session counters for one profile. Rows already in the database are not
     * touched here.
     */
    @Synchronized
    fun removeProfile(profileId: Long) {
        if (profileId <= 0L) return
        pendingProfiles.remove(profileId)
        sessionProfiles.remove(profileId)
    }

    /**
     * Only record methods call this, and they do so while holding the lock, so these database
     * writes run with the lock held. It does not touch lastFlushMs or lastPruneDay, so pruning
     * waits for the next flushToDb.
     */
    private fun rollDayIfNeeded() {
        val currentDay = TrafficStatsDb.formatDay()
        if (currentDay == pendingDay) return

        val oldDay = pendingDay
        val oldDaily = pendingDaily
        val oldProfiles = pendingProfiles.values.toList()
        val oldApps = pendingApps.values.toList()
        val oldHosts = pendingHosts.values.toList()
        val oldRules = pendingRules.values.toList()
        val oldHours = pendingHours.values.toList()

        // The maps are cleared before the old snapshot is written. The copied lists keep the old
        // delta objects, and nothing mutates them after this point.
        pendingDay = currentDay
        pendingDaily = TrafficStatsDb.DailyDelta()
        pendingProfiles.clear()
        pendingApps.clear()
        pendingHosts.clear()
        pendingRules.clear()
        pendingHours.clear()

        // The session is relabelled with the new day as well.
        sessionDay = currentDay

        if (!oldDaily.isEmpty() || oldProfiles.isNotEmpty() || oldApps.isNotEmpty()) {
            TrafficStatsDb.addBatch(
                oldDay,
                oldDaily,
                oldProfiles,
                oldApps,
            )
        }

        if (oldHosts.isNotEmpty() || oldRules.isNotEmpty() || oldHours.isNotEmpty()) {
            TrafficStatsDb.addToolboxBatch(oldDay, oldHosts, oldRules, oldHours)
        }
    }

    /**
     * Shared by the pending and session views. The summary is always included even when zero,
     * while profiles with rx+tx of 0 and apps with zero total bytes are left out.
     */
    private fun buildStatsJson(
        day: String,
        summary: TrafficStatsDb.DailyDelta,
        profiles: Collection<TrafficStatsDb.ProfileDelta>,
        apps: Collection<TrafficStatsDb.AppDelta>,
    ): String {
        val obj = JSONObject()
        obj.put("day", day)

        obj.put(
            "summary",
            JSONObject().apply {
                put("proxyRx", summary.proxyRx)
                put("proxyTx", summary.proxyTx)
                put("directRx", summary.directRx)
                put("directTx", summary.directTx)
            },
        )

        val profilesArr = JSONArray()
        profiles.forEach { item ->
            if (item.rx + item.tx <= 0L) return@forEach
            profilesArr.put(
                JSONObject().apply {
                    put("profileId", item.profileId)
                    put("profileName", item.profileName)
                    put("profileType", item.profileType)
                    put("rx", item.rx)
                    put("tx", item.tx)
                },
            )
        }
        obj.put("profiles", profilesArr)

        val appsArr = JSONArray()
        apps.forEach { item ->
            if (item.proxyRx + item.proxyTx + item.directRx + item.directTx <= 0L) return@forEach
            appsArr.put(
                JSONObject().apply {
                    put("appKey", item.appKey)
                    put("uid", item.uid)
                    put("packageName", item.packageName)
                    put("proxyRx", item.proxyRx)
                    put("proxyTx", item.proxyTx)
                    put("directRx", item.directRx)
                    put("directTx", item.directTx)
                },
            )
        }
        obj.put("apps", appsArr)

        return obj.toString()
    }
}
