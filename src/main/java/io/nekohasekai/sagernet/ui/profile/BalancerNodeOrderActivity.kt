/*
 * Shows the nodes of a balancer profile as a list that can be added to, replaced, removed, cleared
 * and (unless disabled) dragged or sorted into priority order, then hands the chosen profile ids
 * back to the caller. onCreate reads ids, tiers, exclusions and the editing id from the intent or
 * saved state, and loadInitialNodes fills nodeList off the main thread. Every edit changes
 * nodeList on the main thread, calls recomputeTiers when membership or order matters, notifies
 * OrderAdapter, and ends in markChanged, which republishes the result. Profile picking goes
 * through ProfileSelectActivity, and replacingIndex tells the shared result callback whether one
 * row is being replaced or the whole list chosen.
 */
package io.nekohasekai.sagernet.ui.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.toColorInt
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.ActivityBalancerNodeOrderBinding
import io.nekohasekai.sagernet.fmt.internal.BalancerBean
import io.nekohasekai.sagernet.fmt.internal.BalancerMemberResolver
import io.nekohasekai.sagernet.ktx.dp2px
import io.nekohasekai.sagernet.ktx.getColorAttr
import io.nekohasekai.sagernet.ktx.getColour
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ui.ProfileSelectActivity
import io.nekohasekai.sagernet.ui.ThemedActivity
import io.nekohasekai.sagernet.widget.BalancerNodeListPreference
import moe.landaro.nb4a.Protocols

/**
 * 负载均衡节点顺序管理页面。
 * 可直接从此页添加/删除节点，并通过拖拽设置优先级顺序。
 */
class BalancerNodeOrderActivity : ThemedActivity() {

    /**
     * Intent keys: the NODE_IDS, TIERS_JSON, EDITING_ID, EXCLUDE_IDS and ALLOW_REORDER extras are
     * read as input, and the ordered ids are returned under EXTRA_RESULT_NODE_IDS.
     */
    companion object {
        const val EXTRA_NODE_IDS = "node_ids"
        const val EXTRA_TIERS_JSON = "tiers_json"
        const val EXTRA_EDITING_ID = "editing_id"
        const val EXTRA_EXCLUDE_IDS = "exclude_ids"
        const val EXTRA_ALLOW_REORDER = "allow_reorder"
        const val EXTRA_RESULT_NODE_IDS = "result_node_ids"

        /**
         * Bundle keys that let the edited order and the changed flag survive recreation.
         */
        private const val STATE_NODE_IDS = "state_node_ids"
        private const val STATE_HAS_CHANGES = "state_has_changes"
    }

    private lateinit var binding: ActivityBalancerNodeOrderBinding
    private lateinit var nodeAdapter: OrderAdapter
    /**
     * Stays null when reordering is disabled, so the drag handle's touch listener then starts
     * nothing.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Current node order, index 0 first; its ids must be unique because the adapter uses them as
     * stable ids, which is why loads and picks dedupe by id.
     */
    private val nodeList = mutableListOf<ProxyEntity>()
    /**
     * Group id to display name, used only for the " · group" suffix on each row.
     */
    private val groupNames = mutableMapOf<Long, String>()
    /**
     * Priority tiers parsed once from the intent; when empty, no tier badges are shown and sorting
     * ignores tiers.
     */
    private val tiersList = mutableListOf<BalancerBean.PriorityTier>()
    /**
     * Node id to tier index, rebuilt by recomputeTiers; a node missing from it is treated as index
     * tiersList.size, the fallback tier.
     */
    private var tierIndexById: Map<Long, Int> = emptyMap()
    /**
     * Ids that may never be added, including the editing profile itself once onCreate runs.
     */
    private val excludeIdSet = mutableSetOf<Long>()

    private var editingId: Long = 0L
    /**
     * Row being replaced by the pending pick, or -1 when the pick should add nodes or replace the
     * whole list.
     */
    private var replacingIndex: Int = -1
    /**
     * Set by the first edit and kept across recreation so the result can be republished in
     * onCreate.
     */
    private var hasChanges = false
    private var allowReorder = true

