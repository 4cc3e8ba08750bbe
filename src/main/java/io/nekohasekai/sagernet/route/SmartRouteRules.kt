/*
 * Builds an ordered list of "Smart-" routing rules for one country code. The fixed Smart-Private
 * and Smart-GooglePlay rules come first, then package rules built from classifyApps, then the
 * country's domain and IP rules. classifyApps sorts installed package names into a domestic set
 * and a foreign set, using the exclusion sets, the explicit lists and the prefix lists.
 * buildSmartRules adds a rule that names a geosite or geoip code only after hasGeositeCategory or
 * hasLocalDb finds a source for it, checking the local geo database files first and the rule-set
 * catalog second. Platform and library failures are caught and turn into empty sets or false
 * instead of exceptions.
 */
package io.nekohasekai.sagernet.route

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RuleEntity

/**
 * 智能路由规则构建器.
 *
 * 根据所选国家代码与用户已安装的应用列表,生成一组路由规则(按顺序):
 *
 *   1. `Smart-Private`                 内网 / 私有地址
 *   2. `Smart-GooglePlay`              Google Play 相关域名
 *   3. `Smart-Foreign-Apps`            国外 App
 *   4. `Smart-Foreign-Domains`         (仅 CN) 国外域名
 *   5. `Smart-Domestic-Apps-<cc>`      国内 App
 *   6. `Smart-Domestic-Domains-<cc>`   国内域名
 *   7. `Smart-Domestic-IP-<cc>`        国内 IP
 */
object SmartRouteRules {

    /**
     * 浏览器 / 下载器等混合访问应用.
     *
     * 这些应用同时访问国内外站点, 不参与按 App 的自动分类,
     * 不会进入 Smart-Domestic-Apps / Smart-Foreign-Apps.
     */
    val BROWSER_AND_HYBRID_PACKAGES: Set<String> = setOf(
        // 主流浏览器
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "org.chromium.chrome",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.fenix",
        "org.mozilla.focus",
        "com.microsoft.emmx",
        "com.microsoft.emmx.canary",
        "com.microsoft.emmx.beta",
        "com.microsoft.emmx.dev",
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.touch",
        "com.opera.gx",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.duckduckgo.mobile.android",
        "mark.via",
        "mark.via.gp",
        "com.kiwibrowser.browser",
        "org.cromite.cromite",
        "app.vanadium.browser",
        "org.torproject.torbrowser",
        "org.mozilla.fenix.nightly",
        // 国产 / 混合浏览器
        "com.UCMobile",
        "com.UCMobile.intl",
        "com.tencent.mtt",
        "com.quark.browser",
        "com.baidu.searchbox",
        "com.android.browser",
        "com.mi.globalbrowser",
        "com.sec.android.app.sbrowser",
        "com.heytap.browser",
        "com.coloros.browser",
        "com.vivo.browser",
        "com.huawei.browser",
        "com.hihonor.browser",
        "com.google.android.webview",
        "com.android.webview",
        // 下载器
        "idm.internet.download.manager",
        "idm.internet.download.manager.plus",
    )

    /**
     * 国内品牌的国际版 App.
     *
     * 不参与按 App 的自动分类, 也不会因国内显式列表或前缀进入 Smart-Domestic-Apps.
     * 字符串严格相等即匹配.
     */
    private val INTERNATIONAL_CN_EXCLUDED_PACKAGES: Set<String> = setOf(
        "com.bilibili.app.in",   // Bilibili 国际版
        "cn.wps.moffice_eng",    // WPS 国际版
    )

    /**
     * 国内品牌但内容混合的 App.
     *
     * 不参与按 App 的自动分类, 既不进 Smart-Domestic-Apps, 也不进 Smart-Foreign-Apps.
     */
    val HYBRID_CONTENT_PACKAGES: Set<String> = setOf(
        "com.tencent.mm",          // WeChat 微信
        "com.tencent.mobileqq",    // QQ
        "com.tencent.tim",         // TIM
        "com.xingin.xhs",          // 小红书
        "com.zhihu.android",       // 知乎
        "com.sina.weibo",          // 微博
        "com.sina.weibolite",      // 微博 Lite
        "com.coolapk.market",      // 酷安
        "tv.danmaku.bili",         // Bilibili 国内版
        "com.douban.frodo",        // 豆瓣
    )

    /**
     * 系统类应用.
     *
     * 这些包不参与自动分类, 也不受 individual 列表影响.
     */
    private val SYSTEM_EXCLUDED_PACKAGES: Set<String> = setOf(
        // Android 框架
        "android",
        "com.android.systemui",
        "com.android.settings",
        // 系统提供商
        "com.android.providers.telephony",
        "com.android.providers.downloads",
        "com.android.providers.downloads.ui",
        "com.android.providers.media",
        "com.android.providers.media.module",
        // 网络条件检测 / Captive Portal
        "com.android.captiveportallogin",
        "com.android.networkstack",
        "com.google.android.networkstack",
        // 外部存储 / Shell / 电话 / NFC / 蓝牙
        "com.android.externalstorage",
        "com.android.shell",
        "com.android.phone",
        "com.android.nfc",
        "com.android.bluetooth",
        // Google 键盘
        "com.google.android.inputmethod.latin",
        "com.google.android.inputmethod.pinyin",
        "com.ownbox.app",
    )

