/*
 * Sorts Android apps into routing categories and decides which ones to proxy or bypass.
 * extractSignals reads a PackageInfo into an AppSignals snapshot: permissions, provider
 * authorities and names, meta-data keys, installer and the system flag. classify checks exact-name
 * sets, name prefixes, Telegram tests and SDK fingerprints in a fixed order and returns the first
 * category that matches. shouldSelectForBypass and shouldSelectForProxy turn that category into a
 * yes or no under their option flags. collectMatchingUids runs such a predicate over every
 * installed package and gathers the uids, passing along the bundled foreign list that
 * loadBundledForeignPackages reads from assets and caches.
 */
package io.nekohasekai.sagernet.route

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Android app classification by package / OEM / manifest SDK fingerprint.
 * Does NOT modify routing rules — callers decide proxy vs bypass per category.
 */
object AppClassifier {

    /**
     * This name is also in GOOGLE_CORE_SYSTEM_PACKAGES, so the Play Store itself classifies as
     * GOOGLE_CORE_SYSTEM. classify compares installerPackage with it only for the Play heuristic.
     */
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * These are the results of classify. Bypass selection takes DOMESTIC_APP, CHINESE_OEM_SYSTEM
     * and DOMESTIC_BROWSER, and proxy selection takes FOREIGN_EXCLUSIVE, INTERNATIONAL_BROWSER,
     * GOOGLE_CORE_SYSTEM and PLAY_HEURISTIC_FOREIGN. Neither selector picks SELF_OR_EXCLUDED,
     * CORE_ANDROID_SYSTEM or UNKNOWN.
     */
    enum class AppCategory {
        SELF_OR_EXCLUDED,
        GOOGLE_CORE_SYSTEM,
        FOREIGN_EXCLUSIVE,
        INTERNATIONAL_BROWSER,
        DOMESTIC_BROWSER,
        DOMESTIC_APP,
        CHINESE_OEM_SYSTEM,
        CORE_ANDROID_SYSTEM,
        PLAY_HEURISTIC_FOREIGN,
        UNKNOWN,
    }

    /**
     * Holds the manifest and install facts that classify reads. Every field except packageName
     * defaults to empty, false or null, so a name alone is enough to build one. uid is carried
     * along, but classify never reads it.
     */
    data class AppSignals(
        val packageName: String,
        val uid: Int = 0,
        val isSystemApp: Boolean = false,
        val permissions: Set<String> = emptySet(),
        val providerAuthorities: Set<String> = emptySet(),
        val providerNames: Set<String> = emptySet(),
        val metaDataKeys: Set<String> = emptySet(),
        val installerPackage: String? = null,
    )

    /**
     * Flags for shouldSelectForBypass, one per bypass category. Domestic browsers are left out
     * unless a caller asks for them.
     */
    data class BypassAutoSelectOptions(
        val includeDomesticApps: Boolean = true,
        val includeChineseOemSystemApps: Boolean = true,
        val includeDomesticBrowsers: Boolean = false,
    )

    /**
     * Flags for shouldSelectForProxy. FOREIGN_EXCLUSIVE needs no flag because it is always
     * proxied, and the Play Store guess is off by default.
     */
    data class ProxyAutoSelectOptions(
        val includeInternationalBrowsers: Boolean = true,
        val includeGoogleCoreServices: Boolean = true,
        val includePlayStoreHeuristic: Boolean = false,
    )

    /**
     * classify checks this set second, right after the own package, so these names never reach the
     * browser, foreign or domestic tests.
     */
    private val GOOGLE_CORE_SYSTEM_PACKAGES = setOf(
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.gsf.login",
        "com.google.android.gms.setup",
        "com.google.android.googlequicksearchbox",
        "com.google.android.partnersetup",
        "com.google.android.syncadapters.calendar",
        "com.google.android.syncadapters.contacts",
        "com.google.android.backuptransport",
        "com.google.android.play.games",
        "com.mgoogle.android.gms",
        "app.revanced.android.gms",
    )

