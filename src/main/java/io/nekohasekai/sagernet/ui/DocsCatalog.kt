/*
 * Holds a fixed, ordered catalog of documentation categories in a singleton, each pairing a stable
 * id with a short label, a numbered title and a description, next to a doc entry list and a map
 * from id to category.
 */
package io.nekohasekai.sagernet.ui

object DocsCatalog {

    /**
     * Differs from every id in the category list below, so it never collides with a real category.
     */
    const val CATEGORY_ALL = "all"

    private val entries: List<DocEntry>
    private val categoryById: Map<String, DocCategory>

    /**
     * List order matters, because the numbered titles run 1 to 9 in this order; inserting a
     * category means renumbering the titles after it.
     */
    private val categories = listOf(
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
}
