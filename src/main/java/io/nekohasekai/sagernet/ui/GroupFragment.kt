/*
 * The groups page: every group in its order with its profile count, last update and, for a
 * subscription, its traffic and expiry (from the provider's figures, else read from the profile
 * names by bind7). The toolbar adds a group, updates every subscription and sets the global
 * subscription User-Agent; a row's edit button opens GroupSettingsActivity, its update button
 * updates the subscription, and its menu copies the group's links, updates or deletes it. The page
 * follows GroupManager: a changed group is bound again, a reload reads the list again.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutDialogUserAgentBinding
import io.nekohasekai.sagernet.databinding.LayoutGroupBinding
import io.nekohasekai.sagernet.databinding.LayoutGroupItemBinding
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import java.text.DateFormat
import java.util.Date

/**
 * Keeps a list of groups in sync with the database and with GroupManager events. GroupAdapter owns
 * the list: reload reads and sorts every group off the main thread, then swaps the list in on the
 * main thread. GroupHolder is an inner class, so each row reaches the fragment's update, delete
 * and menu code directly. The listener is registered when the view is created and removed when it
 * is destroyed. Row actions write to the database or GroupUpdater, and the page is refreshed
 * through the resulting groupUpdated or groupReload callbacks, not by editing the list in place.
 */
class GroupFragment : ToolbarFragment(R.layout.layout_group), Toolbar.OnMenuItemClickListener, GroupManager.Listener {

    lateinit var binding: LayoutGroupBinding
    lateinit var groupAdapter: GroupAdapter

    /** The group a row's menu acts on. */
    var selectedGroup: ProxyGroup? = null

