/*
 * The route page: the rules in their order, each with its matchers, outbound and enabled switch.
 * Dragging a rule moves it (RouteFragmentKt.reorderRuleItems hands the slots' orders on, and the
 * changed rules are stored); a tap opens RouteSettingsActivity on it. The toolbar adds a rule,
 * replaces the rules with the smart rules for a country, downloads the rule sets the rules use,
 * sets their auto-update interval and opens the assets screen. While global mode is on the banner
 * says the rules are bypassed and its button turns it off.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutRouteBinding
import io.nekohasekai.sagernet.databinding.LayoutRouteItemBinding
import io.nekohasekai.sagernet.ktx.needReload
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.safeSnackbar
import io.nekohasekai.sagernet.route.RuleSets
import io.nekohasekai.sagernet.route.SmartRouteRules
import io.nekohasekai.sagernet.ui.route.RuleSetAutoUpdateDialog

/**
 * Keeps the rules in the adapter's list, which reload() refills off the main thread and then swaps
 * on the main thread on every resume, so edits made in RouteSettingsActivity show up on return. A
 * drag, an enable switch or a smart-rule reset writes to the rules table on the default dispatcher
 * and then calls needReload. The banner and its button read and write DataStore.globalMode, and
 * the toolbar menu routes to dialogs, activities or the rule-set update.
 */
class RouteFragment : ToolbarFragment(R.layout.layout_route), Toolbar.OnMenuItemClickListener {

    lateinit var binding: LayoutRouteBinding
    lateinit var ruleAdapter: RuleAdapter

    fun updateBottomPadding() = binding.routeList.updateBottomBarPadding()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutRouteBinding.bind(view)
        toolbar.setTitle(R.string.menu_route)
        toolbar.inflateMenu(R.menu.route_menu)
        toolbar.setOnMenuItemClickListener(this)

