/*
 * Reads a strategy group or balancer state from the running box as JSON, adds profile names and
 * flags to it, and handles pinning of strategy members. resolveActiveStrategy and
 * resolveBalancerStrategyTag turn the instance config into an ActiveStrategyContext. Its
 * strategyTag addresses the box and its strategyKey addresses the DataStore pin. Pinning and
 * restoring both find a member's tag with findMemberTagInRawSnapshot before calling
 * pinGroupOutbound. A profile id is persisted only after the box accepts the pin, and
 * applyPersistedPin clears any stored pin it cannot restore. Every public entry returns an empty
 * string when no strategy or snapshot is available.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.bg.proto.BoxInstance
import io.nekohasekai.sagernet.bg.proto.ProxyInstance
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared helper for strategy group/balancer snapshot, strict-pin validation, enrichment, and pinning.
 */
object StrategySnapshotHelper {

    /**
     * Sentinel profile id for pinMemberAndSnapshotJson: it sends ":clear_learned" to the box
     * instead of pinning, and leaves the persisted pin untouched. Real profile ids must be
     * positive, so this negative value cannot collide with one.
     */
    const val ACTION_CLEAR_LEARNED = -2L

    /**
     * strategyKey is "group_<id>" or "balancer_<id>" and is the DataStore pin key. editProfileId
     * is set only for balancers and editGroupId only for groups; the other is 0.
     */
    data class ActiveStrategyContext(
        val strategyTag: String,
        val strategyKey: String,
        val kind: String,
        val strategyId: Long,
        val editProfileId: Long,
        val editGroupId: Long,
        val displayGroupName: String,
    )

    /**
     * Validate the persisted strict pin and restore it on the running box.
     * Works for both [ProxyInstance] and plain [BoxInstance] callers.
     * Clears pins that can no longer be restored.
     */
    fun applyPersistedPin(instance: BoxInstance) {
        val strategyKey: String
        val strategyTag: String
        /**
         * A ProxyInstance goes through resolveActiveStrategy; a plain BoxInstance falls back to
         * the raw config fields below.
         */
        val ctx = (instance as? ProxyInstance)?.resolveActiveStrategy()
        if (ctx != null) {
            strategyKey = ctx.strategyKey
            strategyTag = ctx.strategyTag
        } else {
            // An uninitialized instance has no config to read, so nothing can be restored.
            if (!instance.isInitialized) return
            val cfg = instance.config
            if (cfg.activeStrategyTag.isBlank()) return
            // Built as kind_id, so it matches the keys made by resolveActiveStrategy when the kind
            // is "group" or "balancer".
            strategyKey = "${cfg.activeStrategyKind}_${cfg.activeStrategyId}"
            strategyTag = cfg.activeStrategyTag
        }
        val persistedPinId = DataStore.getStrategyPinnedProfileId(strategyKey)
        /**
         * Zero or below means no pin was stored for this strategy.
         */
        if (persistedPinId <= 0L) return
        /**
         * A throwing snapshot call gives an empty string, for which findMemberTagInRawSnapshot
         * returns null, so the stored pin is then cleared.
         */
        val raw = runCatching { instance.box.getGroupSnapshotJSON(strategyTag) }.getOrNull().orEmpty()
        val memberTag = findMemberTagInRawSnapshot(raw, instance, persistedPinId)
        if (memberTag != null) {
            val ok = runCatching { instance.box.pinGroupOutbound(strategyTag, memberTag) }.getOrDefault(false)
            if (ok) {
                Logs.i("StrategySnapshotHelper: restored strict pin $persistedPinId -> $memberTag for $strategyKey")
                return
            }
        }
        /**
         * Reached when the profile is no longer a member or the box rejected or threw on the pin,
         * so later starts stop retrying a pin that cannot be restored.
         */
        DataStore.setStrategyPinnedProfileId(strategyKey, 0L)
        Logs.i("StrategySnapshotHelper: cleared stale pin $persistedPinId for $strategyKey")
    }

