/*
 * Shows live statistics for a strategy group that the running service reports, and lets the user
 * pin a member, return to automatic selection, check all members, or clear learned state. Every
 * service reply comes back as a raw string and goes through StrategySnapshot.parse. A parsed
 * snapshot goes to renderSnapshot, which fills the header and hands the sorted members to
 * StrategyMemberAdapter; a null result goes to renderEmpty. The fields currentSnapshot and
 * snapshotReceivedAtMs are shared by the render code, the once-a-second ticker and the menu. The
 * checkingNow and pinUpdating flags allow only one action of each kind at a time, and the ticker
 * pauses while either is set. The adapter uses payloads to rebind only the time text or the group
 * name, so it can refresh those without redrawing whole rows.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.aidl.ISagerNetService
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.SagerConnection
import io.nekohasekai.sagernet.bg.StrategyGroupSnapshot
import io.nekohasekai.sagernet.bg.StrategyMemberSnapshot
import io.nekohasekai.sagernet.bg.StrategySnapshot
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.ActivityStrategyStatsBinding
import io.nekohasekai.sagernet.databinding.ItemStrategyMemberBinding
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.getColour
import io.nekohasekai.sagernet.ui.profile.BalancerSettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the connection callback, so binding, unbinding, service state changes and selector
 * updates all lead to either refreshSnapshot or renderEmpty.
 */
class StrategyStatsActivity : ThemedActivity(), SagerConnection.Callback {

    companion object {

        /**
         * Optional intent extra; openStrategyEditor falls back to it when the snapshot has no
         * positive edit profile id.
         */
        const val EXTRA_PROFILE_ID = "profile_id"

        /**
         * Optional intent extra; openStrategyEditor falls back to it when the snapshot has no
         * positive edit group id.
         */
        const val EXTRA_GROUP_ID = "group_id"

        /**
         * Payload that tells the adapter to rebind only the member's last-check time text.
         */
        private const val PAYLOAD_TIME = "time"

        /**
         * Payload that tells the adapter to rebind only the member's group name.
         */
        private const val PAYLOAD_GROUP_META = "group_meta"

    }

    /**
     * Inflated in onCreate, which must run before any render method touches the views.
     */
    private lateinit var binding: ActivityStrategyStatsBinding
    private lateinit var memberAdapter: StrategyMemberAdapter

    /**
     * Bound in onCreate and unbound in onDestroy; its service field is null while unbound, and
     * every action method checks for that first.
     */
    private val connection = SagerConnection(3)

    /**
     * Value of EXTRA_PROFILE_ID, or 0 when the extra is absent.
     */
    private var fabEditProfileId = 0L

    /**
     * Value of EXTRA_GROUP_ID, or 0 when the extra is absent.
     */
    private var fabEditGroupId = 0L

    /**
     * Snapshot that is currently on screen, or null while the empty state is shown. The menu, the
     * sort toggle, the check button and the ticker all read it.
     */
    private var currentSnapshot: StrategyGroupSnapshot? = null

    /**
     * Loaded from DataStore in onCreate and written back each time the user toggles it.
     */
    private var sortByLatency = true

    /**
     * Group display names keyed by member profileId. Entries are only ever added, never removed.
     */
    private var memberGroupNames: Map<Long, String> = emptyMap()

    /**
     * Profile ids that a finished lookup has already covered, including ids for which no name was
     * found, so they are not queried again.
     */
    private var loadedGroupProfileIds: Set<Long> = emptySet()

    /**
     * True between onResume and onPause; the ticker loop stops as soon as it turns false.
     */
    private var activityVisible = false

    private var tickerJob: Job? = null

    private var groupNamesJob: Job? = null

    /**
     * Shared lock for pinning, restoring auto selection and clearing learned state, so at most one
     * of these runs at a time; the ticker also skips its work while it is set.
     */
    internal var pinUpdating = false

    /**
     * Set while a local check-all request is in flight; updateCheckButtonState combines it with
     * the service's own checking flag.
     */
    private var checkingNow = false

    /**
     * Wall-clock time at which the current snapshot was parsed, or 0 if none yet;
     * remainingNextCheckSec counts down from it.
     */
    internal var snapshotReceivedAtMs = 0L

