/*
 * Picks profiles for an editor. Single mode returns the tapped profile's "id"; multi mode
 * ("multi_select") marks rows, starting from "selected_ids", and the confirm button returns them
 * as "profile_ids" in the order they were marked. "exclude_ids" and, with "exclude_balancers",
 * balancer profiles are not offered.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutProfileSelectBinding

/**
 * Reads the intent extras once in onCreate, filters the stored profiles into a fixed list, and
 * shows them in a RecyclerView added to the layout's holder. The activity and its holders share
 * one state: the ordered set of marked ids. Each tap goes through onProfileClicked, which either
 * finishes at once (single mode) or toggles the id and refreshes the count. Each bound row reads
 * its checkmark from that set, so recycled rows show the right state. The confirm button returns
 * whatever the set holds at that moment.
 */
class ProfileSelectActivity : ThemedActivity() {

    private lateinit var binding: LayoutProfileSelectBinding
    /**
     * Insertion-ordered and free of duplicates, so the result keeps marking order and a repeated
     * id counts once.
     */
    private val picked = LinkedHashSet<Long>()
    private var multiSelect = false
    private var profiles: List<ProxyEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutProfileSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        multiSelect = intent.getBooleanExtra("multi_select", false)
        // Preselected ids enter the set even when they are excluded or not in the list, so they
        // still count and are still returned on confirm unless no row can toggle them off.
        intent.getLongArrayExtra("selected_ids")?.let { picked.addAll(it.toList()) }
        val excluded = intent.getLongArrayExtra("exclude_ids")?.toSet().orEmpty()
        val noBalancers = intent.getBooleanExtra("exclude_balancers", false)
        // A profile is kept unless its id is excluded, or balancers are excluded and it is one.
        profiles = SagerDatabase.proxyDao.getAll().filter {
            it.id !in excluded && !(noBalancers && it.type == ProxyEntity.TYPE_BALANCER)
        }

        // In single mode a tap returns at once, so the confirm button and the counter stay hidden.
        binding.btnConfirm.isVisible = multiSelect
        binding.selectedCountContainer.isVisible = multiSelect
        binding.btnConfirm.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("profile_ids", picked.toLongArray()))
            finish()
        }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = ProfileAdapter()
        binding.fragmentHolder.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Shows the preselected count before any tap.
        updateCount()
    }

    private fun updateCount() {
        binding.selectedCountText.text = getString(R.string.profile_select_count, picked.size)
    }

    private fun onProfileClicked(profile: ProxyEntity) {
        if (!multiSelect) {
            setResult(RESULT_OK, Intent().putExtra("id", profile.id))
            finish()
            return
        }
        // remove() is false when the id was not marked, so the id is added at the end; for
        // example, starting from [5], tapping 3, then 5, then 5 again leaves [3, 5].
        if (!picked.remove(profile.id)) picked.add(profile.id)
        updateCount()
    }

    private inner class ProfileAdapter : RecyclerView.Adapter<ProfileHolder>() {
        override fun getItemCount() = profiles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProfileHolder(
            layoutInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView
        )

        override fun onBindViewHolder(holder: ProfileHolder, position: Int) = holder.bind(profiles[position])
    }

    private inner class ProfileHolder(val view: CheckedTextView) : RecyclerView.ViewHolder(view) {
        fun bind(profile: ProxyEntity) {
            view.text = profile.displayName()
            view.isChecked = profile.id in picked
            view.setOnClickListener {
                onProfileClicked(profile)
                // Runs after the toggle so the checkmark matches the set; in single mode the
                // activity is already finishing.
                view.isChecked = profile.id in picked
            }
        }
    }
}