    /**
     * 核心海外应用 — 已安装(或已安装列表为空)时加入 Smart-Foreign-Apps.
     */
    val CORE_FOREIGN_PACKAGES: Set<String> = setOf(
        // Google Play 服务栈
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf",
        // Google 应用 (Gmail/Youtube/Maps 等)
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music",
        "com.google.android.apps.youtube.kids",
        "app.revanced.android.youtube",
        "com.bvanced.android.youtube",
        "com.google.android.gm",
        "com.google.android.apps.maps",
        "com.google.android.apps.photos",
        "com.google.android.apps.translate",
        "com.google.android.apps.docs",
        "com.google.android.googlequicksearchbox",
        "com.google.android.apps.bard",
        // Telegram 家族
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.messenger.beta",
        "org.telegram.plus",
        "org.thunderdog.challegram",
        "tw.nekomimi.nekogram",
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
        // 海外通信
        "com.whatsapp",
        "com.whatsapp.w4b",
        "com.discord",
        "com.twitter.android",
        "com.instagram.android",
        "com.instagram.barcelona",
        "com.facebook.katana",
        "com.facebook.orca",
        "com.facebook.lite",
        "com.reddit.frontpage",
        "jp.naver.line.android",
        "com.snapchat.android",
        "com.pinterest",
        "com.tumblr",
        "com.linkedin.android",
        "org.thoughtcrime.securesms",
        "com.viber.voip",
        "com.kakao.talk",
        // AI 工具
        "com.openai.chatgpt",
        "com.anthropic.claude",
        "ai.perplexity.app.android",
        "ai.x.grok",
        "com.microsoft.copilot",
        "com.facebook.aura",
        "com.app.museai",
        "com.quora.poe",
        "ai.character.app",
        // 工具 / 社区
        "com.github.android",
        "io.notion.app",
        // 短视频 / 流媒体
        "com.zhiliaoapp.musically",
        "com.ss.android.ugc.trill",
        "com.netflix.mediaclient",
        "com.spotify.music",
        "tv.twitch.android.app",
        // 游戏平台
        "com.valvesoftware.android.steam.community",
        "com.roblox.client",
        "com.tencent.ig",
        "com.pubg.krmobile",
        "com.supercell.clashofclans",
        "com.supercell.brawlstars",
        "com.Supercell.clashroyale",
        "com.nianticlabs.pokemongo",
        // 金融类
        "com.binance.dev",
        "com.okinc.okex.gp",
    )

    /**
     * 国外 App 包名前缀 — 未被显式列表命中的包按前缀归入 foreign.
     */
    private val FOREIGN_PACKAGE_PREFIXES: List<String> = listOf(
        // Google 生态
        "com.google.android.apps.",
        // Telegram 全系
        "org.telegram.",
        // Nextalone 系列
        "xyz.nextalone.",
        "nu.gpu.nagram",
        // ExteraGram 系列
        "com.exteragram.",
        "com.exteraless.",
        // AI 模型
        "com.openai.",
        "com.anthropic.",
        "ai.perplexity.",
        "ai.character.",
        "com.museai.",
        // 品牌整体
        "com.facebook.",
        "com.instagram.",
        "com.twitter.",
        "com.netflix.",
        "com.spotify.",
        "com.valvesoftware.",
        "com.supercell.",
    )

