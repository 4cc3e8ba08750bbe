/*
 * The profiles page: one tab and pager page per group, each a list of its profiles. A tap selects
 * a profile (DataStore.selectedProxy). The toolbar menu imports from the clipboard, a file or a QR
 * image, searches, exports to the clipboard or a file, locates the selected profile, removes
 * duplicates, deletes in batch and reorders. With select set, the page only picks a profile.
 */
package io.nekohasekai.sagernet.ui

import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.KeyEvent
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.getSystemService
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import io.nekohasekai.sagernet.databinding.LayoutGroupListBinding
import io.nekohasekai.sagernet.databinding.LayoutProfileBinding
import io.nekohasekai.sagernet.databinding.LayoutProfileListBinding
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.internal.NodeSearchMatcher
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.SubscriptionFoundException
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.ktx.startFilesForResult
import io.nekohasekai.sagernet.ui.profile.ProfileSettingsActivity
import io.nekohasekai.sagernet.utils.ChainDisplayHelper
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.sagernet.SpeedTestOutcome
import io.nekohasekai.sagernet.bg.StrategySnapshot
import io.nekohasekai.sagernet.bg.proto.SpeedTestQueueRunner
import io.nekohasekai.sagernet.bg.proto.SpeedTestSnapshot
import io.nekohasekai.sagernet.databinding.LayoutProgressListBinding
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import moe.landaro.nb4a.Protocols
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class ConfigurationFragment @JvmOverloads constructor(
    val select: Boolean = false,
    val titleRes: Int = 0,
) : ToolbarFragment(R.layout.layout_group_list), Toolbar.OnMenuItemClickListener, SearchView.OnQueryTextListener,
    RoomPreferenceDataStore.OnPreferenceDataStoreChangeListener {

    lateinit var binding: LayoutGroupListBinding
    lateinit var adapter: GroupPagerAdapter
    lateinit var tabLayout: TabLayout
    lateinit var groupPager: ViewPager2
    var groupTabContainer: View? = null

    /**
     * True only while the user drags the pager (see onPageScrollStateChanged).
     */
    var isUserInteractingWithPager = false
    var hideUnavailableInSelect = false
    /**
     * currentProfile and selectedProxy as last read by refreshProfileState; refreshSelectedProfile
     * compares against the selection snapshot.
     */
    var currentProfileSnapshot = 0L
    var selectedProxySnapshot = 0L
    /**
     * Completed on the first refreshProfileState; later complete calls return false and change
     * nothing.
     */
    val profileStateInitialized = CompletableDeferred<Unit>()

    /** The text in the search box; the lists show only the profiles that match it. */
    var searchQuery = ""
    /**
     * Each new query cancels the previous job, so only the latest search runs.
     */
    private var searchJob: Job? = null
    private var reorderMode = false
    private var batchMode = false
    /**
     * LinkedHashSet keeps the order of taps and holds each id once.
     */
    val batchSelection = LinkedHashSet<Long>()

    lateinit var importFromFile: ActivityResultLauncher<String>
    lateinit var exportProfilesToFile: ActivityResultLauncher<String>
    lateinit var importFromQrImage: ActivityResultLauncher<String>

    /**
     * Null until the adapter and pager exist, when the pager index has no group, or before that
     * page's view has registered itself in groupFragments.
     */
    val currentGroupFragment: GroupFragment?
        get() {
            if (!::adapter.isInitialized || !::groupPager.isInitialized) return null
            val group = adapter.groupList.getOrNull(groupPager.currentItem) ?: return null
            return adapter.groupFragments[group.id]
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launchers are registered in onCreate, before the fragment starts, as
        // registerForActivityResult requires.
        importFromFile = registerForActivityResult(ActivityResultContracts.GetContent(), ConfigurationFragmentLambda38(this, 0))
        exportProfilesToFile = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), ConfigurationFragmentLambda38(this, 1))
        importFromQrImage = registerForActivityResult(ActivityResultContracts.GetContent(), ConfigurationFragmentLambda38(this, 2))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutGroupListBinding.bind(view)
        toolbar.setTitle(if (titleRes != 0) titleRes else R.string.menu_configuration)
        // In select mode there is no menu and no search listener, so only the select-mode views
        // drive the page.
        if (!select) {
            toolbar.inflateMenu(R.menu.add_profile_menu)
            // uiMode is masked down to its night bits, which decide how the batch-delete confirm
            // item is styled.
            val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            ConfigurationFragmentKt.styleDangerMenuItem(toolbar.menu, R.id.action_batch_delete_confirm, night)
            toolbar.setOnMenuItemClickListener(this)
            (toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setOnQueryTextListener(this)
        }
        tabLayout = binding.groupTab
        groupPager = binding.groupPager
        groupTabContainer = binding.groupTabContainer
        // refreshStrategyCard reads binding, so it must run after bind.
        refreshStrategyCard()
        binding.cardStrategyStatus.setOnClickListener {
            startActivity(Intent(requireContext(), StrategyStatsActivity::class.java)
                .putExtra(StrategyStatsActivity.EXTRA_PROFILE_ID, DataStore.selectedProxy))
        }
        binding.toolbarTitleView.isGone = true
        // The snapshots are taken before the adapter exists, so the first rows bound already see
        // the selection.
        refreshProfileState()
        adapter = GroupPagerAdapter(this)
        groupPager.adapter = adapter
        tabLayout.setOnScrollChangeListener(ConfigurationFragmentLambda23(this))
        // Tab titles come from the group list by index. A long press opens the group menu only on
        // the tab already selected and outside select mode; otherwise it returns false and is not
        // consumed.
        TabLayoutMediator(tabLayout, groupPager) { tab, index ->
            tab.text = adapter.groupList.getOrNull(index)?.displayName()
            tab.view.setOnLongClickListener { if (tab.isSelected && !select) showGroupMenu(it) else false }
        }.attach()
        // Posted so the edge overlay is worked out after the tabs are laid out and have widths.
        tabLayout.post(ConfigurationFragmentLambda9(this, 0))
        refreshSelectUiState()
        updateToolbarMenuTitles()
        adapter.reload()
        // Both stores are registered here and unregistered in onDestroyView, so listening follows
        // the view's lifetime.
        DataStore.configurationStore.registerChangeListener(this)
        DataStore.profileCacheStore.registerChangeListener(this)
    }

    /** Setting changes reach the page on the main thread (PreferenceDataStoreChange.kt). */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        // Changes that arrive after the view is gone are dropped.
        runOnMainDispatcher { if (view != null) onPreferenceDataStoreChanged(store, key, this@ConfigurationFragment) }
    }

    override fun onDestroyView() {
        DataStore.configurationStore.unregisterChangeListener(this)
        DataStore.profileCacheStore.unregisterChangeListener(this)
        // The page callback belongs to the pager of this view, so it must be removed along with
        // it.
        unregisterPageChangeCallbackIfNeeded()
        super.onDestroyView()
    }

    fun refreshProfileState() {
        currentProfileSnapshot = DataStore.currentProfile
        selectedProxySnapshot = DataStore.selectedProxy
        profileStateInitialized.complete(Unit)
    }

    /** Marks the selected profile again: the rows of [previous] and of the selection now. */
    fun refreshSelectedProfile(previous: Long = selectedProxySnapshot) {
        refreshProfileState()
        // Ids of zero or below are dropped, and the set merges duplicates. previous 5 with
        // selection 9 gives {5, 9}; both 5 gives {5}.
        val ids = setOf(previous, selectedProxySnapshot).filter { it > 0L }.toSet()
        adapter.groupFragments.values.forEach { it.adapter?.refreshProfileState(ids) }
        refreshStrategyCard()
    }

    /**
     * A balancer profile selected shows the card that opens its strategy statistics; while the
     * service runs, the card names the member in use and its delay (the service's snapshot).
     */
    fun refreshStrategyCard() {
        // The card shows only when the selected profile's type is 25; a missing profile also hides
        // it.
        binding.cardStrategyStatus.isGone = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)?.type != 25
        // The service is captured before launching, so the coroutine works on the instance seen
        // now.
        val service = (activity as? MainActivity)?.connection?.service
        viewLifecycleOwner.lifecycleScope.launch {
            // There is no snapshot when the card is hidden, the activity has no service, or the
            // service is not started; the text then says it is not running.
            val snapshot = if (binding.cardStrategyStatus.isGone || service == null || !DataStore.serviceState.started) null
            else StrategySnapshot.parse(withContext(Dispatchers.IO) { fetchActiveStrategyJson(service) })
            // A blank activeName falls back to activeTag.
            binding.strategyStatusText.text = snapshot?.activeName?.ifBlank { snapshot.activeTag } ?: getString(R.string.strategy_not_running)
            // A delay above 0 is shown in ms, 0 or below shows untested, and no snapshot leaves
            // the field empty.
            binding.strategyStatusDelay.text = when {
                snapshot == null -> ""
                snapshot.activeDelay > 0 -> getString(R.string.strategy_latency_ms, snapshot.activeDelay)
                else -> getString(R.string.strategy_untested)
            }
        }
    }

    /**
     * Identity comparison, so work started for an older adapter can tell it is stale.
     */
    fun isCurrentGroupPagerAdapter(pagerAdapter: GroupPagerAdapter?) =
        pagerAdapter != null && view != null && groupPager.adapter === pagerAdapter

    fun isCurrentAllGroups() = currentGroupFragment?.isAllGroupsTab == true

    private var pageChangeCallbackRegistered = false

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            val group = adapter.groupList.getOrNull(position) ?: return
            // Only positive ids are stored as selectedGroup, so the all-groups page (-2) is never
            // remembered as a group.
            adapter.selectedGroupIndex = position
            if (group.id > 0L) DataStore.selectedGroup = group.id
            // An unsaved drag order is dropped when the page changes.
            if (reorderMode) exitReorderMode(false)
            // Posted so the select bar counts the new page after the pager settles.
            if (select) groupPager.post(ConfigurationFragmentLambda9(this@ConfigurationFragment, 1))
            if (searchQuery.isNotBlank()) {
                searchJob?.cancel()
                // The search runs again for the new page with 0L as the first argument; typing
                // passes 300L.
                searchJob = viewLifecycleOwner.lifecycleScope.launch { runHomeSearch(0L, searchQuery, this@ConfigurationFragment) }
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Settling and idle both clear the flag.
            isUserInteractingWithPager = state == ViewPager2.SCROLL_STATE_DRAGGING
        }
    }

    fun registerPageChangeCallbackIfNeeded() {
        // The flag stops a second registration of the same callback.
        if (pageChangeCallbackRegistered) return
        groupPager.registerOnPageChangeCallback(pageChangeCallback)
        pageChangeCallbackRegistered = true
    }

    fun unregisterPageChangeCallbackIfNeeded() {
        if (!pageChangeCallbackRegistered) return
        groupPager.unregisterOnPageChangeCallback(pageChangeCallback)
        pageChangeCallbackRegistered = false
    }

    /** Scrollable tabs with a little room at both ends. */
    fun applyTabMargins() {
        // 8 dp of padding at each end, and clipToPadding off, lets tabs scroll through the
        // padding.
        val edge = 8.dp2px()
        tabLayout.setPaddingRelative(edge, 0, edge, 0)
        tabLayout.clipToPadding = false
    }

    fun styleCapsuleTabLayout() {
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.tabGravity = TabLayout.GRAVITY_START
        updateTabEdgeOverlay()
    }

    /** The edge fades show only where tabs are scrolled out of sight. */
    fun updateTabEdgeOverlay() {
        val strip = tabLayout.getChildAt(0)
        // The overlay needs at least two tabs and a strip that is scrolled away from one of its
        // ends. Strip 1000 wide, layout 400, scrollX 0: 0 + 400 < 1000 shows it; a strip of 300 at
        // scrollX 0 hides it.
        binding.groupTabEdgeOverlay.isVisible = tabLayout.tabCount > 1 && strip != null &&
                (tabLayout.scrollX > 0 || tabLayout.scrollX + tabLayout.width < strip.width)
    }

    /** Selects tab [index] and scrolls the tab strip so it is in the middle. */
    fun centerSelectedTab(index: Int, animate: Boolean, force: Boolean = false, selectActiveProfileTab: Boolean = false) {
        val tab = tabLayout.getTabAt(index) ?: return
        // A tab that is already selected is left alone unless force or selectActiveProfileTab asks
        // for it.
        if (!tab.isSelected || force || selectActiveProfileTab) {
            if (!tab.isSelected) tabLayout.selectTab(tab)
            // Tab centre minus half the layout width, never below 0. A tab at left 500, width 100,
            // in a 400-wide layout gives 550 − 200 = 350.
            val target = (tab.view.left + tab.view.width / 2 - tabLayout.width / 2).coerceAtLeast(0)
            if (animate) tabLayout.smoothScrollTo(target, 0) else tabLayout.scrollTo(target, 0)
        }
    }

    fun matchesActiveFilter(proxy: ProxyEntity, query: String) =
        NodeSearchMatcher.matchesProfileSearch(proxy, query, false)

    /** While a search is active, export works on the search results; the titles say so. */
    fun updateToolbarMenuTitles() {
        // Select mode has no menu, and before the toolbar exists there is nothing to retitle.
        if (select || !isToolbarInitialized) return
        val searching = searchQuery.isNotBlank()
        toolbar.menu.findItem(R.id.action_export_clipboard)?.setTitle(
            if (searching) R.string.action_export_search_results_clipboard else R.string.action_export_clipboard
        )
        toolbar.menu.findItem(R.id.action_export_file)?.setTitle(
            if (searching) R.string.action_export_search_results_file else R.string.action_export_file
        )
    }

    /** The select-mode bar: only shown when picking a profile, with the count of matches. */
    fun refreshSelectUiState() {
        if (view == null) return
        // All select-mode views are shown or hidden together with select.
        for (selectView in listOf(
            binding.selectSearchCard, binding.selectSearchPanel, binding.selectBatchActionsRow,
            binding.selectHideUnavailableChip, binding.selectHideUnavailableIcon, binding.selectHideUnavailableText,
            binding.selectMatchCountText, binding.btnSelectAllVisible,
        )) selectView.isVisible = select
        if (!select) return
        // Counts the ids the current page shows after filtering; it is 0 while no page is ready.
        val shown = currentGroupFragment?.adapter?.configurationIdList?.size ?: 0
        binding.selectMatchCountText.text = getString(R.string.select_match_count, shown)
        binding.selectHideUnavailableIcon.isSelected = hideUnavailableInSelect
    }

    fun isReorderMode() = reorderMode

    fun enterReorderMode() {
        val page = currentGroupFragment ?: return
        // Reorder saves each row's position in the shown list. It is refused during a search (the
        // list is filtered), on the all-groups tab, and when the group sorts by name (order 1) or
        // by delay (order 2).
        if (searchQuery.isNotBlank() || page.isAllGroupsTab || page.proxyGroup.order != 0) {
            safeSnackbar(R.string.reorder_unavailable)
            return
        }
        // Batch and reorder modes never run together.
        if (batchMode) exitBatchMode()
        reorderMode = true
        page.onModeChanged()
    }

    /** Leaves reorder mode; with [save] the dragged order is written, else the list is read again. */
    fun exitReorderMode(save: Boolean) {
        // Calling this outside reorder mode does nothing, so pages can call it freely.
        if (!reorderMode) return
        reorderMode = false
        val page = currentGroupFragment ?: return
        val adapter = page.adapter ?: return
        if (save) {
            // Shown ids in order map to 1-based positions: [7, 3, 9] becomes 7→1, 3→2, 9→3.
            val orders = adapter.configurationIdList.mapIndexed { index, id -> id to (index + 1).toLong() }.toMap()
            runOnDefaultDispatcher { saveReorderStore(orders, page) }
        } else {
            // Without saving, the list is read again from the database, which undoes the drag.
            adapter.reloadProfiles()
        }
        page.onModeChanged()
    }

    fun isBatchMode() = batchMode

    fun enterBatchMode() {
        // Entering batch mode drops an unsaved reorder first.
        if (reorderMode) exitReorderMode(false)
        batchMode = true
        batchSelection.clear()
        // The normal actions and the batch actions swap places in the menu.
        toolbar.menu.setGroupVisible(R.id.group_profile_actions, false)
        toolbar.menu.setGroupVisible(R.id.group_batch_actions, true)
        updateBatchTitle()
        adapter.groupFragments.values.forEach { it.onModeChanged() }
    }

    fun exitBatchMode() {
        if (!batchMode) return
        batchMode = false
        batchSelection.clear()
        toolbar.menu.setGroupVisible(R.id.group_batch_actions, false)
        toolbar.menu.setGroupVisible(R.id.group_profile_actions, true)
        toolbar.setTitle(if (titleRes != 0) titleRes else R.string.menu_configuration)
        adapter.groupFragments.values.forEach { it.onModeChanged() }
    }

    fun toggleBatchSelection(id: Long) {
        // remove returns false when the id was not there, so it is added: each tap toggles the id.
        if (!batchSelection.remove(id)) batchSelection.add(id)
        updateBatchTitle()
    }

    private fun updateBatchTitle() {
        toolbar.title = getString(R.string.batch_selected_count, batchSelection.size)
    }

    /** Asks, then deletes the selected profiles; the one the service is running stays. */
    fun confirmBatchDelete() {
        // The ids are copied, so taps made while the dialog is open do not change what is deleted.
        val ids = batchSelection.toList()
        // With nothing selected, batch mode just ends without asking.
        if (ids.isEmpty()) {
            exitBatchMode()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.batch_delete)
            .setMessage(getString(R.string.batch_delete_confirm, ids.size))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                runOnDefaultDispatcher {
                    // The profile equal to currentProfile is never deleted; the Ref records that
                    // one was skipped, so the result can say so.
                    val skippedActive = Ref.BooleanRef()
                    val toDelete = SagerDatabase.proxyDao.getEntities(ids).filter {
                        val active = it.id == DataStore.currentProfile
                        if (active) skippedActive.element = true
                        !active
                    }
                    toDelete.forEach { SagerDatabase.proxyDao.deleteById(it.id) }
                    // If the selected profile was deleted, the selection goes back to 0.
                    if (DataStore.selectedProxy in toDelete.map { it.id }) DataStore.selectedProxy = 0L
                    onMainDispatcher {
                        // When the only chosen profile was the running one, the page shows the
                        // skip notice instead of a result.
                        if (toDelete.isEmpty() && skippedActive.element) {
                            exitBatchMode()
                            batchDeleteSkipNotice(this@ConfigurationFragment)
                        } else {
                            batchDeleteFinish(this@ConfigurationFragment, toDelete, skippedActive)
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Submitting runs the same path as typing.
        onQueryTextChange(query)
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchQuery = newText
        // Any search drops an unsaved reorder, since reorder cannot work on a filtered list.
        if (reorderMode) exitReorderMode(false)
        searchJob?.cancel()
        // The previous search is cancelled; this path passes 300L, where a page change passes 0L.
        searchJob = viewLifecycleOwner.lifecycleScope.launch { runHomeSearch(300L, newText, this@ConfigurationFragment) }
        return true
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_import_clipboard -> importFromClipboard()
            R.id.action_import_file -> startFilesForResult(importFromFile, "*/*")
            R.id.action_import_qr_image -> startFilesForResult(importFromQrImage, "image/*")
            R.id.action_export_clipboard -> exportToClipboard()
            // "all" is the name used when no page is ready.
            R.id.action_export_file -> startProfilesExport(this, currentGroupFragment?.proxyGroup?.displayName() ?: "all")
            R.id.action_locate -> locateActiveProfile()
            // Deduplication runs off the main thread; whether the all-groups tab is shown is
            // passed along.
            R.id.action_deduplicate -> runOnDefaultDispatcher { deduplicateProxies(isCurrentAllGroups(), this@ConfigurationFragment) }
            R.id.action_batch_delete -> enterBatchMode()
            R.id.action_batch_select_all -> {
                // Select all adds only the ids the page shows, so a search limits it to the
                // matches.
                currentGroupFragment?.adapter?.configurationIdList?.let { batchSelection.addAll(it) }
                updateBatchTitle()
                currentGroupFragment?.onModeChanged()
            }
            R.id.action_batch_delete_confirm -> confirmBatchDelete()
            R.id.action_batch_cancel -> exitBatchMode()
            R.id.action_reorder -> enterReorderMode()
            R.id.action_url_test -> startConnectionTest(false)
            R.id.action_tcp_ping -> startConnectionTest(true)
            R.id.action_speed_test -> startSpeedTest()
            R.id.action_reset_order -> {
                val page = currentGroupFragment ?: return true
                val pageAdapter = page.adapter ?: return true
                // When the page or its adapter is missing, the item is still reported as handled.
                runOnDefaultDispatcher { resetToDefaultOrder(page, pageAdapter, this@ConfigurationFragment) }
            }
            else -> startActivity(ProfileSettingsActivity.newIntent(requireContext(), item.itemId) ?: return false)
        }
        return true
    }

    fun importFromClipboard() {
        // Takes the first clip item as text; a missing service or an empty clip gives null, which
        // shows the notice.
        val text = requireContext().getSystemService<ClipboardManager>()?.primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        if (text.isNullOrBlank()) {
            showNoProxiesInClipboard()
            return
        }
        // Parsing the text runs off the main thread.
        runOnDefaultDispatcher { importRawConfig(text, this@ConfigurationFragment) }
    }

    fun noProxiesFound() = showNoProxiesInClipboard()

    fun showImported(entities: List<AbstractBean>) = showImportPreview(entities)

    /** A subscription link: offered as a new group (handleSubscriptionFound). */
    fun showSubscriptionFound(e: SubscriptionFoundException) {
        lifecycleScope.launch { handleSubscriptionFound(e) }
    }

    /** Adds the beans to the import group (after its last profile) and shows that group. */
    suspend fun import(proxies: List<AbstractBean>) {
        val targetId = DataStore.selectedGroupForImport()
        // New profiles continue after the largest userOrder in the target group, so max 4 with
        // three beans gives 5, 6 and 7. An empty group starts at 1.
        var order = SagerDatabase.proxyDao.getByGroup(targetId).maxOfOrNull { it.userOrder } ?: 0L
        for (bean in proxies) {
            SagerDatabase.proxyDao.addProxy(ProxyEntity(groupId = targetId, userOrder = ++order).putBean(bean))
        }
        // The reload is posted so open pages of that group read it again.
        GroupManager.postReload(targetId)
        onMainDispatcher {
            // A target group with no tab yet makes the tabs reload; view is checked first because
            // the adapter exists only with the view.
            if (view != null && adapter.groupList.none { it.id == targetId }) adapter.reload()
            safeSnackbar(getString(R.string.imported_profiles, proxies.size))
        }
    }

    /** The profile a row's actions sheet exports to a file; null when the menu exports the page. */
    var exportSingle: ProxyEntity? = null

    /** The profiles the exports work on: the search results while searching, else the page's. */
    private fun exportProfiles(): List<ProxyEntity> {
        val page = currentGroupFragment ?: return emptyList()
        val pageAdapter = page.adapter ?: return emptyList()
        // Ids that have no entity in the map are skipped.
        return pageAdapter.configurationIdList.mapNotNull { pageAdapter.configurationList[it] }
    }

    fun exportToClipboard() {
        // Profiles with no share link are left out; when none is left the unsupported notice
        // shows.
        val profiles = exportProfiles().filter { it.toStdLink().isNotBlank() }
        if (profiles.isEmpty()) {
            showUnsupportedLink10(this)
            return
        }
        showExportedToClipboard(
            profiles.joinToString("\n") { it.toStdLink() }, profiles, searchQuery.isNotBlank(), isCurrentAllGroups(), this,
        )
    }

    fun locateActiveProfile() {
        // The running profile comes first, then the selection; 0 or below means neither exists.
        val id = DataStore.currentProfile.takeIf { it > 0L } ?: DataStore.selectedProxy
        if (id <= 0L) {
            showNoActiveProfile()
            return
        }
        runOnDefaultDispatcher {
            // The database lookup runs off the main thread; the result is shown on the main
            // thread.
            val profile = ProfileManager.getProfile(id)
            onMainDispatcher {
                when {
                    profile == null -> showNoActiveProfileAgain()
                    // Pages are only made for enabled groups, so a profile in a disabled group has
                    // no page to scroll to.
                    DataStore.isGroupDisabled(profile.groupId) -> showActiveProfileGroupDisabled()
                    else -> locateActiveProfileInGroup(profile.groupId, profile.id, profile.displayName())
                }
            }
        }
    }

    /** The progress dialog of a URL test or TCP ping over a group (groupId -2: every group). */
    inner class TestDialog(val groupId: Long) {
        /**
         * Built at construction time, so the fragment must be attached when a TestDialog is made.
         */
        val binding = LayoutProgressListBinding.inflate(layoutInflater)
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.connection_test_hide, null)
        var dialog: AlertDialog? = null
        var proxyN = 0
        /**
         * An AtomicInteger, so the finished count can be read and increased from any thread.
         */
        val finishedN = AtomicInteger(0)

        /** 0 shown, 1 hidden (the notification goes on), 2 cancelled. */
        val dialogStatus = AtomicInteger(0)
        @Volatile
        var resultsChanged = false
        val order = LiveLatencyOrder()
        var notification: TestNotification? = null
        private var sortJob: Job? = null

        /** Sorts the page by the live results (scheduleSortLoop) while results come in. */
        fun scheduleSort() {
            // The flag is set even while a loop is running, so that loop sees the new results; at
            // most one sort job runs, and none once the view is gone.
            resultsChanged = true
            if (sortJob?.isActive == true || view == null) return
            sortJob = viewLifecycleOwner.lifecycleScope.launch { scheduleSortLoop(this@TestDialog, this@ConfigurationFragment) }
        }

        suspend fun update(profile: ProxyEntity) = onMainDispatcher {
            updateTestDialog(this@TestDialog, profile, this@ConfigurationFragment)
        }

        /** The test is over (or cancelled): the dialog closes and the lists are read again. */
        fun cancel() {
            dialog?.dismiss()
            // The notification is cancelled here only for status 2; with status 1 it is left as it
            // is.
            if (dialogStatus.get() == 2) notification?.cancel()
            DataStore.isRunningTest = false
            // Every page reads its profiles again, with afterLatencyTest set to true.
            if (view != null) adapter.groupFragments.values.forEach { it.adapter?.reloadProfiles(true) }
        }
    }

    var speedTestDialog: AlertDialog? = null
    var speedTestNotification: TestNotification? = null
    var speedTestHidden = false
    var speedTestRunner: SpeedTestQueueRunner<ProxyEntity>? = null
    var speedTestJob: Job? = null

    companion object {

        /** Search (or Done) on a search field runs the search for its text. */
        @JvmStatic
        fun onEditorAction(fragment: ConfigurationFragment, view: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Other editor actions return false and are left to the field.
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false
            return fragment.onQueryTextSubmit(view.text.toString())
        }

        /** Fields of a subscription-userinfo header ("upload=1; download=2; total=3; expire=4"). */
        val SUB_UPLOAD_REGEX = Regex("upload=(\\d+)", RegexOption.IGNORE_CASE)
        val SUB_DOWNLOAD_REGEX = Regex("download=(\\d+)", RegexOption.IGNORE_CASE)
        val SUB_TOTAL_REGEX = Regex("total=(\\d+)", RegexOption.IGNORE_CASE)
        val SUB_EXPIRE_REGEX = Regex("expire=(\\d+)", RegexOption.IGNORE_CASE)

        /** Expiry, traffic left and traffic used as providers write them into profile names. */
        val FALLBACK_EXPIRE_REGEX = Regex("(?:套餐到期|到期时间|过期时间|到期)[：:]\\s*([0-9]{4}[-/][0-9]{2}[-/][0-9]{2})")
        /**
         * Captures a number with an optional K, M, G or T before B, such as "12.5 GB", or one of
         * the unlimited words.
         */
        val FALLBACK_TRAFFIC_REGEX = Regex("(?:剩余流量|可用流量|剩余)[：:]\\s*([0-9.]+\\s*[KMGT]?B|无限|不限|不限量)", RegexOption.IGNORE_CASE)
        /**
         * Captures the used amount in the same number-and-unit form.
         */
        val FALLBACK_USED_REGEX = Regex("(?:已用流量|已用|已使用)[：:]\\s*([0-9.]+\\s*[KMGT]?B)", RegexOption.IGNORE_CASE)

        /** The group tabs scrolled. */
        @JvmStatic
        fun onTabsScrolled(fragment: ConfigurationFragment, view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            if (fragment.view != null) fragment.updateTabEdgeOverlay()
        }

        /** Once the tabs are laid out: the edge fades. */
        @JvmStatic
        fun updateTabEdges(fragment: ConfigurationFragment) {
            if (fragment.view != null) fragment.updateTabEdgeOverlay()
        }

        /** Once the page shown has changed: the select bar counts its matches. */
        @JvmStatic
        fun refreshSelectBar(fragment: ConfigurationFragment) {
            fragment.refreshSelectUiState()
        }

        /** Import from a picked file: its text is read like clipboard text. */
        @JvmStatic
        fun importFromPickedFile(fragment: ConfigurationFragment, uri: Uri?) {
            // A cancelled picker gives a null uri and nothing happens.
            if (uri == null) return
            val resolver = fragment.requireContext().contentResolver
            runOnDefaultDispatcher {
                val text = try {
                    // The whole file is read as text; if it cannot be opened or read, the error is
                    // shown and nothing is imported.
                    resolver.openInputStream(uri)!!.use { it.bufferedReader().readText() }
                } catch (e: Exception) {
                    Logs.w(e)
                    onMainDispatcher { showImportError(fragment, e) }
                    return@runOnDefaultDispatcher
                }
                importRawConfig(text, fragment)
            }
        }

        /** Export to the created file (the page's profiles, or the one of a row's sheet): one share link a line. */
        @JvmStatic
        fun exportToCreatedFile(fragment: ConfigurationFragment, uri: Uri?) {
            // exportSingle is read and cleared before the null check, so a cancelled picker does
            // not leave it behind for the next menu export.
            val single = fragment.exportSingle.also { fragment.exportSingle = null }
            if (uri == null) return
            // The row's single profile, or otherwise the page's profiles; those without a share
            // link are dropped.
            val profiles = (single?.let(::listOf) ?: fragment.exportProfiles()).filter { it.toStdLink().isNotBlank() }
            if (profiles.isEmpty()) {
                showUnsupportedLink11(fragment)
                return
            }
            val resolver = fragment.requireContext().contentResolver
            runOnDefaultDispatcher {
                try {
                    // bufferedWriter writes UTF-8, and use closes the stream even when the write
                    // fails.
                    resolver.openOutputStream(uri)!!.bufferedWriter().use { writer ->
                        writer.write(profiles.joinToString("\n") { it.toStdLink() })
                    }
                    fragment.safeSnackbar(fragment.getString(R.string.exported_to_file, profiles.size))
                } catch (e: Exception) {
                    Logs.w(e)
                    fragment.safeSnackbar(e.readableMessage())
                }
            }
        }

        /** Import from a picked picture of a QR code. */
        @JvmStatic
        fun importFromQrPicture(fragment: ConfigurationFragment, uri: Uri?) {
            if (uri == null) return
            val resolver = fragment.requireContext().contentResolver
            runOnDefaultDispatcher {
                val text = try {
                    // decodeStream returns null for data it cannot decode as an image; error()
                    // turns that into the same snackbar as a failed scan.
                    val bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                        ?: error(fragment.getString(R.string.qr_image_unreadable))
                    // getPixels fills one ARGB int per pixel, row by row, which is the layout
                    // RGBLuminanceSource reads.
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                    // decode throws when no code is found; the catch turns that into the
                    // unreadable notice.
                    MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
                } catch (e: Exception) {
                    Logs.w(e)
                    fragment.safeSnackbar(R.string.qr_image_unreadable)
                    return@runOnDefaultDispatcher
                }
                importRawConfig(text, fragment)
            }
        }

        /**
         * Falls back to the class name when the exception has no message.
         */
        private fun Throwable.readableMessage() = localizedMessage ?: javaClass.simpleName
    }

    /** One page per group, keyed by group id; the pages register themselves in [groupFragments]. */
    class GroupPagerAdapter(val fragment: ConfigurationFragment) : FragmentStateAdapter(fragment) {

        /**
         * The index in this list is the pager position.
         */
        var groupList = ArrayList<ProxyGroup>()
        var selectedGroupIndex = 0
        /**
         * Pages add themselves in onViewCreated and remove themselves in onDestroyView.
         */
        val groupFragments = HashMap<Long, GroupFragment>()
        /**
         * Each reload takes a new number and passes it on to reloadGroupPagerTabs together with
         * its results.
         */
        val reloadGeneration = AtomicLong()
        var hasInitializedTabs = false

        /** Reads the enabled groups, then hands them to reloadGroupPagerTabs on the main thread. */
        fun reload() {
            // The generation and the view lifecycle owner are taken on the main thread;
            // viewLifecycleOwner throws if there is no view.
            val generation = reloadGeneration.incrementAndGet()
            val owner = fragment.viewLifecycleOwner
            runOnDefaultDispatcher {
                val selectedId = DataStore.currentGroupId()
                val groups = SagerDatabase.groupDao.allGroups().filter { !DataStore.isGroupDisabled(it.id) }
                val newGroupList = Ref.ObjectRef<ArrayList<ProxyGroup>>()
                newGroupList.element = ArrayList(groups)
                val newSelectedGroupIndex = Ref.ObjectRef<Int?>()
                // When the current group is not among the enabled groups, indexOfFirst gives -1
                // and the first tab is used.
                newSelectedGroupIndex.element = groups.indexOfFirst { it.id == selectedId }.coerceAtLeast(0)
                onMainDispatcher {
                    fragment.reloadGroupPagerTabs(
                        generation, this@GroupPagerAdapter, owner, this@GroupPagerAdapter, newGroupList, newSelectedGroupIndex,
                    )
                }
            }
        }

        override fun getItemCount() = groupList.size

        /**
         * Pages are keyed by group id; with getItemId overridden, containsItem must answer for the
         * same ids so FragmentStateAdapter can drop the pages of removed groups.
         */
        override fun getItemId(position: Int) = groupList[position].id

        override fun containsItem(itemId: Long) = groupList.any { it.id == itemId }

        override fun createFragment(position: Int): Fragment {
            val group = groupList[position]
            return GroupFragment().apply {
                // The group id goes into the arguments so a recreated page can find its group in
                // onCreate; a fresh page gets the group object directly.
                arguments = bundleOf(GroupFragment.KEY_GROUP_ID to group.id)
                proxyGroup = group
            }
        }
    }

    /** One group's profiles. */
    class GroupFragment : Fragment(R.layout.layout_profile_list), ProfileManager.Listener, GroupManager.Listener {

        lateinit var proxyGroup: ProxyGroup
        lateinit var binding: LayoutProfileListBinding
        lateinit var configurationListView: RecyclerView
        var adapter: ConfigurationAdapter? = null
        val subscriptionCardGeneration = AtomicLong()
        private lateinit var touchHelper: ItemTouchHelper

        /**
         * -2 is the page that lists the profiles of every enabled group.
         */
        val isAllGroupsTab get() = proxyGroup.id == -2L

        /**
         * FragmentStateAdapter(fragment) hosts pages in the parent's child fragment manager, so
         * parentFragment is the ConfigurationFragment.
         */
        val parent get() = parentFragment as? ConfigurationFragment

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (!::proxyGroup.isInitialized) {
                val id = requireArguments().getLong(KEY_GROUP_ID)
                // A recreated page reads its group again; when the group no longer exists, a bare
                // ProxyGroup with that id stands in.
                proxyGroup = SagerDatabase.groupDao.getById(id) ?: ProxyGroup(id = id)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            binding = LayoutProfileListBinding.bind(view)
            configurationListView = binding.configurationList
            configurationListView.layoutManager = FixedLinearLayoutManager(configurationListView)
            val profileAdapter = ConfigurationAdapter(this)
            adapter = profileAdapter
            configurationListView.adapter = profileAdapter
            // The touch helper is always attached; ReorderCallback allows drags only in reorder
            // mode.
            touchHelper = ItemTouchHelper(ReorderCallback(this))
            touchHelper.attachToRecyclerView(configurationListView)
            // Rows whose traffic changed during a scroll (OnUpdatedLambda) are refreshed once it stops.
            configurationListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Each id waiting for a refresh is refreshed once, then the set is
                        // emptied.
                        profileAdapter.pendingTrafficUpdates.onEach(profileAdapter::updateVisibleTraffic).clear()
                    }
                }
            })
            // The subscription info card shows once the list and its figures are read (SubscriptionInfoCard.kt).
            binding.cardSubscriptionInfo.isGone = true
            binding.btnEmptyImportSub.setText(R.string.action_import_clipboard)
            binding.btnEmptyAddNode.setText(R.string.action_import_file)
            // The empty notices wait for the first read of the group.
            for (emptyView in listOf(
                binding.emptyProfilesContainer, binding.emptySearchContainer, binding.btnEmptyImportSub, binding.btnEmptyAddNode,
            )) emptyView.isGone = true
            binding.btnEmptyImportSub.setOnClickListener(ConfigurationFragmentGroupFragmentLambda0(this, 0))
            binding.btnEmptyClearSearch.setOnClickListener(ConfigurationFragmentGroupFragmentLambda0(this, 1))
            binding.btnSaveReorder.setOnClickListener(ConfigurationFragmentGroupFragmentLambda0(this, 2))
            binding.btnEmptyAddNode.setOnClickListener(ConfigurationFragmentGroupFragmentLambda0(this, 3))
            // Mode-dependent views are set before the page registers itself and loads.
            onModeChanged()
            // The page registers only after its views exist, so the parent can call into a page
            // that is ready.
            parent?.adapter?.groupFragments?.put(proxyGroup.id, this)
            ProfileManager.addListener(this)
            GroupManager.addListener(this)
            profileAdapter.reloadProfiles()
        }

        override fun onDestroyView() {
            ProfileManager.removeListener(this)
            GroupManager.removeListener(this)
            // A page removes only its own entry, because a newer page of the same group may
            // already have replaced it.
            parent?.adapter?.groupFragments?.let { if (it[proxyGroup.id] === this) it.remove(proxyGroup.id) }
            // Clearing the adapter makes later callbacks return early.
            adapter = null
            super.onDestroyView()
        }

        /** Reorder and batch mode change what the rows and the save button show. */
        fun onModeChanged() {
            if (view == null) return
            // The save button shows only on the current page and only in reorder mode.
            binding.btnSaveReorder.isVisible = parent?.isReorderMode() == true && parent?.currentGroupFragment === this
            adapter?.notifyDataSetChanged()
        }

        /**
         * True only outside reorder mode and while the list is not scrolling.
         */
        fun canReorderAfterTest() = parent?.isReorderMode() != true &&
                configurationListView.scrollState == RecyclerView.SCROLL_STATE_IDLE

        /** The empty notices: no profiles at all, or none matching the search. */
        fun updateEmptyState() {
            if (view == null) return
            val profileAdapter = adapter ?: return
            // empty means the group has no profiles at all; the search notice is for profiles that
            // exist but match nothing.
            val empty = profileAdapter.allConfigurationIdList.isEmpty()
            binding.emptyProfilesContainer.isVisible = empty
            binding.btnEmptyImportSub.isVisible = empty
            binding.btnEmptyAddNode.isVisible = empty
            binding.emptySearchContainer.isVisible = !empty && profileAdapter.configurationIdList.isEmpty()
            // Only in select mode does the parent's match count change with this page.
            parent?.takeIf { it.select }?.refreshSelectUiState()
        }

        fun locateProfile(id: Long, smooth: Boolean) {
            // indexOf gives -1 when the profile is filtered out or not in this group, and then
            // nothing scrolls.
            val index = adapter?.configurationIdList?.indexOf(id) ?: return
            if (index < 0) return
            if (smooth) configurationListView.smoothScrollToPosition(index) else configurationListView.scrollToPosition(index)
        }

        override suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean) {
            onMainDispatcher {
                val profileAdapter = adapter ?: return@onMainDispatcher
                // Profiles not on this page are ignored; the row is found in the shown list, so a
                // filtered-out row is updated without being notified.
                if (!profileAdapter.configurationList.containsKey(profile.id)) return@onMainDispatcher
                profileAdapter.configurationList[profile.id] = profile
                val index = profileAdapter.configurationIdList.indexOf(profile.id)
                if (index >= 0) profileAdapter.notifyItemChanged(index)
            }
        }

        override suspend fun groupUpdated(group: ProxyGroup) {
            // Updates for other groups are ignored.
            if (group.id != proxyGroup.id) return
            onMainDispatcher {
                proxyGroup = group
                adapter?.reloadProfiles()
                lifecycleScope.launch(block = GroupUpdatedLambda(this@GroupFragment))
            }
        }

        override suspend fun groupReload(groupId: Long) {
            // The all-groups page reloads on a reload of any group.
            if (groupId != proxyGroup.id && !isAllGroupsTab) return
            onMainDispatcher { adapter?.reloadProfiles() }
        }

        /** What the subscription info card shows; total is the traffic used, remaining the whole quota. */
        data class SubscriptionCardSnapshot(
            val currentGroup: ProxyGroup,
            val total: Long,
            val remaining: Long,
            val expireTimeMillis: Long,
            val expireDateText: String?,
            val trafficText: String?,
            val usedTrafficText: String?,
            val unlimitedTraffic: Boolean,
        )

        companion object {
            const val KEY_GROUP_ID = "groupId"

            /** Empty page: import from the clipboard. */
            @JvmStatic
            fun onImportFromClipboard(fragment: GroupFragment, view: View) {
                fragment.parent?.importFromClipboard()
            }

            /** No search results: clear the search. */
            @JvmStatic
            fun onClearSearch(fragment: GroupFragment, view: View) {
                val parent = fragment.parent ?: return
                val item = parent.toolbar.menu.findItem(R.id.action_search)
                (item?.actionView as? SearchView)?.setQuery("", false)
                item?.collapseActionView()
                parent.onQueryTextChange("")
            }

            /** Save the dragged order. */
            @JvmStatic
            fun onSaveOrder(fragment: GroupFragment, view: View) {
                fragment.parent?.exitReorderMode(true)
            }

            /** Empty page: add profiles from a file. */
            @JvmStatic
            fun onImportFromFile(fragment: GroupFragment, view: View) {
                fragment.parent?.let { it.startFilesForResult(it.importFromFile, "*/*") }
            }
        }

        /** Drag to reorder, only in reorder mode. */
        private class ReorderCallback(val fragment: GroupFragment) :
            ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {

            /**
             * Dragging starts only with a long press and only in reorder mode.
             */
            override fun isLongPressDragEnabled() = fragment.parent?.isReorderMode() == true

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val profileAdapter = fragment.adapter ?: return false
                // bindingAdapterPosition can be -1 for a row being removed; move ignores that.
                profileAdapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            /**
             * Swipe directions are 0, so rows are never swiped.
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }

        class ConfigurationAdapter(val fragment: GroupFragment) : RecyclerView.Adapter<ConfigurationHolder>() {

            /**
             * configurationList maps id to entity; allConfigurationIdList holds every id of the
             * group in display order; configurationIdList holds the ids shown after the search
             * filter.
             */
            var configurationList: MutableMap<Long, ProxyEntity> = LinkedHashMap()
            var allConfigurationIdList: List<Long> = emptyList()
            var configurationIdList: MutableList<Long> = ArrayList()
            val pendingTrafficUpdates: MutableCollection<Long> = HashSet()
            val chainSnapshotCache: MutableMap<Long, ChainDisplayHelper.ChainSnapshot> = HashMap()
            val chainDepsByChainId: MutableMap<Long, Set<Long>> = HashMap()
            val reloadGeneration = AtomicLong()

            init {
                // Profile ids serve as stable item ids (getItemId), so rows keep their views
                // across notifyItemMoved and full refreshes.
                setHasStableIds(true)
            }

            override fun getItemCount() = configurationIdList.size

            override fun getItemId(position: Int) = configurationIdList[position]

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ConfigurationHolder(
                LayoutProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false), fragment,
            )

            override fun onBindViewHolder(holder: ConfigurationHolder, position: Int) {
                // An id with no entity leaves the holder as it was.
                configurationList[configurationIdList[position]]?.let { holder.bind(it) }
            }

            /** Reads the group's profiles in its order, then applies them unless a newer read started. */
            fun reloadProfiles(afterLatencyTest: Boolean = false) {
                // The generation is taken before the read and goes to ApplyResultRunnable along
                // with the results.
                val generation = reloadGeneration.incrementAndGet()
                val group = fragment.proxyGroup
                runOnDefaultDispatcher {
                    // The all-groups page reads every profile and leaves out those in disabled
                    // groups.
                    val profiles = if (group.id == -2L) {
                        SagerDatabase.proxyDao.getAll().filter { !DataStore.isGroupDisabled(it.groupId) }
                    } else {
                        SagerDatabase.proxyDao.getByGroup(group.id)
                    }.let { list ->
                        when (group.order) {
                            // Order 1 sorts by display name; any order other than 1 or 2 keeps the
                            // order the DAO returns.
                            1 -> list.sortedBy { it.displayName() }
                            // Order 2 puts status-1 profiles first by ping and the rest after
                            // them; sortedBy is stable, so ties keep DAO order. A (status 1, 80),
                            // B (status 2), C (status 1, 30) gives C, A, B.
                            2 -> list.sortedBy { if (it.status == 1) it.ping else Int.MAX_VALUE }
                            else -> list
                        }
                    }
                    val ids = profiles.map { it.id }
                    val selectedIndex = Ref.IntRef()
                    // -1 when the selected profile is not on this page.
                    selectedIndex.element = ids.indexOf(DataStore.selectedProxy)
                    onMainDispatcher {
                        ApplyResultRunnable(
                            generation, this@ConfigurationAdapter, fragment, afterLatencyTest, profiles.associateBy { it.id },
                            emptyMap(), emptyMap(), ids, selectedIndex,
                        ).run()
                    }
                }
            }

            /** An empty query shows every profile. */
            fun filter(query: String) {
                if (query.isBlank()) applyFilterResult(allConfigurationIdList) else {
                    val parent = fragment.parent ?: return
                    // matchedConfigurationIds works out the matching ids for a non-blank query;
                    // without a parent nothing changes.
                    applyFilterResult(matchedConfigurationIds(this, parent, query))
                }
            }

            fun applyFilterResult(matches: List<Long>) {
                // A copy, so move can change the shown order without touching the list that was
                // passed in.
                configurationIdList = matches.toMutableList()
                notifyDataSetChanged()
                // The empty notices are worked out again after every filter.
                fragment.updateEmptyState()
            }

            fun refreshProfileState(ids: Set<Long>) {
                ids.forEach { id ->
                    val index = configurationIdList.indexOf(id)
                    // Only ids that are shown are notified.
                    if (index >= 0) notifyItemChanged(index)
                }
            }

            fun updateVisibleTraffic(id: Long) {
                val index = configurationIdList.indexOf(id)
                if (index >= 0) notifyItemChanged(index)
            }

            /** Only a group sorted by delay follows the live results of a test. */
            fun usesDelayOrder() = fragment.proxyGroup.order == 2

            /** Re-sorts the rows by [snapshot]; false when the list changed meanwhile (try again). */
            suspend fun applyLiveOrder(snapshot: Map<Long, Int>): Boolean {
                val before = allConfigurationIdList
                // The list is sorted off the main thread, and the list it started from is kept.
                val sorted = withContext(Dispatchers.Default, ApplyLiveOrderSortedLambda(before, snapshot))
                // If a reload replaced the list during the sort, the result is thrown away and
                // false is returned.
                if (before !== allConfigurationIdList) return false
                allConfigurationIdList = sorted
                // The current search runs again, so the shown rows follow the new order.
                filter(fragment.parent?.searchQuery.orEmpty())
                return true
            }

            /** Live rates of a running speed test, by profile. */
            val speedTestLive = HashMap<Long, SpeedTestSnapshot>()

            fun updateSpeedTestLive(profileId: Long, snapshot: SpeedTestSnapshot) {
                speedTestLive[profileId] = snapshot
                // The row refresh is posted to the list view rather than run right away.
                fragment.configurationListView.post(ConfigurationFragmentGroupFragmentConfigurationAdapterLambda6(this, profileId, fragment))
            }

            fun updateSpeedTestResult(profileId: Long, outcome: SpeedTestOutcome) {
                // With the live entry gone, bind shows the stored outcome.
                speedTestLive.remove(profileId)
                configurationList[profileId]?.apply {
                    speedTestMode = outcome.mode
                    downloadBps = outcome.downloadBitsPerSecond
                    uploadBps = outcome.uploadBitsPerSecond
                }
                updateVisibleTraffic(profileId)
            }

            fun clearSpeedTestLive() {
                val ids = speedTestLive.keys.toSet()
                // The ids are copied before the map is cleared, so their rows can still be rebound
                // without live rates.
                speedTestLive.clear()
                refreshProfileState(ids)
            }

            fun move(from: Int, to: Int) {
                if (from < 0 || to < 0) return
                // removeAt and then add: move(0, 2) on [a, b, c, d] gives [b, c, a, d]. Only the
                // shown list changes; exitReorderMode(true) saves it.
                configurationIdList.add(to, configurationIdList.removeAt(from))
                notifyItemMoved(from, to)
            }

            companion object {
                /** A posted row refresh of [profileId], dropped once the page has another adapter. */
                @JvmStatic
                fun refreshRowTraffic(adapter: ConfigurationAdapter, profileId: Long, fragment: GroupFragment) {
                    if (fragment.adapter === adapter) adapter.updateVisibleTraffic(profileId)
                }
            }
        }

        /** One profile row: name, type, address, test result and traffic; a tap selects it. */
        class ConfigurationHolder(val binding: LayoutProfileBinding, val fragment: GroupFragment) :
            RecyclerView.ViewHolder(binding.root) {

            /**
             * Holders are reused, so entity is reset on every bind, and click handlers read the
             * row's current profile.
             */
            lateinit var entity: ProxyEntity

            fun bind(proxyEntity: ProxyEntity) {
                entity = proxyEntity
                val context = binding.root.context
                val parent = fragment.parent
                binding.profileName.text = proxyEntity.displayName()
                binding.profileType.text = proxyEntity.displayType()
                binding.profileType.setTextColor(Protocols.getProtocolColor(context, proxyEntity.type))
                binding.profileAddress.text = proxyEntity.displayAddress()
                binding.profileStatus.text = when (proxyEntity.status) {
                    // Status 1 shows the ping, 2 and 3 show the error in readable form, and any
                    // other status shows nothing.
                    1 -> context.getString(R.string.profile_ping_ms, proxyEntity.ping)
                    2, 3 -> proxyEntity.error?.let { Protocols.genFriendlyMsg(it) }.orEmpty()
                    else -> ""
                }
                // A live speed-test rate wins over the stored result.
                val live = fragment.adapter?.speedTestLive?.get(proxyEntity.id)
                val down = live?.downloadBitsPerSecond ?: proxyEntity.downloadBps
                val up = live?.uploadBitsPerSecond ?: proxyEntity.uploadBps
                if (down > 0L || up > 0L) {
                    val speed = context.getString(R.string.profile_speed, formatBitsPerSecond(context, down), formatBitsPerSecond(context, up))
                    // Empty parts are dropped before joining with two spaces, so with no status
                    // text only the speed shows.
                    binding.profileStatus.text = listOf(binding.profileStatus.text, speed).filter { it.isNotEmpty() }.joinToString("  ")
                }
                // The traffic line shows only when tx + rx is above 0.
                binding.trafficText.isVisible = proxyEntity.tx + proxyEntity.rx > 0L
                binding.trafficText.text = context.getString(
                    R.string.profile_traffic,
                    Formatter.formatFileSize(context, proxyEntity.tx),
                    Formatter.formatFileSize(context, proxyEntity.rx),
                )
                // isInvisible keeps the indicator's space, so rows stay aligned.
                binding.selectedIndicator.isInvisible = proxyEntity.id != DataStore.selectedProxy
                val batch = parent?.isBatchMode() == true
                // batch is true only when parent is non-null, so the !! follows from that.
                binding.selectCheckIcon.isVisible = batch && proxyEntity.id in parent!!.batchSelection
                binding.dragHandle.isVisible = parent?.isReorderMode() == true
                // Edit is hidden in batch mode and for types that have no editor.
                binding.edit.isGone = batch || ProfileSettingsActivity.editorFor(proxyEntity.type) == null
                // The click reads entity when the tap happens, not the profile passed to this
                // bind.
                binding.edit.setOnClickListener { ProfileSettingsActivity.editIntent(context, entity)?.let(context::startActivity) }
                binding.doubleColumnMenu.isGone = true
                binding.remove.isVisible = !batch && parent?.select != true
                binding.shareIcon.isVisible = !batch && parent?.select != true
                binding.content.setOnClickListener { onSelect() }
                if (!batch && parent?.select != true) {
                    binding.profileStatus.setOnClickListener { ConfigurationFragmentLambda34(this, entity, fragment, 1)() }
                }
                binding.remove.setOnClickListener { onRemove() }
                binding.share.setOnClickListener { onShare() }
            }

            /** In batch mode a tap marks the row; otherwise it makes the profile the selected one. */
            fun onSelect() {
                val parent = fragment.parent ?: return
                // In batch mode a tap toggles the row and rebinds only that row.
                if (parent.isBatchMode()) {
                    parent.toggleBatchSelection(entity.id)
                    bindingAdapter?.notifyItemChanged(bindingAdapterPosition)
                    return
                }
                // In reorder mode taps do not change the selection.
                if (parent.isReorderMode()) return
                val old = DataStore.selectedProxy
                // Tapping the row that is already selected does nothing.
                if (old == entity.id) return
                DataStore.selectedProxy = entity.id
                // The old id is passed, so the old row loses its mark.
                parent.refreshSelectedProfile(old)
                // While the service runs, it switches to the new selection (scheduleSwitchProfile).
                val activity = parent.activity as? MainActivity
                // A switch is posted only from MainActivity and only while the service is started.
                if (activity != null && DataStore.serviceState.started) {
                    fragment.configurationListView.post(ConfigurationFragmentGroupFragmentConfigurationAdapterLambda6(fragment, activity, entity.id))
                }
                        }

            fun onRemove() {
                val profile = entity
                MaterialAlertDialogBuilder(binding.root.context)
                    .setTitle(R.string.delete_profile_confirm)
                    .setMessage(profile.displayName())
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        runOnDefaultDispatcher {
                            // Delete, clear the selection if it pointed here, then post a reload
                            // so the open pages drop the row.
                            SagerDatabase.proxyDao.deleteById(profile.id)
                            if (DataStore.selectedProxy == profile.id) DataStore.selectedProxy = 0L
                            GroupManager.postReload(profile.groupId)
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }

            companion object {
                /** Switches the running service to [profileId] once the selection settles. */
                @JvmStatic
                fun switchToProfile(fragment: GroupFragment, activity: MainActivity, profileId: Long) {
                    // Launched in the activity's scope, not this page's.
                    activity.lifecycleScope.launch { scheduleSwitchProfile(profileId) }
                }

                /** Tests the row's profile alone (URL test). */
                @JvmStatic
                fun urlTestProfile(holder: ConfigurationHolder, entity: ProxyEntity, fragment: GroupFragment): Any? {
                    // The test runs with a set that holds only this row's id.
                    fragment.parent?.startConnectionTest(false, setOf(entity.id))
                    return Unit
                }
            }

            /** The share button opens the row's actions sheet (ProfileActionsSheet.kt). */
            private fun onShare() = showProfileActions()

            /** Copies the profile's share link; [compact] leaves out its empty fields. */
            fun copyLink(compact: Boolean) {
                // The link is read before the parent check; a blank link means the type has no
                // share link.
                val link = entity.toStdLink(compact)
                val parent = fragment.parent ?: return
                if (link.isBlank()) {
                    showUnsupportedLink10(parent)
                    return
                }
                // One profile, and neither search-results nor all-groups wording applies.
                showExportedToClipboard(link, listOf(entity), false, false, parent)
            }
        }
    }
}
