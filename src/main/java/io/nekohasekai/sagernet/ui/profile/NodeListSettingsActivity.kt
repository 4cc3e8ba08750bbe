/*
 * Editor base of the profiles made of other profiles (chain, balancer): they have no server of
 * their own, and need at least one node. The node ids are kept in the store as one
 * comma-separated value; the "proxyNodes" row shows them and opens BalancerNodeOrderActivity,
 * whose result replaces them in the returned order.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.AbstractBean

abstract class NodeListSettingsActivity<T : AbstractBean> : ProfileSettingsActivity<T>() {

    private val orderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val ids = result.data?.getLongArrayExtra(BalancerNodeOrderActivity.EXTRA_RESULT_NODE_IDS)
        if (result.resultCode == RESULT_OK && ids != null) {
            putNodes(ids.toList())
            (supportFragmentManager.findFragmentById(R.id.settings) as? PreferenceFragmentCompat)?.let(::refreshNodesSummary)
        }
    }

    protected fun putNodes(ids: List<Long>) = store.putString(KEY_NODES, ids.joinToString(","))

    protected fun nodes(): List<Long> =
        store.getString(KEY_NODES).orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }

    override fun validate(bean: T): String? =
        if (nodes().isEmpty()) getString(R.string.profile_nodes_required) else null

    override fun onPreferencesCreated(fragment: PreferenceFragmentCompat) {
        fragment.findPreference<Preference>(KEY_NODES)?.setOnPreferenceClickListener {
            orderLauncher.launch(Intent(this, BalancerNodeOrderActivity::class.java)
                .putExtra(BalancerNodeOrderActivity.EXTRA_NODE_IDS, nodes().toLongArray())
                .putExtra(BalancerNodeOrderActivity.EXTRA_EDITING_ID, proxyEntity?.id ?: 0L))
            true
        }
        refreshNodesSummary(fragment)
    }

    private fun refreshNodesSummary(fragment: PreferenceFragmentCompat) {
        val names = ProfileManager.getProfiles(nodes()).associate { it.id to it.displayName() }
        fragment.findPreference<Preference>(KEY_NODES)?.summary =
            nodes().mapNotNull { names[it] }.joinToString(" → ").ifEmpty { getString(R.string.profile_nodes_empty) }
    }

    companion object {
        const val KEY_NODES = "proxyNodes"
    }
}
