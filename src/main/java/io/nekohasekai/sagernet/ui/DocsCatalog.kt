/*
 * Holds a fixed, ordered catalog of documentation categories in a singleton, each pairing a stable
 * id with a short label, a numbered title and a description, next to a doc entry list and a map
 * from id to category.
 *
 * Builds the documentation list shown to the user. filter keeps the entries that pass the category
 * filter and whose text contains every query token, then emits each category that has matches as a
 * header followed by its entries, in the order of categories. Matching ignores case and also
 * searches the category's chip label and header title.
 */
package io.nekohasekai.sagernet.ui

object DocsCatalog {

    /**
     * Differs from every id in the category list below, so it never collides with a real category.
     */
    const val CATEGORY_ALL = "all"

    /**
     * List order matters, because the numbered titles run 1 to 9 in this order; inserting a
     * category means renumbering the titles after it.
     */
    val categories = listOf(
        DocCategory("quick_start", "快速上手", "1. 快速上手", "从导入订阅、测速到开启代理与验证出口，30 秒完成首次配置"),
        DocCategory("home_subscription", "主页与订阅", "2. 主页与订阅", "主页卡片视图、批量多选操作、测速规则与机场订阅分组管理"),
        DocCategory("strategy_group", "策略组", "3. 自动选择策略组", "统一自动选择引擎、多层级优先级、冷启动秒连与真实连接自愈"),
        DocCategory("ui_notification", "界面与通知", "4. 界面与通知", "实况通知胶囊、通知栏网速排版、外观缩放、图标定制与桌面小组件"),
        DocCategory("vpn_perapp", "VPN 与分应用", "5. VPN 与分应用代理", "虚拟网卡路由、Sing-Tun 协议栈、局域网共享与 Google Play 下载联动"),
        DocCategory("core_routing", "核心与路由", "6. 核心与路由分流", "智能分流区域、阻断 QUIC、IPv6 策略、规则匹配原则与 RE2 正则校验"),
        DocCategory("dns_speedtest", "DNS 与测速", "7. DNS 与节点测速", "国内外防污染解析、FakeDNS 原理、TLS 分片抗阻断与测速参数"),
        DocCategory("advanced_tools", "进阶与工具", "8. 进阶与实用工具", "智能启停、切网策略、安全调试、网络诊断、Sing-box 仪表盘与云备份"),
        DocCategory("faq", "疑难 FAQ", "9. 常见疑难排查", "聚焦 Wi-Fi 异常、连上打不开网页、后台延迟、容差配置与端口同步故障"),
    )

//region matching

    private fun matchesAllTokens(entry: DocEntry, category: DocCategory, tokens: List<String>): Boolean {
        val haystacks = listOf(
            entry.title, entry.badge,
            entry.summary, entry.desc, entry.notes, entry.recommendation, entry.keywords,
            category.chipLabel, category.headerTitle,
        )
        // Each token needs only one field to hold it, and different tokens may match different
        // fields, so "wifi proxy" matches a title "WiFi" with notes naming "proxy".
        return tokens.all { token ->
            haystacks.any { it.contains(token, ignoreCase = true) }
        }
    }

