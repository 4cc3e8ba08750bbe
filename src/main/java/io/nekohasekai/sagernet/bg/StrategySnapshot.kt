/*
 * Parses a JSON snapshot of a running strategy group into StrategyGroupSnapshot and
 * StrategyMemberSnapshot values, and turns those values into display text, member order and
 * colours. parse is the entry point: it rejects blank, malformed or inactive payloads and derives
 * the counts when they are missing. Raw error strings go through classifyError into an ErrorKind,
 * and formatReadableError maps each kind to a localized string. Timestamps go through
 * computeRelativeTime into a TimeBucket, which formatRelativeTime localizes. The object holds no
 * state, so its functions can be called in any order.
 */
package io.nekohasekai.sagernet.bg

import android.content.Context
import android.graphics.Color
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.getColour
import org.json.JSONObject

/**
 * 策略组快照的解析与展示辅助。
 */
object StrategySnapshot {
    /**
     * Result of computeRelativeTime; amount is the whole count of the bucket's unit and stays 0
     * for NEVER and JUST_NOW.
     */
    data class RelativeTime(
        val bucket: TimeBucket,
        val amount: Int = 0,
    )

    /**
     * formatRelativeTime has one branch per value with no else, so a new bucket also needs a
     * string mapping there.
     */
    enum class TimeBucket {
        NEVER,
        JUST_NOW,
        SECONDS,
        MINUTES,
        HOURS,
        DAYS,
    }

    /**
     * 自动探测失败时的错关键字分类；展示文案在 [formatReadableError] 中与枚举一一对应。
     * 新增枚举时须补全 `formatReadableError` 中的 `when` 分支（编译通过即表示枚举已全覆盖）。
     */
    enum class ErrorKind {
        /**
         * Returned only when the message is blank after trimming.
         */
        NONE,
        TIMEOUT,
        REFUSED,
        RESET,
        /**
         * TLS keywords are tested after the timeout, refused and reset ones, so a handshake that
         * times out is reported as TIMEOUT instead.
         */
        TLS,
        DNS,
        UNREACHABLE,
        EOF,
        PROBE_FAILED,
        /**
         * The only kind whose display shows the raw message, shortened.
         */
        UNKNOWN,
    }

    /** 策略面板成员行副标题语义，由 [resolveMemberSubtitleKind] 给出。 */
    enum class MemberSubtitleKind {
        CARRYING_TRAFFIC,
        STANDBY,
        /**
         * Takes precedence over every other kind in resolveMemberSubtitleKind, even when the
         * member also carries an error.
         */
        SUSPECT,
        FAILED,
        PARTIAL_FAILURES,
        /**
         * Returned when no role, error or failure-ratio rule matches.
         */
        NONE,
    }

    /** 成员列表展示顺序的轻量策略；**不会**写回策略组 [selectionMode]。 */
    enum class MemberDisplaySort {
        DEFAULT_ORDER,
        /**
         * Ignores pinned and active flags: members with a positive delay come first in ascending
         * order, then members without a delay, then unavailable members.
         */
        LATENCY_ASC,
    }

    const val CLEAR_LEARNED_TAG = ":clear_learned"

    /**
     * Buckets by whole elapsed seconds using integer division, so amounts are rounded down; for
     * example, 7199 s gives HOURS with amount 1. A timestamp in the future gives a negative
     * difference, which is clamped to 0 and reported as JUST_NOW.
     */
    fun computeRelativeTime(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): RelativeTime {
        if (timestampMs <= 0L) return RelativeTime(TimeBucket.NEVER)
        // Truncation drops sub-second parts: a gap of 9999 ms is 9 seconds and still counts as
        // JUST_NOW.
        val diffSeconds = ((nowMs - timestampMs) / 1000L).coerceAtLeast(0L)
        return when {
            diffSeconds < 10L -> RelativeTime(TimeBucket.JUST_NOW)
            diffSeconds < 60L -> RelativeTime(TimeBucket.SECONDS, diffSeconds.toInt())
            diffSeconds < 60L * 60L -> RelativeTime(TimeBucket.MINUTES, (diffSeconds / 60L).toInt())
            // 86399 s gives 23 hours; from 86400 s on, the amount is whole days.
            diffSeconds < 60L * 60L * 24L -> RelativeTime(TimeBucket.HOURS, (diffSeconds / 3600L).toInt())
            else -> RelativeTime(TimeBucket.DAYS, (diffSeconds / (3600L * 24L)).toInt())
        }
    }

