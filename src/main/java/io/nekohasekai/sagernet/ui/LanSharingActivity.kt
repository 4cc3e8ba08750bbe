/*
 * Drives a screen for sharing the app's mixed proxy inbound with other devices on the local
 * network. It works out the Wi-Fi and hotspot addresses that clients should use, and it keeps the
 * sharing switch, the port and the inbound credentials in DataStore, restarting the running
 * service whenever one of them changes. While the screen is resumed it polls every two seconds.
 * Each poll pulls active connections from the bound service or the local clash API and merges them
 * with ARP and neighbour tables through LanClientAggregator, then renders one row per client. On
 * hotspot clients that hold connections but have gone quiet, it pings the device and may close
 * those connections. A shared generation counter discards results from polls that have since been
 * superseded.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.ActivityLanSharingBinding
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.utils.Theme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.lang.reflect.Method
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Also registered as a SagerConnection callback, so service binding and state changes feed back
 * into updateUIState and a fresh poll.
 */
class LanSharingActivity : ThemedActivity(), SagerConnection.Callback {

    private lateinit var binding: ActivityLanSharingBinding
    /**
     * Supplies the service binder used to read active connections and to close them; it is
     * connected in onCreate and released in onDestroy, and connection.service may be null whenever
     * the binder is not up.
     */
    private val connection = SagerConnection(3)

    // 服务重启中标记，避免重启期间误判状态
    private var isRestarting = false

    // 当前的设备轮询任务
    private var pollJob: Job? = null

    // 已计算的服务探测变量缓存
    private var detectedWifiIp: String? = null
    /**
     * Written by refreshNetworkInfo on the main thread and read by the IO poll coroutine and the
     * neighbour parsers; it is always non-null after the first refresh, because it falls back to a
     * fixed address.
     */
    private var detectedHotspotIp: String? = null
    /**
     * Hotspot state seen at the last refreshNetworkInfo. The poll compares it with a fresh check
     * to decide whether a forced refresh must re-detect addresses, and the copy button reads it to
     * decide whether to act.
     */
    private var isHotspotCurrentlyActive: Boolean = false

    // 使用类级 HTTP client 连接池，避免每次 poll 新建已关闭实例难以复用连接
    private val httpClient: OkHttpClient by lazy {
        // The short timeouts (1 s connect, 2 s read) bound how long a clash API call can hold up a
        // poll that repeats every 2 s. Being lazy, the client is only built the first time the
        // HTTP fallback is reached.
        OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()
    }

