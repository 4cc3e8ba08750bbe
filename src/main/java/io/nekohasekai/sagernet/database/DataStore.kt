/*
 * Settings and shared state. configurationStore holds the settings (the keys are the property
 * names, as on the settings screens); profileCacheStore holds what the editors and tools keep
 * between runs (the group being edited, histories). Both live in the app's database files. Int
 * settings read both numbers and the strings list preferences write. A few runtime flags are
 * plain fields and start over with the process.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.preference.PublicDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Each property here reads its store on every get and writes it on every set. The object keeps no
 * copy of the values, so a value written by another part of the app is seen on the next read.
 */
object DataStore {

    /**
     * Each database file is opened on the first use of its property, not when DataStore is first
     * touched.
     */
    val configurationStore by lazy { RoomPreferenceDataStore(PublicDatabase.open("configuration.db").keyValuePairDao()) }
    val profileCacheStore by lazy { RoomPreferenceDataStore(PublicDatabase.open("profile_cache.db").keyValuePairDao()) }

    /**
     * Only the long delegate can pick a store. cache = true sends the value to profileCacheStore,
     * which is where editingGroup, editingId and the two balancer editing ids live.
     */
    private fun store(cache: Boolean) = if (cache) profileCacheStore else configurationStore

    /**
     * The stored key is the property's name unless key is given. For example, bypass is stored
     * under "bypassMode". Booleans always go to configurationStore.
     */
    private fun boolean(default: Boolean, key: String? = null) = object : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = configurationStore.getBoolean(key ?: property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = configurationStore.putBoolean(key ?: property.name, value)
    }