    /**
     * Matches substrings in the trimmed, lower-cased message, and the first matching branch wins,
     * so branch order settles overlaps. For example, "tls handshake timeout" and "dns lookup timed
     * out" both come out as TIMEOUT, not TLS or DNS.
     */
    fun classifyError(error: String): ErrorKind {
        val lower = error.trim().lowercase()
        if (lower.isEmpty()) return ErrorKind.NONE
        return when {
            "timeout" in lower || "timed out" in lower || "deadline exceeded" in lower || "i/o timeout" in lower ->
                ErrorKind.TIMEOUT
            "connection refused" in lower || "econnrefused" in lower || "connectex: no connection could be made" in lower ->
                ErrorKind.REFUSED
            "connection reset" in lower || "broken pipe" in lower || "econnreset" in lower || "forcibly closed" in lower || "wsarecv" in lower ->
                ErrorKind.RESET
            "tls" in lower || "x509" in lower || "certificate" in lower || "handshake" in lower ->
                ErrorKind.TLS
            "no such host" in lower || "lookup " in lower || "name resolution" in lower || "servfail" in lower || "nxdomain" in lower || "dns" in lower ->
                ErrorKind.DNS
            "network is unreachable" in lower || "no route to host" in lower || "host is unreachable" in lower || "enetunreach" in lower || "ehostunreach" in lower ->
                ErrorKind.UNREACHABLE
            // Tested only after the connection, TLS, DNS and reachability keywords, so a message
            // such as "tls handshake: eof" is classified as TLS.
            lower == "eof" || lower.endsWith(": eof") || "unexpected eof" in lower || " eof" in lower || "closed network connection" in lower ->
                ErrorKind.EOF
            "probe failed" in lower || "get \"" in lower || "head \"" in lower || "dial " in lower || "bad status" in lower || "http " in lower || "status " in lower ->
                ErrorKind.PROBE_FAILED
            else -> ErrorKind.UNKNOWN
        }
    }

    fun formatReadableError(context: Context, error: String): String {
        // Trimming here and again inside classifyError means the UNKNOWN branch shows the message
        // without surrounding whitespace.
        val raw = error.trim()
        return when (classifyError(raw)) {
            // A blank message shows the generic unavailable text rather than an error description.
            ErrorKind.NONE -> context.getString(R.string.unavailable)
            ErrorKind.TIMEOUT -> context.getString(R.string.strategy_err_timeout)
            ErrorKind.REFUSED -> context.getString(R.string.strategy_err_connection_refused)
            ErrorKind.RESET -> context.getString(R.string.strategy_err_connection_reset)
            ErrorKind.TLS -> context.getString(R.string.strategy_err_tls)
            ErrorKind.DNS -> context.getString(R.string.strategy_err_dns)
            ErrorKind.UNREACHABLE -> context.getString(R.string.strategy_err_unreachable)
            ErrorKind.EOF -> context.getString(R.string.strategy_err_eof)
            ErrorKind.PROBE_FAILED -> context.getString(R.string.strategy_err_probe_failed)
            // Messages longer than 48 characters are cut to 45 characters plus three dots, so the
            // result never exceeds 48; a 60-character message becomes its first 45 characters
            // followed by "...".
            ErrorKind.UNKNOWN -> if (raw.length > 48) raw.take(45) + "..." else raw
        }
    }

    /**
     * Localizes the bucket from computeRelativeTime and passes amount as the format argument for
     * the counted buckets; nowMs can be supplied to get repeatable output.
     */
    fun formatRelativeTime(context: Context, timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val relative = computeRelativeTime(timestampMs, nowMs)
        return when (relative.bucket) {
            TimeBucket.NEVER -> context.getString(R.string.strategy_time_never)
            TimeBucket.JUST_NOW -> context.getString(R.string.strategy_time_just_now)
            TimeBucket.SECONDS -> context.getString(R.string.strategy_time_seconds_ago, relative.amount)
            TimeBucket.MINUTES -> context.getString(R.string.strategy_time_minutes_ago, relative.amount)
            TimeBucket.HOURS -> context.getString(R.string.strategy_time_hours_ago, relative.amount)
            TimeBucket.DAYS -> context.getString(R.string.strategy_time_days_ago, relative.amount)
        }
    }