    /**
     * The adapter is attached before the listener is added, because a groupUpdated or groupReload
     * callback arriving early would otherwise reach an uninitialised groupAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutGroupBinding.bind(view)
        toolbar.setTitle(R.string.menu_group)
        toolbar.inflateMenu(R.menu.group_menu)
        toolbar.setOnMenuItemClickListener(this)

        groupAdapter = GroupAdapter(this)
        binding.groupList.layoutManager = LinearLayoutManager(requireContext())
        binding.groupList.adapter = groupAdapter
        binding.emptyGroupSearchText.isGone = true
        // Paired with removeListener in onDestroyView, so a page whose view is gone gets no
        // further GroupManager callbacks.
        GroupManager.addListener(this)
        groupAdapter.reload()
        updateBottomPadding()
    }

    fun updateBottomPadding() = binding.groupList.updateBottomBarPadding()

    override fun onDestroyView() {
        GroupManager.removeListener(this)
        super.onDestroyView()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_new_group -> startActivity(Intent(requireContext(), GroupSettingsActivity::class.java))
            // Only subscriptions in the list as last loaded are updated. Each update starts its
            // own coroutine, so they run concurrently.
            R.id.action_update_all -> groupAdapter.groupList.filter { it.type == GroupType.SUBSCRIPTION }.forEach { startUpdate(it) }
            R.id.action_user_agent -> showUserAgentDialog()
            else -> return false
        }
        return true
    }

    fun startUpdate(group: ProxyGroup) {
        runOnDefaultDispatcher {
            // A null result ends the coroutine silently; any non-null value is shown to the user
            // as the error text.
            val error = GroupUpdater.executeUpdate(group) ?: return@runOnDefaultDispatcher
            // The fragment may have been detached while the update ran; then there is no context,
            // and no snackbar is shown.
            val context = context ?: return@runOnDefaultDispatcher
            safeSnackbar(context.getString(R.string.group_update_failed, group.displayName(), error))
        }
    }

    /** The User-Agent subscriptions are fetched with; optionally given to every unlocked group. */
    private fun showUserAgentDialog() {
        val dialog = LayoutDialogUserAgentBinding.inflate(layoutInflater)
        dialog.editUserAgent.setText(DataStore.subscriptionUserAgent)
        bindUserAgentPresets(dialog.spinnerUaPresets, dialog.editUserAgent)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.subscription_user_agent)
            .setView(dialog.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val userAgent = dialog.editUserAgent.text?.toString()?.trim() ?: ""
                val toAll = dialog.cbUpdateAllSubs.isChecked
                DataStore.subscriptionUserAgent = userAgent
                if (toAll) runOnDefaultDispatcher {
                    for (group in SagerDatabase.groupDao.allGroups()) {
                        val subscription = group.subscription ?: continue
                        // A null lock flag counts as unlocked; only groups with lockUserAgent set
                        // to true keep their own User-Agent.
                        if (subscription.lockUserAgent == true) continue
                        subscription.customUserAgent = userAgent
                        // Each changed group goes through GroupManager, which calls this page's
                        // groupUpdated and rebinds its row.
                        GroupManager.updateGroup(group)
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override suspend fun groupUpdated(group: ProxyGroup) {
        onMainDispatcher {
            // A callback already in flight can land after onDestroyView, so the view is checked
            // before the adapter is touched.
            if (view != null) groupAdapter.update(group)
        }
    }

    override suspend fun groupReload(groupId: Long) {
        onMainDispatcher {
            if (view != null) groupAdapter.reload()
        }
    }

    class GroupAdapter(val fragment: GroupFragment) : RecyclerView.Adapter<GroupFragment.GroupHolder>() {

        companion object {
            /** Order of the list: by the user's order, then by id. */
            @JvmStatic
            fun onGroupCompared(a: ProxyGroup, b: ProxyGroup): Any? =
                compareValuesBy(a, b, { it.userOrder }, { it.id })
        }

        val groupList = ArrayList<ProxyGroup>()

        fun reload() {
            runOnDefaultDispatcher {
                // The cast to Int relies on onGroupCompared returning compareValuesBy's Int.
                val groups = SagerDatabase.groupDao.allGroups().sortedWith { a, b -> onGroupCompared(a, b) as Int }
                onMainDispatcher {
                    // The list is replaced only on the main thread, so the RecyclerView never
                    // reads it mid-change.
                    groupList.clear()
                    groupList.addAll(groups)
                    notifyDataSetChanged()
                }
            }
        }

        fun update(group: ProxyGroup) {
            val index = groupList.indexOfFirst { it.id == group.id }
            // A group missing from the list, such as one just added, triggers a full reload
            // instead of a single-row change.
            if (index < 0) return reload()
            groupList[index] = group
            notifyItemChanged(index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            fragment.GroupHolder(LayoutGroupItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: GroupHolder, position: Int) = holder.bind(groupList[position])

        override fun getItemCount() = groupList.size
    }

    inner class GroupHolder(val binding: LayoutGroupItemBinding) : RecyclerView.ViewHolder(binding.root) {

        val fragment: GroupFragment get() = this@GroupFragment
        val proxyCount: TextView get() = binding.groupStatus
        lateinit var proxyGroup: ProxyGroup

        fun bind(group: ProxyGroup) {
            proxyGroup = group
            binding.groupName.text = group.displayName()
            // Group data is treated as a subscription only when the type is SUBSCRIPTION; any
            // other type shows no update button and no traffic.
            val subscription = group.subscription.takeIf { group.type == GroupType.SUBSCRIPTION }
            binding.groupUpdate.isVisible = subscription != null
            // The update state is read once, at bind time; the row changes again only when it is
            // rebound.
            val updating = group.id in GroupUpdater.updating
            binding.subscriptionUpdateProgress.isVisible = updating
            binding.groupUpdate.isEnabled = !updating
            binding.groupUpdate.setOnClickListener {
                // The button is disabled at once, so a second tap cannot start another update
                // before the row is rebound.
                binding.groupUpdate.isEnabled = false
                binding.subscriptionUpdateProgress.isVisible = true
                startUpdate(group)
            }
            binding.edit.setOnClickListener {
                startActivity(Intent(requireContext(), GroupSettingsActivity::class.java).putExtra(GroupSettingsActivity.EXTRA_GROUP_ID, group.id))
            }
            binding.options.setOnClickListener { showOptions(it, group) }
            // Holders are recycled, so the traffic, progress, user and count views are cleared
            // here; otherwise another group's values would remain.
            binding.groupTraffic.isGone = true
            binding.groupTrafficProgress.isGone = true
            binding.groupUser.isGone = true
            proxyCount.text = ""

            if (subscription != null) {
                val used = subscription.bytesUsed ?: 0L
                // The total is only known when the remaining bytes are known. For example, 3 GB
                // used and 7 GB remaining give 10 GB; with no remaining figure the total is 0 and
                // the progress bar stays hidden.
                val total = if (subscription.bytesRemaining != null) used + subscription.bytesRemaining else 0L
                // The stored times are epoch seconds and are converted to milliseconds here.
                val expire = (subscription.expiryDate ?: 0) * 1000L
                val last = (subscription.lastUpdated ?: 0) * 1000L
                // The stored figures are drawn immediately; bind6 and bind7 then run off the main
                // thread with the same values.
                renderSubscriptionInfo(expire, used, total, last, null, null)
                runOnDefaultDispatcher {
                    bind6(group, subscription)
                    bind7(group, expire, used, total, last)
                }
            } else {
                runOnDefaultDispatcher { bind8(group) }
            }
        }

        private fun showOptions(anchor: View, group: ProxyGroup) {
            val popup = PopupMenu(requireContext(), anchor)
            popup.menuInflater.inflate(R.menu.group_action_menu, popup.menu)
            popup.menu.findItem(R.id.action_update)?.isVisible = group.type == GroupType.SUBSCRIPTION
            // The ungrouped group cannot be deleted from this menu.
            popup.menu.findItem(R.id.action_delete)?.isVisible = !group.ungrouped
            popup.setOnMenuItemClickListener { item ->
                selectedGroup = group
                when (item.itemId) {
                    R.id.action_copy_links -> runOnDefaultDispatcher { menuItemClick() }
                    R.id.action_update -> startUpdate(group)
                    R.id.action_delete -> confirmDelete(group)
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popup.show()
        }

        private fun confirmDelete(group: ProxyGroup) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.group_delete_confirm)
                .setMessage(group.displayName())
                .setPositiveButton(R.string.yes) { _, _ -> runOnDefaultDispatcher { deleteGroup(group) } }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** The group's row: traffic used of the total (or the traffic texts read from names) and expiry. */
        fun renderSubscriptionInfo(expire: Long, used: Long, total: Long, last: Long, traffic: String?, usedText: String?) {
            val context = binding.root.context
            when {
                total > 0L -> {
                    binding.groupTraffic.text = context.getString(
                        R.string.subscription_traffic,
                        Formatter.formatFileSize(context, used),
                        Formatter.formatFileSize(context, total),
                    )
                    binding.groupTrafficProgress.max = 1000
                    // The bar is in tenths of a percent: 250 MB of 1000 MB gives 250. coerceIn
                    // keeps it at 1000 when used exceeds the total.
                    binding.groupTrafficProgress.progress = (used * 1000 / total).toInt().coerceIn(0, 1000)
                    binding.groupTrafficProgress.isVisible = true
                    binding.groupTraffic.isVisible = true
                }
                // Used only when the total is unknown: the name-derived used and remaining texts
                // are joined with " · ", and either may be missing.
                traffic != null || usedText != null -> {
                    binding.groupTraffic.text = listOfNotNull(
                        usedText?.let { context.getString(R.string.subscription_traffic_used, it) },
                        traffic?.let { context.getString(R.string.subscription_traffic_remaining, it) },
                    ).joinToString(" · ")
                    binding.groupTraffic.isVisible = true
                }
            }
            // The expiry takes priority over the last-update time for the groupUser line.
            if (expire > 0L) {
                binding.groupUser.text = context.getString(
                    R.string.subscription_expire, DateFormat.getDateInstance().format(Date(expire))
                )
                binding.groupUser.isVisible = true
            } else if (last <= 0L) {
                binding.groupUser.isGone = true
            }
        }

        fun renderBasicInfo(count: Long) {
            proxyCount.text = proxyCount.context.getString(R.string.group_status_proxies, count)
        }

        /** How long ago an update was, from its time in epoch seconds. */
        fun formatRelativeTime(lastUpdated: Int): String =
            DateUtils.getRelativeTimeSpanString(lastUpdated * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    }

    suspend fun deleteGroup(group: ProxyGroup) {
        // The group's profiles are deleted before the group itself.
        SagerDatabase.proxyDao.deleteByGroup(group.id)
        SagerDatabase.groupDao.deleteGroup(group)
        // If the deleted group was the selected one, the selection falls back to 0.
        if (DataStore.selectedGroup == group.id) DataStore.selectedGroup = 0L
        // postReload calls this page's groupReload, which rereads the whole list.
        GroupManager.postReload(group.id)
    }
}

/** Fills a User-Agent preset spinner; picking a preset writes it into [edit]. */
fun bindUserAgentPresets(spinner: androidx.appcompat.widget.AppCompatSpinner, edit: android.widget.EditText) {
    val context = spinner.context
    val presets = context.resources.getStringArray(R.array.subscription_user_agent_presets)
    spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
        listOf(context.getString(R.string.subscription_user_agent_preset)) + presets)
    spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Choosing the prompt leaves the text unchanged; position 2, for example, writes
            // presets[1].
            if (position > 0) edit.setText(presets[position - 1])
        }

        override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
    }
}