    /**
     * CN 国内 App 显式列表 — 已安装(或已安装列表为空)时加入 Smart-Domestic-Apps.
     */
    private val CN_EXPLICIT_PACKAGES: Set<String> = setOf(
        // 腾讯全家桶
        "com.tencent.mm",             // 微信
        "com.tencent.mobileqq",        // QQ
        "com.tencent.tim",             // TIM
        "com.tencent.wework",          // 企业微信
        "com.tencent.qqmusic",         // QQ 音乐
        "com.tencent.qqlive",          // 腾讯视频
        "com.tencent.news",            // 腾讯新闻
        "com.tencent.WBlog",           // 腾讯微博
        "com.tencent.tmgp.sgame",      // 王者荣耀
        "com.tencent.tmgp.pubgmhd",    // 和平精英
        "com.tencent.jkchess",         // 云顶之弈
        "com.tencent.lolm",            // 英雄联盟手游
        // 阿里系
        "com.eg.android.AlipayGphone",    // 支付宝
        "com.taobao.taobao",           // 淘宝
        "com.taobao.litetao",          // 淘宝特价版
        "com.taobao.idlefish",         // 闲鱼
        "com.taobao.trip",             // 飞猪
        "com.alibaba.wireless",        // 阿里巴巴
        "com.alibaba.android.rimet",   // 钉钉
        // 京东/拼多多
        "com.jingdong.app.mall",      // 京东
        "com.xunmeng.pinduoduo",       // 拼多多
        // B站
        "tv.danmaku.bili",             // Bilibili
        // 字节系
        "com.ss.android.ugc.aweme",   // 抖音
        "com.ss.android.ugc.aweme.lite", // 抖音极速版
        "com.ss.android.article.news", // 今日头条
        "com.ss.android.lark",         // 飞书
        "com.ss.android.auto",
        "com.dragon.read",             // 番茄小说
        // 快手系
        "com.smile.gifmaker",         // 快手
        "com.kuaishou.nebula",        // 快手极速版
        // 小红书
        "com.xingin.xhs",              // 小红书
        // 美团/饿了么
        "com.sankuai.meituan",         // 美团
        "com.sankuai.meituan.takeoutnew", // 美团外卖
        "com.dianping.v1",            // 大众点评
        "me.ele",                     // 饿了么
        // 网易 / 音乐
        "com.netease.cloudmusic",      // 网易云音乐
        "com.netease.newsreader.activity", // 网易新闻
        "com.netease.mail",            // 网易邮箱
        "com.kugou.android",           // 酷狗音乐
        "cn.kuwo.player",              // 酷我音乐
        // 地图
        "com.autonavi.minimap",        // 高德地图
        "com.baidu.BaiduMap",          // 百度地图
        // 百度
        "com.baidu.tieba",             // 百度贴吧
        "com.baidu.netdisk",           // 百度网盘
        // 知乎/微博
        "com.zhihu.android",           // 知乎
        "com.sina.weibo",              // 微博
        "com.sina.weibolite",          // 微博 Lite
        // 应用商店
        "com.coolapk.market",          // 酷安
        // 出行/支付/生活
        "com.MobileTicket",            // 铁路 12306
        "com.sdu.didi.psnger",         // 滴滴出行
        "com.unionpay",                // 银联云闪付
        "ctrip.android.view",          // 携程
        "com.Qunar",                   // 去哪儿
        "com.shizhuang.duapp",        // 得物
        "com.cubic.autohome",         // 汽车之家
        "com.douban.frodo",            // 豆瓣
        "com.hupu.games",              // 虎扑
        // 物流
        "com.sf.activity",            // 顺丰速运
        "com.cainiao.wireless",        // 菜鸟裹裹
        // 电信运营商
        "com.greenpoint.android.mc10086.activity", // 中国移动
        "com.sinovatech.unicom.ui",   // 中国联通
        "com.ct.client",               // 中国电信
        // 政务 App
        "cn.gov.tax.its",             // 个税 App
        "com.tmri.app.main",          // 交通服务管理平台
        "com.qiyi.video",              // 爱奇艺
        "com.youku.phone",             // 优酷
        "com.hunantv.imgo.activity",   // 芒果 TV
        "com.wudaokou.hippo",          // 盒马
        "com.achievo.vipshop",         // 唯品会
        "com.yinxiang",                // 印象笔记
    )

    /**
     * 国内 App 包名前缀, 由 domesticPackagePrefixes("cn") 返回.
     */
    private val CN_PACKAGE_PREFIXES: List<String> = listOf(
        // 通用 / 腾讯生态
        "cn.",
        "com.cn.",
        "com.tencent.",
        // 阿里 / 高德 / 百度
        "com.alibaba.",
        "com.taobao.",
        "com.alipay.",
        "com.autonavi.",
        "com.baidu.",
        // 字节生态
        "com.bytedance.",
        "com.ss.android.",
        // 网易/微博
        "com.netease.",
        "com.sina.",
        "com.weibo.",
        // 美团/京东/拼多多
        "com.sankuai.",
        "com.meituan.",
        "com.jingdong.",
        "com.jd.",
        "com.xunmeng.",
        // 视频
        "com.youku.",
        "com.qiyi.",
        "com.iqiyi.",
        "com.hunantv.",
        // 国产 ROM / OEM
        "com.xiaomi.",
        "com.miui.",
        "com.huawei.",
        "com.hihonor.",
        "com.heytap.",
        "com.coloros.",
        "com.oppo.",
        "com.vivo.",
        "com.bbk.",
        // 金融
        "com.icbc.",
        "com.cmbchina.",
        "com.chinamworld.",
        "com.abchina.",
        "com.bankcomm.",
        "com.cebbank.",
        "com.pingan.",
        "com.spdb.",
        "com.cib.",
        "com.ecitic.",
        "com.cmbc.",
        "com.psbc.",
    )

    /**
     * classifyApps 在 cn 下使用的国内前缀; 不含腾讯、字节、网易与 OEM 前缀.
     */
    private val SMART_CN_PACKAGE_PREFIXES: List<String> = listOf(
        "cn.",
        "com.cn.",
        "com.alibaba.",
        "com.taobao.",
        "com.alipay.",
        "com.autonavi.",
        "com.baidu.",
        "com.sina.",
        "com.weibo.",
        "com.sankuai.",
        "com.meituan.",
        "com.jingdong.",
        "com.jd.",
        "com.xunmeng.",
        "com.youku.",
        "com.qiyi.",
        "com.iqiyi.",
        "com.hunantv.",
        "com.icbc.",
        "com.cmbchina.",
        "com.chinamworld.",
        "com.abchina.",
        "com.bankcomm.",
        "com.cebbank.",
        "com.pingan.",
        "com.spdb.",
        "com.cib.",
        "com.ecitic.",
        "com.cmbc.",
        "com.psbc.",
    )

    /**
     * 判断 geosite 中是否存在指定分类.
     *
     * 本地有 geosite.db 时用 Libcore.hasGeositeCode 判定; 否则或调用失败时,
     * 回退到 catalog 中是否有对应规则集.
     */
    private fun hasGeositeCategory(code: String, catalog: RuleSetCatalog?): Boolean {
        // The local database answer takes priority. hasLocalDb may itself try to unpack the
        // bundled geo assets before it reports the file as missing.
        if (hasLocalDb("geosite.db")) {
            try {
                // r is nullable. Any non-null result is returned as the answer, even false, so a
                // code the local database lacks is reported absent without asking the catalog.
                val r = libcore.Libcore.hasGeositeCode(code)
                if (r != null) return r
            } catch (_: Throwable) {
                // fall through
            }
        }
        // Reached when there is no local geosite.db, or when the lookup returned null or threw.
        // Example: code "private" is looked up under the key "geosite:private". A null catalog
        // always gives false here.
        return catalog?.urlOf("geosite:$code") != null
    }