    /**
     * There are two paths. A plain mode with no category maps to a mode-specific string.
     * Autoselect, or any non-empty category, maps the category to a selection label, with an
     * optional load-balance suffix. withBalance has no effect on the first path.
     */
    fun formatStrategyLabel(
        context: Context,
        strategy: String,
        category: String = "",
        withBalance: Boolean = false,
    ): String {
        val mode = strategy.trim()
        val cat = category.trim()
        // 无分类且非 autoselect 时按策略模式给出文案，不附加负载均衡后缀
        if (mode != "autoselect" && cat.isEmpty()) {
            // Both camelCase and snake_case spellings are accepted for multi-word modes.
            return when (mode) {
                "leastPing", "least_ping" -> context.getString(R.string.strategy_mode_least_ping)
                "leastLoad", "least_load" -> context.getString(R.string.strategy_mode_least_load)
                "consistentHash", "consistent_hash" -> context.getString(R.string.strategy_mode_consistent_hash)
                "random" -> context.getString(R.string.strategy_mode_random)
                "stable" -> context.getString(R.string.strategy_mode_stable)
                "roundRobin", "round_robin" -> context.getString(R.string.strategy_mode_round_robin)
                "failover" -> context.getString(R.string.strategy_mode_failover)
                else -> if (mode.isBlank()) {
                    // A blank mode with no category falls back to the latency label, the same as
                    // the category default below.
                    context.getString(R.string.balancer_selection_latency)
                } else {
                    // An unrecognised mode is returned verbatim, without translation.
                    mode
                }
            }
        }
        // Any category other than fallback and priority, including an empty one with autoselect,
        // gives the latency label.
        val label = when (cat) {
            "fallback" -> context.getString(R.string.balancer_selection_fallback)
            "priority" -> context.getString(R.string.balancer_selection_priority)
            else -> context.getString(R.string.balancer_selection_latency)
        }
        // For example, category "priority" with withBalance true gives the priority label, a
        // middle dot, and then the load-balance label.
        return if (withBalance) {
            "$label · ${context.getString(R.string.balancer_cat_load_balance)}"
        } else {
            label
        }
    }

    /**
     * 副标题已含「策略组」字样，或整段已被括号包住时，不再套一层策略组文案。
     */
    fun shouldWrapToolbarSubtitle(subtitle: String): Boolean {
        val s = subtitle.trim()
        // Blank input is never wrapped.
        if (s.isEmpty()) return false
        // Both the simplified and traditional spellings are checked.
        if ("策略组" in s || "策略組" in s) return false
        // Only a string that both starts and ends with ASCII parentheses counts; full-width
        // brackets are still wrapped.
        if (s.startsWith("(") && s.endsWith(")")) return false
        return true
    }

    /**
     * toolbar 副标题；空串返回 null，需要时用 `strategy_toolbar_subtitle_group` 包装。
     */
    fun formatToolbarSubtitle(context: Context, subtitle: String): String? {
        // Trimming happens before both the empty check and the wrap decision, so unwrapped output
        // is the trimmed text.
        val s = subtitle.trim()
        if (s.isEmpty()) return null
        return if (shouldWrapToolbarSubtitle(s)) {
            context.getString(R.string.strategy_toolbar_subtitle_group, s)
        } else {
            s
        }
    }

