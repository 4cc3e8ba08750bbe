/*
 * Shows an ordered, editable list of proxy entities inside a preference row, using a RecyclerView
 * with priority numbers. The data lives in the shared currentItems list, which the adapter, the
 * drag callback and the notify methods all index by position. Dragging a row's handle reorders
 * currentItems through moveItem and reports each step to the move listener, then signals a commit
 * when the drag ends. The remove and replace actions only report a position through the callbacks
 * set by bindCallbacks. The caller then applies the change with notifyItemRemovedAt or
 * notifyItemReplacedAt. submitList replaces the data as a whole.
 */
package io.nekohasekai.sagernet.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.FixedLinearLayoutManager
import io.nekohasekai.sagernet.ktx.getColour
import moe.landaro.nb4a.Protocols
import java.util.Collections

class BalancerNodeListPreference(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Every adapter position is an index into this list, so any change to it must be followed by
     * the matching adapter notification.
     */
    var currentItems: MutableList<ProxyEntity> = ArrayList()
    /**
     * Maps a group id to its name. It is used only for the optional group label on each row.
     */
    private var groupNames: Map<Long, String> = emptyMap()
    var onMoveListener: ((Int, Int) -> Unit)? = null
    var onOrderCommittedListener: (() -> Unit)? = null
    private var onRemoveListener: ((Int) -> Unit)? = null
    private var onReplaceListener: ((Int, ProxyEntity) -> Unit)? = null
    /**
     * Kept so that rebinding the same RecyclerView only refreshes it. The stored helper lets the
     * drag handle start a drag.
     */
    private var boundRecyclerView: RecyclerView? = null
    private var boundAdapter: NodeAdapter? = null
    private var attachedHelper: ItemTouchHelper? = null

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    init {
        layoutResource = R.layout.layout_balancer_node_list_pref
        isSelectable = false
    }

    fun bindCallbacks(onMove: ((Int, Int) -> Unit)?, onOrderCommitted: (() -> Unit)?, onRemove: ((Int) -> Unit)?, onReplace: ((Int, ProxyEntity) -> Unit)?) {
        onMoveListener = onMove
        onOrderCommittedListener = onOrderCommitted
        onRemoveListener = onRemove
        onReplaceListener = onReplace
    }

    /**
     * Mutates currentItems itself. Later rows get only the index payload so their numbers shift
     * down. For example, removing position 1 of 4 leaves 3 items, and rows 1 to 2 are renumbered
     * from 3 and 4 to 2 and 3.
     */
    fun notifyItemRemovedAt(position: Int) {
        if (position !in currentItems.indices) return
        currentItems.removeAt(position)
        val adapter = boundAdapter ?: return
        adapter.notifyItemRemoved(position)
        if (position < currentItems.size) adapter.notifyItemRangeChanged(position, currentItems.size - position, PAYLOAD_PRIORITY_INDEX)
    }

    /**
     * Replaces the entry in place and fully rebinds that one row. An out-of-range position is
     * ignored.
     */
    fun notifyItemReplacedAt(position: Int, entity: ProxyEntity) {
        if (position !in currentItems.indices) return
        currentItems[position] = entity
        boundAdapter?.notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.isDividerAllowedAbove = false
        holder.isDividerAllowedBelow = false
        val rv = holder.findViewById(R.id.node_recycler_view) as? RecyclerView ?: return
        // When the same view is bound again, this refreshes its data and returns early. That
        // avoids building a second adapter and attaching another ItemTouchHelper.
        if (boundRecyclerView === rv) {
            boundAdapter?.notifyDataSetChanged()
            return
        }
        boundRecyclerView = rv
        rv.layoutManager = FixedLinearLayoutManager(rv)
        rv.itemAnimator = DefaultItemAnimator()

        val adapter = NodeAdapter()
        boundAdapter = adapter
        rv.adapter = adapter

        // Only up and down drags are allowed. The swipe directions are 0, so onSwiped is never
        // needed.
        val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            // Long-press dragging is off, so a drag begins only from the handle's touch listener
            // in NodeHolder.
            override fun isLongPressDragEnabled() = false

            // The list is reordered before notifyItemMoved so the data already matches what the
            // adapter shows. The listener receives the same from and to for each step of the drag.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = source.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
                moveItem(currentItems, from, to)
                onMoveListener?.invoke(from, to)
                adapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // Runs when a drag ends. It lets the parent intercept touches again, undoing what the
            // handle set on ACTION_DOWN.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                recyclerView.parent?.requestDisallowInterceptTouchEvent(false)
                // Renumber all items on the next frame.
                recyclerView.post {
                    adapter.notifyItemRangeChanged(0, currentItems.size, PAYLOAD_PRIORITY_INDEX)
                }
                // Fires once per finished drag, whereas onMoveListener fires for every step.
                onOrderCommittedListener?.invoke()
            }
        })
        helper.attachToRecyclerView(rv)
        attachedHelper = helper
    }

    /**
     * Copies both inputs, so later changes to the caller's collections do not alter what is shown.
     */
    fun submitList(items: List<ProxyEntity>, groups: Map<Long, String>) {
        currentItems = ArrayList(items)
        groupNames = HashMap(groups)
        boundAdapter?.notifyDataSetChanged()
    }

    /**
     * Reads currentItems on every call instead of keeping its own copy, so it always follows the
     * outer list.
     */
    inner class NodeAdapter : RecyclerView.Adapter<NodeHolder>() {
        override fun getItemCount() = currentItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.layout_balancer_node_item, parent, false)
            return NodeHolder(view)
        }

        override fun onBindViewHolder(holder: NodeHolder, position: Int) {
            val entity = currentItems[position]
            holder.bind(entity, position)
        }

        /**
         * A priority-index payload only rewrites the number text. Any other payload falls back to
         * a full bind.
         */
        override fun onBindViewHolder(holder: NodeHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(PAYLOAD_PRIORITY_INDEX)) {
                holder.bindIndex(position)
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    inner class NodeHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val priorityIndex: TextView = view.requireViewById(R.id.priority_index)
        private val nodeName: TextView = view.requireViewById(R.id.node_name)
        private val nodeProtocol: TextView = view.requireViewById(R.id.node_protocol)
        private val nodeGroupMeta: TextView = view.requireViewById(R.id.node_group_meta)
        private val nodeStatus: TextView = view.requireViewById(R.id.node_status)
        private val removeButton: ImageButton = view.requireViewById(R.id.remove_button)
        private val dragHandle: ImageView = view.requireViewById(R.id.drag_handle)

        init {
            // On ACTION_DOWN, this stops a scrolling parent from taking the gesture and hands the
            // holder to the helper. Returning true consumes the touch.
            dragHandle.setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    boundRecyclerView?.parent?.requestDisallowInterceptTouchEvent(true)
                    attachedHelper?.startDrag(this)
                    true
                } else false
            }
            removeButton.setOnClickListener {
                // Only reports the position. The row stays until the caller calls
                // notifyItemRemovedAt.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) onRemoveListener?.invoke(position)
            }
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                // A stale position, for example during a removal animation, is ignored rather than
                // indexing past the list.
                if (position == RecyclerView.NO_POSITION || position !in currentItems.indices) return@setOnClickListener
                onReplaceListener?.invoke(position, currentItems[position])
            }
        }

        fun bindIndex(position: Int) {
            // Shows the position one-based, so the first row reads 1.
            priorityIndex.text = (position + 1).toString()
        }

        fun bind(entity: ProxyEntity, position: Int) {
            val ctx = itemView.context
            bindIndex(position)
            nodeName.text = entity.displayName()
            nodeProtocol.text = entity.displayType()
            nodeProtocol.setTextColor(Protocols.getProtocolColor(ctx, entity.type))

            // A missing or blank group name hides the label entirely.
            val groupName = groupNames[entity.groupId]?.takeIf { it.isNotBlank() }
            nodeGroupMeta.visibility = if (groupName != null) View.VISIBLE else View.GONE
            nodeGroupMeta.text = if (groupName != null) " · $groupName" else ""

            // Status 1 with a positive ping shows the latency in one of three colours: below 300
            // ms is green, below 800 ms uses the fixed hex colour, and 800 or more is red. For
            // example, 450 ms gets the hex colour. A ping of 0 or less hides the status.
            when (entity.status) {
                1 -> {
                    val ping = entity.ping
                    if (ping > 0) {
                        nodeStatus.visibility = View.VISIBLE
                        nodeStatus.text = "${ping} ms"
                        val color = when {
                            ping < 300 -> ctx.getColour(R.color.material_green_500)
                            ping < 800 -> Color.parseColor("#FFA000")
                            else -> ctx.getColour(R.color.material_red_500)
                        }
                        nodeStatus.setTextColor(color)
                    } else {
                        nodeStatus.visibility = View.GONE
                    }
                }
                // Statuses 2 and 3 both show the unavailable text in red. Any other status hides
                // it.
                2, 3 -> {
                    nodeStatus.visibility = View.VISIBLE
                    nodeStatus.setText(R.string.unavailable)
                    nodeStatus.setTextColor(ctx.getColour(R.color.material_red_500))
                }
                else -> nodeStatus.visibility = View.GONE
            }
        }
    }

    companion object {
        private const val PAYLOAD_PRIORITY_INDEX = "priority_index"

        /**
         * Moves one element by a chain of adjacent swaps, which has the same effect as remove
         * followed by insert. For [A,B,C,D], moving 0 to 2 swaps (0,1) then (1,2), giving
         * [B,C,A,D]. Moving 3 to 1 swaps (3,2) then (2,1), giving [A,D,B,C]. Equal or out-of-range
         * positions leave the list unchanged.
         */
        fun <T> moveItem(list: MutableList<T>, fromPosition: Int, toPosition: Int) {
            if (fromPosition == toPosition) return
            if (fromPosition !in list.indices || toPosition !in list.indices) return

            if (fromPosition < toPosition) {
                for (step in fromPosition until toPosition) {
                    Collections.swap(list, step, step + 1)
                }
            } else {
                val floor = toPosition + 1
                for (step in fromPosition downTo floor) {
                    Collections.swap(list, step, step - 1)
                }
            }
        }
    }
}