    /**
     * Int settings take no key override, so each one is stored under its property name, e.g. mtu
     * under "mtu".
     */
    private fun int(default: Int) = object : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = configurationStore.getInt(property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) = configurationStore.putInt(property.name, value)
    }

    /**
     * cache and key combine: editingGroup is kept in profileCacheStore under "profileGroup", not
     * under its property name.
     */
    private fun long(default: Long, cache: Boolean = false, key: String? = null) = object : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = store(cache).getLong(key ?: property.name, default)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) = store(cache).putLong(key ?: property.name, value)
    }

    /**
     * The default is used only when getString gives null. A stored empty string comes back as "",
     * not as the default.
     */
    private fun string(default: String, key: String? = null) = object : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = configurationStore.getString(key ?: property.name) ?: default
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) = configurationStore.putString(key ?: property.name, value)
    }

    /**
     * A missing set reads as an empty set. The written value is copied into a new mutable set
     * first.
     */
    private fun stringSet() = object : ReadWriteProperty<Any, Set<String>> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = configurationStore.getStringSet(property.name) ?: emptySet()
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Set<String>) = configurationStore.putStringSet(property.name, value.toMutableSet())
    }

    // Runtime state

    var dirty = false
    /**
     * Read through liveServiceState only when no service in this process is running.
     */
    var serviceState = BaseService.State.Idle

    /** The running service in this process, set while it runs. */
    @Volatile
    var baseService: BaseService.Interface? = null

    /** The state of the running service itself, else the last state the screen saw. */
    val liveServiceState: BaseService.State
        get() = baseService?.data?.state ?: serviceState

    /** The VPN service while it runs, to protect sockets from its own tunnel. */
    val vpnService: android.net.VpnService?
        get() = baseService as? android.net.VpnService
    var isRunningTest = false

    // Selection

    var selectedProxy by long(0L, key = "profileId")
    /**
     * UrlTest compares a profile's id with this value to decide whether to test through the
     * running service instead of building an engine of its own.
     */
    var currentProfile by long(0L)
    var selectedGroup by long(0L)
    var activeBalancerId by long(0L)
    /**
     * Stored under "profileGroup" in profileCacheStore, so it is kept apart from the settings
     * file.
     */
    var editingGroup by long(0L, cache = true, key = "profileGroup")
    var editingId by long(0L, cache = true)
    var balancerFrontProxy by long(0L, cache = true)
    var balancerLandingProxy by long(0L, cache = true)

    /**
     * The selected group if it still exists, else the first group; with no group at all an
     * ungrouped one is created. The answer is remembered as selectedGroup.
     */
    fun currentGroupId(): Long {
        // Suppose selectedGroup is 5 and group 5 was deleted. The lookup fails, the first group
        // from allGroups(), say 2, is taken and written back, and the next call finds 2 directly.
        val selected = selectedGroup
        // A value of 0 or below skips the database lookup altogether.
        if (selected > 0L && SagerDatabase.groupDao.getById(selected) != null) return selected
        val groupId = SagerDatabase.groupDao.allGroups().firstOrNull()?.id
            ?: SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
        // Writing it back saves later calls the fallback query.
        selectedGroup = groupId
        return groupId
    }

    /**
     * The !! relies on currentGroupId having just confirmed the group exists or created it.
     */
    fun currentGroup() = SagerDatabase.groupDao.getById(currentGroupId())!!

    /**
     * Imports go to the current group, unless it is a subscription group (its next update would
     * replace them): then to the first basic group, created if there is none.
     */
    fun selectedGroupForImport(): Long {
        val current = currentGroup()
        // Any type other than BASIC falls through to the search below, not only subscription
        // groups.
        if (current.type == GroupType.BASIC) return current.id
        // The first BASIC group in allGroups() order wins. Without one, an ungrouped group is
        // created.
        return SagerDatabase.groupDao.allGroups().firstOrNull { it.type == GroupType.BASIC }?.id
            ?: SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
    }

    /**
     * One key per group, e.g. group 7 reads "groupDisabled_7". Groups that were never set read as
     * false.
     */
    fun isGroupDisabled(groupId: Long) = configurationStore.getBoolean("groupDisabled_$groupId", false)

    /**
     * Gives 0L when nothing is pinned for the key.
     */
    fun getStrategyPinnedProfileId(strategyKey: String) = configurationStore.getLong("strategyPinned_$strategyKey", 0L)

    fun setStrategyPinnedProfileId(strategyKey: String, profileId: Long) {
        // A profileId of 0 or below removes the key instead of storing it, so the next read gives
        // 0L again.
        if (profileId > 0L) configurationStore.putLong("strategyPinned_$strategyKey", profileId)
        else configurationStore.remove("strategyPinned_$strategyKey")
    }

    fun recordProfileTestTimestamp(profileId: Long) {
        // Wall-clock milliseconds, kept per profile in the cache store, so clearing it loses only
        // these times and not the settings.
        profileCacheStore.putLong("profileTestTime_$profileId", System.currentTimeMillis())
    }

    fun recordProfileSpeedTestTimestamp(profileId: Long) {
        profileCacheStore.putLong("profileSpeedTestTime_$profileId", System.currentTimeMillis())
    }

    var logLevel by int(0)

    // Core, routing and DNS

    var serviceMode by string("vpn")
    var smartMode by boolean(false)
    var globalMode by boolean(false)
    var smartRouteCountry by string("")
    var blockQuic by boolean(false)
    var trafficSniffing by int(1)
    var resolveDestination by boolean(false)
    var bypassLan by boolean(true)
    var bypassLanInCore by boolean(false)
    var strictRoute by boolean(true)
    var dualNetworkAcceleration by boolean(false)
    var concurrentDial by boolean(false)
    var enableDnsRouting by boolean(true)
    var enableFakeDns by boolean(false)
    var ipv6Mode by int(0)
    var tunImplementation by int(2)
    var mtu by int(9000)
    var rulesProvider by int(0)
    var rulesUpdateInterval by string("")
    var rulesLastUpdated by long(0L)
    var rulesGeoipUrl by string("")
    var rulesGeositeUrl by string("")
    var remoteDns by string("https://dns.google/dns-query")
    var directDns by string("local")
    var dnsHosts by string("")
    /**
     * These three keep snake_case keys instead of their property names. Renaming a property here
     * therefore does not move the stored value.
     */
    var domainStrategyForRemote by string("auto", key = "domain_strategy_for_remote")
    var domainStrategyForDirect by string("auto", key = "domain_strategy_for_direct")
    var domainStrategyForServer by string("auto", key = "domain_strategy_for_server")
    var connectionTestURL by string("http://cp.cloudflare.com/")
    /**
     * In milliseconds. UrlTest adds 2000 to it for its budget, so the default 3000 gives 5000 for
     * a profile that is not AmneziaWG.
     */
    var connectionTestTimeout by int(3000)
    var connectionTestConcurrent by int(5)
    var speedTestMode by string("auto")
    var speedTestTimeoutMs by string("15000")
    var simpleDownloadURL by string("")
    var networkChangeResetConnections by boolean(true)
    var wakeResetConnections by boolean(false)
    var globalAllowInsecure by boolean(false)
    var enableTLSFragment by boolean(false)
    var fragmentLength by string("100-200")
    var fragmentInterval by string("10-20")
    var subscriptionSendHwidHeaders by boolean(false)
    var subscriptionUpdateConnectionMode by int(0)
    var subscriptionUserAgent by string("")
    var smartAutoStop by boolean(false)
    var smartAutoStopNetworks by string("")

    // Per-app proxy

    var proxyApps by boolean(false)
    /**
     * Stored under "bypassMode".
     */
    var bypass by boolean(false, key = "bypassMode")
    var individual by string("")
    var routePackages by string("")

    // WebDAV backup

    var webdavServer by string("")
    var webdavUsername by string("")
    var webdavPassword by string("")
    var webdavPath by string("")

    // Inbound, LAN sharing, Clash API

    var mixedPort by int(2080)
    var mixedUsername by string("")
    var mixedPassword by string("")
    /**
     * True only when both are non-empty. A username with an empty password gives false.
     */
    val mixedInboundNeedsAuth get() = mixedUsername.isNotEmpty() && mixedPassword.isNotEmpty()
    var mixedInboundDisabled by boolean(false)
    var allowAccess by boolean(false)
    var enableClashAPI by boolean(false)
    var clashApiSecret by string("")
    var enableConnectionsMonitor by boolean(false)

    // Notification, Live Update, speed display

    var liveUpdateEnabled by boolean(false)
    var liveUpdateShowCapsule by boolean(true)
    var liveUpdatePreset by string("")
    var liveUpdateCollapsedFormat by string("")
    var liveUpdateTitleFormat by string("")
    var liveUpdateContentFormat by string("")
    var liveUpdateSubtextFormat by string("")
    var notificationActions by stringSet()
    var showGroupInNotification by boolean(false)
    /**
     * TrafficLooper reads this once in start(), so a change applies from the next start of the
     * loop.
     */
    var showDirectSpeed by boolean(true)
    /**
     * Read at the loop's start and again in stop(), where it decides whether the last counts are
     * saved.
     */
    var profileTrafficStatistics by boolean(true)
    /**
     * In milliseconds. TrafficLooper uses 1000 when this is 0 or negative.
     */
    var speedInterval by int(1000)
    var showLandingIp by boolean(true)
    var landingIpDetailRiskMode by boolean(false)

    // Appearance

    var selectedAppIcon: String?
        get() = configurationStore.getString("selectedAppIcon")
        set(value) = configurationStore.putString("selectedAppIcon", value)
    var appIconMode by int(0)
    var appIconResetVersion by int(0)
    var appTheme by int(0)
    var nightTheme by int(0)
    var motionEffectLevel by int(3)
    var hapticFeedback by boolean(true)
    var showBottomBar by boolean(true)
    var showSubscriptionInfoCard by boolean(true)
    var uiGlobalScale by int(100)
    var uiFontScale by int(100)
    var uiToolbarTitleScale by int(100)
    var uiToolbarIconScale by int(100)
    var uiTabBarScale by int(100)
    var uiDrawerScale by int(100)
    var uiProfileCardScale by int(100)
    var uiBottomBarScale by int(100)
    var uiIgnoreSystemFontScale by boolean(false)
    /**
     * Kept as one newline-joined string. Reading splits it into lines and drops blank ones, so an
     * entry containing a newline comes back as two entries, and a blank entry is lost.
     */
    var pinnedDiagnostics: List<String>
        get() = configurationStore.getString("pinnedDiagnostics").orEmpty().lines().filter { it.isNotBlank() }
        set(value) = configurationStore.putString("pinnedDiagnostics", value.joinToString("\n"))
    var strategyStatsSortByLatency by boolean(false)

    // Live graphs and traffic statistics (defaults as LiveGraphsFragment's fields: 2 min, markers
    // on, today, daily, sorted by total)

    var liveGraphHiddenRows by stringSet()
    var liveGraphHiddenDirs by int(0)
    var liveGraphRange by int(1)
    var liveGraphSmooth by boolean(true)
    var liveGraphMarkers by boolean(true)
    var trafficStatsPeriod by int(1)
    var trafficStatsDimension by int(0)
    var trafficStatsSortField by int(2)
    var trafficStatsSortDesc by boolean(true)
}