    /**
     * Returns null for null, blank or unparseable input, and for a payload whose active flag is
     * missing or false, so callers can treat null as no group. Every field is read with opt
     * defaults, so missing keys never throw; strings default to empty and numbers to 0.
     */
    fun parse(json: String?): StrategyGroupSnapshot? {
        if (json.isNullOrBlank()) return null
        // runCatching absorbs the JSONException that the constructor throws on malformed text.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (!obj.optBoolean("active", false)) return null
        val memberArray = obj.optJSONArray("members")
        // The capacity is only a hint: array entries that are not objects are skipped by continue,
        // so members can be shorter than the array.
        val members = buildList(memberArray?.length() ?: 0) {
            if (memberArray != null) {
                for (index in 0 until memberArray.length()) {
                    val memberObj = memberArray.optJSONObject(index) ?: continue
                    // Read once because it feeds both role and the active flag.
                    val role = memberObj.optString("role", "")
                    // A member counts as active when its active flag is true or its role is
                    // "active".
                    add(
                        StrategyMemberSnapshot(
                            tag = memberObj.optString("tag"),
                            profileId = memberObj.optLong("profileId", 0L),
                            name = memberObj.optString("name"),
                            delay = memberObj.optInt("delay", 0),
                            error = memberObj.optString("error", ""),
                            lastCheckMs = memberObj.optLong("lastCheckMs", 0L),
                            active = memberObj.optBoolean("active", false) || role == "active",
                            pinned = memberObj.optBoolean("pinned", false),
                            role = role,
                            checkCount = memberObj.optInt("checkCount", 0),
                            failCount = memberObj.optInt("failCount", 0),
                            suspectUntilMs = memberObj.optLong("suspectUntilMs", 0L),
                            suspectRemainingSec = memberObj.optInt("suspectRemainingSec", 0),
                            tier = memberObj.optInt("tier", 0),
                        ),
                    )
                }
            }
        }
        // 仅在 `availableCount`/`totalCount` 字段缺失时用 members 推导。
        val availableCount = obj.optInt("availableCount", -1).let { raw ->
            when {
                // A non-negative count from the payload always wins, even if it disagrees with
                // members. Otherwise the code counts members that are not isUnavailable and have a
                // positive delay; for example, delays 120, 0 and 300 give 2.
                raw >= 0 -> raw
                members.isEmpty() -> 0
                else -> members.count { !it.isUnavailable && it.delay > 0 }
            }
        }
        // A missing or negative totalCount falls back to the parsed member count, which excludes
        // skipped entries.
        val totalMemberCount = obj.optInt("totalCount", -1).let { raw ->
            if (raw >= 0) raw else members.size
        }
        // active is always true here because inactive payloads already returned null.
        return StrategyGroupSnapshot(
            active = true,
            strategyKey = obj.optString("strategyKey"),
            strategyKind = obj.optString("strategyKind"),
            strategyId = obj.optLong("strategyId", 0L),
            editProfileId = obj.optLong("editProfileId", 0L),
            editGroupId = obj.optLong("editGroupId", 0L),
            groupName = obj.optString("groupName"),
            groupTag = obj.optString("groupTag"),
            strategyType = obj.optString("strategyType"),
            activeTag = obj.optString("activeTag"),
            activeProfileId = obj.optLong("activeProfileId", 0L),
            activeName = obj.optString("activeName"),
            activeDelay = obj.optInt("activeDelay", 0),
            pinnedTag = obj.optString("pinnedTag"),
            pinnedProfileId = obj.optLong("pinnedProfileId", 0L),
            pinnedName = obj.optString("pinnedName"),
            checking = obj.optBoolean("checking", false),
            lastCheckMs = obj.optLong("lastCheckMs", 0L),
            members = members,
            selectionMode = obj.optString("selectionMode", ""),
            balanceEnabled = obj.optBoolean("balanceEnabled", false),
            availableCount = availableCount,
            totalCount = totalMemberCount,
            lastSwitchMs = obj.optLong("lastSwitchMs", 0L),
            switchReason = obj.optString("switchReason", ""),
            nextCheckSec = obj.optInt("nextCheckSec", 0),
            learnedSiteCount = obj.optInt("learnedSiteCount", 0),
            learnEnabled = obj.optBoolean("learnEnabled", false),
            localOffline = obj.optBoolean("localOffline", false),
        )
    }