    /**
     * 检查 geoip.db / geosite.db 是否存在. 若不存在, 先尝试释放内置 geo 资源再检查一次.
     */
    private fun hasLocalDb(name: String): Boolean {
        // Any throw, such as the application object not being available yet, ends the check with
        // false.
        return try {
            val app = io.nekohasekai.sagernet.SagerNet.application
            // getExternalFilesDir(null) can return null. The external directory then falls back to
            // filesDir, and both checks below look at the same place.
            val ext = app.getExternalFilesDir(null) ?: app.filesDir
            val internal = app.filesDir
            val hit = java.io.File(ext, name).isFile ||
                java.io.File(internal, name).isFile
            if (hit) return true

            try {
                // The unpack is attempted only after a miss, so a file that is already present
                // costs no extra work. A failure is swallowed, and the second check below decides
                // the result.
                libcore.Libcore.ensureGeoAssets()
            } catch (e: Throwable) {
                // 失败时由调用方回退到 catalog
            }
            // Second check after the unpack attempt. The file may now exist in either directory.
            java.io.File(ext, name).isFile ||
                java.io.File(internal, name).isFile
        } catch (e: Throwable) {
            false
        }
    }

    /** 读取 android asset `proxy_packagename.txt`,每行一个包名. */
    private fun loadBundledForeignPackages(): Set<String> {
        return try {
            val app = io.nekohasekai.sagernet.SagerNet.application
            // Each line is trimmed, and blank lines or lines starting with "#" are dropped, so "
            // a.b  " becomes "a.b". Repeated names collapse into one entry of the set.
            app.assets.open("proxy_packagename.txt").bufferedReader().use { reader ->
                reader.lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .toSet()
            }
        } catch (_: Throwable) {
            // A missing asset or a read error gives an empty set instead of an exception.
            emptySet()
        }
    }

    /** 读取已安装包名. 优先 PackageCache 的 installedPackages, 其次 installedApps. */
    private fun loadInstalledPackageNames(): Set<String> {
        // Without an application object the cache cannot be read, so the result is empty.
        // classifyApps treats an empty installed set as "add every listed package".
        val app = try {
            io.nekohasekai.sagernet.SagerNet.application
        } catch (e: Throwable) {
            null
        } ?: return emptySet()

        return try {
            // Each source is read in its own try block, so a throw from one does not hide the
            // other.
            var cached = try {
                io.nekohasekai.sagernet.utils.PackageCache.installedPackages
            } catch (_: Throwable) {
                null
            }
            var apps = try {
                io.nekohasekai.sagernet.utils.PackageCache.installedApps
            } catch (_: Throwable) {
                null
            }

            // PackageCache 未初始化时，触发一次完整加载（阻塞调用，避免丢包）
            if (cached.isNullOrEmpty() && apps.isNullOrEmpty()) {
                // Tried only when both sources are null or empty. A failure is ignored, and the
                // re-reads below then find nothing and the result is an empty set.
                try {
                    io.nekohasekai.sagernet.utils.PackageCache.awaitLoadSync()
                } catch (_: Throwable) {
                }
                cached = try {
                    io.nekohasekai.sagernet.utils.PackageCache.installedPackages
                } catch (_: Throwable) {
                    null
                }
                apps = try {
                    io.nekohasekai.sagernet.utils.PackageCache.installedApps
                } catch (_: Throwable) {
                    null
                }
            }

            when {
                // The keys of installedPackages are used whenever that map is non-empty. The keys
                // of installedApps are used only when the first map is null or empty.
                !cached.isNullOrEmpty() -> cached.keys.toSet()
                !apps.isNullOrEmpty() -> apps.keys.toSet()
                else -> emptySet()
            }
        } catch (_: Throwable) {
            // Any other throw during the reads also gives an empty set.
            emptySet()
        }
    }