        ruleAdapter = RuleAdapter()
        updateBottomPadding()
        binding.routeList.layoutManager = LinearLayoutManager(requireContext())
        binding.routeList.adapter = ruleAdapter
        // Only vertical drags are allowed; the swipe direction mask is 0, so rows cannot be swiped
        // away and onSwiped does nothing.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder,
            ): Boolean {
                // Positions can be RecyclerView.NO_POSITION while a row is being laid out; move
                // ignores those.
                ruleAdapter.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }).attachToRecyclerView(binding.routeList)

        // Turns global mode off, hides the banner at once and asks for a reload so the rules take
        // effect again.
        binding.routeModeBannerAction.setOnClickListener {
            DataStore.globalMode = false
            updateBanner()
            needReload(this)
        }
        updateBanner()
        // Checks whether an auto-update is due and, if so, runs it in the background without
        // showing its result.
        if (RuleSets.isUpdateDue()) runOnDefaultDispatcher { RuleSets.updateUsed() }
    }

    override fun onResume() {
        super.onResume()
        // The guard skips the reload if the adapter was never created.
        if (::ruleAdapter.isInitialized) ruleAdapter.reload()
    }

    private fun updateBanner() {
        binding.routeModeBanner.isGone = !DataStore.globalMode
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            // No rule id is passed, so the settings screen starts a new rule.
            R.id.action_new_route -> startActivity(Intent(requireContext(), RouteSettingsActivity::class.java))
            R.id.action_reset_route -> chooseSmartRules()
            R.id.action_update_rule_sets -> updateRuleSets()
            R.id.action_rule_set_auto_update -> RuleSetAutoUpdateDialog.show(requireContext())
            R.id.action_route_assets -> startActivity(Intent(requireContext(), AssetsActivity::class.java))
            else -> return false
        }
        return true
    }

    /** Asks for a country, then replaces every rule with the smart rules built for it. */
    private fun chooseSmartRules() {
        // Codes are looked up by the tapped item's index, so this array must stay in the same
        // order as the country names.
        val codes = resources.getStringArray(R.array.smart_rule_country_codes)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.route_reset)
            .setItems(R.array.smart_rule_countries) { _, which ->
                runOnDefaultDispatcher { resetToSmartRules(codes[which]) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    suspend fun resetToSmartRules(code: String) {
        // The rules are built before the table is reset, so if building throws, the old rules
        // stay.
        val rules = SmartRouteRules.buildSmartRules(code)
        SagerDatabase.rulesDao.reset()
        rules.forEachIndexed { index, rule ->
            rule.userOrder = index + 1L
            SagerDatabase.rulesDao.createRule(rule)
        }
        onMainDispatcher {
            // The fragment may have lost its view while the write ran; the list is refreshed only
            // while it is shown.
            if (view != null) ruleAdapter.reload()
            needReload(this@RouteFragment)
        }
    }

    private fun updateRuleSets() {
        safeSnackbar(R.string.rule_set_updating)
        runOnDefaultDispatcher {
            val (ok, failures) = RuleSets.updateUsed()
            // Stops if the fragment was detached during the update, since a context is needed for
            // the message.
            val context = context ?: return@runOnDefaultDispatcher
            safeSnackbar(
                if (failures.isEmpty()) context.getString(R.string.rule_set_updated, ok)
                else context.getString(R.string.rule_set_update_failed, failures.joinToString("\n"))
            )
            // A reload is requested only if at least one rule set changed.
            if (ok > 0) needReload(this@RouteFragment)
        }
    }

    inner class RuleAdapter : RecyclerView.Adapter<RuleHolder>() {

        /**
         * Held in the order allRules() returns and changed only on the main thread.
         */
        val ruleList = ArrayList<RuleEntity>()

        fun reload() {
            runOnDefaultDispatcher {
                val rules = SagerDatabase.rulesDao.allRules()
                onMainDispatcher {
                    ruleList.clear()
                    ruleList.addAll(rules)
                    notifyDataSetChanged()
                }
            }
        }

        /** Moves the rule at [from] to [to] (0-based) and stores the rules whose order changed. */
        fun move(from: Int, to: Int) {
            if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return
            // The helper works on 1-based slots, so dragging the first row down one place passes 1
            // and 2.
            val changed = RouteFragmentKt.reorderRuleItems(ruleList, from + 1, to + 1)
            // An empty result means nothing moved, so the view is not notified and nothing is
            // written.
            if (changed.isEmpty()) return
            notifyItemMoved(from, to)
            val toStore = changed.map { it.copy() }
            runOnDefaultDispatcher {
                SagerDatabase.rulesDao.updateRules(toStore)
                needReload(this@RouteFragment)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RuleHolder(LayoutRouteItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: RuleHolder, position: Int) = holder.bind(ruleList[position])

        override fun getItemCount() = ruleList.size
    }

    inner class RuleHolder(val binding: LayoutRouteItemBinding) : RecyclerView.ViewHolder(binding.root) {

        lateinit var rule: RuleEntity

        fun bind(rule: RuleEntity) {
            this.rule = rule
            binding.share.isGone = true
            binding.subscription.isGone = true
            binding.profileName.text = rule.displayName()
            binding.profileType.text = rule.mkSummary()
            // 0, -1 and -2 stand for proxy, bypass and block; any other value is a profile id, and
            // a missing profile shows as proxy.
            binding.routeOutbound.text = when (rule.outbound) {
                0L -> getString(R.string.route_proxy)
                -1L -> getString(R.string.route_bypass)
                -2L -> getString(R.string.route_block)
                else -> SagerDatabase.proxyDao.getById(rule.outbound)?.displayName() ?: getString(R.string.route_proxy)
            }
            // The listener is cleared first so that setting the checked state of a recycled row
            // does not fire the previous rule's listener and write it.
            binding.enable.setOnCheckedChangeListener(null)
            binding.enable.isChecked = rule.enabled
            binding.enable.setOnCheckedChangeListener { _, checked ->
                rule.enabled = checked
                val stored = rule.copy()
                runOnDefaultDispatcher {
                    SagerDatabase.rulesDao.updateRule(stored)
                    needReload(this@RouteFragment)
                }
            }
            val edit = View.OnClickListener {
                // The rule's id tells the settings screen which rule to edit; the edit button and
                // the row body both open it.
                startActivity(Intent(requireContext(), RouteSettingsActivity::class.java).putExtra(RouteSettingsActivity.EXTRA_ROUTE_ID, rule.id))
            }
            binding.edit.setOnClickListener(edit)
            binding.content.setOnClickListener(edit)
        }
    }
}