    // 轮询跨层状态：generation 守卫丢弃过期渲染；aggregator 聚合客户端设备；lastHotspotProbeAt 记录热点设备上次 ping 探测时间。
    internal val clientAggregator = LanClientAggregator()
    /**
     * Every poll start or reset increments this value. Main-thread rendering and the
     * close/re-render steps compare their captured value with the current one, so output from an
     * outdated poll is dropped.
     */
    internal val pollGeneration = AtomicLong(0)
    /**
     * Keyed by client IP, with values in epoch milliseconds. It is written from IO coroutines and
     * cleared on the main thread, hence the concurrent map. Entries are removed once that client's
     * stale connections have been closed.
     */
    private val lastHotspotProbeAt = ConcurrentHashMap<String, Long>()

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. Only a denial produces feedback; a grant is silent.
     */
    private val requestLocalNetworkPermission =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            LanSharingActivityExternalSyntheticLambda15(this),
        )

    /**
     * Startup order matters: views and listeners are wired first, then the permission is checked
     * if sharing is already on, then the service is bound, addresses are detected, and finally the
     * polling loop starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLanSharingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        // 边到边底部 Insets 兼容处理
        val root = binding.root
        // Adds the navigation bar height as bottom padding so the last card is not hidden under
        // the bar in edge-to-edge layouts. The insets are returned unconsumed so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, LanSharingActivityExternalSyntheticLambda15(this))
        // Requests a pass right away so the padding is applied before the first inset change
        // occurs.
        ViewCompat.requestApplyInsets(root)

        // 初始化视图和监听器
        setupViews()
        // Re-checks the local network permission on entry, but only when sharing was already
        // enabled earlier.
        if (DataStore.allowAccess) {
            ensureLocalNetworkPermissionIfNeeded()
        }

        // 注册到主前台服务进行通信
        connection.connect(this, this)

        // 初始检测网络信息
        refreshNetworkInfo()

        // 前台期间周期性轮询客户端设备
        lifecycleScope.launch {
            // The inner loop runs only while the activity is RESUMED. It is cancelled on pause and
            // restarted on resume, giving one poll roughly every 2 s plus however long the poll
            // takes to launch.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    pollClientDevices(forceRefresh = false)
                    delay(2_000L)
                }
            }
        }
    }

    /**
     * Inflates the refresh, port and tutorial actions handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.lan_sharing_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // A manual refresh re-detects addresses first, so the forced poll sees current
            // detectedWifiIp and detectedHotspotIp values.
            R.id.action_refresh -> {
                refreshNetworkInfo()
                pollClientDevices(forceRefresh = true)
                Toast.makeText(this, R.string.action_refresh, Toast.LENGTH_SHORT).show()
                true
            }

            R.id.action_port -> {
                showPortDialog()
                true
            }

            R.id.action_tutorial -> {
                showTutorialDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs alongside the repeatOnLifecycle loop. pollClientDevices cancels any previous job, so
     * the two near-simultaneous calls leave only the newer poll running.
     */
    override fun onResume() {
        super.onResume()
        refreshNetworkInfo()
        updateUIState()
        // 立即启动一轮客户端设备轮询
        pollClientDevices(forceRefresh = false)
    }

    /**
     * Unbinds from the service. Polling coroutines belong to lifecycleScope and are cancelled with
     * the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        connection.disconnect(this)
    }

    /**
     * 设置 UI 控件的初始状态及点击监听器
     */
    private fun setupViews() {
        // 初始状态同步
        binding.switchLanSharing.isChecked = DataStore.allowAccess

        // 局域网共享开关
        binding.switchLanSharing.setOnCheckedChangeListener { _, isChecked ->
            if (DataStore.allowAccess == isChecked) return@setOnCheckedChangeListener

            // Enabling without auth first puts the switch back to off. That re-enters this
            // listener with isChecked false, which equals the stored allowAccess, so the early
            // return stops it. Sharing is then turned on only through the dialog's choices.
            if (isChecked && !DataStore.mixedInboundNeedsAuth) {
                // 若未开启认证，弹出警告
                binding.switchLanSharing.isChecked = false // 先恢复开关状态并显示提示
                // "Configure auth" opens the credential dialog and leaves sharing off. "Enable
                // anyway" persists sharing without auth. Cancel changes nothing.
                MaterialAlertDialogBuilder(this, 0)
                    .setTitle(R.string.lan_sharing_no_auth_confirm_title)
                    .setMessage(R.string.lan_sharing_no_auth_confirm_msg)
                    .setPositiveButton(R.string.lan_sharing_configure_auth) { _, _ ->
                        showAuthDialog()
                    }
                    .setNeutralButton(R.string.lan_sharing_enable_anyway) { _, _ ->
                        enableLanSharing()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                // Covers turning sharing off and turning it on when auth is already required.
                applyLanSharingEnabled(isChecked)
            }
        }

        // 启用/禁用共享行的点击触发开关切换
        binding.rowSwitchLanSharing.setOnClickListener {
            // Toggling the switch programmatically still fires its listener, so tapping the row
            // follows the same path as tapping the switch itself.
            binding.switchLanSharing.toggle()
        }

        // IP 和端口复制功能
        binding.btnCopyHotspotIp.setOnClickListener {
            if (isHotspotCurrentlyActive) {
                // Copies only while a hotspot is detected; the fixed address is a fallback for
                // when no hotspot IP was stored.
                val ip = detectedHotspotIp ?: "192.168.43.1"
                copyToClipboard(ip, getString(R.string.lan_sharing_copied_ip, ip))
            }
        }

        binding.btnCopyHotspotPort.setOnClickListener {
            // Both port copy buttons copy the same DataStore.mixedPort, because the hotspot and
            // Wi-Fi cards show a single shared listener port.
            val port = DataStore.mixedPort
            copyToClipboard(port.toString(), getString(R.string.lan_sharing_copied_port, port))
        }

        binding.btnCopyWifiIp.setOnClickListener {
            val ip = detectedWifiIp
            // detectedWifiIp is null whenever refreshNetworkInfo found no Wi-Fi address, so a
            // blank value means there is nothing to copy.
            if (!ip.isNullOrBlank()) {
                copyToClipboard(ip, getString(R.string.lan_sharing_copied_ip, ip))
            } else {
                Toast.makeText(this, R.string.lan_sharing_wifi_not_connected_tip, Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnCopyWifiPort.setOnClickListener {
            val port = DataStore.mixedPort
            copyToClipboard(port.toString(), getString(R.string.lan_sharing_copied_port, port))
        }

        // 点击编辑身份验证
        binding.rowAuth.setOnClickListener {
            // The row and its action button both open the same credential dialog.
            showAuthDialog()
        }

        binding.btnAuthAction.setOnClickListener {
            showAuthDialog()
        }

        // 手动触发刷新按钮
        binding.btnRefreshDevices.setOnClickListener {
            // A forced poll also skips the 4 s per-client ping throttle and lets buildDisplayList
            // re-detect addresses if a hotspot has just appeared.
            pollClientDevices(forceRefresh = true)
            Toast.makeText(this, R.string.action_refresh, Toast.LENGTH_SHORT).show()
        }

        // 底部教程展示
        binding.cardTutorialShortcut.setOnClickListener {
            showTutorialDialog()
        }
    }

    /**
     * 启用局域网共享连接开关及相关操作
     */
    private fun enableLanSharing() {
        // The path taken by "enable anyway" in the no-auth warning; it skips the auth check
        // entirely.
        applyLanSharingEnabled(true)
    }

    private fun applyLanSharingEnabled(enable: Boolean) {
        // Persisted before anything else, because pollClientDevices and updateUIState both read
        // allowAccess.
        DataStore.allowAccess = enable
        if (enable) {
            ensureLocalNetworkPermissionIfNeeded()
        } else {
            // When disabling, the aggregator is emptied and a poll is run. That poll sees
            // allowAccess false and takes its reset branch, which invalidates in-flight polls and
            // shows the "off" placeholder.
            clientAggregator.clear()
            pollClientDevices(forceRefresh = false)
        }
        updateUIState()
        // The service only picks up the new allowAccess value on restart. The message resource is
        // shown only when the service is not running.
        restartServiceIfNeeded(if (enable) R.string.lan_sharing_turn_on else R.string.lan_sharing_turn_off)
    }

    private fun ensureLocalNetworkPermissionIfNeeded() {
        // Below SDK level 37 the method returns at once, and no runtime request is made.
        if (Build.VERSION.SDK_INT < 37) {
            return
        }

        // The request is launched only while the permission is not yet granted, so repeat calls
        // are harmless once it has been granted.
        if (ContextCompat.checkSelfPermission(this, PERMISSION_ACCESS_LOCAL_NETWORK)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestLocalNetworkPermission.launch(PERMISSION_ACCESS_LOCAL_NETWORK)
        }
    }

    private fun copyToClipboard(text: String, toastMsg: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "IP" even when a port number is copied.
        cm.setPrimaryClip(ClipData.newPlainText("IP", text))
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 弹出身份验证设置对话框
     */
    private fun showAuthDialog() {
        // Prefills the fields from DataStore, so the dialog always opens on the stored
        // credentials.
        val dialogView = layoutInflater.inflate(R.layout.layout_mixed_auth_dialog, null)
        val usernameEdit = dialogView.findViewById<EditText>(R.id.mixed_username_edit)
        val passwordEdit = dialogView.findViewById<EditText>(R.id.mixed_password_edit)

        // 当前存储在 DataStore 中的用户名密码
        usernameEdit.setText(DataStore.mixedUsername)
        passwordEdit.setText(DataStore.mixedPassword)

        MaterialAlertDialogBuilder(this, 0)
            .setTitle(R.string.lan_sharing_auth_title)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val user = usernameEdit.text.toString().trim()
                val pass = passwordEdit.text.toString().trim()

                // Only both-filled or both-empty pass, after trimming. For example, user "bob"
                // with password "  " becomes "bob" and "", which is rejected with a toast and
                // nothing saved; both empty is accepted and turns auth off.
                if (user.isNotEmpty() && pass.isEmpty() || user.isEmpty() && pass.isNotEmpty()) {
                    // 提示用户名和密码不能只填一个
                    Toast.makeText(this, R.string.lan_sharing_auth_need_password, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // Credentials are stored trimmed, so surrounding spaces typed by the user are
                // dropped.
                DataStore.mixedUsername = user
                DataStore.mixedPassword = pass
                updateUIState()
                // The restart makes the running service reload the credentials; when it is not
                // running, only the "saved" toast appears.
                restartServiceIfNeeded(R.string.saved)
            }
            .setNeutralButton(R.string.clear) { _, _ ->
                DataStore.mixedUsername = ""
                // Clearing both fields leaves the pair blank, which updateUIState reports as no
                // auth.
                DataStore.mixedPassword = ""
                updateUIState()
                restartServiceIfNeeded(R.string.saved)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * 弹出端口设置对话框
     */
    private fun showPortDialog() {
        // Number-only input still allows an empty field; the positive handler rejects that.
        val portEdit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(DataStore.mixedPort.toString())
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The padding is in raw pixels, not dp.
            setPadding(60, 20, 60, 0)
            addView(portEdit)
        }

        MaterialAlertDialogBuilder(this, 0)
            .setTitle(R.string.lan_sharing_menu_port)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newPort = portEdit.text.toString().toIntOrNull()
                // toIntOrNull yields null for empty or overflowing text such as "99999999999".
                // Only 1024 to 65535 is accepted, so "80" is refused and "8080" is stored.
                if (newPort != null && newPort in 1024..65535) {
                    DataStore.mixedPort = newPort
                    // Refreshed so both cards show the new port straight away, before any restart
                    // finishes.
                    refreshNetworkInfo()
                    restartServiceIfNeeded(R.string.saved)
                } else {
                    Toast.makeText(this, R.string.lan_sharing_invalid_port, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * 展示教程引导
     */
    private fun showTutorialDialog() {
        MaterialAlertDialogBuilder(this, 0)
            .setTitle(R.string.lan_sharing_tutorial_title)
            .setMessage(R.string.lan_sharing_tutorial_content)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * 刷新设备当前的 Wi-Fi 和热点 IP 检测
     */
    internal fun refreshNetworkInfo() {
        // Detects the addresses in stages, each step used only if the one before found nothing.
        // The results go into the cached fields and the two cards, and the method ends with
        // updateUIState.
        val hotspotActive = isHotspotActive()
        val connMgr = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        val wifiMgr = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager

        // Only checks that the Wi-Fi radio is enabled, not that the device is associated; the
        // link-address scan below is what confirms a usable address. Any exception counts as
        // disabled.
        val wifiConnected = runCatching { wifiMgr != null && wifiMgr.isWifiEnabled }.getOrDefault(false)

        var wifiIp: String? = null
        var wifiFound = false
        var hotspotIp: String? = null

        // 1. 获取 Wi-Fi 客户端 IP
        if (wifiConnected && connMgr != null) {
            // Takes the first Wi-Fi-transport network that has a routable IPv4 link address,
            // skipping loopback 127.x and link-local 169.254.x.
            for (network in connMgr.allNetworks) {
                val caps = connMgr.getNetworkCapabilities(network) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val props = connMgr.getLinkProperties(network) ?: continue
                    wifiIp = props.linkAddresses
                        .mapNotNull { it.address as? Inet4Address }
                        .mapNotNull { it.hostAddress }
                        .firstOrNull { !it.startsWith("127.") && !it.startsWith("169.254.") }

                    if (!wifiIp.isNullOrBlank()) {
                        wifiFound = true
                        break
                    }
                }
            }

            // Fallback to WifiInfo.ipAddress, which packs the address low byte first. For example,
            // 0x0101A8C0 formats as 192.168.1.1. A networkId of -1 marks a WifiInfo that is not
            // tied to a configured network, so its address is ignored.
            if (!wifiFound && wifiMgr != null) {
                val info = runCatching { wifiMgr.connectionInfo }.getOrNull()
                val rawIp = info?.ipAddress ?: 0
                if (rawIp != 0 && (info == null || info.networkId != -1)) {
                    val ip = String.format(
                        java.util.Locale.US,
                        "%d.%d.%d.%d",
                        rawIp and 0xff,
                        rawIp shr 8 and 0xff,
                        rawIp shr 16 and 0xff,
                        rawIp shr 24 and 0xff,
                    )
                    // This is a defensive check after formatting; a non-zero rawIp cannot format
                    // to all zeros.
                    if (ip != "0.0.0.0") {
                        wifiIp = ip
                        wifiFound = true
                    }
                }
            }
        }

        // 2. 热点 IP 检测（热点开启才检测）
        if (hotspotActive) {
            // Calls the hidden getTetheredIfaces through reflection. Any failure, such as the
            // method being missing or access being denied, gives an empty list, and detection
            // moves on to the name-based scans.
            val tethered = runCatching {
                @Suppress("DEPRECATION")
                val method: Method? = connMgr?.javaClass?.getDeclaredMethod("getTetheredIfaces")
                method?.isAccessible = true
                (method?.invoke(connMgr) as? Array<*>)?.filterIsInstance<String>() ?: emptyList()
            }.getOrDefault(emptyList())

            // A single interface snapshot is shared by all three hotspot stages.
            val allIfaces = runCatching {
                NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            }.getOrDefault(emptyList())

            // 2.1 匹配 Tethered 接口
            for (ifaceName in tethered) {
                // Tethered interface names from the system are matched by exact name; names with
                // no matching NetworkInterface are skipped.
                val iface = allIfaces.find { it.name == ifaceName } ?: continue
                val ips = iface.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { it.hostAddress }
                    .filter { isValidHotspotIp(it) }

                // Prefers an address in one of the common hotspot subnets and otherwise takes any
                // filtered IPv4 address on that interface.
                val bestIp = ips.firstOrNull { isHotspotIpPattern(it) } ?: ips.firstOrNull()
                if (bestIp != null) {
                    hotspotIp = bestIp
                    break
                }
            }

            // 2.2 接口名称特征扫描
            if (hotspotIp == null) {
                // Second stage: looks for up, non-loopback interfaces whose names look like
                // hotspot interfaces and skips cellular or virtual ones.
                for (iface in allIfaces) {
                    if (!iface.isUp || iface.isLoopback) continue
                    val name = iface.name.lowercase()
                    if (isCellularOrVirtualInterface(name)) continue
                    if (!isHotspotInterface(name)) continue

                    val ips = iface.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { it.hostAddress }
                        .filter { isValidHotspotIp(it) }

                    val bestIp = ips.firstOrNull { isHotspotIpPattern(it) } ?: ips.firstOrNull()
                    if (bestIp != null) {
                        hotspotIp = bestIp
                        break
                    }
                }
            }

            // 2.3 遍历扫描常见的热点网段
            if (hotspotIp == null) {
                // Last stage: any up, non-cellular interface is accepted, but only when it carries
                // an address in a common hotspot subnet.
                for (iface in allIfaces) {
                    if (!iface.isUp || iface.isLoopback) continue
                    val name = iface.name.lowercase()
                    if (isCellularOrVirtualInterface(name)) continue

                    val ip = iface.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .mapNotNull { it.hostAddress }
                        .firstOrNull { isHotspotIpPattern(it) }

                    if (!ip.isNullOrBlank()) {
                        hotspotIp = ip
                        break
                    }
                }
            }

            // 若依然获取不到，提供默认的热点静态 IP
            if (hotspotIp.isNullOrBlank()) hotspotIp = "192.168.43.1"
        } else {
            // With no hotspot the fixed address is still stored, so detectedHotspotIp is never
            // null after a refresh; the card shows the inactive text instead of this value.
            hotspotIp = "192.168.43.1"
        }

        // detectedWifiIp is null unless a real address was found, and the copy button relies on
        // that.
        detectedWifiIp = if (wifiFound) wifiIp else null
        detectedHotspotIp = hotspotIp
        isHotspotCurrentlyActive = hotspotActive

        // 从 DataStore 中获取LAN监听端口
        val mixedPort = DataStore.mixedPort

        // 渲染 UI
        val colorPrimary = getColorAttr(R.attr.colorPrimary)
        val colorOnSurfaceSecondary = getColorAttr(android.R.attr.textColorSecondary)

        // 热点卡片
        if (hotspotActive) {
            // Shows the detected address, which may be the fixed fallback if every detection stage
            // failed.
            binding.textHotspotIp.text = hotspotIp
            binding.badgeHotspotStatus.text = getString(R.string.lan_sharing_hotspot_detected)
            binding.badgeHotspotStatus.setTextColor(colorPrimary)

            // 热点开启，启用复制 IP 的按钮
            binding.btnCopyHotspotIp.isEnabled = true
            binding.btnCopyHotspotIp.alpha = 1.0f

            // 对于非 192.168.43.1 的特殊热点网段，通过 String.format 格式化多语言提示描述
            if (hotspotIp != "192.168.43.1") {
                // A custom hint naming the address is used only when it differs from the fallback
                // address.
                binding.textHotspotDesc.text = getString(R.string.lan_sharing_hotspot_ip_hint, hotspotIp)
            } else {
                binding.textHotspotDesc.text = getString(R.string.lan_sharing_hotspot_desc)
            }
        } else {
            binding.textHotspotIp.text = getString(R.string.ui_inactive_hotspot)
            binding.badgeHotspotStatus.text = getString(R.string.lan_sharing_hotspot_not_active)
            binding.badgeHotspotStatus.setTextColor(colorOnSurfaceSecondary)
            binding.textHotspotDesc.text = getString(R.string.lan_sharing_hotspot_hint_off)

            // 热点关闭，禁用复制按钮
            binding.btnCopyHotspotIp.isEnabled = false
            // A dimmed alpha shows that the button is disabled; the click handler also checks
            // isHotspotCurrentlyActive.
            binding.btnCopyHotspotIp.alpha = 0.5f
        }

        binding.textHotspotPort.text = mixedPort.toString()

        // Wi-Fi 卡片
        if (wifiFound && !wifiIp.isNullOrBlank()) {
            // Shows detectedWifiIp, which equals wifiIp here because wifiFound is true.
            binding.textWifiIp.text = detectedWifiIp
            binding.badgeWifiStatus.text = getString(R.string.lan_sharing_wifi_detected)
            binding.badgeWifiStatus.setTextColor(colorPrimary)
            binding.textWifiDesc.text = getString(R.string.lan_sharing_wifi_desc)
        } else {
            binding.textWifiIp.text = getString(R.string.lan_sharing_not_connected)
            binding.badgeWifiStatus.text = getString(R.string.lan_sharing_wifi_not_connected)
            binding.badgeWifiStatus.setTextColor(colorOnSurfaceSecondary)
            binding.textWifiDesc.text = getString(R.string.lan_sharing_wifi_hint_off)
        }

        binding.textWifiPort.text = mixedPort.toString()

        // Called so the hero status and auth text stay in step with the network cards on every
        // refresh.
        updateUIState()
    }

    /**
     * 设备热点是否开启
     */
    private fun isHotspotActive(): Boolean {
        // Returns true at the first positive signal: isWifiApEnabled, then getWifiApState, then a
        // non-empty tethered interface list. All of these are reached through reflection and
        // treated as false on failure.
        val appCtx = applicationContext
        val wifiMgr = appCtx.getSystemService(WIFI_SERVICE) as? WifiManager
        if (wifiMgr != null) {
            // 热点是否开启
            val enabledResult = runCatching {
                val method = wifiMgr.javaClass.getDeclaredMethod("isWifiApEnabled")
                method.isAccessible = true
                // Only a boxed true counts; a null or non-Boolean result leaves the method to the
                // next check.
                method.invoke(wifiMgr) == true
            }.getOrDefault(false)

            if (enabledResult) return true

            // 某些设备无法读取 isWifiApEnabled，改调 getWifiApState()
            // 13=已开启, 12=开启中
            val stateInt = runCatching {
                val method = wifiMgr.javaClass.getDeclaredMethod("getWifiApState")
                method.isAccessible = true
                method.invoke(wifiMgr) as? Int ?: 0
            }.getOrNull()

            // A failed call gives null, and a non-Int result gives 0; neither matches, so the
            // method falls through to the tethering check.
            if (stateInt == 13 || stateInt == 12) {
                return true
            }
        }

        // 是否存在共享（tethering）接口
        val connMgr = appCtx.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connMgr != null) {
            val tethered = runCatching {
                @Suppress("DEPRECATION")
                val method = connMgr.javaClass.getDeclaredMethod("getTetheredIfaces")
                method.isAccessible = true
                (method.invoke(connMgr) as? Array<*>)?.filterIsInstance<String>() ?: emptyList()
            }.getOrDefault(emptyList())

            // Any tethered interface counts as active, so USB or Bluetooth tethering also makes
            // this return true.
            if (tethered.isNotEmpty()) {
                return true
            }
        }

        return false
    }

    /**
     * A name prefix match, for example "rmnet_data0" or "tun0", returns true. These interfaces are
     * excluded from the name-based hotspot scans.
     */
    private fun isCellularOrVirtualInterface(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith("rmnet") ||
                n.startsWith("v4-") ||
                n.startsWith("r_") ||
                n.startsWith("ccmni") ||
                n.startsWith("pdp") ||
                n.startsWith("wwan") ||
                n.startsWith("dummy") ||
                n.startsWith("tun") ||
                n.startsWith("sit") ||
                n.startsWith("ip6") ||
                n.startsWith("clat") ||
                n.startsWith("seth") ||
                n.startsWith("ipa") ||
                n.startsWith("epdg") ||
                n.startsWith("bond")
    }

    /**
     * A name prefix match, plus any name containing "hotspot". For example, "swlan0" and "ap0"
     * match, "wlan0" does not, and "wlan10" matches through the "wlan1" prefix.
     */
    private fun isHotspotInterface(name: String): Boolean {
        val n = name.lowercase()
        return n.startsWith("ap") ||
                n.startsWith("wlan1") ||
                n.startsWith("swlan") ||
                n.startsWith("softap") ||
                n.startsWith("wigig") ||
                n.contains("hotspot")
    }

    /**
     * Drops loopback, the all-zero address, link-local 169.254.x and the 172.19.x range from the
     * hotspot candidates.
     */
    private fun isValidHotspotIp(ip: String): Boolean {
        return ip != "127.0.0.1" &&
                ip != "0.0.0.0" &&
                !ip.startsWith("169.254.") &&
                !ip.startsWith("172.19.")
    }

    /**
     * Known hotspot subnets, used to rank candidates and as the only criterion in the last
     * detection stage.
     */
    private fun isHotspotIpPattern(ip: String): Boolean {
        return ip.startsWith("192.168.43.") ||
                ip.startsWith("192.168.44.") ||
                ip.startsWith("192.168.49.") ||
                ip.startsWith("192.168.50.") ||
                ip.startsWith("172.20.10.")
    }

    // ══════════════════════════════════════════════════
    // 设备轮询与流量统计渲染
    // ══════════════════════════════════════════════════

    /**
     * 轮询当前在 tunnel 中有连接的设备及其流量统计。
     *
     * 数据来源优先级：
     *   1. 服务通过 AIDL 提供的 activeConnectionsJson 活动连接集合
     *   2. 否则在 enableClashAPI / allowAccess 任一为真时走本地 clash API
     */
    internal fun pollClientDevices(forceRefresh: Boolean = false) {
        // When the service is not connected or sharing is off, all polling state is reset and a
        // placeholder is shown instead of starting work.
        val service = DataStore.serviceState
        val serviceConnected = service.connected
        if (!serviceConnected || !DataStore.allowAccess) {
            // invalidate 所有在途 poll（出站归零 / 异常断开后不会污染 UI）
            pollGeneration.incrementAndGet()
            pollJob?.cancel()
            pollJob = null
            lastHotspotProbeAt.clear()
            clientAggregator.clear()
            binding.badgeDevicesCount.text = getString(R.string.lan_sharing_no_devices)
            binding.layoutNoDevices.visibility = View.VISIBLE
            binding.layoutDevicesList.visibility = View.GONE
            // The hint tells apart a disconnected service from sharing being switched off.
            binding.textNoDevicesHint.text = if (!service.connected) {
                getString(R.string.lan_sharing_service_not_connected)
            } else {
                getString(R.string.lan_sharing_turn_off)
            }
            return
        }
        // This poll's generation, captured before launch; every later stage compares against it.
        val generation = pollGeneration.incrementAndGet()
        // 取消旧 job
        pollJob?.cancel()

        // Collection, neighbour parsing and pinging run on IO. Only aggregation and rendering
        // switch to Main.
        pollJob = lifecycleScope.launch(Dispatchers.IO) {
            // ── IO 队列 ──
            val currentTimeMs = System.currentTimeMillis()
            // A fresh hotspot check is compared below with the state cached by the last
            // refreshNetworkInfo.
            val isHotspot = isHotspotActive()
            val hotspotWasActive = isHotspotCurrentlyActive
            val localInterfaceIps = collectLocalInterfaceIps()

            val connections = fetchLocalClientConnections(currentTimeMs)
            val (reachableIps, probeReachableIps) = fetchReachableLanNeighbors(localInterfaceIps)
            // Snapshots of the main-thread fields, so the same addresses are passed to aggregation
            // and to the stale-connection search.
            val observedWifiIp = detectedWifiIp
            val observedHotspotIp = detectedHotspotIp
            // buildDisplayList renders as a side effect and returns an empty list when the
            // activity is finishing or the generation is outdated. That empty list is what ends
            // the coroutine below.
            val displayList = withContext(Dispatchers.Main) {
                buildDisplayList(
                    generation, isHotspot, hotspotWasActive, connections, forceRefresh,
                    reachableIps, observedHotspotIp, observedWifiIp,
                    localInterfaceIps, currentTimeMs, probeReachableIps,
                )
            }
            if (isFinishing || isDestroyed) return@launch
            if (generation != pollGeneration.get()) return@launch
            // An empty list also occurs when there are simply no clients, and then there is
            // nothing to probe.
            if (displayList.isEmpty()) return@launch

            // ── ARP zombie 探针 ──
            // 对热点下有连接但长时间无流量的设备运行 ping
            val hotspotProbeReachable = HashSet<String>(probeReachableIps)
            if (isHotspot) {
                for (snap in displayList) {
                    if (!snap.isHotspot) continue
                    if (snap.activeConnectionIds.isEmpty()) continue
                    // Only hotspot clients that hold connection IDs qualify, and only when they
                    // show no current traffic and none in the last 8 s. For example, traffic last
                    // seen 5 s ago is skipped.
                    if (snap.isTrafficActive || currentTimeMs - snap.lastTrafficTimeMs < 8_000L) continue
                    if (snap.ip in hotspotProbeReachable) continue
                    val lastProbe = lastHotspotProbeAt[snap.ip] ?: 0L
                    // Each IP is pinged at most once per 4 s unless the refresh is forced; the
                    // timestamp is recorded before the ping, so a slow ping does not cause a
                    // repeat.
                    if (!forceRefresh && currentTimeMs - lastProbe < 4_000L) continue
                    lastHotspotProbeAt[snap.ip] = currentTimeMs
                    val marked = runCatching {
                        // Waits up to 450 ms. Exceptions, such as a failed lookup, count as
                        // unreachable.
                        InetAddress.getByName(snap.ip).isReachable(450)
                    }.getOrDefault(false)
                    if (!marked) {
                        // ping 失败时重新读取邻居表：仍在邻居表且不在探测集合中的设备跳过，其余加入探测集合
                        val refreshedNeighbors = fetchReachableLanNeighbors(localInterfaceIps)
                        // After a failed ping, the neighbour tables are read again. A client still
                        // in the reachable set but not in the probe set is left alone; any other
                        // client is added to the set passed to the stale-connection search.
                        if (snap.ip !in refreshedNeighbors.second && snap.ip in refreshedNeighbors.first) continue
                        hotspotProbeReachable.add(snap.ip)
                    }
                }
            }

            // ── 计算需要关闭的僵尸连接 ──
            val staleCloseIdsByIp: Map<String, List<String>> =
                LanSharingClientTracker.findStaleHotspotZombieConnectionIds(
                    displayList,
                    isHotspot,
                    observedHotspotIp,
                    observedWifiIp,
                    hotspotProbeReachable,
                    currentTimeMs,
                )

            // Nothing to close means the rendering done by buildDisplayList stands.
            if (staleCloseIdsByIp.isEmpty()) {
                return@launch
            }

            // ── 执行 close 调用 ──
            val service = connection.service
            // Set only if at least one close call succeeded; a null binder or a thrown call counts
            // as a failure.
            var closedImmediately = false
            for ((clientIp, ids) in staleCloseIdsByIp) {
                for (id in ids) {
                    val closed = runCatching {
                        service != null && service.closeActiveConnection(id)
                    }.getOrDefault(false)
                    if (closed) closedImmediately = true
                }
                // Clears the probe timestamp for every client that had IDs listed, whether or not
                // its closes succeeded.
                lastHotspotProbeAt.remove(clientIp)
            }
            // With no confirmed close, the list is left as rendered and no re-fetch is done.
            if (!closedImmediately) return@launch

            // ── 主动立即重新 fetchLocalClientConnections() 以投影剩余设备 ──
            val newConnections = fetchLocalClientConnections(System.currentTimeMillis())
            // Re-renders on Main using the connections fetched after the closes; renderAfterPoll
            // repeats the generation and lifecycle guards.
            withContext(Dispatchers.Main) {
                renderAfterPoll(
                    generation, staleCloseIdsByIp, newConnections, isHotspot,
                    observedHotspotIp, observedWifiIp, localInterfaceIps, hotspotProbeReachable,
                )
            }
        }
    }

    /** 构建并渲染设备显示列表——被 pollClientDevices（主显示）和关闭僵尸连接后的重评调用。 */
    private fun buildDisplayList(
        generation: Long,
        isHotspot: Boolean,
        hotspotWasActive: Boolean,
        connections: List<ParsedLanConnection>,
        forceRefresh: Boolean,
        reachableIps: Set<String>,
        observedHotspotIp: String?,
        observedWifiIp: String?,
        localInterfaceIps: Set<String>,
        currentTimeMs: Long,
        probeReachableIps: Set<String>,
    ): List<LanClientSnapshot> {
        // Both guards run on Main, after the IO stage. A poll that is superseded during collection
        // is dropped here without touching the aggregator.
        if (isFinishing || isDestroyed) return emptyList()
        if (generation != pollGeneration.get()) return emptyList()
        // Only a forced poll that finds a hotspot which was off at the last refresh re-detects
        // addresses. Otherwise, the cached detectedHotspotIp stays in use.
        if (isHotspot && !hotspotWasActive && forceRefresh) {
            refreshNetworkInfo()
        }
        val observation = clientAggregator.observe(
            isHotspotActive = isHotspot,
            connections = connections,
            currentTimeMs = currentTimeMs,
            reachableClientIps = reachableIps,
            observedHotspotIp = observedHotspotIp,
            observedWifiIp = observedWifiIp,
            localInterfaceIps = localInterfaceIps,
            probeReachableIps = probeReachableIps,
        )
        // Rendering happens here, so every successful call rebuilds the visible device list.
        renderClientDevices(observation.clients)
        return observation.clients
    }

    /**
     * 用新的 poll 结果重建设备列表 UI。
     * generation 守卫防止旧 poll 结果（切换热点 / 开关局域网共享后的残影）覆盖新态渲染。
     */
    private fun renderAfterPoll(
        generation: Long,
        staleCloseIdsByIp: Map<String, List<String>>,
        newConnections: List<ParsedLanConnection>,
        isHotspot: Boolean,
        observedHotspotIp: String?,
        observedWifiIp: String?,
        localInterfaceIps: Set<String>,
        probeReachableIps: Set<String>,
    ) {
        if (isFinishing || isDestroyed) return
        // The reachable set passed on is the probe set minus the IPs whose connections were just
        // closed, so those clients no longer count as reachable on this pass. forceRefresh is
        // false, so no address re-detection happens.
        if (generation != pollGeneration.get()) return
        // 已关闭僵尸连接的设备不再视为可达
        buildDisplayList(
            generation, isHotspot, isHotspot, newConnections, false,
            probeReachableIps - staleCloseIdsByIp.keys, observedHotspotIp, observedWifiIp,
            localInterfaceIps, System.currentTimeMillis(), probeReachableIps,
        )
    }

    /**
     * 将聚合后的流量数据渲染到 UI 设备列表中
     */
    internal fun renderClientDevices(clients: List<LanClientSnapshot>) {
        // An empty result shows the no-devices hint, which differs from the hints used in the
        // pollClientDevices reset branch.
        if (clients.isEmpty()) {
            binding.badgeDevicesCount.text = getString(R.string.lan_sharing_no_devices)
            binding.layoutNoDevices.visibility = View.VISIBLE
            binding.layoutDevicesList.visibility = View.GONE
            binding.textNoDevicesHint.text = getString(R.string.lan_sharing_no_devices_hint)
        } else {
            val isNightMode = Theme.usingNightMode(this)
            // The danger colour depends on night mode; it tints both the disconnect text and its
            // translucent background.
            val dangerColor = Color.parseColor(if (isNightMode) "#F87171" else "#DC2626")
            val density = resources.displayMetrics.density

            binding.badgeDevicesCount.text = getString(R.string.lan_sharing_devices_count, clients.size)
            binding.layoutNoDevices.visibility = View.GONE
            binding.layoutDevicesList.visibility = View.VISIBLE

            // The list is rebuilt from scratch on every render, so no row state survives between
            // polls.
            binding.layoutDevicesList.removeAllViews()

            for (client in clients) {
                val itemView = layoutInflater.inflate(
                    R.layout.item_lan_client_device,
                    binding.layoutDevicesList,
                    false,
                )

                val textDeviceIp = itemView.findViewById<TextView>(R.id.text_device_ip)
                val textDeviceType = itemView.findViewById<TextView>(R.id.badge_device_type)
                val textDeviceStatusDetail = itemView.findViewById<TextView>(R.id.text_device_status_detail)
                val textDeviceTraffic = itemView.findViewById<TextView>(R.id.text_device_traffic)
                val dotDeviceStatus = itemView.findViewById<View>(R.id.dot_device_status)
                val btnDisconnectDevice = itemView.findViewById<TextView>(R.id.btn_disconnect_device)

                textDeviceIp.text = client.ip
                textDeviceType.text = getString(
                    if (client.isHotspot) R.string.lan_sharing_device_hotspot
                    else R.string.lan_sharing_device_wifi,
                )
                dotDeviceStatus.setBackgroundResource(
                    if (client.isTrafficActive) R.drawable.bg_status_dot_green
                    else R.drawable.bg_status_dot_gray,
                )
                // Status priority: active traffic first, then idle connections, then standby, then
                // plain idle.
                val statusText = if (client.isTrafficActive) {
                    getString(R.string.lan_sharing_device_active, client.activeConnections)
                } else if (client.activeConnections > 0) {
                    getString(R.string.lan_sharing_device_idle_connected, client.activeConnections)
                } else if (client.isStandbyOnly) {
                    getString(R.string.lan_sharing_device_standby)
                } else {
                    getString(R.string.lan_sharing_device_idle)
                }

                // Joins up to three parts with " · ". The total is added only when upload plus
                // download exceeds zero, and the host only when it is not blank.
                textDeviceStatusDetail.text = buildList<String>(3) {
                    add(statusText)
                    val totalBytes = client.uploadBytes + client.downloadBytes
                    if (totalBytes > 0L) {
                        add(getString(R.string.lan_sharing_device_total, Formatter.formatFileSize(this@LanSharingActivity, totalBytes)))
                    }
                    if (client.lastHost.isNotBlank()) {
                        add(getString(R.string.lan_sharing_device_recent, client.lastHost))
                    }
                }.joinToString(" · ")

                // Each direction shows its speed value passed through the file-size formatter and
                // the speed string resource.
                textDeviceTraffic.text = buildString {
                    append("\u25b2 ")
                    append(getString(R.string.speed, Formatter.formatFileSize(this@LanSharingActivity, client.uploadSpeedBps)))
                    append("\n\u25bc ")
                    append(getString(R.string.speed, Formatter.formatFileSize(this@LanSharingActivity, client.downloadSpeedBps)))
                }

                // The disconnect button is shown only when the client has active connections.
                if (client.activeConnections > 0) {
                    btnDisconnectDevice.visibility = View.VISIBLE
                    btnDisconnectDevice.setTextColor(dangerColor)
                    val bgDrawable = GradientDrawable().apply {
                        cornerRadius = 8 * density
                        setColor(ColorUtils.setAlphaComponent(dangerColor, 30))
                    }
                    btnDisconnectDevice.background = bgDrawable
                    btnDisconnectDevice.setOnClickListener {
                        // Disabled at once to block repeat taps; a later render replaces the whole
                        // row anyway.
                        it.isEnabled = false
                        disconnectClientDevice(client)
                    }
                } else {
                    btnDisconnectDevice.visibility = View.GONE
                }

                binding.layoutDevicesList.addView(itemView)
            }
        }
    }

    // ══════════════════════════════════════════════════
    // 更新 UI 状态与重启服务
    // ══════════════════════════════════════════════════

    /**
     * 更新页面UI：控件和状态的上色样式、重启和认证设置等
     */
    private fun updateUIState() {
        val isAllowed = DataStore.allowAccess
        val port = DataStore.mixedPort

        val isProxyMode = DataStore.serviceMode == "proxy"
        val hasAuth = DataStore.mixedUsername.isNotBlank() && DataStore.mixedPassword.isNotBlank()
        // 已设置认证，但在 proxy 模式下不生效
        val authInactiveInProxyMode = hasAuth && isProxyMode

        // 判断内联认证是否已启用
        val authEnabled = DataStore.mixedInboundNeedsAuth

        // 判断服务是否正在重启中及是否已启动
        val isConnecting = DataStore.serviceState == BaseService.State.Connecting || isRestarting
        val isServiceStarted = DataStore.serviceState.started

        // 更新开关状态
        binding.switchLanSharing.isChecked = isAllowed

        // 主文字颜色设置
        val colorPrimary = getColorAttr(R.attr.colorPrimary)
        val colorOnSurfaceSecondary = getColorAttr(android.R.attr.textColorSecondary)

        // 顶部 Hero 状态展示
        if (isConnecting) {
            binding.textHeroTitle.text = getString(R.string.lan_sharing_service_restarting)
            binding.textHeroTitle.setTextColor(colorPrimary)
            binding.badgeServiceStatus.text = getString(R.string.connecting)
            binding.badgeServiceStatus.setTextColor(colorPrimary)
            binding.imgHeroStatus.setColorFilter(colorPrimary)
        } else if (isAllowed) {
            binding.textHeroTitle.text = getString(R.string.lan_sharing_active)
            binding.textHeroTitle.setTextColor(colorPrimary)
            binding.badgeServiceStatus.text = getString(
                if (isServiceStarted) R.string.lan_sharing_status_running
                else R.string.lan_sharing_status_stopped,
            )
            binding.badgeServiceStatus.setTextColor(
                if (isServiceStarted) colorPrimary else colorOnSurfaceSecondary,
            )
            binding.imgHeroStatus.setColorFilter(colorPrimary)
        } else {
            binding.textHeroTitle.text = getString(R.string.lan_sharing_inactive)
            binding.textHeroTitle.setTextColor(colorOnSurfaceSecondary)
            binding.badgeServiceStatus.text = getString(R.string.lan_sharing_status_stopped)
            binding.badgeServiceStatus.setTextColor(colorOnSurfaceSecondary)
            binding.imgHeroStatus.setColorFilter(colorOnSurfaceSecondary)
        }

        // 认证详情文字
        val authStatePlaceholder = when {
            authEnabled -> getString(R.string.lan_sharing_auth_enabled)
            authInactiveInProxyMode -> getString(R.string.lan_sharing_auth_proxy_mode_inactive)
            else -> getString(R.string.lan_sharing_auth_none)
        }
        binding.textHeroSubtitle.text = getString(R.string.lan_sharing_status_sub, port, authStatePlaceholder)

        // 用户名密码认证行
        binding.textAuthStatus.text = when {
            authEnabled -> "${DataStore.mixedUsername} : ••••••"
            authInactiveInProxyMode -> getString(R.string.lan_sharing_auth_proxy_mode_inactive)
            else -> getString(R.string.lan_sharing_auth_none)
        }

        binding.btnAuthAction.text = if (hasAuth) getString(R.string.action_edit) else getString(R.string.settings)
    }

    /**
     * Closes every connection attributed to the client. It takes the snapshot's IDs plus IDs from
     * a fresh fetch whose normalised source IP equals the client's IP, that are active, carry a
     * non-blank ID and came through a shared proxy inbound.
     */
    private fun disconnectClientDevice(client: LanClientSnapshot) {
        lifecycleScope.launch(Dispatchers.IO) {
            val currentTimeMs = System.currentTimeMillis()
            val connections = fetchLocalClientConnections(currentTimeMs)
            // A linked set removes the duplicates between the snapshot IDs and the fresh IDs while
            // keeping their order.
            val targetIps = linkedSetOf<String>().apply {
                addAll(client.activeConnectionIds)
                connections
                    .filter { conn ->
                        conn.active &&
                            LanSharingClientTracker.normalizeIp(conn.sourceIp) == client.ip &&
                            LanSharingClientTracker.isSharedProxyInbound(conn.inbound, conn.inboundType) &&
                            conn.id.isNotBlank()
                    }
                    .forEach { add(it.id) }
            }
            val service = connection.service
            // Counts only confirmed closes; a null service or an exception counts as not closed.
            val disconnectedCount = targetIps.count { id ->
                runCatching { service?.closeActiveConnection(id) == true }.getOrDefault(false)
            }
            // A forced re-poll follows only when something was actually closed. Otherwise, the row
            // stays as it is, with its disconnect button disabled.
            withContext(Dispatchers.Main) {
                if (isFinishing || isDestroyed) return@withContext
                // 重新轮询，使设备列表反映已关闭的连接
                if (disconnectedCount > 0) pollClientDevices(forceRefresh = true)
            }
        }
    }

    /**
     * 同步 service 状态变更并重启 VPN /Proxy（如在线）
     */
    private fun restartServiceIfNeeded(msgRes: Int? = null) {
        // A restart happens only when the service is in a state that can be stopped; otherwise,
        // the change waits for the next start and only the optional message is shown.
        val state = DataStore.serviceState
        if (state.canStop) {
            Toast.makeText(this, R.string.lan_sharing_restarting_service, Toast.LENGTH_SHORT).show()
            // Keeps the hero in the "restarting" state until stateChanged reports Connected or
            // Stopped.
            isRestarting = true
            updateUIState()

            // 重启前台服务
            SagerNet.restartService()
        } else {
            if (msgRes != null) {
                Toast.makeText(this, msgRes, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Once the binder is available, connection data can come from the service, so the UI is
     * refreshed and a poll is run.
     */
    override fun onServiceConnected(service: ISagerNetService) {
        updateUIState()
        pollClientDevices(forceRefresh = false)
    }

    /**
     * 针对服务状态改变进行反馈与恢复
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        // 重启阶段完毕后取消重启标记
        if (state == BaseService.State.Connected || state == BaseService.State.Stopped) {
            // Only these two terminal states clear the flag. Intermediate states leave it set, so
            // the hero keeps showing "restarting".
            isRestarting = false
        }
        updateUIState()
        // A state change may connect or drop the service, and pollClientDevices uses that to
        // choose between polling and its reset branch.
        pollClientDevices(forceRefresh = false)
    }

    // ──────────────────────────────────────────────────────────────────
    //  连接采集（远端 JSON → ids/来源 IP/上传 下载 追踪）
    // ──────────────────────────────────────────────────────────────────

    private fun fetchLocalClientConnections(currentTimeMs: Long): List<ParsedLanConnection> {
        // Runs on IO. The service's native JSON is preferred; a blank or missing result falls
        // through to the clash API.
        val service = connection.service

        val json = runCatching { service?.getActiveConnectionsJson() }.getOrNull().orEmpty()
        if (json.isNotBlank()) {
            return LanSharingClientTracker.parseNativeConnectionsJson(json, currentTimeMs)
        }

        // The HTTP fallback runs only when the clash API or sharing is enabled; otherwise, the
        // result is an empty list.
        if (!DataStore.enableClashAPI && !DataStore.allowAccess) return emptyList()

        return try {
            val response = httpClient
                .newCall(
                    Request.Builder()
                        .url("http://127.0.0.1:9090/connections")
                        .apply {
                            // The bearer header is sent only when a secret is configured.
                            val secret = DataStore.clashApiSecret
                            if (secret.isNotBlank()) header("Authorization", "Bearer $secret")
                        }
                        .build(),
                )
                .execute()
            // use closes the response on every path, including the early returns for a failed
            // status or a missing body.
            response.use {
                if (!it.isSuccessful) return emptyList()
                val body = it.body ?: return emptyList()
                LanSharingClientTracker.parseClashConnectionsJson(
                    body.string(),
                    currentTimeMs,
                )
            }
        } catch (_: Exception) {
            // Any network or parse failure gives an empty list, so a poll never fails because of
            // this source.
            emptyList()
        }
    }

    // ──────────────────────────────────────────────────────────────────
    //  Reachable ARP / IP Neigh 其他局域网邻居解析
    // ──────────────────────────────────────────────────────────────────

    private fun fetchReachableLanNeighbors(localInterfaceIps: Set<String>): Pair<Set<String>, Set<String>> {
        // The reachable set is the union of ARP entries and `ip neigh` entries. The probe set
        // comes only from the `ip neigh` parse.
        val arpIps = fetchReachableArpClientIps(localInterfaceIps)

        // Runs `ip neigh show` with stderr merged into stdout; a failure to start or read gives an
        // empty string for the parser.
        val neighOutput = runCatching {
            val process = ProcessBuilder("ip", "neigh", "show")
                .redirectErrorStream(true)
                .start()
            process.inputStream.bufferedReader().use { it.readText() }
        }.getOrDefault("")

        val (ipNeighIps, probeReachableIps) = LanSharingClientTracker.parseIpNeighbors(
            neighOutput,
            localInterfaceIps,
            detectedWifiIp,
            detectedHotspotIp,
        )
        // The first element feeds the aggregator's reachable clients. The second is the
        // probe-reachable set used for the zombie checks.
        return arpIps.plus(ipNeighIps) to probeReachableIps
    }

    private fun fetchReachableArpClientIps(localInterfaceIps: Set<String>): Set<String> {
        // An unreadable or missing ARP file becomes an empty string, so the parser simply finds no
        // clients.
        val arpOutput = runCatching {
            java.io.File("/proc/net/arp").let { arpFile ->
                if (arpFile.exists() && arpFile.canRead()) arpFile.readText() else ""
            }
        }.getOrDefault("")

        return LanSharingClientTracker.parseValidArpClients(
            arpOutput,
            localInterfaceIps,
            detectedWifiIp,
            detectedHotspotIp,
        )
    }

    /**
     * Collects every address of every interface in normalised form, so the parsers can exclude the
     * device's own addresses; any enumeration failure returns whatever was gathered so far.
     */
    private fun collectLocalInterfaceIps(): Set<String> {
        val ips = mutableSetOf<String>()
        runCatching {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val hostAddress = addrs.nextElement().hostAddress ?: continue
                    // Normalised before storing so the addresses compare equal to the normalised
                    // client IPs; empty results are dropped.
                    LanSharingClientTracker.normalizeIp(hostAddress)
                        .takeIf(String::isNotEmpty)
                        ?.let { ips.add(it) }
                }
            }
        }
        return ips
    }

    companion object {
        /** The local network permission's answer: only a denial produces feedback. */
        @JvmStatic
        fun onLocalNetworkPermissionResult(activity: LanSharingActivity, granted: Boolean) {
            if (!granted) {
                Toast.makeText(
                    activity,
                    R.string.lan_sharing_local_network_permission_denied,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

        /** The root's insets: the navigation bar height becomes bottom padding. */
        @JvmStatic
        fun applySystemInsets(
            activity: LanSharingActivity,
            view: View,
            windowInsets: WindowInsetsCompat,
        ): WindowInsetsCompat {
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = insets.bottom)
            return windowInsets
        }

        /**
         * Held as a string constant and passed to both the permission check and the launcher.
         */
        private const val PERMISSION_ACCESS_LOCAL_NETWORK =
            "android.permission.ACCESS_LOCAL_NETWORK"
    }
}
