/*
 * Shows a diagnostics screen that tests whether a list of online services can be reached through
 * the proxy, and shows the current exit IP. onViewCreated binds the views, builds the list and its
 * category filter, and starts a polling loop that reloads the IP overview whenever the active
 * profile changes. Service tests run through ServiceDiagnosticsManager, and each result is posted
 * to the adapter on the UI thread. testJob holds the current batch of tests, so a new batch
 * cancels the old one. ipOverviewJob holds the current IP query, so a newer query replaces an
 * older one.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.utils.LandingIpInfo
import io.nekohasekai.sagernet.utils.LandingIpManager
import io.nekohasekai.sagernet.utils.getCachedInfo
import io.nekohasekai.sagernet.utils.queryLandingIp
import io.nekohasekai.sagernet.utils.ServiceCategory
import io.nekohasekai.sagernet.utils.ServiceDiagnosticsManager
import io.nekohasekai.sagernet.utils.ServiceStatusItem
import io.nekohasekai.sagernet.utils.Theme
import io.nekohasekai.sagernet.widget.LandingIpBottomSheet
import io.nekohasekai.sagernet.widget.PinnedDiagnosticsBottomSheet
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DiagnosticsFragment : ToolbarFragment(R.layout.layout_diagnostics) {

    private lateinit var cardSummary: MaterialCardView
    private lateinit var tvCountUnlocked: TextView
    private lateinit var tvCountBlocked: TextView
    private lateinit var tvCountOther: TextView

    private lateinit var layoutIpBar: LinearLayout
    private lateinit var tvOverviewFlag: TextView
    private lateinit var tvOverviewSummary: TextView
    private lateinit var btnOverviewDetails: TextView

    private lateinit var chipGroupCategory: ChipGroup
    private lateinit var btnPinnedSettings: FrameLayout
    private lateinit var btnRetestAll: MaterialButton
    private lateinit var recyclerServices: RecyclerView

    private lateinit var adapter: ServiceDiagnosticsAdapter
    /**
     * Holds the running retest-all or pinned batch; starting either kind cancels the previous one.
     */
    private var testJob: Job? = null
    private var ipOverviewJob: Job? = null
    /**
     * Backing list shared with the adapter by reference; it is used for the chip counts and to
     * pick the pinned targets.
     */
    private val serviceList = mutableListOf<ServiceStatusItem>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isToolbarInitialized) {
            toolbar.setTitle(R.string.diagnostics_title)
        }

        cardSummary = view.findViewById(R.id.card_summary)
        tvCountUnlocked = view.findViewById(R.id.tv_count_unlocked)
        tvCountBlocked = view.findViewById(R.id.tv_count_blocked)
        tvCountOther = view.findViewById(R.id.tv_count_other)

        layoutIpBar = view.findViewById(R.id.layout_ip_bar)
        tvOverviewFlag = view.findViewById(R.id.tv_overview_flag)
        tvOverviewSummary = view.findViewById(R.id.tv_overview_summary)
        btnOverviewDetails = view.findViewById(R.id.btn_overview_details)

        chipGroupCategory = view.findViewById(R.id.chip_group_category)
        btnPinnedSettings = view.findViewById(R.id.btn_pinned_settings)
        btnRetestAll = view.findViewById(R.id.btn_retest_all)
        recyclerServices = view.findViewById(R.id.recycler_services)

        // Only the dark and white themes get explicit card and stroke colors; other themes return
        // null and keep the layout's defaults.
        val isDark = Theme.usingNightMode(requireContext())
        val isWhiteTheme = Theme.isWhiteTheme(requireContext())
        val cardColor = when {
            isDark -> Color.parseColor("#1B1B1E")
            isWhiteTheme -> Color.parseColor("#F7F8FA")
            else -> null
        }
        val strokeColor = when {
            isDark -> Color.parseColor("#2C2C30")
            isWhiteTheme -> Color.parseColor("#E8E9EC")
            else -> null
        }
        cardColor?.let { cardSummary.setCardBackgroundColor(it) }
        strokeColor?.let { cardSummary.setStrokeColor(it) }

        // The list is cleared before refilling because the fragment can outlive its view, so a
        // recreated view would otherwise append a second copy.
        serviceList.clear()
        serviceList.addAll(ServiceDiagnosticsManager.createInitialList())

        // The first callback receives the adapter's unlocked, blocked and other counts for the
        // summary card; the second runs a test for one tapped item.
        adapter = ServiceDiagnosticsAdapter(serviceList, { unlocked, blocked, other ->
            tvCountUnlocked.text = unlocked.toString()
            tvCountBlocked.text = blocked.toString()
            tvCountOther.text = other.toString()
        }, { item ->
            testSingleService(item)
        })

        recyclerServices.layoutManager = LinearLayoutManager(requireContext())
        recyclerServices.adapter = adapter

        val categories = mapOf(
            R.id.chip_all to ServiceCategory.ALL,
            R.id.chip_ai to ServiceCategory.AI,
            R.id.chip_streaming to ServiceCategory.STREAMING,
            R.id.chip_social to ServiceCategory.SOCIAL,
            R.id.chip_gaming_dev to ServiceCategory.GAMING_DEV,
            R.id.chip_crypto to ServiceCategory.CRYPTO
        )
        // Each chip label gets the number of services in its category, counted over the full list
        // before any filtering; for example, an AI chip whose layout text is "AI" and that has 3
        // matching items becomes "AI · 3".
        categories.forEach { (chipId, category) ->
            val chipView = view.findViewById<TextView>(chipId)
            val count = serviceList.count { category == ServiceCategory.ALL || it.category == category }
            val label = if (category == ServiceCategory.ALL) {
                getString(R.string.ui_all_services)
            } else {
                chipView.text.toString()
            }
            chipView.text = "$label · $count"
        }

        // With single selection only the first checked id matters; an empty selection falls to the
        // else branch and shows every category.
        chipGroupCategory.setOnCheckedStateChangeListener { _, checkedIds ->
            when (checkedIds.firstOrNull()) {
                R.id.chip_all -> adapter.filterByCategory(ServiceCategory.ALL)
                R.id.chip_ai -> adapter.filterByCategory(ServiceCategory.AI)
                R.id.chip_streaming -> adapter.filterByCategory(ServiceCategory.STREAMING)
                R.id.chip_social -> adapter.filterByCategory(ServiceCategory.SOCIAL)
                R.id.chip_gaming_dev -> adapter.filterByCategory(ServiceCategory.GAMING_DEV)
                R.id.chip_crypto -> adapter.filterByCategory(ServiceCategory.CRYPTO)
                else -> adapter.filterByCategory(ServiceCategory.ALL)
            }
        }

        layoutIpBar.setOnClickListener {
            showFullIpDetails()
        }
        btnOverviewDetails.setOnClickListener {
            showFullIpDetails()
        }

        btnPinnedSettings.setOnClickListener {
            (activity ?: return@setOnClickListener).let {
                PinnedDiagnosticsBottomSheet.show(it) { newPins ->
                    startTestPinnedServices(newPins)
                }
            }
        }
        btnRetestAll.setOnClickListener {
            startTestAllServices()
        }

        // repeatOnLifecycle cancels this block when the view drops below STARTED and restarts it
        // on return. Because lastProfileId then starts as null again, the first pass after a
        // restart always reloads the overview.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                var lastProfileId: Long? = null
                while (isActive) {
                    val profileId = activeProfileId()
                    // Polls once per second. For example, going from disconnected (0) to connected
                    // on profile 5 changes the id, so the overview is reloaded once and not again
                    // until the id changes.
                    if (profileId != lastProfileId) {
                        lastProfileId = profileId
                        loadIpOverview()
                    }
                    delay(1000)
                }
            }
        }

        // Tests only the pinned services on open; the full retest waits for the button.
        val pinnedIds = DataStore.pinnedDiagnostics
        startTestPinnedServices(pinnedIds)
    }

    /**
     * Returns the current profile only while connected and only when it equals the selected proxy;
     * in every other case it returns 0, which callers treat as not connected.
     */
    private fun activeProfileId(): Long {
        val profileId = DataStore.currentProfile
        return if (DataStore.serviceState.connected && profileId == DataStore.selectedProxy) {
            profileId
        } else {
            0L
        }
    }

    /**
     * Cached info is shown without a query; only a cache miss starts a non-forced lookup.
     */
    private fun loadIpOverview() {
        val cached = LandingIpManager.getCachedInfo(activeProfileId())
        if (cached != null) {
            bindIpInfo(cached)
        } else {
            refreshIpOverview(false)
        }
    }

    private fun refreshIpOverview(forceRefresh: Boolean) {
        // Cancelling first ensures an older query cannot overwrite the result of this one.
        ipOverviewJob?.cancel()
        val profileId = activeProfileId()
        if (profileId <= 0) {
            tvOverviewFlag.text = "🌐"
            tvOverviewSummary.text = getString(R.string.diagnostics_not_connected)
            return
        }

        tvOverviewFlag.text = "🌐"
        tvOverviewSummary.text = getString(R.string.landing_ip_querying)

        ipOverviewJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = LandingIpManager.queryLandingIp(profileId, forceRefresh)
                // The profile may change while the query runs; a stale result is dropped so that
                // it does not replace the overview for the new profile.
                if (activeProfileId() != profileId) return@launch

                result.onSuccess { info ->
                    bindIpInfo(info)
                }
                result.onFailure { error ->
                    tvOverviewFlag.text = "⚠️"
                    tvOverviewSummary.text = error.message ?: "无法获取当前出口 IP"
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                if (activeProfileId() != profileId) return@launch
                tvOverviewFlag.text = "⚠️"
                tvOverviewSummary.text = "出口 IP 查询失败"
            }
        }
    }

    /**
     * Builds the summary from the IP, the first comma-separated part of the location and the
     * network label, falling back to networkType when typeLabel is blank. Blank parts are dropped
     * before joining, so parts "A", "" and "B" give "A · B".
     */
    private fun bindIpInfo(info: LandingIpInfo) {
        tvOverviewFlag.text = info.countryFlag.ifBlank { "🌐" }
        val locationName = info.locationText.split(",").firstOrNull()?.trim()?.toString()
            ?: info.locationText
        val network = info.typeLabel.ifBlank { info.networkType }
        tvOverviewSummary.text = listOf(info.ip, locationName, network)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /**
     * With cached info, the bottom sheet opens and its refresh action forces a new query. Without
     * it, a forced query starts and a toast reports it. If the fragment is detached, nothing
     * happens.
     */
    private fun showFullIpDetails() {
        val cached = LandingIpManager.getCachedInfo(activeProfileId())
        val ctx = activity ?: return
        if (cached != null) {
            LandingIpBottomSheet.show(ctx, cached) {
                refreshIpOverview(true)
            }
        } else {
            refreshIpOverview(true)
            Toast.makeText(requireContext(), getString(R.string.landing_ip_querying), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tests only the items in the category currently shown by the adapter, each in its own child
     * coroutine of testJob, so cancelling testJob cancels them all.
     */
    private fun startTestAllServices() {
        if (!DataStore.serviceState.connected) {
            Toast.makeText(requireContext(), getString(R.string.diagnostics_not_connected), Toast.LENGTH_SHORT).show()
            return
        }
        testJob?.cancel()
        testJob = viewLifecycleOwner.lifecycleScope.launch {
            btnRetestAll.isEnabled = false
            btnRetestAll.text = "检测中..."
            try {
                val items = adapter.getCurrentCategoryItems()
                coroutineScope { items.forEach { item ->
                    launch {
                        ServiceDiagnosticsManager.testService(item) { updated ->
                            activity?.runOnUiThread {
                                adapter.updateItem(updated)
                            }
                        }
                    }
                } }
            } finally {
                btnRetestAll.isEnabled = true
                btnRetestAll.text = getString(R.string.diagnostics_retest_all)
            }
        }
    }

    /**
     * Unlike the retest button, this returns silently when disconnected, because it also runs
     * automatically on open. Targets keep the order of serviceList, and a duplicated pinned id
     * still tests its item only once.
     */
    private fun startTestPinnedServices(pinnedIds: List<String>) {
        if (!DataStore.serviceState.connected) {
            return
        }
        val targets = serviceList.filter { it.id in pinnedIds }
        // Replaces any running batch, including a retest-all, with the pinned set.
        testJob?.cancel()
        testJob = viewLifecycleOwner.lifecycleScope.launch {
            targets.forEach { item ->
                launch {
                    ServiceDiagnosticsManager.testService(item) { updated ->
                        activity?.runOnUiThread {
                            adapter.updateItem(updated)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the view lifecycle scope without being stored in testJob. A batch started later does
     * not cancel it; it ends with the view's lifecycle.
     */
    private fun testSingleService(item: ServiceStatusItem) {
        if (!DataStore.serviceState.connected) {
            Toast.makeText(requireContext(), getString(R.string.diagnostics_not_connected), Toast.LENGTH_SHORT).show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            ServiceDiagnosticsManager.testService(item) { updated ->
                activity?.runOnUiThread {
                    adapter.updateItem(updated)
                }
            }
        }
    }

    /**
     * Cancels both tracked jobs once the view is torn down, so no test results or IP results are
     * delivered to discarded views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        testJob?.cancel()
        ipOverviewJob?.cancel()
    }
}