    /**
     * 构建智能规则列表, 按匹配顺序排列.
     *
     * @param code 国家代码(cn / vn / tr / ru / ir / in / id / br),大小写无关.
     */
    fun buildSmartRules(code: String = "cn"): List<RuleEntity> {
        // Normalises the code: " CN " becomes "cn", and a blank string becomes "cn". The same cc
        // is used in rule names and geo keys, for example "Smart-Domestic-IP-cn" and "geoip:cn".
        val cc = code.trim().lowercase(java.util.Locale.ROOT).ifBlank { "cn" }
        // As the KDoc states, the list is in match order, so the order of the appends below is the
        // rules' priority. Moving a block changes which rule a request hits first.
        val result = ArrayList<RuleEntity>()

        // 借当前规则集目录做存在性判定; 读取失败时为 null.
        val catalog = runCatching { RuleSetCatalog.current() }.getOrNull()

        // -------- Smart-Private --------
        // 内网直连, 排在最前.
        if (hasGeositeCategory("private", catalog)) {
            // Omitted entirely when neither the local database nor the catalog knows "private". No
            // placeholder rule is added in that case.
            result.add(
                RuleEntity(
                    name = "Smart-Private",
                    outbound = -1L,
                    enabled = true,
                    domains = "geosite:private",
                )
            )
        }

        // -------- Smart-GooglePlay --------
        // geosite:google-play(若存在) + 显式 domain:* 列表.
        run {
            // The geosite entry is optional, but the explicit domain: entries are always added.
            // This rule is therefore emitted on every call, even with no geo data at all.
            val domains = buildList {
                if (hasGeositeCategory("google-play", catalog)) {
                    add("geosite:google-play")
                }

                // Each entry becomes its own line after joinToString("\n"). The domains and ip
                // fields use this newline-separated format throughout this builder.
                add("domain:googleapis.cn")
                add("domain:gvt1.com")
                add("domain:gvt2.com")
                add("domain:gvt3.com")
                add("domain:gvt1-cn.com")
                add("domain:gvt2-cn.com")
                add("domain:googleusercontent.com")
                add("domain:play.googleapis.com")
                add("domain:android.clients.google.com")
                add("domain:xn--ngstr-lra8j.com")
                add("domain:xn--ngstr-cn-8za9o.com")
            }.joinToString("\n")

            // Uses outbound 0L, the same value as the foreign rules. The private and domestic
            // rules use -1L.
            result.add(
                RuleEntity(
                    name = "Smart-GooglePlay",
                    outbound = 0L,
                    enabled = true,
                    domains = domains,
                )
            )
        }

        // -------- 应用分类 --------
        val (domesticApps, foreignApps) = classifyApps(cc)

        // Foreign-Apps — 排在国内 app 之前
        if (foreignApps.isNotEmpty()) {
            // Added only when classification found at least one package, so a rule with an empty
            // packages field is never written. It sits ahead of every domestic rule.
            result.add(
                RuleEntity(
                    name = "Smart-Foreign-Apps",
                    outbound = 0L,
                    enabled = true,
                    packages = foreignApps,
                )
            )
        }

        // -------- Smart-Foreign-Domains (CN 专属) --------
        if (cc == "cn" && hasGeositeCategory("geolocation-!cn", catalog)) {
            // Only for cn. Other country codes never get a foreign-domain rule, so their domains
            // go straight from the app rules to the domestic domain and IP rules.
            result.add(
                RuleEntity(
                    name = "Smart-Foreign-Domains",
                    outbound = 0L,
                    enabled = true,
                    domains = "geosite:geolocation-!cn",
                )
            )
        }

        // Domestic-Apps — 国内应用 (位于 Foreign / 海外域名之后)
        if (domesticApps.isNotEmpty()) {
            // Placed after Smart-Foreign-Domains. For cn, a domain in geolocation-!cn is therefore
            // matched by that rule before the Smart-Domestic-Apps-cn package rule is reached.
            result.add(
                RuleEntity(
                    name = "Smart-Domestic-Apps-$cc",
                    outbound = -1L,
                    enabled = true,
                    packages = domesticApps,
                )
            )
        }

        // LinkedHashSet keeps the geosite entry first, keeps the suffixes in list order and drops
        // any repeated suffix.
        val domesticDomains = LinkedHashSet<String>()
        val domesticCountryGeosite = "geosite:$cc"

        // The check uses the bare code, for example "vn". The entry stored in the rule is the
        // prefixed key "geosite:vn".
        if (hasGeositeCategory(cc, catalog)) {

            domesticDomains.add(domesticCountryGeosite)

        }

        // Each suffix becomes a domain: entry, for example "com.vn" becomes "domain:com.vn". Every
        // branch of domesticCoreDomainSuffixes returns at least one item, so this set is never
        // empty and the domain rule below is always added.
        domesticCoreDomainSuffixes(cc).forEach { suffix ->

            domesticDomains.add("domain:$suffix")

        }

        if (domesticDomains.isNotEmpty()) {

            result.add(

                RuleEntity(

                    name = "Smart-Domestic-Domains-$cc",

                    outbound = -1L,

                    enabled = true,

                    domains = domesticDomains.joinToString("\n")

                )

            )

        }

        val domesticIps = LinkedHashSet<String>()

        val domesticCountryGeoip = "geoip:$cc"

        // Unlike the geosite checks, Libcore is not asked whether the local database contains this
        // code. Any existing geoip.db is enough, so "geoip:xx" is emitted for every cc once that
        // file is present.
        if (catalog?.urlOf(domesticCountryGeoip) != null ||
            hasLocalDb("geoip.db")
        ) {

            domesticIps.add(domesticCountryGeoip)

        }

        if (domesticIps.isNotEmpty()) {

            result.add(

                RuleEntity(

                    name = "Smart-Domestic-IP-$cc",

                    outbound = -1L,

                    enabled = true,

                    ip = domesticIps.joinToString("\n")

                )

            )

        }

        // Example for "vn", with geo data present and apps found in both groups: Smart-Private,
        // Smart-GooglePlay, Smart-Foreign-Apps, Smart-Domestic-Apps-vn, Smart-Domestic-Domains-vn,
        // Smart-Domestic-IP-vn. There is no foreign-domain rule.
        return result
    }