    /**
     * Handles both pick modes: a single "id" extra replaces or appends one node, and a
     * "profile_ids" array replaces the entire list.
     */
    private val pickProfileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { activityResult ->
            if (activityResult.resultCode != RESULT_OK) {
                // Clearing the index on cancel keeps a later pick from treating itself as a
                // replacement.
                replacingIndex = -1
                return@ActivityResultCallback
            }

            val data = activityResult.data ?: run {
                replacingIndex = -1
                return@ActivityResultCallback
            }

            // The index is copied and reset before the background work so a new launch cannot race
            // with this result.
            val targetIndex = replacingIndex
            replacingIndex = -1

            runOnDefaultDispatcher {
                // Without the array the picker ran in single mode, as launchReplaceNode requests.
                val selectedIds = data.getLongArrayExtra("profile_ids")
                if (selectedIds == null) {
                    val selectedId = data.getLongExtra("id", 0L)
                    // An id of 0 or less means nothing was picked.
                    if (selectedId <= 0L) return@runOnDefaultDispatcher

                    val selected = ProfileManager.getProfile(selectedId) ?: return@runOnDefaultDispatcher
                    // Rejected picks leave the list untouched and only show the dialog.
                    if (!isProfileAllowed(selected)) {
                        onMainDispatcher { showCircularReferenceDialog() }
                        return@runOnDefaultDispatcher
                    }

                    onMainDispatcher {
                        // A valid target is a replacement; -1 falls through to the append branch.
                        if (targetIndex in nodeList.indices) {
                            val existingIndex = nodeList.indexOfFirst { it.id == selected.id }
                            // If the picked node already sits in another row it is moved into the
                            // tapped slot instead of being added a second time, so ids stay
                            // unique.
                            if (existingIndex >= 0 && existingIndex != targetIndex) {
                                BalancerNodeListPreference.moveItem(nodeList, existingIndex, targetIndex)
                                nodeAdapter.notifyItemMoved(existingIndex, targetIndex)
                                recomputeTiers()
                                refreshVisibleBadges()
                                markChanged()
                            } else {
                                // Same node picked again, or a new node: the row is overwritten in
                                // place and tiers are recomputed because membership may have
                                // changed.
                                nodeList[targetIndex] = selected
                                recomputeTiers()
                                nodeAdapter.notifyItemChanged(targetIndex)
                                markChanged()
                            }
                        } else if (nodeList.none { it.id == selected.id }) {
                            // Appended only when not already present; a duplicate pick is silently
                            // ignored.
                            nodeList.add(selected)
                            markChangedAndRefresh()
                        }
                    }
                    return@runOnDefaultDispatcher
                }

                // Profiles are looked up by id and then read in selection order, so the result
                // keeps the picker's order whatever order the query returns.
                val profilesById = ProfileManager.getProfiles(selectedIds.toList()).associateBy { it.id }
                var hasDenied = false
                // distinct drops repeated ids; unknown ids are dropped by mapNotNull and
                // disallowed ones by the filter, which also records that at least one was denied.
                val selectedNodes = selectedIds
                    .distinct()
                    .mapNotNull { profilesById[it] }
                    .filter { profile ->
                        val allowed = isProfileAllowed(profile)
                        if (!allowed) hasDenied = true
                        allowed
                    }

                onMainDispatcher {
                    if (hasDenied) showCircularReferenceDialog()
                    // The multi-select result is the full new list, not an addition, because the
                    // picker was given the current ids as preselected.
                    nodeList.clear()
                    nodeList.addAll(selectedNodes)
                    markChangedAndRefresh()
                }
            }
        }
    )

    private fun isProfileAllowed(profile: ProxyEntity): Boolean {
        // excludeIdSet holds the editing id, so a balancer can never be added to itself.
        if (excludeIdSet.contains(profile.id)) return false
        // Another balancer that refers back to the one being edited would form a cycle
        if (editingId > 0 && profile.type == 25) {
            // A profile without a balancer bean cannot point back, so it is allowed.
            val otherBalancer = profile.balancerBean ?: return true
            val editingIdLong = editingId
            return !otherBalancer.proxies.contains(editingIdLong) &&
                otherBalancer.frontProxy != editingIdLong &&
                otherBalancer.landingProxy != editingIdLong
        }
        return true
    }

    /**
     * Opens the multi-select picker; its result replaces the whole list.
     */
    private fun launchAddOrPickNodes() {
        replacingIndex = -1
        val exclude = excludeIdSet.toLongArray()
        val intent = Intent(this, ProfileSelectActivity::class.java).apply {
            putExtra("multi_select", true)
            putExtra("exclude_balancers", true)
            // Current ids are passed so the picker starts with them selected.
            putExtra("selected_ids", nodeList.map { it.id }.toLongArray())
            if (exclude.isNotEmpty()) {
                putExtra("exclude_ids", exclude)
            }
        }
        pickProfileLauncher.launch(intent)
    }

    /**
     * Opens a single-select picker for one row, with the current node passed as the preselected
     * profile.
     */
    private fun launchReplaceNode(index: Int, item: ProxyEntity) {
        replacingIndex = index
        val exclude = excludeIdSet.toLongArray()
        val intent = Intent(this, ProfileSelectActivity::class.java).apply {
            putExtra("exclude_balancers", true)
            putExtra("selected", item.id)
            if (exclude.isNotEmpty()) {
                putExtra("exclude_ids", exclude)
            }
        }
        pickProfileLauncher.launch(intent)
    }

    /**
     * Loads group names and the profiles for initialIds on the default dispatcher, then swaps them
     * into the UI state on the main thread.
     */
    private fun loadInitialNodes(initialIds: LongArray) {
        runOnDefaultDispatcher {
            // A failing group query just leaves rows without group suffixes.
            val loadedGroups = runCatching {
                SagerDatabase.groupDao.allGroups()
            }.getOrElse { emptyList() }
            // The ungrouped group is left out, so its nodes show no group suffix.
            val loadedGroupNames = loadedGroups
                .filter { !it.ungrouped }
                .associate { it.id to it.displayName() }

            val loadedNodes = if (initialIds.isEmpty()) {
                emptyList()
            } else {
                val dbNodes = ProfileManager.getProfiles(initialIds.toList())
                    .associateBy { it.id }

                // Order follows initialIds; duplicate ids and ids with no stored profile are
                // dropped.
                initialIds.distinct().mapNotNull { dbNodes[it] }
            }

            onMainDispatcher {
                groupNames.clear()
                groupNames.putAll(loadedGroupNames)
                nodeList.clear()
                nodeList.addAll(loadedNodes)
                recomputeTiers()
                nodeAdapter.notifyDataSetChanged()
                updateEmptyState()
                invalidateOptionsMenu()
            }
        }
    }

    private fun markChanged() {
        hasChanges = true
        // The result is reset on every change, so leaving by back or up still returns the latest
        // order.
        publishResult(nodeList.map { it.id }.toLongArray())
    }

    /**
     * Full refresh for edits that change many rows at once; tiers are recomputed before notifying
     * so rebinds see the new badges.
     */
    private fun markChangedAndRefresh() {
        recomputeTiers()
        nodeAdapter.notifyDataSetChanged()
        updateEmptyState()
        invalidateOptionsMenu()
        markChanged()
    }

    private fun publishResult(nodeIds: LongArray) {
        setResult(
            RESULT_OK,
            Intent().putExtra(EXTRA_RESULT_NODE_IDS, nodeIds)
        )
    }

    internal fun recomputeTiers() {
        tierIndexById = if (tiersList.isNotEmpty() && nodeList.isNotEmpty()) {
            // Only the first element of the returned pair, the id-to-tier map, is kept.
            BalancerMemberResolver.assignTierIndices(nodeList, tiersList).first
        } else {
            emptyMap()
        }
    }

    /**
     * notifyItemMoved and notifyItemRemoved do not rebind shifted rows, so this rewrites the
     * position number and name of every attached row; tier badges are not touched here.
     */
    internal fun refreshVisibleBadges() {
        binding.recyclerNodeOrder.let { recycler ->
            for (i in 0 until recycler.childCount) {
                val child = recycler.getChildAt(i) ?: continue
                (recycler.getChildViewHolder(child) as? OrderViewHolder)
                    ?.let { holder ->
                        val pos = holder.bindingAdapterPosition
                        // Rows being removed or not yet laid out report NO_POSITION and are
                        // skipped.
                        if (pos != RecyclerView.NO_POSITION) holder.bindIndex(pos)
                    }
            }
        }
    }

    internal fun showCircularReferenceDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.circular_reference)
            .setMessage(R.string.circular_reference_sum)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Stable sort by tier, reachability and ping. Example with tiers: A tier 0 at 500 ms, B tier 0
     * at 120 ms, C tier 0 unreachable, D tier 0 untested, E in no tier at 50 ms gives B, A, D, C,
     * E.
     */
    private fun sortNodesByCurrentLatency() {
        // With zero or one node there is nothing to reorder and nothing is marked changed.
        if (nodeList.size <= 1) return

        recomputeTiers()
        // Without tiers every node gets tier key 0, so only reachability and ping decide.
        val hasAssignedTiers = tiersList.isNotEmpty()
        // Order by tier, then reachability (1 = tested with ping, 2/3 = unreachable), then ping
        val sorted = nodeList.sortedWith(
            compareBy<ProxyEntity>(
                { node -> if (hasAssignedTiers) tierIndexById[node.id] ?: tiersList.size else 0 },
                { node ->
                    when {
                        node.status == 1 && node.ping > 0 -> 0
                        node.status == 2 || node.status == 3 -> 2
                        else -> 1
                    }
                },
                { node ->
                    if (node.status == 1 && node.ping > 0) node.ping else Int.MAX_VALUE
                }
            )
        )

        // The list is refilled in place because the adapter reads nodeList directly.
        nodeList.clear()
        nodeList.addAll(sorted)
        markChangedAndRefresh()
        Toast.makeText(this, R.string.balancer_node_order_sorted_by_latency, Toast.LENGTH_SHORT).show()
    }

    /**
     * Swaps the list for the empty text so an empty balancer shows a hint instead of a blank area.
     */
    private fun updateEmptyState() {
        val isEmpty = nodeList.isEmpty()
        binding.textEmpty.isVisible = isEmpty
        binding.recyclerNodeOrder.isVisible = !isEmpty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBalancerNodeOrderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Reordering defaults to on; when off the page becomes a plain selected-nodes list with
        // different title and hint.
        allowReorder = intent.getBooleanExtra(EXTRA_ALLOW_REORDER, true)
        if (!allowReorder) {
            supportActionBar?.setTitle(R.string.balancer_selected_nodes_title)
            binding.toolbar.setTitle(R.string.balancer_selected_nodes_title)
            binding.textOrderHint.setText(R.string.balancer_selected_nodes_hint)
        }

        // Falls back to DataStore.editingId when the caller passes no editing id.
        editingId = intent.getLongExtra(EXTRA_EDITING_ID, DataStore.editingId)
        intent.getLongArrayExtra(EXTRA_EXCLUDE_IDS)?.forEach { excludeIdSet.add(it) }
        // Only a positive editing id is treated as a real profile to exclude.
        if (editingId > 0) excludeIdSet.add(editingId)
        // A missing tiers extra parses as an empty string.
        tiersList.addAll(BalancerBean.parseTiersJson(intent.getStringExtra(EXTRA_TIERS_JSON).orEmpty()))
        // Restored so a recreated activity still knows it must republish its result.
        hasChanges = savedInstanceState?.getBoolean(STATE_HAS_CHANGES, false) ?: false

        // Saved state wins over the intent so rotation keeps unsaved edits; with neither the list
        // starts empty.
        val initialIds = savedInstanceState?.getLongArray(STATE_NODE_IDS)
            ?: intent.getLongArrayExtra(EXTRA_NODE_IDS)
            ?: LongArray(0)

        // Bottom padding is the navigation bar height plus 16 dp, keeping the last row clear of
        // the bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerNodeOrder) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.updatePadding(bottom = bars.bottom + 16.dp2px())
            insets
        }

        nodeAdapter = OrderAdapter()
        binding.recyclerNodeOrder.layoutManager = LinearLayoutManager(this)
        binding.recyclerNodeOrder.adapter = nodeAdapter
        binding.recyclerNodeOrder.itemAnimator = null

        // The drag helper is created only when reordering is allowed.
        if (allowReorder) {
            val dragCallback = object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
            ) {
                // Drags start only from the handle via startDrag, never from a long press on the
                // row.
                override fun isLongPressDragEnabled(): Boolean = false

                // Moves the node to the target position and tells the adapter; tiers are not
                // recomputed during the drag.
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    val from = viewHolder.bindingAdapterPosition
                    val to = target.bindingAdapterPosition
                    // Rejects stale or out-of-range positions so the swap can never throw.
                    if (from == RecyclerView.NO_POSITION ||
                        to == RecyclerView.NO_POSITION ||
                        from == to ||
                        from !in 0 until nodeList.size ||
                        to !in 0 until nodeList.size
                    ) return false

                    BalancerNodeListPreference.moveItem(nodeList, from, to)
                    nodeAdapter.notifyItemMoved(from, to)
                    refreshVisibleBadges()
                    markChanged()
                    return true
                }

                // Swipe directions are 0, so this is never used.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

                // Renumbers rows once more when the drop animation ends.
                override fun clearView(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    super.clearView(recyclerView, viewHolder)
                    refreshVisibleBadges()
                }
            }

            itemTouchHelper = ItemTouchHelper(dragCallback).also {
                it.attachToRecyclerView(binding.recyclerNodeOrder)
            }
        }

        // setResult belongs to this instance, so edits made before recreation are published again
        // here.
        if (hasChanges) {
            publishResult(initialIds)
        }
        // Must run after the adapter is set, since it notifies nodeAdapter when loading finishes.
        loadInitialNodes(initialIds)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_balancer_node_order, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_nodes -> {
                launchAddOrPickNodes()
                true
            }

            // Clearing an already empty list does nothing and is not counted as a change.
            R.id.action_clear_all -> {
                if (nodeList.isNotEmpty()) {
                    nodeList.clear()
                    markChangedAndRefresh()
                }
                true
            }

            R.id.action_sort_by_latency -> {
                sortNodesByCurrentLatency()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Visibility and enablement follow list size, which is why every size change calls
     * invalidateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_sort_by_latency)?.apply {
            isVisible = allowReorder
            // Sorting needs at least two nodes.
            isEnabled = allowReorder && nodeList.size > 1
        }
        menu.findItem(R.id.action_clear_all)?.isVisible = nodeList.isNotEmpty()
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Only ids are saved; profiles are reloaded from the database in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLongArray(STATE_NODE_IDS, nodeList.map { it.id }.toLongArray())
        outState.putBoolean(STATE_HAS_CHANGES, hasChanges)
    }

    inner class OrderAdapter : RecyclerView.Adapter<OrderViewHolder>() {
        init {
            setHasStableIds(true)
        }

        /**
         * The profile id is the stable id, so nodeList must not hold the same id twice.
         */
        override fun getItemId(position: Int): Long = nodeList[position].id

        override fun getItemCount(): Int = nodeList.size

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            holder.bind(nodeList[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_balancer_node_item, parent, false)
            return OrderViewHolder(view)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Views of one row in layout_balancer_node_item.
         */
        private val priorityIndex: TextView =
            view.requireViewById(R.id.priority_index)
        private val nodeName: TextView =
            view.requireViewById(R.id.node_name)
        private val tierBadge: TextView =
            view.requireViewById(R.id.tier_badge)
        private val nodeProtocol: TextView =
            view.requireViewById(R.id.node_protocol)
        private val nodeGroupMeta: TextView =
            view.requireViewById(R.id.node_group_meta)
        private val nodeStatus: TextView =
            view.requireViewById(R.id.node_status)
        private val removeButton: ImageButton =
            view.requireViewById(R.id.remove_button)
        private val dragHandle: ImageView =
            view.requireViewById(R.id.drag_handle)

        /**
         * Fills a whole row: position and name, protocol, tier badge, group suffix and ping
         * status.
         */
        internal fun bind(item: ProxyEntity, position: Int) {
            val context = itemView.context
            (priorityIndex.parent as? View)?.isVisible = allowReorder
            // Hidden together with the number, since neither means anything when order cannot
            // change.
            dragHandle.isVisible = allowReorder
            bindIndex(position)

            nodeProtocol.text = item.displayType()
            nodeProtocol.setTextColor(Protocols.getProtocolColor(context, item.type))

            if (tiersList.isNotEmpty()) {
                // Nodes with no tier entry show the fallback badge; tier badges are numbered from
                // 1.
                val tierIndex = tierIndexById[item.id] ?: tiersList.size
                tierBadge.isVisible = true
                if (tierIndex >= tiersList.size) {
                    tierBadge.setText(R.string.balancer_tier_badge_fallback)
                    val fallbackColor = "#FFA000".toColorInt()
                    tierBadge.setTextColor(fallbackColor)
                    tierBadge.background = createPillBackground(fallbackColor)
                } else {
                    tierBadge.text = context.getString(R.string.balancer_tier_badge, tierIndex + 1)
                    val primaryColor = context.getColorAttr(R.attr.colorPrimary)
                    tierBadge.setTextColor(primaryColor)
                    tierBadge.background = createPillBackground(primaryColor)
                }
            } else {
                tierBadge.isVisible = false
            }

            // Blank group names are treated as no group.
            val groupName = groupNames[item.groupId]?.takeIf { it.isNotBlank() }
            nodeGroupMeta.isVisible = groupName != null
            nodeGroupMeta.text = groupName?.let { " · $it" }.orEmpty()

            when {
                // Only status 1 with a positive ping shows a value. Under 300 ms is green, 300 to
                // 799 ms uses a fixed colour, 800 ms or more is red; for example 450 ms takes the
                // middle colour.
                item.status == 1 && item.ping > 0 -> {
                    val pingColor = when {
                        item.ping < 300 -> context.getColour(R.color.material_green_500)
                        item.ping < 800 -> "#FFA000".toColorInt()
                        else -> context.getColour(R.color.material_red_500)
                    }
                    nodeStatus.isVisible = true
                    nodeStatus.text = "${item.ping} ms"
                    nodeStatus.setTextColor(pingColor)
                }

                // Statuses 2 and 3 show the unavailable label in red.
                item.status == 2 ||
                    item.status == 3 -> {
                    nodeStatus.isVisible = true
                    nodeStatus.setText(R.string.unavailable)
                    nodeStatus.setTextColor(context.getColour(R.color.material_red_500))
                }

                else -> {
                    nodeStatus.isVisible = false
                }
            }
        }

        /**
         * Also used by refreshVisibleBadges, so it reads the name from nodeList rather than from a
         * bound item.
         */
        internal fun bindIndex(position: Int) {
            priorityIndex.text = (position + 1).toString()
            // An out-of-range position leaves the old name in place.
            nodeList.getOrNull(position)?.displayName()?.let { displayName ->
                nodeName.text = if (
                    position == 0 && intent.getBooleanExtra("showPrimaryNode", false)
                ) {
                    // With the showPrimaryNode extra, the first row's name is wrapped in the
                    // ui_first string.
                    getString(R.string.ui_first, displayName)
                } else {
                    displayName
                }
            }
        }

        init {
            // Starts a drag on touch-down of the handle; returning false lets the touch reach
            // other listeners too.
            dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper?.startDrag(this@OrderViewHolder)
                }
                false
            }

            // Removes the row at once with no confirmation.
            removeButton.setOnClickListener {
                val index = bindingAdapterPosition
                // A row that is animating out reports NO_POSITION, which this check ignores.
                if (index !in nodeList.indices) return@setOnClickListener
                nodeList.removeAt(index)
                recomputeTiers()
                nodeAdapter.notifyItemRemoved(index)
                refreshVisibleBadges()
                updateEmptyState()
                invalidateOptionsMenu()
                markChanged()
            }

            // Tapping a row opens the picker to replace that node.
            view.setOnClickListener {
                val index = bindingAdapterPosition
                val item = nodeList.getOrNull(index) ?: return@setOnClickListener
                launchReplaceNode(index, item)
            }
        }

        /**
         * Tinted rounded background for the tier badge: the text colour at low alpha with 6 dp
         * corners.
         */
        private fun createPillBackground(color: Int): GradientDrawable {
            return GradientDrawable().apply {
                setColor(ColorUtils.setAlphaComponent(color, 28))
                cornerRadius = 6.dp2px().toFloat()
            }
        }
    }
}