    /**
     * Enrich a raw group snapshot JSON with profile names, error text,
     * and active/pinned flags.
     * [instance] must be an already-initialized [BoxInstance] with [BoxInstance.config] populated.
     */
    internal fun enrichSnapshotJson(json: String, instance: BoxInstance, ctx: ActiveStrategyContext): String {
        // Unparseable input returns an empty string, which callers treat as "no snapshot".
        val root = runCatching { JSONObject(json) }.getOrElse { return "" }
        val members = root.optJSONArray("members") ?: JSONArray()
        val outboundTagMap = instance.config.outboundTagProfileMap
        val tagMap = instance.config.profileTagMap
        // Reverse map tag -> profileId from profileTagMap
        val tagProfileMap = tagMap.filter { it.key > 0L }.entries.associate { it.value to it.key }

        // Ids are gathered first so the database is queried once for all members.
        val profileIds = mutableSetOf<Long>()
        for (i in 0 until members.length()) {
            val obj = members.optJSONObject(i) ?: continue
            val tag = obj.optString("tag")
            // outboundTagProfileMap takes precedence over the reversed profileTagMap; an unknown
            // tag maps to 0.
            val profileId = outboundTagMap[tag] ?: tagProfileMap[tag] ?: 0L
            if (profileId > 0L) profileIds.add(profileId)
        }

        // A database failure yields an empty map, and member names then fall back to their raw
        // tags.
        val profilesById = if (profileIds.isNotEmpty()) {
            runCatching {
                SagerDatabase.proxyDao.getEntities(profileIds.toList()).associateBy { it.id }
            }.getOrNull() ?: emptyMap()
        } else emptyMap()

        val activeTag = root.optString("activeTag")
        val pinnedTag = root.optString("pinnedTag")

        val membersArr = JSONArray()
        var computedAvailableCount = 0
        var activeName = ""
        var pinnedName = ""
        var activeProfileId = 0L
        var pinnedProfileId = 0L
        var activeDelay = 0

        for (i in 0 until members.length()) {
            val obj = members.optJSONObject(i) ?: continue
            val tag = obj.optString("tag")
            val profileId = outboundTagMap[tag] ?: tagProfileMap[tag] ?: 0L
            val entity = profilesById[profileId]
            val name = entity?.displayName() ?: tag
            val delay = obj.optInt("delay", 0)
            val error = obj.optString("error", "")
            val lastCheckMs = obj.optLong("lastCheckMs", 0L)
            val role = obj.optString("role", "")
            // A member counts as active by matching activeTag or by carrying role "active". If
            // several match, the last one sets activeName, activeProfileId and activeDelay.
            val isActive = (activeTag.isNotBlank() && tag == activeTag) || role == "active"
            val isPinned = pinnedTag.isNotBlank() && tag == pinnedTag
            val checkCount = obj.optInt("checkCount", 0)
            val failCount = obj.optInt("failCount", 0)
            val suspectUntilMs = obj.optLong("suspectUntilMs", 0L)
            val suspectRemainingSec = obj.optInt("suspectRemainingSec", 0)
            val tier = obj.optInt("tier", 0)
            // Counted only when the member is healthy and measured. For example, role "suspect"
            // with delay 120 is not counted, and role "" with delay 0 is not counted either.
            if (role != "failed" && role != "suspect" && error.isBlank() && delay > 0) computedAvailableCount++
            if (isActive) {
                activeName = name
                activeProfileId = profileId
                // Reported as 0 when the active member has an error or no measured delay.
                activeDelay = if (error.isBlank() && delay > 0) delay else 0
            }
            if (isPinned) {
                pinnedName = name
                pinnedProfileId = profileId
            }
            membersArr.put(JSONObject().apply {
                put("tag", tag)
                put("profileId", profileId)
                put("name", name)
                put("delay", delay)
                put("error", error)
                put("lastCheckMs", lastCheckMs)
                put("active", isActive)
                put("pinned", isPinned)
                put("role", role)
                put("checkCount", checkCount)
                put("failCount", failCount)
                put("suspectUntilMs", suspectUntilMs)
                put("suspectRemainingSec", suspectRemainingSec)
                put("tier", tier)
            })
        }
        // Fallback: resolve active/pinned names directly from their tags when no member matched
        if (activeName.isBlank() && activeTag.isNotBlank()) {
            activeProfileId = outboundTagMap[activeTag] ?: tagProfileMap[activeTag] ?: 0L
            activeName = profilesById[activeProfileId]?.displayName() ?: activeTag
        }
        if (pinnedName.isBlank() && pinnedTag.isNotBlank()) {
            pinnedProfileId = outboundTagMap[pinnedTag] ?: tagProfileMap[pinnedTag] ?: 0L
            pinnedName = profilesById[pinnedProfileId]?.displayName() ?: pinnedTag
        }
        // A non-negative count from the box wins; -1 marks its absence. Example: no availableCount
        // and three members, two of them healthy, gives 2.
        val availableCount = root.optInt("availableCount", -1).takeIf { it >= 0 } ?: computedAvailableCount
        val totalCount = root.optInt("totalCount", -1).takeIf { it >= 0 } ?: membersArr.length()
        // "active" is always true here, because enrichment runs only after a strategy context was
        // resolved.
        return JSONObject().apply {
            put("active", true)
            put("strategyKey", ctx.strategyKey)
            put("strategyKind", ctx.kind)
            put("strategyId", ctx.strategyId)
            put("editProfileId", ctx.editProfileId)
            put("editGroupId", ctx.editGroupId)
            put("groupName", ctx.displayGroupName)
            // Falls back to the context tag when the box omits groupTag.
            put("groupTag", root.optString("groupTag", ctx.strategyTag))
            put("strategyType", root.optString("strategyType", ""))
            put("selectionMode", root.optString("selectionMode", ""))
            put("balanceEnabled", root.optBoolean("balanceEnabled", false))
            put("availableCount", availableCount)
            put("totalCount", totalCount)
            put("lastSwitchMs", root.optLong("lastSwitchMs", 0L))
            put("switchReason", root.optString("switchReason", ""))
            put("nextCheckSec", root.optInt("nextCheckSec", 0))
            put("learnedSiteCount", root.optInt("learnedSiteCount", 0))
            put("learnEnabled", root.optBoolean("learnEnabled", false))
            put("localOffline", root.optBoolean("localOffline", false))
            put("activeTag", activeTag)
            put("activeProfileId", activeProfileId)
            put("activeName", activeName)
            put("activeDelay", activeDelay)
            put("pinnedTag", pinnedTag)
            put("pinnedProfileId", pinnedProfileId)
            put("pinnedName", pinnedName)
            put("checking", root.optBoolean("checking", false))
            put("lastCheckMs", root.optLong("lastCheckMs", 0L))
            put("members", membersArr)
        }.toString()
    }

