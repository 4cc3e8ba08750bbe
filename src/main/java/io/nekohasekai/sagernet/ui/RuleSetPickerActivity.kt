/*
 * Picks the rule sets of a rule. The first tab lists the catalog (RuleSetCatalog, searched by the
 * text field; a URL typed there is offered as an entry of its own), the second the .srs files in
 * the local rule-set folders, the third the entries picked so far. Each row shows where the rule
 * set comes from and whether it has been downloaded. Done returns the picked entries, one a line,
 * as EXTRA_RULE_SETS; the menu also downloads a new catalog.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutRuleSetItemBinding
import io.nekohasekai.sagernet.databinding.LayoutRuleSetPickerBinding
import io.nekohasekai.sagernet.route.RuleSetCatalog
import io.nekohasekai.sagernet.route.RuleSets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.utils.listByLineOrComma
import java.io.File

/**
 * Lets the user choose a rule's rule sets from three tabs (catalog search results, local .srs
 * files, and the current picks) and returns them through EXTRA_RULE_SETS. The picks arrive in the
 * starting intent and are parsed into picked; each checkbox edits that set directly, and Done
 * joins it back with newlines. refresh rebuilds the rows whenever the tab or search text changes,
 * or a catalog load finishes. Catalog loads run on the IO dispatcher inside lifecycleScope, and
 * the loading indicator stays visible until they return. A refresh from the menu downloads a new
 * catalog, shows any error, and then always reloads, so the list reflects whatever
 * RuleSetCatalog.current() gives afterwards.
 */
class RuleSetPickerActivity : ThemedActivity() {

    companion object {
        const val EXTRA_RULE_SETS = "rule_sets"
        private const val SEARCH_LIMIT = 200

        fun intent(context: Context, current: String): Intent =
            Intent(context, RuleSetPickerActivity::class.java).putExtra(EXTRA_RULE_SETS, current)
    }

    lateinit var binding: LayoutRuleSetPickerBinding
    /**
     * A LinkedHashSet keeps the picks in the order they were added and drops repeats, so the
     * joined result lists each entry once, in that order.
     */
    val picked = LinkedHashSet<String>()
    private val adapter = EntryAdapter()
    /**
     * Null until the first loadCatalog finishes; until then the catalog tab searches nothing and
     * shows the empty view.
     */
    private var catalog: RuleSetCatalog? = null

    override val snackbarContainer get() = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutRuleSetPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra is read as empty text, so the picker starts with no picks.
        picked.addAll(listByLineOrComma(intent.getStringExtra(EXTRA_RULE_SETS) ?: ""))

        binding.toolbar.setTitle(R.string.route_rule_set)
        binding.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.rule_set_picker_menu)
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_done -> {
                    // Entries are joined with "\n", which is the same form intent() sends in, so
                    // the caller can pass the result straight back into a later call.
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_RULE_SETS, picked.joinToString("\n")))
                    finish()
                }
                R.id.action_refresh_catalog -> refreshCatalog()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // The order of these titles fixes the tab positions that refresh switches on: 0 is the
        // catalog, 1 is local files, 2 is the picks.
        for (title in listOf(R.string.rule_set_tab_catalog, R.string.rule_set_tab_local, R.string.rule_set_tab_selected)) {
            binding.ruleSetTabs.addTab(binding.ruleSetTabs.newTab().setText(title))
        }
        binding.ruleSetTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = refresh()
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // Each edit rebuilds the visible tab synchronously; only the catalog tab searches, through
        // catalog.search capped at SEARCH_LIMIT rows.
        binding.search.doAfterTextChanged { refresh() }
        loadCatalog()
    }

    private fun loadCatalog() {
        binding.loading.isVisible = true
        lifecycleScope.launch {
            catalog = withContext(Dispatchers.IO) { RuleSetCatalog.current() }
            binding.loading.isVisible = false
            refresh()
        }
    }

    private fun refreshCatalog() {
        binding.loading.isVisible = true
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { RuleSetCatalog.refreshCatalog() }
            binding.loading.isVisible = false
            if (error != null) snackbar(getString(R.string.rule_set_update_failed, error)).show()
            // Reloads even when the download failed, so the list always shows the catalog that is
            // current after the attempt.
            loadCatalog()
        }
    }

    /** The rows of the selected tab as (entry, where it comes from). */
    fun refresh() {
        // Surrounding spaces are trimmed, so a pasted URL with trailing whitespace is still
        // recognised by RuleSets.isUrl.
        val query = binding.search.text?.toString()?.trim() ?: ""
        val rows = when (binding.ruleSetTabs.selectedTabPosition) {
            1 -> RuleSetCatalog.localRuleSetDirs(this)
                .flatMap { dir -> dir.listFiles { file -> file.isFile && file.name.endsWith(".srs") }?.toList() ?: emptyList() }
                .filter { it.name.contains(query, ignoreCase = true) }
                .map { "local:${it.name}" to it.absolutePath }
            // The picks tab ignores the search text and shows every pick, with its source resolved
            // through sourceOf.
            2 -> picked.map { it to sourceOf(it) }
            else -> {
                val found = catalog?.search(query, SEARCH_LIMIT) ?: emptyList()
                // A URL typed in the field is put first as its own entry, unless the search
                // already returned an entry with exactly that text. For example, typing a URL that
                // is not in the catalog yields (url, url) followed by the matches.
                if (RuleSets.isUrl(query) && found.none { it.first == query }) listOf(query to query) + found else found
            }
        }
        binding.catalogEmpty.isVisible = rows.isEmpty()
        adapter.submit(rows)
    }

    /**
     * An entry that resolveEntry throws on is shown with the entry itself as its source, so one
     * bad pick cannot stop the picks tab from loading.
     */
    private fun sourceOf(entry: String): String =
        runCatching { RuleSetCatalog.resolveEntry(entry).first }.getOrDefault(entry)

    inner class EntryAdapter : RecyclerView.Adapter<EntryHolder>() {
        private val rows = ArrayList<Pair<String, String>>()

        fun submit(list: List<Pair<String, String>>) {
            rows.clear()
            rows.addAll(list)
            // The whole list is replaced on every keystroke, so every visible row is bound again.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            EntryHolder(LayoutRuleSetItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: EntryHolder, position: Int) = holder.bind(rows[position])

        override fun getItemCount() = rows.size
    }

    inner class EntryHolder(val binding: LayoutRuleSetItemBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: Pair<String, String>) {
            val (entry, source) = row
            binding.name.text = entry
            // Entries starting with "local:" are never labelled as downloaded; any other entry is,
            // once RuleSets.localFile finds a file for it.
            val downloaded = !entry.startsWith("local:") && RuleSets.localFile(this@RuleSetPickerActivity, entry) != null
            binding.source.text = if (downloaded) getString(R.string.rule_set_downloaded, source) else source
            // The old listener is removed before isChecked is set. Otherwise a recycled row would
            // fire its previous entry's listener and add or remove the wrong entry in picked.
            binding.check.setOnCheckedChangeListener(null)
            binding.check.isChecked = entry in picked
            binding.check.setOnCheckedChangeListener { _, checked ->
                if (checked) picked.add(entry) else picked.remove(entry)
            }
            // Tapping anywhere on the row toggles the checkbox, which fires the listener above, so
            // a row tap and a checkbox tap both update picked.
            binding.root.setOnClickListener { binding.check.toggle() }
        }
    }
}