    /**
     * Exact names classed as CORE_ANDROID_SYSTEM. Neither selector picks that category, so these
     * apps stay out of the automatic proxy and bypass lists.
     */
    private val CORE_ANDROID_SYSTEM_PACKAGES = setOf(
        "android",
        "com.android.systemui",
        "com.android.settings",
        "com.android.providers.telephony",
        "com.android.providers.downloads",
        "com.android.providers.downloads.ui",
        "com.xiaomi.providers.downloads",
        "com.android.providers.media",
        "com.android.providers.media.module",
        "com.android.networkstack",
        "com.google.android.networkstack",
        "com.android.externalstorage",
        "com.android.shell",
        "com.android.phone",
        "com.android.nfc",
        "com.android.bluetooth",
        "com.android.mms",
        "com.android.server.telecom",
        "com.android.cellbroadcastreceiver",
        "com.android.se",
        "com.android.localtransport",
        "com.google.android.inputmethod.latin",
        "com.google.android.inputmethod.pinyin",
    )

    /**
     * Matched only after the domestic and OEM checks and reported as CHINESE_OEM_SYSTEM, so it
     * joins the bypass selection when includeChineseOemSystemApps is set.
     */
    private val LOCAL_BYPASS_SYSTEM_PACKAGES = setOf(
        "com.android.captiveportallogin",
    )