    /**
     * Two passes. The first returns the first member whose tag maps to profileId in
     * outboundTagProfileMap. The second takes profileTagMap's tag for the profile and accepts it
     * only if some member carries it. Returns null for a non-positive id, blank or unparseable
     * JSON, a missing members array, or no match.
     */
    internal fun findMemberTagInRawSnapshot(
        rawJson: String,
        instance: BoxInstance,
        profileId: Long,
    ): String? {
        if (profileId <= 0L || rawJson.isBlank()) return null
        val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
        val members = root.optJSONArray("members") ?: return null
        val outboundTagMap = instance.config.outboundTagProfileMap
        for (i in 0 until members.length()) {
            val obj = members.optJSONObject(i) ?: continue
            val tag = obj.optString("tag")
            if (tag.isBlank()) continue
            if (outboundTagMap[tag] == profileId) return tag
        }
        val tag = instance.config.profileTagMap[profileId]?.takeIf { it.isNotBlank() } ?: return null
        for (i in 0 until members.length()) {
            if (members.optJSONObject(i)?.optString("tag") == tag) return tag
        }
        return null
    }

    /**
     * Get or check the group/balancer snapshot from the running Go box.
     * [freshCheck] triggers a forced health check before returning.
     * Returns enriched JSON or empty string if no strategy is active.
     */
    fun getOrCheckSnapshotJson(instance: ProxyInstance, freshCheck: Boolean): String {
        // No active strategy means no snapshot to report.
        val ctx = instance.resolveActiveStrategy() ?: return ""
        val raw = runCatching {
            // freshCheck picks checkGroupOutboundsJSON over the plain snapshot read. An exception
            // in either call becomes an empty string.
            if (freshCheck) {
                instance.box.checkGroupOutboundsJSON(ctx.strategyTag)
            } else {
                instance.box.getGroupSnapshotJSON(ctx.strategyTag)
            }
        }.getOrNull().orEmpty()
        return if (raw.isBlank()) "" else enrichSnapshotJson(raw, instance, ctx)
    }

