/*
 * Per-app proxy: the installed apps with a switch each, a search over labels and package names,
 * system apps shown on request, and the mode (off, proxy the chosen apps, or bypass them). The
 * chosen packages are kept one per line in DataStore.individual, the mode in DataStore.proxyApps
 * and DataStore.bypass; every change is stored at once.
 */
package io.nekohasekai.sagernet.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.widget.addTextChangedListener
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAppsBinding
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Reads the chosen package set once from DataStore.individual into proxiedApps, then keeps that
 * set and DataStore in step through setProxied. loadApps lists the installed packages on a
 * background dispatcher and stores them in allApps; applyFilter narrows allApps into the adapter's
 * list each time the search text or the system-apps chip changes. Each row's checkbox calls
 * setProxied, so there is no separate save step. The mode chips write DataStore.proxyApps and
 * DataStore.bypass directly.
 */
class AppManagerActivity : ThemedActivity() {

    /**
     * sys is true when the app has FLAG_SYSTEM set. The icon is loaded from the package manager at
     * each bind rather than kept in memory.
     */
    class ProxiedApp(
        val packageName: String,
        val name: CharSequence,
        val sys: Boolean,
        private val info: ApplicationInfo,
    ) {
        fun loadIcon(activity: AppManagerActivity): Drawable = info.loadIcon(activity.packageManager)
    }

    inner class AppViewHolder(private val binding: LayoutAppsItemBinding) : RecyclerView.ViewHolder(binding.root) {
        private lateinit var item: ProxiedApp

        init {
            // A tap anywhere on the row toggles the checkbox, and the checkbox's listener stores
            // the change.
            binding.root.setOnClickListener { binding.itemcheck.toggle() }
            binding.itemcheck.setOnCheckedChangeListener { _, checked ->
                if (::item.isInitialized) setProxied(item.packageName, checked)
            }
        }

        fun bind(app: ProxiedApp) {
            // item is set before isChecked, so the checked listener that bind triggers refers to
            // this app and not to the app the holder showed before.
            item = app
            binding.itemicon.setImageDrawable(app.loadIcon(this@AppManagerActivity))
            binding.title.text = app.name
            binding.desc.text = app.packageName
            binding.itemcheck.isChecked = app.packageName in proxiedApps
        }
    }

    inner class AppsAdapter : RecyclerView.Adapter<AppViewHolder>() {
        var apps: List<ProxiedApp> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AppViewHolder(LayoutAppsItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) = holder.bind(apps[position])

        override fun getItemCount() = apps.size
    }

    private lateinit var binding: LayoutAppsBinding
    private val adapter = AppsAdapter()
    /**
     * Lines are trimmed and blank lines dropped, and the sorted set merges duplicates. For
     * example, "b\n a\n\nb" becomes {a, b}, which is written back as "a\nb" on the next change.
     */
    private val proxiedApps = DataStore.individual.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSortedSet()
    private var allApps: List<ProxiedApp> = emptyList()

    override val snackbarContainer get() = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setTitle(R.string.proxied_apps)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        binding.toolbar.setNavigationOnClickListener { finish() }

        // When proxyApps is false the mode shows as disabled whatever bypass holds; otherwise
        // bypass picks between bypass mode and proxy mode.
        binding.bypassGroup.check(
            when {
                !DataStore.proxyApps -> R.id.appProxyModeDisable
                DataStore.bypass -> R.id.appProxyModeBypass
                else -> R.id.appProxyModeOn
            }
        )
        binding.bypassGroup.setOnCheckedStateChangeListener { _, checked ->
            when (checked.firstOrNull()) {
                R.id.appProxyModeDisable -> DataStore.proxyApps = false
                R.id.appProxyModeOn -> {
                    DataStore.proxyApps = true
                    DataStore.bypass = false
                }
                R.id.appProxyModeBypass -> {
                    DataStore.proxyApps = true
                    DataStore.bypass = true
                }
            }
        }
        binding.autoSelectProxyApps.isVisible = false
        binding.appPlaceholder.root.isVisible = false
        binding.showSystemApps.setOnCheckedChangeListener { _, _ -> applyFilter() }
        binding.search.addTextChangedListener { applyFilter() }

        binding.list.layoutManager = FixedLinearLayoutManager(binding.list)
        binding.list.adapter = adapter
        loadApps()
    }

    private fun loadApps() {
        binding.loading.isVisible = true
        runOnDefaultDispatcher {
            val pm = packageManager
            // Leaves out this app itself and any package without applicationInfo. Chosen apps sort
            // first, because false sorts before true, and apps are then ordered by lowercased
            // label. The order is fixed at load, so checking a box does not move its row.
            val apps = pm.getInstalledPackages(0)
                .filter { it.applicationInfo != null && it.packageName != packageName }
                .map { it.toProxiedApp(pm) }
                .sortedWith(compareBy<ProxiedApp> { it.packageName !in proxiedApps }.thenBy { it.name.toString().lowercase() })
            onMainDispatcher {
                allApps = apps
                binding.loading.isVisible = false
                applyFilter()
            }
        }
    }

    private fun PackageInfo.toProxiedApp(pm: android.content.pm.PackageManager): ProxiedApp {
        // The filter in loadApps keeps only packages that have applicationInfo, so the !! here
        // follows from that filter.
        val info = applicationInfo!!
        return ProxiedApp(packageName, info.loadLabel(pm), info.flags and ApplicationInfo.FLAG_SYSTEM != 0, info)
    }

    /** The apps the search and the system-apps chip let through. */
    private fun applyFilter() {
        val query = binding.search.text?.toString()?.trim().orEmpty()
        val showSystem = binding.showSystemApps.isChecked
        // System apps are hidden unless the chip is on, but a chosen system app always stays
        // visible. A query matches the label or the package name, ignoring case; for example,
        // "droid" matches a package named com.android.x.
        adapter.apps = allApps.filter { app ->
            (showSystem || !app.sys || app.packageName in proxiedApps) && (query.isEmpty() ||
                app.name.contains(query, ignoreCase = true) || app.packageName.contains(query, ignoreCase = true))
        }
        @Suppress("NotifyDataSetChanged")
        adapter.notifyDataSetChanged()
    }

    private fun setProxied(packageName: String, proxied: Boolean) {
        // add and remove return false when the set is unchanged, which skips the write for a
        // repeated state.
        val changed = if (proxied) proxiedApps.add(packageName) else proxiedApps.remove(packageName)
        if (!changed) return
        DataStore.individual = proxiedApps.joinToString("\n")
        // Marks the settings as changed, in addition to storing the new list.
        DataStore.dirty = true
    }
}