    /**
     * Counts nextCheckSec down locally between fetches. Example: nextCheckSec 30 and a snapshot
     * received 12.4 s ago give elapsed 12 and a result of 18. A non-positive nextCheckSec, or no
     * receive time, returns the raw value. A negative elapsed time (the clock moved back) counts
     * as 0, and the result never drops below 0.
     */
    private fun remainingNextCheckSec(snapshot: StrategyGroupSnapshot): Int {
        val received = snapshotReceivedAtMs
        return if (snapshot.nextCheckSec <= 0 || received <= 0L) {
            snapshot.nextCheckSec
        } else {
            val elapsedSec = ((System.currentTimeMillis() - received) / 1000L).toInt()
            (snapshot.nextCheckSec - if (elapsedSec < 0) 0 else elapsedSec).coerceAtLeast(0)
        }
    }

    /**
     * Looks up group names for the given members only when some positive profile id has not been
     * covered yet. The lookup then sends the whole current id set, not just the new ids.
     */
    private fun ensureMemberGroupNamesLoaded(members: List<StrategyMemberSnapshot>) {
        val missing = members.mapNotNullTo(mutableSetOf()) { member ->
            member.profileId.takeIf { it > 0L }
        }
        // Members with profileId 0 or less never take part, so a list of only such members returns
        // here.
        if (missing.isEmpty() || missing.all { it in loadedGroupProfileIds }) {
            return
        }
        val targetIds = missing
        // Cancels an older lookup so that only the newest one writes its result. A cancelled job
        // marks none of its ids as loaded, because the marking happens after the IO block returns.
        groupNamesJob?.cancel()
        groupNamesJob = lifecycleScope.launch {
            // Profiles or groups that cannot be found, or groups without a display name, are
            // simply left out of the resolved map.
            val resolved = withContext(Dispatchers.IO) {
                SagerDatabase.proxyDao.getEntities(targetIds.toList()).mapNotNull { profile ->
                    val groupName = SagerDatabase.groupDao.getById(profile.groupId)?.displayName()
                    groupName?.let { profile.id to it }
                }.toMap()
            }
            // Runs back on the main thread. All queried ids are marked as loaded, even those with
            // no resolved name.
            loadedGroupProfileIds = loadedGroupProfileIds + targetIds
            memberGroupNames = memberGroupNames + resolved
            memberAdapter.updateGroupNames(memberGroupNames)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStrategyStatsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        fabEditProfileId = intent.getLongExtra(EXTRA_PROFILE_ID, 0L)
        fabEditGroupId = intent.getLongExtra(EXTRA_GROUP_ID, 0L)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // Pads the list so its last row sits above the navigation bar (bar height plus 16 dp). The
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerStrategyMembers) { view, insets ->
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = navigationBars.bottom + 16.dp2px())
            insets
        }

        memberAdapter = StrategyMemberAdapter(StrategyStatsActivityOnCreate3(this))
        binding.recyclerStrategyMembers.layoutManager = LinearLayoutManager(this)
        binding.recyclerStrategyMembers.adapter = memberAdapter
        // No item animator, so list diffs and payload rebinds are applied without animation.
        binding.recyclerStrategyMembers.itemAnimator = null

        sortByLatency = DataStore.strategyStatsSortByLatency
        // Toggling the sort order saves the choice and re-sorts the snapshot already on screen
        // without a new fetch.
        binding.btnToggleSort.setOnClickListener {
            sortByLatency = !sortByLatency
            DataStore.strategyStatsSortByLatency = sortByLatency
            updateSortButtonState()
            currentSnapshot?.let { renderMemberList(it) }
        }

        binding.btnCheckAll.setOnClickListener(StrategyStatsActivityExternalSyntheticLambda0(this, 0))

        binding.btnRestoreAuto.setOnClickListener(StrategyStatsActivityExternalSyntheticLambda0(this, 1))

        updateSortButtonState()

