/*
 * Shows a searchable, category-filtered list of documentation cards whose details expand in place.
 * A chip row and a text box set the selected category and a trimmed query; each change runs
 * applyFilters, which asks DocsCatalog.filter for headers and entries, refills displayItems and
 * redraws the adapter. expandedIds is shared by the adapter's card holders and the expand-all
 * button, and updateResultControls refreshes the summary, empty state and button label after any
 * change. onViewCreated must build the binding and adapter before the chips and search listeners
 * fire.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.ItemDocCardBinding
import io.nekohasekai.sagernet.databinding.ItemDocHeaderBinding
import io.nekohasekai.sagernet.databinding.LayoutDocsBinding
import io.nekohasekai.sagernet.widget.ListListener

class DocsFragment : ToolbarFragment(R.layout.layout_docs) {

    private var _binding: LayoutDocsBinding? = null
    /**
     * Non-null view binding that throws if read before onViewCreated or after onDestroyView.
     */
    private val binding get() = _binding!!

    private val displayItems = mutableListOf<DocListItem>()
    private var adapter: DocsAdapter? = null
    /**
     * Keyed by entry id and never cleared by filtering, so a card hidden by a filter is still
     * expanded when it shows again.
     */
    private val expandedIds = HashSet<String>()

    private var selectedCategoryId: String = "all"
    private var currentQuery: String = ""
    private var allChipId: Int = View.NO_ID

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = LayoutDocsBinding.bind(view)
        ViewCompat.setOnApplyWindowInsetsListener(view, ListListener)

        toolbar.setTitle(R.string.menu_documentation)

        adapter = DocsAdapter()
        binding.docsRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.docsRecycler.adapter = adapter

        setupCategoryChips()
        setupSearchAndActions()
        // The first fill leaves the scroll position alone; later filter changes pass true.
        applyFilters(scrollTop = false)
    }

    private fun setupCategoryChips() {
        val chipGroup = binding.categoryChipGroup
        chipGroup.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        allChipId = addChip(inflater, chipGroup, "all", "全部", true).id
        DocsCatalog.categories.forEach { category ->
            addChip(inflater, chipGroup, category.id, category.chipLabel, false)
        }

        chipGroup.setOnCheckedStateChangeListener { group, checkedIds ->
            val id = checkedIds.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
            // A chip whose tag is not a String acts as the all-categories chip.
            val categoryId = chip.tag as? String ?: "all"
            // Re-checking the current category does nothing, so calling check from resetFilters
            // does not filter a second time.
            if (categoryId == selectedCategoryId) return@setOnCheckedStateChangeListener
            selectedCategoryId = categoryId
            applyFilters(scrollTop = true)
        }
    }

    private fun addChip(
        inflater: LayoutInflater,
        parent: ChipGroup,
        id: String,
        label: String,
        checked: Boolean
    ): Chip {
        val chip = inflater.inflate(R.layout.item_doc_category_chip, parent, false) as Chip
        // A generated view id lets ChipGroup track the checked chip and lets the listener find it,
        // while the tag keeps the category id.
        chip.id = View.generateViewId()
        chip.tag = id
        chip.text = label
        chip.isChecked = checked
        parent.addView(chip)
        return chip
    }

    private fun setupSearchAndActions() {
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimming means "a " after "a" equals currentQuery, so only the clear button
                // updates and no refilter runs.
                val text = s?.toString()?.trim().orEmpty()
                val showClear = text.isNotEmpty()
                binding.btnClearSearch.isVisible = showClear
                if (text != currentQuery) {
                    currentQuery = text
                    applyFilters(scrollTop = true)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        binding.btnClearSearch.setOnClickListener {
            // Clearing the text fires onTextChanged, which resets currentQuery and refilters.
            binding.searchInput.text?.clear()
            binding.searchInput.clearFocus()
        }

        binding.btnResetFilter.setOnClickListener { resetFilters() }
        binding.btnToggleExpandAll.setOnClickListener { toggleExpandAllVisible() }
    }

    private fun resetFilters() {
        selectedCategoryId = "all"
        if (allChipId != View.NO_ID) {
            // selectedCategoryId is already "all" here, so the chip listener returns early.
            binding.categoryChipGroup.check(allChipId)
        }
        if (binding.searchInput.text?.isNotEmpty() == true) {
            // Reset the query first so the text watcher does not filter a second time
            currentQuery = ""
            binding.searchInput.text?.clear()
        } else {
            currentQuery = ""
        }
        binding.btnClearSearch.isVisible = false
        binding.searchInput.clearFocus()
        // This is the only filter pass for a reset, since both listeners above see unchanged
        // state.
        applyFilters(scrollTop = true)
    }

    private fun toggleExpandAllVisible() {
        val visibleIds = visibleEntryIds()
        if (visibleIds.isEmpty()) return
        // Expands when any visible card is collapsed: with 3 visible and 2 expanded all 3 open,
        // and only when all 3 are open do they close.
        val expandAll = visibleIds.any { it !in expandedIds }
        if (expandAll) {
            expandedIds.addAll(visibleIds)
        } else {
            // Only visible ids are removed, so hidden entries keep their state.
            expandedIds.removeAll(visibleIds.toSet())
        }
        adapter?.notifyDataSetChanged()
        updateResultControls()
    }

    private fun applyFilters(scrollTop: Boolean) {
        val filtered = DocsCatalog.filter(selectedCategoryId, currentQuery)
        displayItems.clear()
        displayItems.addAll(filtered)
        adapter?.notifyDataSetChanged()
        // Scrolling runs only when the filtered list has at least one row.
        if (scrollTop && filtered.isNotEmpty()) {
            binding.docsRecycler.scrollToPosition(0)
        }
        updateResultControls()
    }

    private fun visibleEntryIds(): List<String> =
        displayItems.mapNotNull { item -> (item as? DocListItem.Entry)?.entry?.id }

    private fun updateResultControls() {
        val visible = visibleEntryIds()
        val count = visible.size
        // The summary names matches only when a category or query narrows the list.
        val hasFilter = selectedCategoryId != "all" || currentQuery.isNotEmpty()
        binding.docsRecycler.isVisible = count > 0
        binding.emptyState.isVisible = count == 0
        binding.docsResultSummary.text = when {
            count == 0 -> "无匹配结果"
            hasFilter -> "找到 $count 条相关内容"
            else -> "共 $count 篇文档 · 点击卡片展开详情"
        }
        binding.btnToggleExpandAll.isVisible = count > 0
        if (count > 0) {
            // The button label says collapse only when every visible card is already expanded.
            val allExpanded = visible.all { it in expandedIds }
            binding.btnToggleExpandAll.text = if (allExpanded) "全部收起" else "全部展开"
        }
    }

    inner class DocsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = displayItems.size

        /**
         * View type 0 is a header and 1 is an entry, and onCreateViewHolder and onBindViewHolder
         * rely on this pairing for their casts.
         */
        override fun getItemViewType(position: Int): Int = when (displayItems[position]) {
            is DocListItem.Header -> 0
            is DocListItem.Entry -> 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                HeaderHolder(ItemDocHeaderBinding.inflate(layoutInflater, parent, false))
            } else {
                CardHolder(ItemDocCardBinding.inflate(layoutInflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast is safe only because the row at this position gave the view type used to
            // create the holder.
            when (val item = displayItems[position]) {
                is DocListItem.Header -> (holder as HeaderHolder).bind(item.category)
                is DocListItem.Entry -> (holder as CardHolder).bind(item.entry)
            }
        }
    }

    inner class HeaderHolder(
        private val binding: ItemDocHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(category: DocCategory) {
            binding.headerTitle.text = category.headerTitle
            binding.headerDesc.text = category.headerDesc
        }
    }

    inner class CardHolder(
        private val binding: ItemDocCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(entry: DocEntry) {
            // Expansion is read from expandedIds on every bind, so recycled holders never carry
            // another card's state.
            val expanded = entry.id in expandedIds
            binding.docItemTitle.text = entry.title
            binding.docRecommendBadge.text = entry.badge
            binding.docSummary.text = entry.summary
            // A collapsed card shows two summary lines ending in an ellipsis, and an expanded one
            // shows the whole summary.
            binding.docSummary.maxLines = if (expanded) Int.MAX_VALUE else 2
            binding.docSummary.ellipsize = if (expanded) null else TextUtils.TruncateAt.END
            // The icon turns 180 degrees when the card is open.
            binding.docExpandIcon.rotation = if (expanded) 180f else 0f
            binding.docDetailContainer.isVisible = expanded
            binding.docDesc.text = entry.desc
            binding.docNotes.text = entry.notes
            binding.docRecommendation.text = entry.recommendation

            binding.root.setOnClickListener {
                // The holder reads its position when clicked, because it can change after binding;
                // NO_POSITION means the row is being removed or laid out, so the click is ignored.
                val pos = bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                if (entry.id in expandedIds) {
                    expandedIds.remove(entry.id)
                } else {
                    expandedIds.add(entry.id)
                }
                // Rebinding just this card redraws it from expandedIds, and updateResultControls
                // then refreshes the expand-all label.
                adapter?.notifyItemChanged(pos)
                updateResultControls()
            }
        }
    }
}