    /**
     * Pin (or clear) strategy member and return enriched snapshot JSON.
     * Updates DataStore pinned-profile mapping and triggers stats notification refresh.
     */
    fun pinMemberAndSnapshotJson(data: BaseService.Data, profileId: Long): String {
        // Without a running proxy there is nothing to pin.
        val instance = data.proxy ?: return ""
        val ctx = instance.resolveActiveStrategy() ?: return ""
        // Clearing learned state does not change DataStore; it only returns a fresh snapshot on
        // success.
        if (profileId == ACTION_CLEAR_LEARNED) {
            val ok = runCatching { instance.box.pinGroupOutbound(ctx.strategyTag, ":clear_learned") }
                .getOrDefault(false)
            if (!ok) return ""
            return getOrCheckSnapshotJson(instance, freshCheck = false)
        }
        // Zero and negative ids other than the sentinel clear the pin, by sending an empty tag and
        // then resetting the stored id to 0.
        if (profileId <= 0L) {
            val ok = runCatching { instance.box.pinGroupOutbound(ctx.strategyTag, "") }.getOrDefault(false)
            if (!ok) return ""
            DataStore.setStrategyPinnedProfileId(ctx.strategyKey, 0L)
        } else {
            val rawSnapshot = runCatching { instance.box.getGroupSnapshotJSON(ctx.strategyTag) }
                .getOrNull().orEmpty()
            // A profile that is not a member is never pinned. The current snapshot is returned
            // unchanged, or "" if it was blank, since enrichSnapshotJson cannot parse that.
            val memberTag = findMemberTagInRawSnapshot(rawSnapshot, instance, profileId)
                ?: return enrichSnapshotJson(rawSnapshot, instance, ctx)
            val ok = runCatching { instance.box.pinGroupOutbound(ctx.strategyTag, memberTag) }.getOrDefault(false)
            if (!ok) return if (rawSnapshot.isNotBlank()) enrichSnapshotJson(rawSnapshot, instance, ctx) else ""
            // Persisted only after the box accepted the pin, so applyPersistedPin restores only
            // pins that once worked.
            DataStore.setStrategyPinnedProfileId(ctx.strategyKey, profileId)
        }
        // The previous leaf is read before checkAndUpdate changes it, so the switch record can
        // name both old and new nodes.
        val oldLeafId = ActiveOutboundTracker.activeLeafProfileId
        val oldLeafName = ActiveOutboundTracker.activeLeafProfileName
        val updated = ActiveOutboundTracker.checkAndUpdate(data)
        if (updated) {
            val nodeName = ActiveOutboundTracker.getActiveLeafNodeDisplay(instance.profile)
                ?: instance.profile.displayName()
            // A known old leaf is logged as a switch. With no old leaf, a profile of the type
            // marked as balancer records its initial leaf instead, and any other profile is still
            // logged as a switch.
            if (oldLeafId > 0L) {
                LiveStatsRecorder.switched(nodeName, oldLeafName)
            } else if (instance.profile.type == 25) { // balancer profile
                LiveStatsRecorder.updateCurrentLeafOnInit(instance.profile.displayName(), nodeName)
            } else {
                LiveStatsRecorder.switched(nodeName, oldLeafName)
            }
            // Wake the traffic looper.
            instance.looper?.triggerWakeup()
        }
        // The title is rebuilt and stored in displayProfileName only when the leaf changed;
        // otherwise the notification is not refreshed.
        val newTitle = if (updated) {
            ActiveOutboundTracker.formatNotificationTitle(instance.profile)
                .also { instance.displayProfileName = it }
        } else {
            null
        }
        // Read before launching, so the coroutine broadcasts the id of the profile that was
        // pinned.
        val mainId = instance.profile.id
        // Runs asynchronously on the binder scope. A failed notification refresh is swallowed, so
        // the selector broadcast still goes out.
        data.binder.launch {
            runCatching { newTitle?.let { data.notification?.refresh(it) } }
            data.binder.broadcast { it.cbSelectorUpdate(mainId) }
        }
        // Read after pinning, so pinnedTag and the member flags show the new state.
        return getOrCheckSnapshotJson(instance, freshCheck = false)
    }