        // Connects last, because the callbacks render into the binding and the adapter, which must
        // already exist.
        connection.connect(this, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.strategy_stats_menu, menu)
        return true
    }

    /**
     * Edit is offered when the snapshot allows editing or when the intent supplied a positive id.
     * Clear-learned is shown only when learning is on, and is enabled only when at least one site
     * has been learned.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val editItem = menu.findItem(R.id.action_edit_strategy)
        val snapshot = currentSnapshot
        val canEdit =
            snapshot?.canEdit == true || fabEditProfileId > 0L || fabEditGroupId > 0L
        editItem?.isVisible = canEdit
        editItem?.isEnabled = canEdit

        val clearItem = menu.findItem(R.id.action_clear_learned)
        val showClear = snapshot?.learnEnabled == true
        clearItem?.isVisible = showClear
        clearItem?.isEnabled = showClear && (snapshot?.learnedSiteCount ?: 0) > 0
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_edit_strategy -> {
                openStrategyEditor()
                true
            }

            R.id.action_clear_learned -> {
                triggerClearLearned()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fetches right away so that coming back to the screen shows current data, then restarts the
     * ticker that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        activityVisible = true
        refreshSnapshot()
        startTicker()
    }

    /**
     * Clearing activityVisible ends the ticker loop, and cancelling the job stops any pending
     * delay.
     */
    override fun onPause() {
        activityVisible = false
        tickerJob?.cancel()
        tickerJob = null
        super.onPause()
    }

    /**
     * Cancels jobs that may still be running and unbinds from the service before the activity goes
     * away.
     */
    override fun onDestroy() {
        tickerJob?.cancel()
        groupNamesJob?.cancel()
        tickerJob = null
        connection.disconnect(this)
        super.onDestroy()
    }

    /**
     * A fresh binding triggers a fetch; losing the service shows the empty state.
     */
    override fun onServiceConnected(service: ISagerNetService?) {
        refreshSnapshot()
    }

    override fun onServiceDisconnected() {
        renderEmpty()
    }

    /**
     * Only a started service has a snapshot to show, so any other state clears the screen.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        if (state.started) {
            refreshSnapshot()
        } else {
            renderEmpty()
        }
    }

    /**
     * A selector change in any group triggers a full refetch of the snapshot.
     */
    override fun cbSelectorUpdate(groupId: Long) {
        refreshSnapshot()
    }

    /**
     * Needs both a bound service and a started state in DataStore; otherwise it shows the empty
     * state. Every call starts its own fetch, and overlapping fetches render in the order they
     * finish.
     */
    private fun refreshSnapshot() {
        val service = connection.service
        if (service == null || !DataStore.serviceState.started) {
            renderEmpty()
            return
        }
        lifecycleScope.launch {
            // The binder call runs on IO. A null reply becomes an empty string, which goes through
            // parse like any other reply.
            val raw = withContext(Dispatchers.IO) { refreshSnapshotRaw(service) }
            val snapshot = StrategySnapshot.parse(raw)
            if (snapshot == null) {
                renderEmpty()
            } else {
                // The receive time is set before rendering, so the header's countdown starts from
                // this fetch.
                snapshotReceivedAtMs = System.currentTimeMillis()
                renderSnapshot(snapshot)
            }
        }
    }

    /**
     * Resets the screen to the not-running state. Clearing currentSnapshot also stops the ticker
     * from re-rendering, turns off sorting and check-all, and hides menu items once the menu is
     * invalidated.
     */
    private fun renderEmpty() {
        currentSnapshot = null
        supportActionBar?.subtitle = null
        binding.textStrategyHeadline.setText(R.string.strategy_not_running)
        binding.textStrategyCounts.text = ""
        binding.textStrategyCounts.visibility = View.GONE
        binding.textStrategySubtitle.text = ""
        binding.textStrategySubtitle.visibility = View.GONE
        binding.btnToggleSort.visibility = View.GONE
        binding.btnRestoreAuto.visibility = View.GONE
        binding.btnCheckAll.isEnabled = false
        binding.btnCheckAll.setText(R.string.strategy_check_all)
        binding.textStrategyEmpty.visibility = View.VISIBLE
        binding.recyclerStrategyMembers.visibility = View.GONE
        memberAdapter.submitList(emptyList())
        invalidateOptionsMenu()
    }

    /**
     * Stores the snapshot first, because updateSortButtonState and updateCheckButtonState read
     * currentSnapshot instead of their argument.
     */
    fun renderSnapshot(snapshot: StrategyGroupSnapshot) {
        currentSnapshot = snapshot
        supportActionBar?.subtitle = StrategySnapshot.formatToolbarSubtitle(this, snapshot.groupName)

        renderHeader(snapshot)

        binding.btnRestoreAuto.visibility = if (snapshot.isPinned) View.VISIBLE else View.GONE
        updateSortButtonState()
        updateCheckButtonState(snapshot.checking)
        renderMemberList(snapshot)
        invalidateOptionsMenu()
    }

    /**
     * The total is the larger of totalCount and members.size, and available is clamped into
     * 0..total. Example: totalCount 3 with 5 members gives total 5; availableCount 7 then becomes
     * 5, and -1 becomes 0.
     */
    private fun renderHeader(snapshot: StrategyGroupSnapshot) {
        val now = System.currentTimeMillis()
        val total = if (snapshot.totalCount >= snapshot.members.size) {
            snapshot.totalCount
        } else {
            snapshot.members.size
        }
        val available = snapshot.availableCount.coerceIn(0, total)
        // Picks the name in this order: pinned name (only while pinned), active name, pinned tag
        // (only while pinned), active tag. The result is null if all of them are blank.
        val displayActiveName = snapshot.pinnedName.takeIf { snapshot.isPinned && it.isNotBlank() }
            ?: snapshot.activeName.takeIf { it.isNotBlank() }
            ?: snapshot.pinnedTag.takeIf { snapshot.isPinned && it.isNotBlank() }
            ?: snapshot.activeTag.takeIf { it.isNotBlank() }
        // Uses the pinned wording when pinned and a name exists, the auto wording when only a name
        // exists, and otherwise a generic running line built from the strategy label.
        val headlineBase = when {
            snapshot.isPinned && !displayActiveName.isNullOrBlank() ->
                getString(R.string.strategy_header_pinned_use, displayActiveName, total, available)

            !displayActiveName.isNullOrBlank() ->
                getString(R.string.strategy_header_auto_use, displayActiveName, total, available)

            else -> {
                // A blank strategy type falls back to "autoselect", which is used both for the
                // label lookup and as a format argument.
                val strategyType = snapshot.strategyType.takeIf { it.isNotBlank() } ?: "autoselect"
                getString(
                    R.string.strategy_overview_running,
                    StrategySnapshot.formatStrategyLabel(
                        this,
                        strategyType,
                        snapshot.selectionMode,
                        snapshot.balanceEnabled,
                    ),
                    strategyType,
                )
            }
        }
        // Adds a "switched" suffix only when a switch time is known, and an offline suffix when
        // the snapshot reports local offline.
        val headlineExt = buildString {
            if (snapshot.lastSwitchMs > 0L) {
                append(
                    getString(
                        R.string.strategy_header_switched_suffix,
                        StrategySnapshot.formatRelativeTime(this@StrategyStatsActivity, snapshot.lastSwitchMs, now),
                    ),
                )
            }
            if (snapshot.localOffline) {
                append(getString(R.string.strategy_header_offline_suffix))
            }
        }
        binding.textStrategyHeadline.text = headlineBase + headlineExt

        binding.textStrategyCounts.visibility = View.VISIBLE
        binding.textStrategyCounts.text = getString(
            R.string.strategy_header_counts, total, available
        )

        // The last-check part is always present. Next-check appears only while the local countdown
        // is positive, learned sites only with learning on, and last switch only when a switch
        // time exists (with the reason wording if the trimmed reason is not blank).
        val metaParts = buildList {
            add(
                getString(
                    R.string.strategy_meta_last_check,
                    StrategySnapshot.formatRelativeTime(this@StrategyStatsActivity, snapshot.lastCheckMs, now),
                ),
            )

            val remainingSec = remainingNextCheckSec(snapshot)
            if (remainingSec > 0) {
                add(getString(R.string.strategy_meta_next_check, remainingSec))
            }

            if (snapshot.learnEnabled) {
                add(getString(R.string.strategy_meta_learned_sites, snapshot.learnedSiteCount))
            }

            if (snapshot.lastSwitchMs > 0L) {
                val relative = StrategySnapshot.formatRelativeTime(
                    this@StrategyStatsActivity,
                    snapshot.lastSwitchMs,
                    now
                )
                val reason = snapshot.switchReason.trim()
                add(
                    if (reason.isNotBlank()) {
                        getString(R.string.strategy_meta_last_switch, relative, reason)
                    } else {
                        getString(R.string.strategy_meta_last_switch_no_reason, relative)
                    }
                )
            }
        }

        binding.textStrategySubtitle.visibility = View.VISIBLE
        binding.textStrategySubtitle.text = metaParts.joinToString(" ")
    }

    /**
     * Shows the empty text instead of the list when there are no members, starts any needed
     * group-name lookup, and sorts before submitting.
     */
    private fun renderMemberList(snapshot: StrategyGroupSnapshot) {
        val members = snapshot.members
        val showEmpty = members.isEmpty()
        binding.textStrategyEmpty.visibility = if (showEmpty) View.VISIBLE else View.GONE
        binding.recyclerStrategyMembers.visibility = if (showEmpty) View.GONE else View.VISIBLE

        ensureMemberGroupNamesLoaded(members)
        val sortMode = if (sortByLatency) {
            StrategySnapshot.MemberDisplaySort.LATENCY_ASC
        } else {
            StrategySnapshot.MemberDisplaySort.DEFAULT_ORDER
        }
        // The selection mode guides the sort when it is set; otherwise the strategy type does.
        val policyStrategy = snapshot.selectionMode.takeIf { it.isNotBlank() } ?: snapshot.strategyType
        val sorted = StrategySnapshot.sortMembersForDisplay(
            members, sortMode, policyStrategy
        )
        // Captured before submitList replaces it, for the equality check below.
        val previousList = memberAdapter.currentList
        // Once a changed list is committed, every row is rebound so that moved rows show their new
        // index.
        memberAdapter.submitList(sorted) {
            if (!showEmpty && previousList != sorted) {
                memberAdapter.notifyItemRangeChanged(0, memberAdapter.itemCount)
            }
        }
        // An unchanged list produces no diff, so refresh the relative times explicitly.
        if (!showEmpty && previousList == sorted) {
            memberAdapter.notifyItemRangeChanged(0, sorted.size, PAYLOAD_TIME)
        }
    }

    /**
     * Sorting only makes sense with two or more members, so the button is hidden otherwise; its
     * label always shows the current mode.
     */
    private fun updateSortButtonState() {
        val snapshot = currentSnapshot
        val canSort = snapshot != null && snapshot.members.size > 1
        binding.btnToggleSort.visibility = if (canSort) View.VISIBLE else View.GONE
        binding.btnToggleSort.setText(
            if (sortByLatency) R.string.strategy_sort_latency_asc else R.string.strategy_sort_default
        )
    }

    /**
     * The button is busy if either a local request or the service reports a check in progress. It
     * is enabled only with a started service, a snapshot on screen and nothing busy.
     */
    private fun updateCheckButtonState(remoteChecking: Boolean) {
        val busy = checkingNow || remoteChecking
        binding.btnCheckAll.isEnabled = DataStore.serviceState.started && currentSnapshot != null && !busy
        binding.btnCheckAll.setText(
            if (busy) R.string.strategy_checking else R.string.strategy_check_all
        )
    }

    /**
     * Sets checkingNow before launching, so repeated taps return early. The finally block always
     * clears it and restores the button from the latest snapshot's checking flag.
     */
    internal fun triggerCheckAll() {
        val service = connection.service ?: return
        if (checkingNow || !DataStore.serviceState.started) return
        checkingNow = true
        updateCheckButtonState(true)
        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) { triggerCheckAllRaw(service) }
                val snapshot = StrategySnapshot.parse(raw)
                if (snapshot != null) {
                    snapshotReceivedAtMs = System.currentTimeMillis()
                    renderSnapshot(snapshot)
                    // Derives total and available the same way renderHeader does, so the toast
                    // matches the header's numbers.
                    val total = if (snapshot.totalCount >= snapshot.members.size) {
                        snapshot.totalCount
                    } else {
                        snapshot.members.size
                    }
                    val available = snapshot.availableCount.coerceIn(0, total)
                    Toast.makeText(
                        this@StrategyStatsActivity,
                        getString(R.string.strategy_check_done, total, available),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // An unparseable reply falls back to a normal fetch, and no toast is shown.
                    refreshSnapshot()
                }
            } finally {
                checkingNow = false
                updateCheckButtonState(currentSnapshot?.checking == true)
            }
        }
    }

    /**
     * Uses the pinUpdating lock shared with pinning and restore. The toast confirms success only
     * when the reply parses; otherwise it says the action is unconfirmed.
     */
    internal fun triggerClearLearned() {
        val service = connection.service ?: return
        if (pinUpdating || !DataStore.serviceState.started) return
        pinUpdating = true
        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) { triggerClearLearnedRaw(service) }
                val snapshot = StrategySnapshot.parse(raw)
                if (snapshot != null) {
                    snapshotReceivedAtMs = System.currentTimeMillis()
                    renderSnapshot(snapshot)
                } else {
                    refreshSnapshot()
                }
                Toast.makeText(
                    this@StrategyStatsActivity,
                    if (snapshot != null) R.string.strategy_learned_cleared else R.string.strategy_action_unconfirmed,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                pinUpdating = false
            }
        }
    }

    /**
     * Success is confirmed only when the reply parses and the snapshot is no longer pinned;
     * anything else shows the unconfirmed toast.
     */
    internal fun triggerRestoreAuto() {
        val service = connection.service ?: return
        if (pinUpdating || !DataStore.serviceState.started) return
        pinUpdating = true
        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) { triggerRestoreAutoRaw(service) }
                val snapshot = StrategySnapshot.parse(raw)
                if (snapshot != null) {
                    snapshotReceivedAtMs = System.currentTimeMillis()
                    renderSnapshot(snapshot)
                } else {
                    refreshSnapshot()
                }
                Toast.makeText(
                    this@StrategyStatsActivity,
                    if (snapshot != null && !snapshot.isPinned) R.string.strategy_pin_restored else R.string.strategy_action_unconfirmed,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                pinUpdating = false
            }
        }
    }

    /**
     * Ticks once a second while visible, and skips ticks while an action is pending. Every third
     * tick, or as soon as a positive nextCheckSec has counted down to 0, it refetches; otherwise
     * it only re-renders the header and the member times. Example: ticks 1 and 2 re-render, and
     * tick 3 refetches.
     */
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = lifecycleScope.launch {
            var sec = 0
            while (isActive && activityVisible) {
                delay(1_000L)
                sec++
                if (checkingNow || pinUpdating) continue
                val snapshot = currentSnapshot
                // After a refetch, snapshotReceivedAtMs is reset, so this condition does not fire
                // again on the next tick unless the new snapshot already says 0.
                val shouldRefreshNow = snapshot != null &&
                    snapshot.nextCheckSec > 0 &&
                    remainingNextCheckSec(snapshot) <= 0
                if (sec % 3 == 0 || shouldRefreshNow) {
                    refreshSnapshot()
                } else if (snapshot != null) {
                    renderHeader(snapshot)
                    val count = memberAdapter.itemCount
                    if (count > 0) {
                        memberAdapter.notifyItemRangeChanged(0, count, PAYLOAD_TIME)
                    }
                }
            }
        }
    }

    /**
     * Pins the tapped member within its group, using the member's groupProfileId and profileId.
     * Members without a positive profileId cannot be pinned and get the failure toast straight
     * away.
     */
    internal fun onMemberClicked(member: StrategyMemberSnapshot) {
        val service = connection.service ?: return
        if (pinUpdating || !DataStore.serviceState.started) return
        if (member.profileId <= 0L) {
            Toast.makeText(this, R.string.strategy_pin_failed, Toast.LENGTH_SHORT).show()
            return
        }
        pinUpdating = true
        lifecycleScope.launch { onMemberClicked1(member, service) }
    }

    /** The empty page's start: starts the service. */
    internal fun startService() = SagerNet.startService()

    /**
     * Positive edit ids from the snapshot take priority over the intent ids. A profile id opens
     * the balancer settings; otherwise a group id opens the group settings; with neither, nothing
     * happens.
     */
    private fun openStrategyEditor() {
        val snapshot = currentSnapshot
        val profileId = snapshot?.editProfileId?.takeIf { it > 0L } ?: fabEditProfileId
        val groupId = snapshot?.editGroupId?.takeIf { it > 0L } ?: fabEditGroupId
        when {
            profileId > 0L -> startActivity(
                Intent(this, BalancerSettingsActivity::class.java)
                    .putExtra("id", profileId)
            )

            groupId > 0L -> startActivity(
                Intent(this, GroupSettingsActivity::class.java)
                    .putExtra("id", groupId)
            )
        }
    }

    /**
     * Group names are kept apart from the list items, so name lookups can refresh rows without
     * submitting a new list.
     */
    class StrategyMemberAdapter(
        private val onClick: (StrategyMemberSnapshot) -> Unit,
    ) : ListAdapter<StrategyMemberSnapshot, StrategyMemberAdapter.ViewHolder>(DIFF_CALLBACK) {

        private var groupNameByProfileId: Map<Long, String> = emptyMap()

        /**
         * Ignores a map equal to the current one. Otherwise it rebinds only the group name of each
         * bound row.
         */
        fun updateGroupNames(groupNames: Map<Long, String>) {
            if (groupNameByProfileId == groupNames) return
            groupNameByProfileId = groupNames
            if (itemCount > 0) {
                notifyItemRangeChanged(0, itemCount, PAYLOAD_GROUP_META)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemStrategyMemberBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position), position)
        }

        /**
         * With no payloads, or with any payload this adapter does not know, it falls back to the
         * default path, which does a full bind. Known payloads apply only the partial rebinds, and
         * both can apply in one call.
         */
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
            payloads: MutableList<Any>,
        ) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads)
                return
            }
            if (payloads.any { it != PAYLOAD_TIME && it != PAYLOAD_GROUP_META }) {
                super.onBindViewHolder(holder, position, payloads)
                return
            }
            val member = getItem(position)
            if (payloads.contains(PAYLOAD_TIME)) {
                holder.bindTimeOnly(member)
            }
            if (payloads.contains(PAYLOAD_GROUP_META)) {
                holder.bindGroupOnly(member)
            }
        }

        inner class ViewHolder(
            val binding: ItemStrategyMemberBinding,
        ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * Full bind of one row. The colors are looked up from the theme each time, so they
             * follow the current theme.
             */
            fun bind(member: StrategyMemberSnapshot, position: Int) {
                val context = binding.root.context
                val colorActive = context.getColorAttr(R.attr.colorPrimary)
                val colorDefault = context.getColorAttr(android.R.attr.textColorPrimary)
                val colorMuted = context.getColorAttr(android.R.attr.textColorSecondary)
                val colorUnavailable = context.getColour(R.color.material_red_500)

                // The index shown is the 1-based position at bind time.
                binding.textMemberIndex.text = "${position + 1}"
                binding.textMemberName.text = member.name
                binding.textMemberName.setTextColor(
                    if (member.pinned || member.active) colorActive else colorDefault
                )
                binding.imgMemberPin.visibility = if (member.pinned) View.VISIBLE else View.GONE

                if (member.pinned) {
                    binding.textMemberBadge.visibility = View.VISIBLE
                    binding.textMemberBadge.setText(R.string.strategy_badge_pinned)
                    applyBadgeBackground(binding.textMemberBadge, colorActive)
                } else {
                    binding.textMemberBadge.visibility = View.GONE
                }

                bindGroupOnly(member)

                // The subtitle kind chooses the first line. Carrying-traffic and standby add the
                // partial-failure note; suspect and failed show the readable error;
                // partial-failures shows only the note; none shows nothing.
                val subtitleKind = StrategySnapshot.resolveMemberSubtitleKind(member)
                val showPartialFailureWarning = StrategySnapshot.shouldShowPartialFailureWarning(member)
                val partialFailureText = if (showPartialFailureWarning) {
                    context.getString(
                        R.string.strategy_role_frequent_fluctuations,
                        member.checkCount,
                        member.failCount,
                    )
                } else {
                    ""
                }

                val primarySubtitle = when (subtitleKind) {
                    StrategySnapshot.MemberSubtitleKind.CARRYING_TRAFFIC -> {
                        buildString {
                            append(context.getString(R.string.strategy_role_carrying_traffic))
                            if (partialFailureText.isNotEmpty()) {
                                append(" · ")
                                append(partialFailureText)
                            }
                        }
                    }

                    StrategySnapshot.MemberSubtitleKind.STANDBY -> {
                        buildString {
                            append(context.getString(R.string.strategy_role_standby))
                            if (partialFailureText.isNotEmpty()) {
                                append(" · ")
                                append(partialFailureText)
                            }
                        }
                    }

                    StrategySnapshot.MemberSubtitleKind.SUSPECT,
                    StrategySnapshot.MemberSubtitleKind.FAILED,
                    -> {
                        buildString {
                            append(StrategySnapshot.formatReadableError(context, member.error))
                            // The ratio is added only when both counts are positive. Example: 10
                            // checks with 3 failures appends the ratio text built from 10 and 3 in
                            // parentheses.
                            if (member.failCount > 0 && member.checkCount > 0) {
                                append(" (")
                                append(
                                    context.getString(
                                        R.string.strategy_role_recent_failed_ratio,
                                        member.checkCount,
                                        member.failCount,
                                    )
                                )
                                append(")")
                            }
                        }
                    }

                    StrategySnapshot.MemberSubtitleKind.PARTIAL_FAILURES -> {
                        partialFailureText
                    }

                    StrategySnapshot.MemberSubtitleKind.NONE -> ""
                }

                // A blank subtitle hides the view. Suspect and failed text is red, and all other
                // kinds are muted.
                if (primarySubtitle.isNotBlank()) {
                    binding.textMemberError.visibility = View.VISIBLE
                    binding.textMemberError.text = primarySubtitle
                    binding.textMemberError.setTextColor(
                        when (subtitleKind) {
                            StrategySnapshot.MemberSubtitleKind.SUSPECT,
                            StrategySnapshot.MemberSubtitleKind.FAILED,
                            -> colorUnavailable

                            else -> colorMuted
                        }
                    )
                } else {
                    binding.textMemberError.visibility = View.GONE
                }

                when {
                    // Unavailable takes precedence over any delay value. A positive delay is shown
                    // in ms, colored by latency, and zero or negative counts as untested.
                    member.isUnavailable -> {
                        binding.textMemberDelay.setText(R.string.unavailable)
                        binding.textMemberDelay.setTextColor(colorUnavailable)
                    }

                    member.delay > 0 -> {
                        binding.textMemberDelay.text =
                            context.getString(R.string.strategy_latency_ms, member.delay)
                        binding.textMemberDelay.setTextColor(
                            StrategySnapshot.resolveLatencyColor(context, member.delay)
                        )
                    }

                    else -> {
                        binding.textMemberDelay.setText(R.string.strategy_untested)
                        binding.textMemberDelay.setTextColor(colorMuted)
                    }
                }

                // Uses the same time code as the payload path, so full and partial binds agree.
                bindTimeOnly(member)

                // The listener is set again on every bind and captures this member, so a click
                // reports the data bound most recently.
                binding.rowRoot.setOnClickListener { onClick(member) }
            }

            /**
             * Blank names count as missing. The text is cleared when hidden, so a recycled view
             * keeps no old name.
             */
            fun bindGroupOnly(member: StrategyMemberSnapshot) {
                val groupName = groupNameByProfileId[member.profileId]?.takeIf { it.isNotBlank() }
                if (groupName != null) {
                    binding.textMemberGroup.visibility = View.VISIBLE
                    binding.textMemberGroup.text = groupName
                } else {
                    binding.textMemberGroup.visibility = View.GONE
                    binding.textMemberGroup.text = ""
                }
            }

            /**
             * Shows "never" when no check time is known. Otherwise it shows the failure wording
             * when the member is unavailable or has no positive delay, and the success wording
             * when not. The relative time is computed at bind, so the ticker's time payloads keep
             * it current.
             */
            fun bindTimeOnly(member: StrategyMemberSnapshot) {
                val context = binding.root.context
                binding.textMemberTime.text = when {
                    member.lastCheckMs <= 0L -> context.getString(R.string.strategy_time_never)
                    member.isUnavailable || member.delay <= 0 ->
                        context.getString(
                            R.string.strategy_member_time_fail,
                            StrategySnapshot.formatRelativeTime(context, member.lastCheckMs),
                        )

                    else ->
                        context.getString(
                            R.string.strategy_member_time_ok,
                            StrategySnapshot.formatRelativeTime(context, member.lastCheckMs),
                        )
                }
            }

            /**
             * A new translucent rounded drawable in the tint color, with alpha 28 of 255 and 6 dp
             * corners, is created for each bind.
             */
            private fun applyBadgeBackground(view: View, tintColor: Int) {
                val drawable = GradientDrawable()
                drawable.setColor(ColorUtils.setAlphaComponent(tintColor, 28))
                drawable.cornerRadius = 6.dp2px().toFloat()
                view.background = drawable
            }
        }

        companion object {
            /**
             * A row counts as the same item when both tag and profileId match. Contents are
             * compared with equals, and since no change payload is supplied, changed contents get
             * a full rebind.
             */
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<StrategyMemberSnapshot>() {
                override fun areItemsTheSame(
                    oldItem: StrategyMemberSnapshot,
                    newItem: StrategyMemberSnapshot,
                ): Boolean {
                    return oldItem.tag == newItem.tag && oldItem.profileId == newItem.profileId
                }

                override fun areContentsTheSame(
                    oldItem: StrategyMemberSnapshot,
                    newItem: StrategyMemberSnapshot,
                ): Boolean {
                    return oldItem == newItem
                }
            }
        }
    }
}