    /**
     * 按国家列出国内域名主干.
     *
     * 每个国家同时包含 TLD 本身与常见二级公共后缀, 以及主流平台域名.
     */
    fun domesticCoreDomainSuffixes(code: String): List<String> {
        // The code is matched exactly as given. "VN" would reach the last branch and return
        // ["VN"], so buildSmartRules passes an already lowercased value. An unknown code such as
        // "de" yields just ["de"], which is used as a top-level domain suffix.
        val suffixes = when (code) {
            "cn" -> listOf(
                "cn", "xn--fiqs8s",
                // 字节系视频/直播
                "douyin.com", "iesdouyin.com",
                "bytedance.com", "snssdk.com",
                "pstatp.com", "bytecdn.cn",
                // 腾讯系
                "qq.com", "tencent.com",
                "weixin.com", "qpic.cn", "gtimg.cn",
                // 阿里系
                "taobao.com", "alipay.com", "alicdn.com",
                "tmall.com", "alibaba.com", "aliyun.com",
                // 百度系
                "baidu.com", "bdstatic.com",
                // 游戏/视频
                "bilibili.com", "bilivideo.com", "hdslb.com",
                // 京东 / 拼多多
                "jd.com", "360buyimg.com",
                "pinduoduo.com", "yangkeduo.com",
                // 美团 / 小红书
                "meituan.com", "dianping.com",
                "xiaohongshu.com", "xhscdn.com",
                // 高德+网易+新浪
                "amap.com", "sina.com.cn", "weibo.com",
                "zhihu.com",
                "163.com", "126.net",
                // 搜狐
                "sohu.com",
            )

            // 越南
            "vn" -> listOf(
                "vn", "com.vn",
                "gov.vn",
                // 主流本土站
                "zalo.me",
                "zing.vn",
                "vnexpress.net",
                "shopee.vn",
                "tiki.vn",
            )

            // 土耳其
            "tr" -> listOf(
                "tr", "com.tr",
                "gov.tr",
                // 本土电商/媒体
                "sahibinden.com",
                "trendyol.com",
                "hepsiburada.com",
                // 本土电信
                "turkcell.com.tr",
            )

            // 俄罗斯(TLD .ru/.su + 常见二级)
            "ru" -> listOf(
                "ru", "su", "xn--p1ai",
                // 支付/电商/社交/搜索
                "yandex.ru", "yandex.net", "yandex.com", "ya.ru",
                "vk.com", "userapi.com",
                "mail.ru",
                "sberbank.ru", "tbank.ru", "tinkoff.ru",
                "ozon.ru", "wb.ru", "wildberries.ru",
                "avito.ru",
                "gosuslugi.ru",
            )

            // 伊朗
            "ir" -> listOf(
                "ir", "digikala.com", "snapp.ir",
                "divar.ir", "shaparak.ir",
                "aparat.com",
                "cafebazaar.ir",
                "torob.com",
            )

            // 印度
            "in" -> listOf(
                "in", "co.in", "gov.in",
                "flipkart.com",
                "paytm.com",
                "phonepe.com",
                "jio.com",
                "hotstar.com",
            )

            // 印尼
            "id" -> listOf(
                "id", "co.id", "go.id",
                "tokopedia.com",
                "gojek.com",
                "shopee.co.id",
                "bukalapak.com",
            )

            // 巴西
            "br" -> listOf(
                "br", "com.br", "gov.br",
                "globo.com",
                "uol.com.br",
                "mercadolivre.com.br",
                "nubank.com.br",
            )

            // 兜底:只放国家代码本身作为 TLD.
            else -> listOf(code)
        }
        // Every branch returns a non-empty list, so callers always get at least the country code
        // itself or its TLD entries.
        return suffixes
    }

    /**
     * 按国家显式列出国内 App 包名, 命中后归入 domestic (CORE_FOREIGN_PACKAGES 优先).
     */
    fun domesticExplicitPackages(code: String): Set<String> {
        // Matching is exact and case-sensitive. Any code without its own branch gets
        // CN_EXPLICIT_PACKAGES, so classifyApps with "de" still puts installed packages from that
        // list into domestic.
        return when (code) {
            "vn" -> setOf(
                "com.zing.zalo",          // Zalo
                "com.vng.zalopay",        // ZaloPay
                "com.shopee.vn",          // Shopee VN
                "vn.tiki.app.tikiandroid", // Tiki
            )
            "tr" -> setOf(
                "com.turkcell.bip",       // Turkcell BiP
                "com.ziraat.ziraatmobil", // Ziraat
                "com.garanti.cepsubesi",  // Garanti BBVA
                "com.sahibinden",         // Sahibinden
                "trendyol.com",
                "com.getir",
            )
            "ru" -> RU_EXPLICIT_PACKAGES
            "ir" -> IR_EXPLICIT_PACKAGES
            "in" -> setOf(
                "net.one97.paytm",              // Paytm
                "com.phonepe.app",              // PhonePe
                "com.flipkart.android",         // Flipkart
                "in.amazon.mShop.android.shopping", // Amazon IN
                "com.jio.myjio",                // MyJio
            )
            "id" -> setOf(
                "com.gojek.app",                // Gojek
                "com.tokopedia.tkpd",           // Tokopedia
                "com.shopee.id",                // Shopee ID
                "id.dana",                      // DANA
                "ovo.id",                       // OVO
            )
            "cn" -> CN_EXPLICIT_PACKAGES
            "br" -> setOf(
                "com.nu.production",            // Nubank
                "com.mercadolivre",             // Mercado Libre
                "br.com.bb.android",            // Banco do Brasil
                "com.itau",                     // Itaú
                "br.gov.caixa.tem",             // Caixa
            )
            else -> CN_EXPLICIT_PACKAGES  // 默认返回国内版 explicit
        }
    }

