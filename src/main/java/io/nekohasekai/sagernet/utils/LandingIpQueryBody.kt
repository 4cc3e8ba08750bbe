/*
 * Resolves the landing (egress) IP details of the connected VPN profile, reusing cached results,
 * applying a short backoff after failures and letting a newer query supersede an older one through
 * a shared generation counter. queryLandingIpBody tries a direct lookup first, then falls back to
 * an IP-pair lookup plus enrichment, sending a quick placeholder through onUpdate meanwhile. Every
 * candidate passes verifyIfUnexpectedCn before publishVerified writes it into LandingIpManager's
 * shared cache fields and notifies listeners. After each suspension the code rechecks isActive and
 * queryGeneration, and only the call still owning the current generation resets the querying
 * flags.
 */
package io.nekohasekai.sagernet.utils

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.ktx.USER_AGENT
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns info unchanged when no CN guard applies, otherwise a rechecked result, or null when the
 * recheck fails, times out or the query was superseded.
 */
private suspend fun CoroutineScope.verifyIfUnexpectedCn(
    firstName: String?,
    secondName: String?,
    gen: Long,
    ua: String,
    startTime: Long,
    info: LandingIpInfo,
): LandingIpInfo? {
    if (!IpRiskParser.shouldGuardUnexpectedCn(info.countryCode, firstName, secondName)) {
        return info
    }
    // Dropping pooled connections and pausing 250 ms keeps the rechecks off the connections that
    // produced the CN answer.
    LandingIpManager.evictConnectionPool()
    delay(250L)
    // Null here only signals supersession; callers recheck the generation themselves and return
    // superseded() instead of recording a failure.
    if (!isActive || LandingIpManager.queryGeneration.get() != gen) return null
    // The three rechecks are paired with offsets 0, 200 and 400 ms, and the race is capped at 2800
    // ms; a timeout gives null.
    val verified = withTimeoutOrNull(2800L) {
        LandingIpManager.raceFirstNonNull(
            listOf(
                0L to verifyRecheck1(ua, startTime, gen),
                200L to verifyRecheck2(ua, startTime, gen),
                400L to verifyRecheck3(ua, startTime, gen),
            )
        )
    }
    // A CN result is only accepted when it still reports the same egress IP
    return if (verified != null && (!verified.countryCode.equals("CN", ignoreCase = true) || verified.ip == info.ip)) {
        verified
    } else {
        null
    }
}