    /**
     * One entry per category, in category order; each documents a page or setting of the app.
     */
    private val entries: List<DocEntry> = listOf(
        DocEntry(
            "first_profile", "quick_start", "导入第一个配置", "入门",
            "在配置页点右上角的加号，从剪贴板、文件、链接或二维码导入节点。",
            "导入的配置进入当前分组。点中一个配置使其成为选中项，再点主页底部的连接按钮即可启动代理。",
            "剪贴板里是订阅链接时，应用会询问是否作为订阅分组导入。",
            "首次使用先导入一个配置，连接后在工具页用 IP 查询确认出口。",
            "导入 剪贴板 二维码 连接 import",
        ),
        DocEntry(
            "group_tabs", "home_subscription", "分组与订阅", "分组",
            "配置页按分组分页显示，每个订阅是一个分组。",
            "在分组管理中添加订阅链接并更新，节点会写入该分组；长按配置可多选、删除或导出。",
            "更新订阅会替换该分组中的节点。",
            "给常用的订阅单独建组，便于按组测速。",
            "订阅 分组 更新 多选 subscription",
        ),
        DocEntry(
            "balancer_profile", "strategy_group", "负载均衡配置", "策略",
            "负载均衡配置把多个节点组合成一个出口，按所选策略挑选节点。",
            "在编辑页选择成员节点并调整顺序，保存后像普通配置一样选中并连接。",
            "成员节点被删除后会从组中移除。",
            "成员数量保持在十个以内，测速更快。",
            "负载均衡 策略组 自动选择 balancer",
        ),
        DocEntry(
            "notification", "ui_notification", "通知与外观", "界面",
            "代理运行时在通知栏显示实时速率与当前节点。",
            "在设置的外观页可以切换主题、夜间模式、语言与界面缩放。",
            "关闭通知权限后仍可连接，但看不到速率。",
            "保持通知开启，便于随时断开。",
            "通知 主题 夜间模式 外观 notification",
        ),
        DocEntry(
            "vpn_mode", "vpn_perapp", "VPN 模式与分应用代理", "VPN",
            "VPN 模式接管整机流量，代理模式只开放本地混合端口。",
            "在设置中开启分应用代理，勾选需要走代理或绕过代理的应用。",
            "首次连接 VPN 时系统会请求授权。",
            "只需浏览器走代理时可改用代理模式。",
            "VPN 分应用 代理模式 tun per-app",
        ),
        DocEntry(
            "route_rules", "core_routing", "路由规则", "路由",
            "路由页列出规则，按顺序匹配域名、IP 或应用并指定出站。",
            "新建规则时填写匹配条件并选择代理、直连或阻断；规则可以启用或停用。",
            "排在前面的规则先匹配。",
            "把国内域名设为直连，减少绕路。",
            "路由 规则 分流 直连 route",
        ),
        DocEntry(
            "dns_settings", "dns_speedtest", "DNS 与测速", "DNS",
            "在设置的 DNS 页填写远程与直连 DNS 服务器。",
            "配置页的测速会对当前分组逐个做连接测试并显示延迟。",
            "测速结果只反映到测速地址的延迟。",
            "远程 DNS 选择支持加密的服务器。",
            "DNS 测速 延迟 url test",
        ),
        DocEntry(
            "toolbox", "advanced_tools", "工具箱", "工具",
            "工具页汇集网络工具：路由追踪、本地 Ping、iPerf、NAT 类型、DNS 查询、IP 查询与 age 加密。",
            "每个工具独立打开，结果可以复制；日志页显示核心写下的日志，可清空与复制。",
            "部分工具在代理运行时经代理发出请求。",
            "遇到连接问题时先看日志页。",
            "工具 日志 诊断 tools log",
        ),
        DocEntry(
            "cannot_open", "faq", "连上却打不开网页", "排查",
            "连接按钮显示已连接但网页打不开时，先对当前节点测速。",
            "测速失败说明节点不可用；测速正常时检查路由规则与 DNS 设置。",
            "更换网络后可能需要重新连接。",
            "在日志页查看最近的错误信息。",
            "打不开 无法上网 排查 faq",
        ),
    )

    private val categoryById: Map<String, DocCategory> =
        categories.associateBy { it.id }

//endregion

//region filter

    /**
     * Tokens are split on whitespace, lower-cased. All tokens must appear (AND) somewhere
     * across the entry's searchable fields. Zero tokens → filter-only mode.
     */
    fun filter(categoryFilter: String, query: String): List<DocListItem> {
        // "  Wifi  DNS " becomes ["wifi", "dns"]. A blank query splits into one empty string,
        // which is dropped, leaving no tokens.
        val tokens = query
            .trim()
            .split("\\s+".toRegex())
            .filter { it.isNotEmpty() }
            .map { it.lowercase() }

        val matchingByCategory = LinkedHashMap<String, MutableList<DocEntry>>()
        categories.forEach { matchingByCategory[it.id] = mutableListOf() }
        entries.forEach { entry ->
            if (categoryFilter != "all" && entry.categoryId != categoryFilter) return@forEach
            // Entries whose categoryId matches no category are skipped.
            val cat = categoryById[entry.categoryId] ?: return@forEach
            if (tokens.isNotEmpty() && !matchesAllTokens(entry, cat, tokens)) return@forEach
            matchingByCategory[entry.categoryId]?.add(entry)
        }

        val out = mutableListOf<DocListItem>()
        categories.forEach { cat ->
            val list = matchingByCategory[cat.id].orEmpty()
            // Categories with no matching entries get no header.
            if (list.isNotEmpty()) {
                out.add(DocListItem.Header(cat))
                list.forEach { out.add(DocListItem.Entry(it)) }
            }
        }
        return out
    }

//endregion
}