    /**
     * 按国家用包名前缀捕获国内 App; 未知国家使用 "<code>." 作为前缀.
     */
    fun domesticPackagePrefixes(code: String): List<String> {
        // Unlike domesticExplicitPackages, an unknown code does not fall back to the CN list: "de"
        // yields ["de."]. For cn, classifyApps does not call this function and uses
        // SMART_CN_PACKAGE_PREFIXES instead.
        return when (code) {
            "vn" -> listOf(
                "vn.", "com.zing.", "com.vng.",
            )
            "tr" -> listOf(
                "tr.", "com.turkcell.", "com.ziraat.",
            )
            "ru" -> RU_PACKAGE_PREFIXES
            "ir" -> IR_PACKAGE_PREFIXES
            "in" -> listOf("in.", "co.in.")
            "id" -> listOf(
                "id.", "co.id.", "com.gojek.", "com.tokopedia.",
            )
            "cn" -> CN_PACKAGE_PREFIXES
            "br" -> listOf("br.", "com.br.")
            else -> listOf("$code.")
        }
    }

    // =====================================================================
    //  国家级国内应用列表 + 分类函数
    // =====================================================================

    /** 俄罗斯国内 App 显式列表. */
    private val RU_EXPLICIT_PACKAGES: Set<String> = setOf(
        "com.vkontakte.android",            // VK
        "ru.sberbankmobile",                // Sber
        "com.idamob.tinkoff.android",       // Tinkoff(银行)
        "ru.alfabank.mobile.android",       // AlfaBank
        "ru.vtb24.mobilebanking.android",   // VTB
        "ru.ozon.app.android",              // Ozon
        "com.wildberries.ru",               // Wildberries
        "com.avito.android",                // Avito
        "ru.dublgis.dgismobile",            // 2GIS
        "ru.rostel",
        "ru.mts.mymts",                     // MyMTS
        "ru.megafon.mlk",                   // MegaFon
        "ru.yandex.taxi",                   // Yandex Taxi
        "ru.yandex.Maps",                   // Yandex Maps
        "ru.yandex.music",                  // Yandex Music
        "ru.yandex.mail",                   // Yandex Mail
        "ru.beru.android",                  // Beru
    )
    /**
     * Prefixes are tested with startsWith and any single match is enough, so for ru the "ru."
     * entry alone already sends every package starting with "ru." to domestic.
     */
    private val RU_PACKAGE_PREFIXES = listOf("ru.", "com.yandex.", "ru.yandex.", "com.vkontakte.", "com.vk.")

    /** 伊朗国内 App 显式列表. */
    private val IR_EXPLICIT_PACKAGES: Set<String> = setOf(
        "cab.snapp.passenger",              // Snapp
        "com.digikala",                     // Digikala
        "ir.divar",                         // Divar
        "ir.torob",                         // Torob
        "com.farsitel.bazaar",              // Bazaar
        "ir.mci.ecareapp",
        "com.myirancell",
        "ir.nasim",                         // Nasim
        "ir.eitaa.messenger",               // Eitaa
        "ir.rubika.app",                    // Rubika
        "mobi.bale.messenger",              // Bale
        "ir.gap.messenger",                 // Gap
        "mobi.plus.messenger",              // Plus messenger
    )
    /**
     * Entries are plain startsWith prefixes. "com.digikala" has no trailing dot, so it matches
     * that exact name and also any longer name that begins with those characters.
     */
    private val IR_PACKAGE_PREFIXES = listOf("ir.", "cab.snapp.", "com.digikala")

    // -------- 分类函数 --------