    /**
     * Exact names, checked before the domestic browser set, so a name in both sets resolves to
     * INTERNATIONAL_BROWSER.
     */
    private val INTERNATIONAL_BROWSER_PACKAGES = setOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "org.chromium.chrome",
        "",
        "com.microsoft.emmx.canary",
        "com.microsoft.emmx.beta",
        "com.microsoft.emmx.dev",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.fenix",
        "org.mozilla.fenix.nightly",
        "org.mozilla.fennec_aurora",
        "org.mozilla.focus",
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.touch",
        "",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.duckduckgo.mobile.android",
        "com.kiwibrowser.browser",
        "com.yandex.browser",
        "com.yandex.browser.beta",
        "com.yandex.browser.alpha",
        "org.torproject.torbrowser",
        "org.torproject.torbrowser_alpha",
        "app.vanadium.browser",
        "com.sec.android.app.sbrowser",
        "com.sec.android.app.sbrowser.beta",
        "mark.via.gp",
        "org.cromite.cromite",
        "us.spotco.fennec_dos",
        "com.alohamobile.browser",
    )

    /**
     * Matched with startsWith after the exact browser set, which catches release channels not
     * listed by name; for example "org.mozilla.fenix.debug" starts with "org.mozilla.".
     */
    private val INTERNATIONAL_BROWSER_PREFIXES = listOf(
        "",
        "com.chrome.",
        "org.chromium.",
        "org.mozilla.",
        "com.brave.browser",
        "com.vivaldi.browser",
        "com.opera.",
        "com.yandex.browser",
        "org.torproject.torbrowser",
        "app.vanadium.",
        "com.sec.android.app.sbrowser",
        "org.cromite.",
        "com.kiwibrowser.",
    )

    /**
     * Exact names only, consulted after both international browser checks.
     */
    private val DOMESTIC_BROWSER_PACKAGES = setOf(
        "",
        "com.UCMobile.intl",
        "",
        "com.quark.browser",
        "com.baidu.searchbox",
        "com.baidu.searchbox.lite",
        "com.mi.globalbrowser",
        "com.android.browser",
        "com.heytap.browser",
        "com.coloros.browser",
        "com.vivo.browser",
        "",
        "com.hihonor.browser",
        "mark.via",
        "",
        "sogou.mobile.explorer",
        "",
        "com.xbrowser.play",
        "com.mmbox.xbrowser",
    )

    /**
     * The union of SmartRouteRules.CORE_FOREIGN_PACKAGES and the names listed here. A hit returns
     * FOREIGN_EXCLUSIVE, which shouldSelectForProxy always accepts.
     */
    private val FOREIGN_EXCLUSIVE_PACKAGES = SmartRouteRules.CORE_FOREIGN_PACKAGES + setOf(
        "com.openai.chatgpt",
        "com.anthropic.claude",
        "com.google.android.apps.bard",
        "com.facebook.aura",
        "com.app.museai",
        "com.museai.aiart.genai",
        "ai.perplexity.app.android",
        "",
        "com.microsoft.copilot",
        "",
        "ai.character.app",
        "com.github.android",
        "io.notion.app",
        "com.deepl.mobiletranslator",
        "com.midjourney.android",
        "com.manus.im.app",
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.messenger.beta",
        "org.telegram.plus",
        "org.telegram.multi",
        "org.thunderdog.challegram",
        "tw.nekomimi.nekogram",
        "nekox.messenger",
        "uz.unnarsx.cherrygram",
        "com.radolyn.ayugram",
        "xyz.nextalone.nagram",
        "xyz.nextalone.nnngram",
        "nu.gpu.nagram",
        "nu.gpu.nagramx",
        "nu.gpu.nagramxturbo",
        "com.exteragram.messenger",
        "com.exteraless.messenger",
        "org.forkgram.messenger",
        "it.octogram.android",
        "top.nkbe.niagram",
        "",
        "org.vidogram.messenger",
        "org.aka.messenger",
        "com.nicegram.android",
        "app.nicegram",
        "com.turrit.messenger",
        "com.disney.disneyplus",
        "com.amazon.avod.thirdpartyclient",
        "",
        "com.coinbase.android",
        "com.bybit.app",
        "com.kraken.trade",
        "com.bitget.exchange",
        "",
        "io.metamask",
        "com.wallet.crypto.trustapp",
        "",
        "com.slack",
        "com.medium.reader",
        "org.wikipedia",
        "com.dropbox.android",
        "mega.privacy.android.app",
        "ch.protonmail.android",
        "me.proton.android.drive",
        "com.aurora.store",
        "org.fdroid.fdroid",
        "com.apkpure.aegon",
        "com.termux",
        "com.duolingo",
        "com.patreon.android",
        "",
        "com.perol.asdpl.pixivez",
        "com.taptap.global",
        "com.tradingview.tradingviewapp",
        "com.authy.authy",
        "",
        "com.bitwarden.authenticator",
        "com.onepassword.android",
        "com.readdle.spark",
        "org.schabi.newpipe",
        "",
        "com.metrolist.music",
        "im.vector.app",
        "chat.simplex.app",
        "network.loki.messenger",
        "org.joinmastodon.android",
        "xyz.blueskyweb.app",
    )

    /**
     * startsWith patterns for foreign apps. Some lack a trailing dot, so "com.whatsapp" also
     * matches "com.whatsapp.w4b", and "com.discord" matches any name that begins with it.
     */
    private val FOREIGN_PACKAGE_PREFIXES = listOf(
        "com.google.android.apps.",
        "org.telegram.",
        "xyz.nextalone.",
        "nu.gpu.nagram",
        "com.exteragram.",
        "com.exteraless.",
        "com.radolyn.ayugram",
        "uz.unnarsx.cherrygram",
        "tw.nekomimi.nekogram",
        "org.forkgram.",
        "it.octogram.",
        "com.openai.",
        "com.anthropic.",
        "ai.perplexity.",
        "ai.character.",
        "com.museai.",
        "com.facebook.",
        "com.instagram.",
        "com.twitter.",
        "com.whatsapp",
        "com.netflix.",
        "com.spotify.",
        "com.valvesoftware.",
        "com.supercell.",
        "app.revanced.",
        "",
        "ch.proton",
        "me.proton",
        "com.binance.",
        "com.coinbase.",
        "com.bybit.",
        "com.okinc.",
        "com.discord",
    )

    /**
     * hasTelegramPackageToken compares name pieces with these tokens by exact equality, to catch
     * Telegram forks that the lists above do not name.
     */
    private val TELEGRAM_PACKAGE_TOKENS = setOf(
        "nagram", "nagramx", "nagramxturbo", "nnngram", "niagram",
        "nekogram", "cherrygram", "exteragram", "exteraless",
        "ayugram", "octogram", "forkgram", "nicegram", "turrit",
        "challegram", "telegram",
    )

    /**
     * startsWith patterns for OEM system apps. They are also used to strip equal entries from
     * DOMESTIC_NON_OEM_PREFIXES. classify checks them after the domestic prefixes, so a name that
     * matches both is DOMESTIC_APP.
     */
    private val CHINESE_OEM_SYSTEM_PREFIXES = setOf(
        "", "", "", "",
        "com.hihonor.", "com.honor.", "com.heytap.", "com.coloros.", "", "com.oplus.", "com.nearme.",
        "com.oneplus.", "", "", "", "", "com.flyme.", "com.nubia.",
        "", "com.lenovo.", "", "com.transsion.", "com.realme.",
    )

    /**
     * Exact domestic names: the shared SmartRouteRules list plus local additions. classify checks
     * them after every foreign test, so a name that is also in a foreign list never gets here.
     */
    private val DOMESTIC_EXPLICIT_PACKAGES = SmartRouteRules.domesticExplicitPackages(
        code = "",
    ) + setOf(
        "com.deepseek.chat",
        "com.moonshot.kimichat",
        "com.larus.nova",
        "com.tencent.hunyuan.app.chat",
        "com.baidu.newapp",
        "com.aliyun.tongyi",
        "",
        "com.minimaxi.m1",
        "com.tencent.weread",
        "com.ximalaya.ting.android",
        "com.gotokeep.keep",
        "com.chaoxing.mobile",
        "",
        "com.hexin.plat.android",
        "com.eastmoney.android.berlin",
        "com.chinamworld.main",
        "",
        "",
        "",
        "",
        "",
        "com.android.bankabc",
        "com.bankcomm.Bankcomm",
        "com.yitong.mbank.psbc",
        "com.pingan.paces.ccms",
        "",
        "",
        "com.ecitic.bank.mobile",
        "",
        "com.cebbank.mobile.cemb",
        "com.alicloud.databox",
        "com.baidu.input",
        "com.sohu.inputmethod.sogou",
        "com.iflytek.inputmethod",
        "com.tencent.wetype",
        "",
        "com.lianjia.beike",
        "com.hellobike.app",
    )

    /**
     * Shared domestic prefixes with any entry exactly equal to an OEM prefix removed, plus local
     * ones; distinct drops repeats from the merge. The filter stops those OEM prefixes from
     * returning DOMESTIC_APP before the OEM check runs, but it only removes exact matches.
     */
    private val DOMESTIC_NON_OEM_PREFIXES = (SmartRouteRules.domesticPackagePrefixes(
        code = "",
    ).filterNot { prefix -> CHINESE_OEM_SYSTEM_PREFIXES.any { oem -> oem == prefix } } + listOf(
        "com.deepseek.",
        "com.moonshot.",
        "com.xingin.",
        "",
        "com.douban.",
        "",
        "com.kuaishou.",
        "com.bilibili.",
        "tv.danmaku.",
        "com.ctrip.",
        "ctrip.",
        "",
        "",
        "com.cainiao.",
        "com.unionpay.",
        "com.chinaums.",
        "com.iflytek.",
        "com.sogou.",
        "",
        "",
    )).distinct()

    /**
     * hasDomesticSdkFingerprint compares meta-data keys with these by exact equality.
     */
    private val DOMESTIC_META_DATA_KEYS = setOf(
        "UMENG_APPKEY",
        "UMENG_CHANNEL",
        "JPUSH_APPKEY",
        "JPUSH_CHANNEL",
        "GETUI_APP_ID",
        "GETUI_APPID",
        "com.amap.api.v2.apikey",
        "",
        "TencentMapSDK",
        "com.tencent.rdm.uuid",
        "TA_APPKEY",
        "TD_APP_ID",
        "BDAPPID",
        "ALIPAY_APPID",
    )

    /**
     * Searched as substrings of provider authorities and provider class names, not as prefixes, so
     * the SDK package may appear anywhere in the name.
     */
    private val DOMESTIC_SDK_COMPONENT_PREFIXES = listOf(
        "com.tencent.mm.opensdk",
        "com.alipay.sdk",
        "com.umeng.",
        "cn.jpush.",
        "cn.jiguang.",
        "com.igexin.",
        "com.getui.",
        "com.amap.api",
        "",
        "com.baidu.mobads",
        "com.bytedance.sdk.openadsdk",
        "",
        "com.tencent.tauth",
        "com.sina.weibo.sdk",
        "",
        "com.heytap.msp.push",
        "com.vivo.push",
        "",
        "",
        "com.alibaba.sdk.android",
    )

    /**
     * Searched as substrings of requested permission names. For example
     * ".permission.MIPUSH_RECEIVE" matches "com.example.permission.MIPUSH_RECEIVE" whatever the
     * app's own package is.
     */
    private val DOMESTIC_PERMISSION_MARKERS = listOf(
        ".permission.MIPUSH_RECEIVE",
        ".permission.JPUSH_MESSAGE",
        "cn.jpush.",
        "com.coloros.mcs.permission.RECIEVE_MCS_MESSAGE",
        "com.heytap.mcs.permission.RECIEVE_MCS_MESSAGE",
    )

    /**
     * Asset lines are trimmed before isPackageLine sees them, so an indented "#" line still counts
     * as a comment.
     */
    private fun trimPackageLine(line: String): String = line.trim()

    /** Lines of the bundled package list: blanks and "#" comments are skipped. */
    private fun isPackageLine(line: String): Boolean =
        line.isNotEmpty() && !line.startsWith("#")

    /**
     * Returns the first category whose test matches, so the order of the checks is the rule. The
     * order is: own package, Google core, core Android, international browsers, domestic browsers,
     * foreign lists and Telegram tests, domestic names and prefixes, OEM prefixes, manifest
     * fingerprints, then the Play guess. Example: "com.android.chrome" stops at the exact browser
     * set and returns INTERNATIONAL_BROWSER before any foreign or domestic list is consulted.
     */
    fun classify(
        signals: AppSignals,
        extraForeignPackages: Set<String> = emptySet(),
        appPackage: String = "com.ownbox.app",
    ): AppCategory {
        val pkg = signals.packageName
        // appPackage defaults to a fixed name, so callers running under another package id must
        // pass their own id to have it excluded.
        if (pkg == appPackage) return AppCategory.SELF_OR_EXCLUDED
        if (pkg in GOOGLE_CORE_SYSTEM_PACKAGES) return AppCategory.GOOGLE_CORE_SYSTEM
        if (pkg in CORE_ANDROID_SYSTEM_PACKAGES) return AppCategory.CORE_ANDROID_SYSTEM
        if (pkg in INTERNATIONAL_BROWSER_PACKAGES) return AppCategory.INTERNATIONAL_BROWSER
        if (INTERNATIONAL_BROWSER_PREFIXES.any { pkg.startsWith(it) }) {
            return AppCategory.INTERNATIONAL_BROWSER
        }
        if (pkg in DOMESTIC_BROWSER_PACKAGES) return AppCategory.DOMESTIC_BROWSER
        if (pkg in FOREIGN_EXCLUSIVE_PACKAGES) return AppCategory.FOREIGN_EXCLUSIVE
        if (FOREIGN_PACKAGE_PREFIXES.any { pkg.startsWith(it) }) {
            return AppCategory.FOREIGN_EXCLUSIVE
        }
        // Catches Telegram forks by a name token or by "org.telegram." strings in the manifest,
        // and does so ahead of every domestic test.
        if (hasTelegramPackageToken(pkg) || hasTelegramManifestFingerprint(signals)) {
            return AppCategory.FOREIGN_EXCLUSIVE
        }
        if (pkg in DOMESTIC_EXPLICIT_PACKAGES) return AppCategory.DOMESTIC_APP
        if (DOMESTIC_NON_OEM_PREFIXES.any { pkg.startsWith(it) }) return AppCategory.DOMESTIC_APP
        if (CHINESE_OEM_SYSTEM_PREFIXES.any { pkg.startsWith(it) }) {
            return AppCategory.CHINESE_OEM_SYSTEM
        }
        if (pkg in LOCAL_BYPASS_SYSTEM_PACKAGES) {
            return AppCategory.CHINESE_OEM_SYSTEM
        }
        // extraForeignPackages is the bundled asset list. An entry from it counts as foreign only
        // when no domestic SDK fingerprint is found, and the explicit domestic names and prefixes
        // above already take priority over it.
        val domesticSdk = hasDomesticSdkFingerprint(signals)
        if (pkg in extraForeignPackages && !domesticSdk) {
            return AppCategory.FOREIGN_EXCLUSIVE
        }
        if (domesticSdk) return AppCategory.DOMESTIC_APP
        // The last guess is a non-system app whose recorded installer is the Play Store. System
        // apps, and apps installed by other means or with no recorded installer, fall through to
        // UNKNOWN.
        if (!signals.isSystemApp && signals.installerPackage == PLAY_STORE_PACKAGE) {
            return AppCategory.PLAY_HEURISTIC_FOREIGN
        }
        return AppCategory.UNKNOWN
    }

    /**
     * Loads the bundled foreign list once, then builds signals for each installed package and
     * keeps its uid when the predicate accepts them. Packages without applicationInfo are skipped,
     * and packages that share a uid produce a single entry in the set.
     */
    fun collectMatchingUids(
        context: Context,
        installedPackages: Map<String, PackageInfo>,
        predicate: (AppSignals, Set<String>) -> Boolean,
    ): Set<Int> {
        val pm = context.packageManager
        val extraForeign = loadBundledForeignPackages(context)
        val uids = HashSet<Int>()
        for ((pkg, info) in installedPackages) {
            val uid = info.applicationInfo?.uid ?: continue
            // Passing pm lets extractSignals look up the installer, which the Play heuristic
            // needs.
            val signals = extractSignals(pkg, info, pm)
            if (predicate(signals, extraForeign)) uids.add(uid)
        }
        return uids
    }

    /**
     * Flattens a PackageInfo into AppSignals. Permissions, providers and meta-data that are absent
     * from the PackageInfo become empty sets. Without applicationInfo the app counts as non-system
     * with uid 0.
     */
    fun extractSignals(
        packageName: String,
        info: PackageInfo,
        pm: PackageManager? = null,
    ): AppSignals {
        val appInfo = info.applicationInfo
        val isSystem = appInfo != null &&
            (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val permissions = info.requestedPermissions?.toSet().orEmpty()
        // Authorities are split, trimmed, and cleared of blank entries before they go into the
        // set.
        val authorities = info.providers
            ?.mapNotNull { it.authority }
            ?.flatMap { it.split(*charArrayOf()) }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
        val providerNames = info.providers?.mapNotNull { it.name }?.toSet().orEmpty()
        // Reading the meta-data keys is wrapped so that a failure yields an empty set instead of
        // aborting the scan.
        val metaKeys = runCatching { appInfo?.metaData?.keySet()?.toSet() }
            .getOrNull()
            .orEmpty()
        // This is null when no PackageManager is given or when the lookup throws, and in that case
        // the Play heuristic cannot fire.
        val installer = pm?.let { runCatching { getInstallerPackageName(pm, packageName) }.getOrNull() }
        return AppSignals(
            packageName = packageName,
            uid = appInfo?.uid ?: 0,
            isSystemApp = isSystem,
            permissions = permissions,
            providerAuthorities = authorities,
            providerNames = providerNames,
            metaDataKeys = metaKeys,
            installerPackage = installer,
        )
    }

    /**
     * On API 30 and above this reads InstallSourceInfo, and older releases use the deprecated
     * direct call. Either may return null when no installer was recorded.
     */
    private fun getInstallerPackageName(pm: PackageManager, packageName: String): String? {
        return if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(packageName)
        }
    }

    /**
     * Returns true as soon as any of three manifest traces is present: an exact meta-data key, a
     * provider authority or class name containing an SDK prefix, or a permission containing a
     * marker. Example: a provider named "cn.jpush.android.service.DataProvider" contains
     * "cn.jpush." and returns true.
     */
    fun hasDomesticSdkFingerprint(signals: AppSignals): Boolean {
        if (signals.metaDataKeys.any { it in DOMESTIC_META_DATA_KEYS }) return true
        val components = signals.providerAuthorities + signals.providerNames
        if (components.any { component ->
                DOMESTIC_SDK_COMPONENT_PREFIXES.any { prefix -> component.contains(prefix) }
            }
        ) {
            return true
        }
        if (signals.permissions.any { permission ->
                DOMESTIC_PERMISSION_MARKERS.any { marker ->
                    permission.endsWith(marker) || permission.contains(marker)
                }
            }
        ) {
            return true
        }
        return false
    }

    /**
     * Does a case-insensitive substring search for "org.telegram." in permissions, provider
     * authorities, provider names and meta-data keys, and returns at the first hit. This catches
     * apps whose package name does not reveal Telegram but whose manifest still contains that
     * string.
     */
    fun hasTelegramManifestFingerprint(signals: AppSignals): Boolean {
        if (signals.permissions.any { it.contains("org.telegram.", ignoreCase = true) }) return true
        if (signals.providerAuthorities.any { it.contains("org.telegram.", ignoreCase = true) }) {
            return true
        }
        if (signals.providerNames.any { it.contains("org.telegram.", ignoreCase = true) }) return true
        return signals.metaDataKeys.any { it.contains("org.telegram.", ignoreCase = true) }
    }

    /**
     * The name is lowercased first, so case does not matter. A piece must equal a token exactly,
     * so a token that only sits inside a longer piece does not count.
     */
    fun hasTelegramPackageToken(pkg: String): Boolean {
        val lower = pkg.lowercase().split(*charArrayOf())
        return lower.any { it in TELEGRAM_PACKAGE_TOKENS }
    }

    @Volatile
    private var cachedBundledForeign: Set<String>? = null

    /**
     * Returns the cached set when one exists. An empty result is not cached, whether it comes from
     * a missing asset, a read error or a file holding only blanks and comments, so the next call
     * reads the asset again. Two threads calling at once may both read the file, and each stores
     * an equal set.
     */
    fun loadBundledForeignPackages(context: Context): Set<String> {
        cachedBundledForeign?.let { return it }
        val set = runCatching {
            context.assets.open("proxy_packagename.txt").bufferedReader().useLines { lines ->
                lines.map { trimPackageLine(it) }
                    .filter { isPackageLine(it) }
                    .toSet()
            }
        }.getOrElse { emptySet() }
        if (set.isNotEmpty()) cachedBundledForeign = set
        return set
    }

    /**
     * Returns true only for the three domestic categories, each gated by its own flag. With the
     * default options a DOMESTIC_BROWSER result gives false.
     */
    fun shouldSelectForBypass(
        signals: AppSignals,
        extraForeignPackages: Set<String> = emptySet(),
        options: BypassAutoSelectOptions = BypassAutoSelectOptions(),
        appPackage: String = "com.ownbox.app",
    ): Boolean {
        return when (classify(signals, extraForeignPackages, appPackage)) {
            AppCategory.DOMESTIC_APP -> options.includeDomesticApps
            AppCategory.CHINESE_OEM_SYSTEM -> options.includeChineseOemSystemApps
            AppCategory.DOMESTIC_BROWSER -> options.includeDomesticBrowsers
            else -> false
        }
    }

    /**
     * FOREIGN_EXCLUSIVE is always selected, and the other three categories follow their flags.
     * Example: "com.android.vending" classifies as GOOGLE_CORE_SYSTEM and is selected while
     * includeGoogleCoreServices is true.
     */
    fun shouldSelectForProxy(
        signals: AppSignals,
        extraForeignPackages: Set<String> = emptySet(),
        options: ProxyAutoSelectOptions = ProxyAutoSelectOptions(),
        appPackage: String = "com.ownbox.app",
    ): Boolean {
        return when (classify(signals, extraForeignPackages, appPackage)) {
            AppCategory.FOREIGN_EXCLUSIVE -> true
            AppCategory.INTERNATIONAL_BROWSER -> options.includeInternationalBrowsers
            AppCategory.GOOGLE_CORE_SYSTEM -> options.includeGoogleCoreServices
            AppCategory.PLAY_HEURISTIC_FOREIGN -> options.includePlayStoreHeuristic
            else -> false
        }
    }
}