    /** Resolve the active strategy context from a running [ProxyInstance]. */
    fun ProxyInstance.resolveActiveStrategy(): ActiveStrategyContext? {
        // The config is readable only once the instance is initialized.
        if (!isInitialized) return null
        val cfg = config
        // A group strategy with a tag takes priority over balancer resolution.
        if (cfg.activeStrategyKind == "group" && cfg.activeStrategyTag.isNotBlank()) {
            val groupId = cfg.activeStrategyId
            val group = if (groupId > 0L) {
                runCatching { SagerDatabase.groupDao.getById(groupId) }.getOrNull()
            } else null
            val tag = cfg.activeStrategyTag.ifBlank { "proxy" }
            // The key uses activeStrategyId even when it is 0 and no group was looked up.
            val key = "group_$groupId"
            // Falls back to the strategy tag when the id is not positive or the group lookup fails
            // or finds nothing.
            val displayName = group?.displayName() ?: cfg.activeStrategyTag
            return ActiveStrategyContext(tag, key, "group", groupId, 0L, groupId, displayName)
        }

        val prof = profile
        // Returns null unless the profile type and config form a balancer context.
        val resolvedTag = resolveBalancerStrategyTag(
            prof.id,
            prof.type,
            cfg.activeStrategyKind,
            cfg.activeStrategyId,
            cfg.activeStrategyTag,
            cfg.balancerTagMap,
        ) ?: return null
        val (profileId, tag) = resolvedTag
        // A balancer profile shows its own name. Otherwise the resolved profile's name is used,
        // falling back to the running profile's name when the lookup fails or gives a blank name.
        val displayName = if (prof.type == 25) { // balancer profile
            prof.displayName()
        } else {
            runCatching { SagerDatabase.proxyDao.getById(profileId)?.displayName() }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: prof.displayName()
        }
        return ActiveStrategyContext(
            tag, "balancer_$profileId", "balancer", profileId,
            profileId, 0L, displayName,
        )
    }

    /**
     * Single source of truth for balancer strategy tag resolution.
     * Returns (profileId, tag) or null if the profile is not a balancer-mode context.
     */
    internal fun resolveBalancerStrategyTag(
        profileId: Long,
        profileType: Int,
        activeStrategyKind: String,
        activeStrategyId: Long,
        activeStrategyTag: String,
        tagMap: Map<Long, String>,
    ): Pair<Long, String>? = when (profileType) {
        // balancer profile
        25 -> {
            // A balancer profile resolves only its own positive id. activeStrategyTag is used only
            // when tagMap lacks a non-blank tag and this profile is the active strategy.
            if (profileId <= 0L) null
            else {
                var tag = tagMap[profileId]?.takeIf { it.isNotBlank() }
                if (tag == null && profileId == activeStrategyId && activeStrategyTag.isNotBlank()) {
                    tag = activeStrategyTag
                }
                if (tag.isNullOrBlank()) null else profileId to tag
            }
        }
        // group profile
        8 -> {
            // A group profile resolves only when the active strategy is a balancer with a positive
            // id. Example: kind "balancer", id 7, no tagMap entry for 7 and active tag "t" gives
            // (7, "t").
            if (activeStrategyKind != "balancer" || activeStrategyId <= 0L) null
            else {
                var tag = tagMap[activeStrategyId]?.takeIf { it.isNotBlank() }
                // Unlike the balancer case, the active tag is used here without comparing ids,
                // because activeStrategyId is already the key being resolved.
                if (tag == null && activeStrategyTag.isNotBlank()) {
                    tag = activeStrategyTag
                }
                if (tag.isNullOrBlank()) null else activeStrategyId to tag
            }
        }
        else -> null
    }
}
