/*
 * Drives the real MainActivity under Robolectric: each test opens settings from the drawer, moves
 * to one page, enters values through the same preference dialogs and menus a user would, and
 * checks what DataStore then holds, along with toasts, summaries and visibility. The helpers share
 * one activity controller, and the main looper is idled after every click so fragment transactions
 * and dialogs settle before the next lookup. Some tests go further, into the app icon picker, the
 * per-app proxy list and the generated tunnel config.
 */
package io.nekohasekai.sagernet.ui.settings

import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import io.nekohasekai.sagernet.Action
import io.nekohasekai.sagernet.AppIcon
import io.nekohasekai.sagernet.AppIconManager
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.tap
import io.nekohasekai.sagernet.ui.AppManagerActivity
import io.nekohasekai.sagernet.ui.AppearanceSettingsFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.SettingsFragment
import io.nekohasekai.sagernet.ui.SettingsPreferenceFragment
import io.nekohasekai.sagernet.utils.Theme
import moe.landaro.nb4a.ui.SimpleMenuPreference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each settings page opens from the drawer's settings item and stores what is entered on it. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {

    /**
     * Built fresh in launch before every test; the helpers below reach the activity and its
     * fragments through it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun launch() {
        // Makes binding to an intent with Action.SERVICE fail, so the activity starts without a
        // connected background service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Action.SERVICE)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs everything queued on the main looper; clicks post fragment transactions and dialog
     * setup there, so a lookup right after a click would still see the old page.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The settings host placed in the activity's fragment_holder; the cast fails if another screen
     * is shown there.
     */
    private val settings get() = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder) as SettingsFragment

    /**
     * The page currently shown in the host's own child container, either the root or one of its
     * sub-pages.
     */
    private val page get() = settings.childFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    /** Opens the settings item of the drawer; returns the settings root. */
    private fun openRoot(): SettingsPreferenceFragment {
        // Clicking the drawer row goes through the activity's own navigation to the settings host.
        controller.get().drawerMenuItems.findViewById<android.view.View>(R.id.nav_settings)!!.performClick()
        idle()
        return page as SettingsPreferenceFragment
    }

    /** Opens the settings root, then its entry [key]; returns the page shown. */
    private inline fun <reified T : PreferenceFragmentCompat> open(key: String): T {
        val entry = openRoot().findPreference<Preference>(key)!!
        entry.performClick()
        idle()
        // Opening a sub-page sets the host toolbar to the title of the entry clicked.
        assertEquals(entry.title, settings.toolbar.title)
        return page as T
    }

    /** Types [text] into the dialog of the text setting [key] and confirms it. */
    private fun PreferenceFragmentCompat.enter(key: String, text: String) {
        findPreference<EditTextPreference>(key)!!.performClick()
        idle()
        // The preference's dialog is added to the page's parent fragment manager; the newest
        // DialogFragment there is the one just opened.
        val dialog = parentFragmentManager.fragments.filterIsInstance<DialogFragment>().last().dialog as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(text)
        // Confirming runs the preference's change listener, which may refuse the text and leave
        // the stored value as it was.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun smartAutoStopRefusesABadNetworkRule() {
        val root = openRoot()
        // The click turns the switch on, so the rule field below is checked with the feature
        // enabled.
        root.findPreference<SwitchPreferenceCompat>("smartAutoStop")!!.performClick()
        assertTrue(DataStore.smartAutoStop)
        // A prefix of 33 bits is past the 32 of IPv4, so the entry is refused with a toast and
        // nothing is stored.
        root.enter("smartAutoStopNetworks", "192.168.1.0/33")
        assertEquals(controller.get().getString(R.string.smart_auto_stop_networks_invalid, 5), ShadowToast.getTextOfLatestToast())
        assertEquals("", DataStore.smartAutoStopNetworks)
        // Entries are comma-separated and may be a CIDR range or a gateway: item; valid text is
        // stored exactly as typed.
        root.enter("smartAutoStopNetworks", "192.168.1.0/24, gateway:10.0.0.1")
        assertEquals("192.168.1.0/24, gateway:10.0.0.1", DataStore.smartAutoStopNetworks)
    }

    @Test
    fun vpnPageStoresMtu() {
        val vpn = open<VpnSettingsFragment>("vpnSettings")
        // The dialog text is stored as a number, so DataStore.mtu reads back the integer 1400.
        vpn.enter("mtu", "1400")
        assertEquals(1400, DataStore.mtu)
        // The TUN implementation is pinned to sing-tun.
        assertFalse(vpn.findPreference<SimpleMenuPreference>("tunImplementation")!!.isEnabled)
        // Back returns to the settings root.
        controller.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(page is SettingsPreferenceFragment)
        assertEquals(controller.get().getString(R.string.menu_settings), settings.toolbar.title)
    }

    @Test
    fun dnsPageStoresRemoteDns() {
        val dns = open<DnsSettingsFragment>("dnsSettings")
        dns.enter("remoteDns", "https://9.9.9.9/dns-query")
        assertEquals("https://9.9.9.9/dns-query", DataStore.remoteDns)
        dns.enter("dnsHosts", "a.example 10.0.0.1\nb.example 10.0.0.2")
        // A multi-line value is summarised by its first line plus an ellipsis.
        assertEquals("a.example 10.0.0.1\n…", dns.findPreference<EditTextPreference>("dnsHosts")!!.summary)
    }

    @Test
    fun fragmentPageRefusesAnIntervalOutsideItsBounds() {
        val fragment = open<FragmentSettingsFragment>("fragmentSettings")
        fragment.findPreference<SwitchPreferenceCompat>("enableTLSFragment")!!.performClick()
        assertTrue(DataStore.enableTLSFragment)
        fragment.enter("fragmentLength", "50-80")
        assertEquals("50-80", DataStore.fragmentLength)
        // 0-10 falls outside the accepted bounds, so a toast appears and the earlier value 10-20
        // stays.
        fragment.enter("fragmentInterval", "0-10")
        assertEquals(controller.get().getString(R.string.fragment_interval_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals("10-20", DataStore.fragmentInterval)
        fragment.enter("fragmentInterval", "5-15")
        assertEquals("5-15", DataStore.fragmentInterval)
    }

    @Test
    fun speedTestPageRefusesATimeoutThatIsNoNumber() {
        val observatory = open<ObservatorySettingsFragment>("observatorySettings")
        // Text that is not a number is refused, and 15000 remains the stored timeout.
        observatory.enter("speedTestTimeoutMs", "soon")
        assertEquals(controller.get().getString(R.string.speed_test_timeout_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals("15000", DataStore.configurationStore.getString("speedTestTimeoutMs"))
        observatory.enter("speedTestTimeoutMs", "8000")
        assertEquals("8000", DataStore.configurationStore.getString("speedTestTimeoutMs"))
        // A URL with spaces around it is stored trimmed.
        observatory.enter("simpleDownloadURL", " http://127.0.0.1:8080/file ")
        assertEquals("http://127.0.0.1:8080/file", DataStore.configurationStore.getString("simpleDownloadURL"))
    }

    @Test
    fun corePageShowsCustomRuleUrlsForTheCustomProvider() {
        val core = open<CoreSettingsFragment>("coreSettings")
        val geosite = core.findPreference<EditTextPreference>("rulesGeositeUrl")!!
        assertFalse(geosite.isVisible)
        val provider = core.findPreference<SimpleMenuPreference>("rulesProvider")!!
        // callChangeListener runs the page's listener as a menu choice would; assigning value
        // afterwards stores it, and choice 4 is what makes the custom rule URL fields visible.
        assertTrue(provider.callChangeListener("4"))
        provider.value = "4"
        assertTrue(geosite.isVisible)
        assertEquals(4, DataStore.rulesProvider)
    }

    @Test
    fun appearancePageSwitchesNightModeAndRecreates() {
        val appearance = open<AppearanceSettingsFragment>("appearanceSettings")
        val night = appearance.findPreference<SimpleMenuPreference>("nightTheme")!!
        // Same two steps as a menu choice: the listener applies the mode, then value stores it.
        assertTrue(night.callChangeListener(Theme.NIGHT_YES.toString()))
        night.value = Theme.NIGHT_YES.toString()
        assertEquals(Theme.NIGHT_YES, DataStore.nightTheme)
        // AppCompat is switched to night mode, which recreates the activity in it.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Both are process-wide; later tests start from the system mode.
        Theme.currentNightMode = Theme.NIGHT_FOLLOW_SYSTEM
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun appearancePageChangesTheAppIcon() {
        val appearance = open<AppearanceSettingsFragment>("appearanceSettings")
        val preference = appearance.findPreference<Preference>("appIconSettings")!!
        preference.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!
        // Measuring and laying out the list by hand at 1080 by 4000 pixels makes it bind its rows;
        // without it findViewHolderForAdapterPosition finds no holder.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 4000)
        // Rows follow the AppIcon order, so the dark-mode icon's row sits at its ordinal; it is
        // tapped by its title text.
        rows.findViewHolderForAdapterPosition(AppIcon.DARK_MODE.ordinal)!!.itemView.tap(controller.get().getString(AppIcon.DARK_MODE.titleRes))
        idle()
        // Picking an icon closes the dialog, applies the icon and sets the entry's summary to its
        // title.
        assertFalse(dialog.isShowing)
        assertEquals(AppIcon.DARK_MODE, AppIconManager.current(controller.get()))
        assertEquals(controller.get().getString(AppIcon.DARK_MODE.titleRes), preference.summary.toString())
    }

    @Test
    fun appearancePageStoresATemplateWithAsciiBraces() {
        val appearance = open<AppearanceSettingsFragment>("appearanceSettings")
        appearance.enter("liveUpdateCollapsedFormat", "Node {profile} ｛cc｝")
        // The full-width braces typed around cc are stored as ASCII braces, so both placeholders
        // read alike.
        assertEquals("Node {profile} {cc}", DataStore.liveUpdateCollapsedFormat)
    }

    @Test
    fun perAppProxyStoresTheChosenApps() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Installs three fake apps in the shadow package manager; two of them, Mail and Maps,
        // match the search text ma used below.
        for ((pkg, label) in listOf("org.example.mail" to "Mail", "org.example.maps" to "Maps", "org.example.game" to "Game")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg
                    nonLocalizedLabel = label
                }
            })
        }
        val vpn = open<VpnSettingsFragment>("vpnSettings")
        // Turning per-app proxy on opens the app list.
        vpn.findPreference<SwitchPreferenceCompat>("proxyApps")!!.performClick()
        idle()
        // The switch starts the app picker; the intent it fired is taken from the shadow activity
        // and reused to launch the picker.
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AppManagerActivity::class.java.name, intent.component!!.className)
        assertTrue(DataStore.proxyApps)

        Robolectric.buildActivity(AppManagerActivity::class.java, intent).setup().use { apps ->
            val activity = apps.get()
            val list = activity.findViewById<RecyclerView>(R.id.list)!!
            // The loop polls, idling the looper and sleeping 20 ms each round, until at least
            // three rows are listed, and fails after 10 seconds.
            val deadline = System.currentTimeMillis() + 10000
            while (list.adapter!!.itemCount < 3) {
                idle()
                check(System.currentTimeMillis() < deadline) { "apps not listed" }
                Thread.sleep(20)
            }
            // The search narrows the list to matching labels.
            activity.findViewById<EditText>(R.id.search)!!.setText("ma")
            idle()
            // Laying the list out creates the child views that getChildAt needs for the clicks
            // below.
            list.measure(0, 0)
            list.layout(0, 0, 1000, 2000)
            assertEquals(2, list.adapter!!.itemCount)
            // Each click picks that app; chosen packages are stored one per line, in list order.
            for (i in 0 until 2) list.getChildAt(i).performClick()
            assertEquals("org.example.mail\norg.example.maps", DataStore.individual)
            // The bypass chip switches from proxying the chosen apps to leaving them out.
            activity.findViewById<Chip>(R.id.appProxyModeBypass)!!.performClick()
            assertTrue(DataStore.bypass)
        }
        // Back on the VPN page the switch follows what was stored.
        vpn.onResume()
        assertTrue(vpn.findPreference<SwitchPreferenceCompat>("proxyApps")!!.isChecked)
        // The VPN's tunnel leaves the chosen apps out in bypass mode.
        val profile = ProxyEntity().putBean(SOCKSBean().apply { serverAddress = "127.0.0.1"; serverPort = 1080 })
        // The second inbound of the generated config is the tun one; its exclude_package list
        // holds the two chosen packages.
        val tun = JSONObject(buildConfig(profile).config).getJSONArray("inbounds").getJSONObject(1)
        assertEquals("tun", tun.getString("type"))
        assertEquals("[\"org.example.mail\",\"org.example.maps\"]", tun.getJSONArray("exclude_package").toString())
    }
}