internal suspend fun CoroutineScope.queryLandingIpBody(
    isAutoRefresh: Boolean,
    forceRefresh: Boolean,
    requestProfileId: Long,
    onUpdate: ((LandingIpInfo) -> Unit)?,
): Result<LandingIpInfo> {

    fun <T> superseded(): Result<T> =
        Result.failure(IllegalStateException("Landing IP query superseded"))

    // A null result counts as a blocked anomaly and starts the auto-refresh backoff; a non-null
    // one clears the backoff, becomes the cache for requestProfileId and is pushed to onUpdate and
    // live listeners.
    fun CoroutineScope.publishVerified(verified: LandingIpInfo?): Result<LandingIpInfo> {
        if (verified == null) {
            LandingIpManager.lastFailureTimeMs = System.currentTimeMillis()
            return Result.failure(IllegalStateException("Unexpected CN egress anomaly blocked"))
        }
        LandingIpManager.lastFailureTimeMs = 0L
        LandingIpManager.currentCache = verified
        LandingIpManager.cachedProfileId = requestProfileId
        LandingIpManager.recordProfileCountry(requestProfileId, verified.countryCode)
        onUpdate?.invoke(verified)
        LandingIpManager.notifyLiveUpdateEgress(verified, requestProfileId)
        return Result.success(verified)
    }

    if (!DataStore.serviceState.connected) {
        return Result.failure(IllegalStateException("VPN not connected"))
    }

    val now = System.currentTimeMillis()
    // With a failure 5000 ms ago, 5000 lies in 0 until 8000 and auto-refresh is refused; a
    // negative gap from a clock change falls outside the range and proceeds.
    if (isAutoRefresh && LandingIpManager.lastFailureTimeMs > 0 &&
        now - LandingIpManager.lastFailureTimeMs in 0L until 8000L
    ) {
        return Result.failure(IllegalStateException("Landing IP auto-refresh in backoff"))
    }
    // A manual request always clears the backoff.
    if (!isAutoRefresh) {
        LandingIpManager.lastFailureTimeMs = 0L
    }

    // Bumping the generation and cancelling calls makes any in-flight query see itself superseded
    // before the cache is wiped.
    if (forceRefresh) {
        LandingIpManager.queryGeneration.incrementAndGet()
        LandingIpManager.cancelAllActiveCalls()
        LandingIpManager.evictConnectionPool()
        LandingIpManager.currentCache = null
        LandingIpManager.cachedProfileId = -1L
    } else {
        // A query for another profile is not rejected here; it proceeds and supersedes the running
        // one.
        LandingIpManager.getCachedInfo(requestProfileId)?.let { return Result.success(it) }
        if (LandingIpManager.isQuerying && LandingIpManager.activeQueryProfileId == requestProfileId) {
            return Result.failure(IllegalStateException("Landing IP query already in progress"))
        }
    }
    // gen identifies this query; every later check compares against it.
    val gen = LandingIpManager.queryGeneration.incrementAndGet()
    LandingIpManager.cancelAllActiveCalls()
    LandingIpManager.activeQueryProfileId = requestProfileId
    LandingIpManager.isQuerying = true

    val startTime = System.currentTimeMillis()
    val ua = USER_AGENT.ifBlank { "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36" }

    return try {
        val (currentProfileName, currentGroupName) = LandingIpManager.resolveProfileAndGroupNames(requestProfileId)

        // Yields null on timeout, which drops to the IP-pair fallback.
        val directInfo = withTimeoutOrNull(2600L) { directInfoLookup(ua, startTime, gen) }

        if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()

        if (directInfo != null) {
            val verified = verifyIfUnexpectedCn(currentProfileName, currentGroupName, gen, ua, startTime, directInfo)
            if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()
            if (verified != null) {
                // The detail cache is bounded by clearing it entirely once it holds more than 64
                // entries.
                if (LandingIpManager.ipDetailCache.size > 64) LandingIpManager.ipDetailCache.clear()
                LandingIpManager.ipDetailCache[verified.ip] = verified
            }
            return publishVerified(verified)
        }

        val ip2Result = withTimeoutOrNull(3000L) { ipPairLookup(ua, gen) }

        if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()

        val ip = ip2Result?.first ?: ""
        val countryCode = IpRiskParser.normalizeCountryCode(ip2Result?.second)

        // A blank IP also covers a timed-out pair lookup, and it starts the backoff.
        if (ip.isBlank()) {
            LandingIpManager.lastFailureTimeMs = System.currentTimeMillis()
            return Result.failure(Exception("无法连接或获取出口 IP"))
        }

        // Provide a fast initial result using data we already have (using cache if valid within 5 mins)
        val cachedFull = LandingIpManager.ipDetailCache[ip]
        // The fast copy is not written back, so the cached entry keeps its original timestamp and
        // still expires.
        if (cachedFull != null &&
            System.currentTimeMillis() - cachedFull.queryTimestamp < 300000L) {
            val elapsed = System.currentTimeMillis() - startTime
            val fast = cachedFull.copy(latencyMs = elapsed, queryTimestamp = System.currentTimeMillis())
            val verified = verifyIfUnexpectedCn(currentProfileName, currentGroupName, gen, ua, startTime, fast)
            if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()
            return publishVerified(verified)
        }

        // Placeholder with unknown location fields and a low risk score of 20, replaced by the
        // enriched or country-only result below.
        val baseInfo = LandingIpInfo(
            ip, "", "", "", "", "", "未知", "未知", "未知",
            System.currentTimeMillis() - startTime,
            ipType = "普通", isHosting = "机房", isProxy = "无",
            source = "ident.me",
            riskLevel = IpRiskLevel.LOW,
            riskScore = 20,
            ipUsageType = "机房",
            ipCategories = listOf("机房"),
        )

        // Immediately notify UI with basic info so user sees something fast
        onUpdate?.invoke(baseInfo)

        val enriched = withTimeoutOrNull(2800L) {
            verifiedInfoLookup(ip, countryCode, ua, startTime, gen)
        }
        if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()
        val finalInfo = if (enriched != null) {
            if (LandingIpManager.ipDetailCache.size > 64) LandingIpManager.ipDetailCache.clear()
            LandingIpManager.ipDetailCache[ip] = enriched
            enriched
        } else {
            // A blank country code leaves the country name empty.
            val initialCountry = if (countryCode.isNotBlank()) {
                LandingIpManager.localizeCountry(countryCode, countryCode)
            } else {
                ""
            }
            baseInfo.copy(
                country = initialCountry,
                countryCode = countryCode,
                countryFlag = LandingIpManager.countryCodeToFlagEmoji(countryCode),
                latencyMs = System.currentTimeMillis() - startTime,
            )
        }
        // The final result goes through the same CN guard as the other paths.
        val verifiedFinal = verifyIfUnexpectedCn(
            currentProfileName,
            currentGroupName,
            gen,
            ua,
            startTime,
            finalInfo,
        )
        if (!isActive || LandingIpManager.queryGeneration.get() != gen) return superseded()
        publishVerified(verifiedFinal)
    } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation propagates; other errors start the
        // backoff only while this query is current, so a superseded one cannot block its
        // successor.
        if (e is CancellationException) throw e
        if (LandingIpManager.queryGeneration.get() == gen) {
            LandingIpManager.lastFailureTimeMs = System.currentTimeMillis()
        }
        Result.failure(e)
    } finally {
        // Only the current owner resets the flags, since a newer query has already set its own.
        if (LandingIpManager.queryGeneration.get() == gen) {
            LandingIpManager.cancelAllActiveCalls()
            LandingIpManager.isQuerying = false
            LandingIpManager.activeQueryProfileId = -1L
        }
    }
}