    /**
     * 将应用分为 (domestic, foreign) 两组.
     *
     * 已安装的包依次判定(系统 / 浏览器 / 混合内容 / 国际版跳过):
     * 1. CORE_FOREIGN_PACKAGES → foreign
     * 2. 国内显式列表 → domestic
     * 3. 国外前缀 → foreign
     * 4. 国内前缀 → domestic
     * 5. foreignBundled → foreign
     *
     * 之后补入核心国外列表与国内显式列表(已安装列表为空时全部补入).
     * 开启 per-app proxy 时, individual 中的包按 bypass 模式移入 domestic 或 foreign.
     */
    fun classifyApps(
        code: String,
        installed: Set<String> = loadInstalledPackageNames(),
        foreignBundled: Set<String> = emptySet(),
        proxyApps: Boolean = runCatching { DataStore.proxyApps }.getOrDefault(false),
        bypassApps: Boolean = runCatching { DataStore.bypass }.getOrDefault(true),
        individualRaw: Set<String> = runCatching {
            // The default individual list is DataStore.individual, one package per line, trimmed,
            // with blanks dropped. If a DataStore read fails, proxyApps defaults to false and
            // bypass to true. Defaults are evaluated on each call, so every call rereads DataStore
            // and the package cache unless values are passed in.
            DataStore.individual.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }.getOrDefault(emptySet()),
    ): Pair<Set<String>, Set<String>> {
        // Same normalisation as buildSmartRules, so a direct call with " CN " behaves like "cn".
        val countryCode = code.trim().lowercase(java.util.Locale.ROOT).ifBlank { "cn" }
        val domesticExplicit = domesticExplicitPackages(countryCode)
        // For cn, a package matched only by a prefix that is in CN_PACKAGE_PREFIXES but not in the
        // SMART list gets no domestic class from its prefix. It still lands in domestic if it is
        // in CN_EXPLICIT_PACKAGES.
        val domesticPrefixes = if (countryCode == "cn") SMART_CN_PACKAGE_PREFIXES else domesticPackagePrefixes(countryCode)
        // Insertion order is kept, so the rules list packages in the order they were classified.
        // Every step below keeps one rule: a package ends up in at most one of the two sets.
        val domestic = LinkedHashSet<String>()
        val foreign = LinkedHashSet<String>()

        // With an empty installed set this loop is skipped. The two loops after it then add every
        // non-excluded listed package, not just installed ones.
        if (installed.isNotEmpty()) {
            for (pkg in installed) {
                // Exclusions are checked before any positive list. A name in both
                // HYBRID_CONTENT_PACKAGES and CN_EXPLICIT_PACKAGES is skipped here and again in
                // the explicit loop, so classification never makes it domestic.
                if (pkg in SYSTEM_EXCLUDED_PACKAGES) continue
                if (pkg in BROWSER_AND_HYBRID_PACKAGES) continue
                if (pkg in HYBRID_CONTENT_PACKAGES) continue
                if (pkg in INTERNATIONAL_CN_EXCLUDED_PACKAGES) continue
                // 核心国外列表 — 进 foreign
                if (pkg in CORE_FOREIGN_PACKAGES) { foreign.add(pkg); continue }
                // 国内显式包
                if (pkg in domesticExplicit) { domestic.add(pkg); continue }
                // 国外前缀 — 边缘变体 (Telegram/Facebook/Instagram 等) 进 foreign
                val foreignPrefixMatch = FOREIGN_PACKAGE_PREFIXES.any { pkg.startsWith(it) }
                // Foreign prefixes are tested before country prefixes, so a name that matches both
                // kinds lands in foreign.
                if (foreignPrefixMatch) { foreign.add(pkg); continue }
                // 国家前缀
                val countryPrefixMatch = domesticPrefixes.any { pkg.startsWith(it) }
                // Example for cn: "cn.example.app" is in no list and matches no foreign prefix, so
                // the "cn." prefix sends it to domestic. A name that matches no test and is not in
                // foreignBundled stays unclassified.
                if (countryPrefixMatch) { domestic.add(pkg); continue }
                // 额外的国外名单
                if (pkg in foreignBundled) foreign.add(pkg)
            }
        }

        // 核心国外列表 — 已安装或已安装列表为空时进 foreign
        for (pkg in CORE_FOREIGN_PACKAGES) {
            // This loop does not test INTERNATIONAL_CN_EXCLUDED_PACKAGES. With a non-empty
            // installed set it adds only core packages that are installed.
            if (pkg in SYSTEM_EXCLUDED_PACKAGES) continue
            if (pkg in BROWSER_AND_HYBRID_PACKAGES) continue
            if (pkg in HYBRID_CONTENT_PACKAGES) continue
            // Example: with installed empty, every core package not excluded above goes to
            // foreign. With installed = {"com.whatsapp", "x.y"}, only "com.whatsapp" is added
            // here.
            if (installed.isEmpty() || pkg in installed) foreign.add(pkg)
        }

        // 国内显式列表 — 已归入 foreign 的跳过
        for (pkg in domesticExplicit) {
            if (pkg in SYSTEM_EXCLUDED_PACKAGES) continue
            if (pkg in BROWSER_AND_HYBRID_PACKAGES) continue
            if (pkg in HYBRID_CONTENT_PACKAGES) continue
            if (pkg in INTERNATIONAL_CN_EXCLUDED_PACKAGES) continue
            // Skipping packages already in foreign keeps the sets disjoint. A package in both the
            // core foreign list and an explicit domestic list therefore ends up foreign.
            if (pkg in foreign) continue
            if (installed.isEmpty() || pkg in installed) domestic.add(pkg)
        }

        // per-app proxy 开启时, individual 列表覆盖上面的分类
        if (proxyApps && individualRaw.isNotEmpty()) {
            // bypassApps false forces the listed packages into foreign, and true forces them into
            // domestic. Each package is removed from the other set first, so the sets stay
            // disjoint.
            if (!bypassApps) {
                for (pkg in individualRaw) {
                    // System packages are never moved. Hybrid-content and international packages
                    // are not skipped here, so the individual list can place them even though
                    // classification skipped them.
                    if (pkg in SYSTEM_EXCLUDED_PACKAGES) continue
                    domestic.remove(pkg)
                    // Browser packages are removed from domestic but not added to foreign, so a
                    // listed browser ends in neither set. Listed packages are added whether or not
                    // they appear in installed.
                    if (pkg !in BROWSER_AND_HYBRID_PACKAGES) foreign.add(pkg)
                }
            } else {
                for (pkg in individualRaw) {
                    if (pkg in SYSTEM_EXCLUDED_PACKAGES) continue
                    foreign.remove(pkg)
                    // The same rules apply in the other direction: a listed browser is removed
                    // from foreign and never added to domestic.
                    if (pkg !in BROWSER_AND_HYBRID_PACKAGES) domestic.add(pkg)
                }
            }
        }
        // The first element is domestic and the second is foreign, which is the order
        // buildSmartRules destructures them in.
        return Pair(domestic, foreign)
    }
}
