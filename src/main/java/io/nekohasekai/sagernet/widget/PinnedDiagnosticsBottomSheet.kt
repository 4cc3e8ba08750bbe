/*
 * The sheet that picks the diagnostics page's pinned services: every service of the page with a
 * check box, the pinned ones checked. Saving stores the pins (DataStore.pinnedDiagnostics, in the
 * page's service order) and hands them to onSaved, which tests them.
 */
package io.nekohasekai.sagernet.widget

import android.app.Activity
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.ItemPinnedDiagnosticSelectBinding
import io.nekohasekai.sagernet.databinding.LayoutPinnedDiagnosticsSheetBinding
import io.nekohasekai.sagernet.utils.ServiceDiagnosticsManager

object PinnedDiagnosticsBottomSheet {

    fun show(activity: Activity, onSaved: (List<String>) -> Unit) {
        val dialog = BottomSheetDialog(activity)
        val binding = LayoutPinnedDiagnosticsSheetBinding.inflate(activity.layoutInflater)
        val services = ServiceDiagnosticsManager.createInitialList()
        val pinned = DataStore.pinnedDiagnostics.toMutableSet()

        fun updateTip() {
            binding.tvPinnedCountTip.text = activity.getString(R.string.diagnostics_pinned_count, pinned.size)
        }

        binding.recyclerPinnedPlatforms.layoutManager = LinearLayoutManager(activity)
        binding.recyclerPinnedPlatforms.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = services.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val item = ItemPinnedDiagnosticSelectBinding.inflate(activity.layoutInflater, parent, false)
                return object : RecyclerView.ViewHolder(item.root) {}.also { it.itemView.tag = item }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val item = holder.itemView.tag as ItemPinnedDiagnosticSelectBinding
                val service = services[position]
                item.tvPlatformName.text = service.name
                item.tvPlatformCategory.text = service.category.label.ifBlank { service.category.name }
                item.ivPlatformIcon.setImageResource(service.iconRes)
                item.cbPlatformSelected.setOnCheckedChangeListener(null)
                item.cbPlatformSelected.isChecked = service.id in pinned
                item.cbPlatformSelected.setOnCheckedChangeListener { _, checked ->
                    if (checked) pinned += service.id else pinned -= service.id
                    updateTip()
                }
                item.root.setOnClickListener { item.cbPlatformSelected.toggle() }
            }
        }
        updateTip()

        binding.btnSavePinned.setOnClickListener {
            val pins = services.map { it.id }.filter { it in pinned }
            DataStore.pinnedDiagnostics = pins
            dialog.dismiss()
            onSaved(pins)
        }
        dialog.setTitle(R.string.diagnostics_pinned_title)
        dialog.setContentView(binding.root)
        dialog.show()
    }
}
