/*
 * Base of the profile editors. The editor opens with the profile named by the "id" extra (or a new
 * bean from createEntity), copies the bean's fields into DataStore.profileCacheStore (init), shows
 * the editor's preference screen over that store, and on apply reads the fields back into the bean
 * (readStore). A bean validate refuses (by default an empty server or a port outside 1-65535) is
 * not saved, and the reason is shown; otherwise the bean is saved
 * through ProfileManager, into the profile it came from or as a new profile of the import group.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.annotation.XmlRes
import androidx.lifecycle.lifecycleScope
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ProfileSettingsActivity<T : AbstractBean> : ThemedActivity() {

    companion object {
        const val EXTRA_PROFILE_ID = "id"

        /** The editor of each profile type that has one. */
        fun editorFor(type: Int): Class<out ProfileSettingsActivity<*>>? = when (type) {
            ProxyEntity.TYPE_VMESS -> VMessSettingsActivity::class.java
            ProxyEntity.TYPE_TROJAN -> TrojanSettingsActivity::class.java
            ProxyEntity.TYPE_HTTP -> HttpSettingsActivity::class.java
            ProxyEntity.TYPE_SOCKS -> SocksSettingsActivity::class.java
            ProxyEntity.TYPE_SS -> ShadowsocksSettingsActivity::class.java
            ProxyEntity.TYPE_HYSTERIA -> HysteriaSettingsActivity::class.java
            ProxyEntity.TYPE_TUIC -> TuicSettingsActivity::class.java
            ProxyEntity.TYPE_WG -> WireGuardSettingsActivity::class.java
            ProxyEntity.TYPE_CHAIN -> ChainSettingsActivity::class.java
            ProxyEntity.TYPE_BALANCER -> BalancerSettingsActivity::class.java
            else -> null
        }

        /** The editor a new-profile menu item opens; null for other items. */
        fun newIntent(context: Context, @IdRes menuId: Int): Intent? = when (menuId) {
            R.id.action_new_vmess -> Intent(context, VMessSettingsActivity::class.java)
            R.id.action_new_vless -> Intent(context, VMessSettingsActivity::class.java).putExtra("vless", true)
            R.id.action_new_trojan -> Intent(context, TrojanSettingsActivity::class.java)
            R.id.action_new_http -> Intent(context, HttpSettingsActivity::class.java)
            R.id.action_new_socks -> Intent(context, SocksSettingsActivity::class.java)
            R.id.action_new_shadowsocks -> Intent(context, ShadowsocksSettingsActivity::class.java)
            R.id.action_new_hysteria -> Intent(context, HysteriaSettingsActivity::class.java)
            R.id.action_new_tuic -> Intent(context, TuicSettingsActivity::class.java)
            R.id.action_new_wireguard -> Intent(context, WireGuardSettingsActivity::class.java)
            R.id.action_new_chain -> Intent(context, ChainSettingsActivity::class.java)
            R.id.action_new_balancer -> Intent(context, BalancerSettingsActivity::class.java)
            else -> null
        }

        /** Opens the profile in its editor; null when its type has none. */
        fun editIntent(context: Context, profile: ProxyEntity): Intent? =
            editorFor(profile.type)?.let { Intent(context, it).putExtra(EXTRA_PROFILE_ID, profile.id) }
    }

    /** The profile being edited; null for a new one. */
    var proxyEntity: ProxyEntity? = null
        private set

    protected val store get() = DataStore.profileCacheStore

    abstract fun createEntity(): T

    /** The editor's preference screen, over DataStore.profileCacheStore. */
    @get:XmlRes
    abstract val preferencesResource: Int

    /** The protocol's name in the title. */
    abstract val typeName: String

    /** Writes the bean's fields into the store. */
    abstract fun T.init()

    /** Reads the store's fields back into the bean (not AbstractBean.serialize, which writes the bean out). */
    abstract fun T.readStore()

    /** Why the bean cannot be saved, or null: here an empty server or a port outside 1-65535. */
    open fun validate(bean: T): String? {
        val port = bean.serverPort
        return when {
            bean.serverAddress.isNullOrBlank() -> getString(R.string.profile_server_empty)
            port == null || port !in 1..65535 -> getString(R.string.profile_port_invalid)
            else -> null
        }
    }

    /** Called once the editor's preferences are inflated. */
    open fun onPreferencesCreated(fragment: PreferenceFragmentCompat) {
    }

    @Suppress("UNCHECKED_CAST")
    private fun editingBean(): T = (proxyEntity?.requireBean()?.clone() as T?) ?: createEntity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_config_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val id = intent.getLongExtra(EXTRA_PROFILE_ID, 0L)
        proxyEntity = if (id > 0L) ProfileManager.getProfile(id) else null
        supportActionBar?.title = getString(if (proxyEntity == null) R.string.ui_add_type else R.string.ui_edit_type, typeName)
        if (savedInstanceState == null) {
            DataStore.editingId = id
            editingBean().init()
            supportFragmentManager.beginTransaction().replace(R.id.settings, ProfileSettingsFragment()).commitNow()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.profile_config_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_apply -> {
            saveAndExit()
            true
        }
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun saveAndExit() {
        val bean = editingBean()
        bean.readStore()
        val error = validate(bean)
        when {
            error != null -> snackbar(error).show()
            else -> lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    val entity = proxyEntity
                    if (entity == null) {
                        ProfileManager.createProfile(DataStore.selectedGroupForImport(), bean)
                    } else {
                        ProfileManager.updateProfile(entity.putBean(bean))
                    }
                }
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /** Shared fields of every bean: name, server and port (the port kept as text, as the field edits it). */
    protected fun AbstractBean.initServer() {
        store.putString("profileName", name)
        store.putString("serverAddress", serverAddress)
        store.putString("serverPort", serverPort?.toString())
    }

    protected fun AbstractBean.readServer() {
        name = store.getString("profileName").orEmpty()
        serverAddress = store.getString("serverAddress")?.trim()
        serverPort = store.getString("serverPort")?.trim()?.toIntOrNull()
    }

    class ProfileSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.preferenceDataStore = DataStore.profileCacheStore
            val activity = requireActivity() as ProfileSettingsActivity<*>
            setPreferencesFromResource(activity.preferencesResource, rootKey)
            findPreference<EditTextPreference>("serverPort")?.setOnBindEditTextListener {
                it.inputType = InputType.TYPE_CLASS_NUMBER
            }
            activity.onPreferencesCreated(this)
        }
    }
}