    /**
     * Returns a list of zero or one element as is, and otherwise a sorted copy. sortedWith is
     * stable, so members that tie on every key keep their input order.
     */
    fun sortMembersForDisplay(
        members: List<StrategyMemberSnapshot>,
        mode: MemberDisplaySort = MemberDisplaySort.DEFAULT_ORDER,
        selectionMode: String = "",
    ): List<StrategyMemberSnapshot> {
        if (members.size <= 1) return members
        return when (mode) {
            // For example, delays 300, 0 and 120 with none unavailable sort as 120, 300, 0.
            MemberDisplaySort.LATENCY_ASC -> members.sortedWith(
                compareBy(
                    { status -> if (status.isUnavailable) 2 else if (status.delay > 0) 0 else 1 },
                    { status -> if (status.isUnavailable || status.delay <= 0) Int.MAX_VALUE else status.delay },
                ),
            )
            MemberDisplaySort.DEFAULT_ORDER -> {
                // 先按可用性与承载状态分档，档内再按延迟或 tier 排序
                val modeKey = selectionMode.trim().lowercase()
                // selectionMode is compared in lower case, so "leastPing" also matches.
                val isLatencyMode = modeKey == "latency" || modeKey == "leastping" || modeKey == "least_ping"
                // Tier ordering applies only when at least one member has a positive tier;
                // otherwise "priority" falls through to the plain grouping below.
                val hasAnyTier = members.any { it.tier > 0 }
                if (isLatencyMode) {
                    // Groups are pinned or active (0), members with a positive delay by ascending
                    // delay (1), members without a delay (2), and unavailable members (3). The
                    // second key is constant in groups 0, 2 and 3, so those keep their input
                    // order.
                    members.sortedWith(
                        compareBy(
                            { status ->
                                when {
                                    // Unavailability is checked first, so an unavailable pinned or
                                    // active member still sinks to the end.
                                    status.isUnavailable -> 3
                                    status.pinned || status.active || status.role == "active" -> 0
                                    status.delay <= 0 -> 2
                                    else -> 1
                                }
                            },
                            { status ->
                                if (status.isUnavailable || status.pinned || status.active || status.role == "active") Int.MAX_VALUE
                                else if (status.delay <= 0) Int.MAX_VALUE
                                else status.delay
                            },
                        ),
                    )
                } else if (modeKey == "priority" && hasAnyTier) {
                    // In the middle group, members sort by ascending tier with tier 0 last, then
                    // by delay with non-positive delays last. For example, tiers 2, 1 and 0 come
                    // out as 1, 2, 0 whatever their delays.
                    members.sortedWith(
                        compareBy(
                            { status ->
                                when {
                                    status.isUnavailable -> 2
                                    status.pinned || status.active || status.role == "active" -> 0
                                    else -> 1
                                }
                            },
                            { status ->
                                if (status.isUnavailable || status.pinned || status.active || status.role == "active") 0
                                else if (status.tier > 0) status.tier else Int.MAX_VALUE
                            },
                            { status ->
                                if (status.isUnavailable || status.pinned || status.active || status.role == "active") 0
                                else if (status.delay > 0) status.delay else Int.MAX_VALUE
                            },
                        ),
                    )
                } else {
                    // For any other mode there are only three groups (pinned or active, then the
                    // rest, then unavailable), and input order is kept inside each group.
                    members.sortedWith(
                        compareBy(
                            { status ->
                                when {
                                    status.isUnavailable -> 2
                                    status.pinned || status.active || status.role == "active" -> 0
                                    else -> 1
                                }
                            },
                        ),
                    )
                }
            }
        }
    }

    /**
     * 按角色、错误与探测统计给出成员副标题类别。
     */
    fun resolveMemberSubtitleKind(status: StrategyMemberSnapshot): MemberSubtitleKind {
        if (status.role == "suspect") return MemberSubtitleKind.SUSPECT
        // A non-blank error marks a member FAILED even when it is active, because this check runs
        // before the active one.
        if (status.role == "failed" || status.error.isNotBlank()) return MemberSubtitleKind.FAILED
        if (status.active || status.role == "active") return MemberSubtitleKind.CARRYING_TRAFFIC
        if (status.role == "standby") return MemberSubtitleKind.STANDBY
        // Reached only by members with no matching role, no error and not active.
        if (shouldShowPartialFailureWarning(status)) return MemberSubtitleKind.PARTIAL_FAILURES
        return MemberSubtitleKind.NONE
    }

    /**
     * 累计探测失败至少 2 次、且失败占探测的 30% 以上时提示该节点不够稳定。
     */
    fun shouldShowPartialFailureWarning(status: StrategyMemberSnapshot): Boolean {
        // An integer form of failCount/checkCount >= 0.3 that avoids floating point: 3 failures
        // out of 10 checks gives 30 >= 30 and warns, while 3 out of 11 gives 30 < 33 and does not.
        // The checkCount guard stops a warning when there are no checks, where 20 >= 0 would
        // otherwise pass.
        return status.failCount >= 2 &&
            status.checkCount > 0 &&
            status.failCount * 10 >= status.checkCount * 3
    }

    /**
     * Values below 300 use the green resource, values from 300 to 799 use a fixed parsed colour,
     * and values from 800 up use the red resource; zero and negative latencies fall into the first
     * band.
     */
    fun resolveLatencyColor(context: Context, latency: Int): Int {
        return when {
            latency < 300 -> getColour(context, R.color.material_green_500)
            latency < 800 -> Color.parseColor("#FFA000")
            else -> getColour(context, R.color.material_red_500)
        }
    }
}
