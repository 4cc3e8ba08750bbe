/*
 * The debug page: one button crashes the app on purpose, to try what a crash leaves behind; the
 * other, after a confirmation, removes every stored setting so each reads its default again.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutDebugBinding
import io.nekohasekai.sagernet.ktx.snackbar

class DebugFragment : ToolbarFragment(R.layout.layout_debug) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = LayoutDebugBinding.bind(view)
        toolbar.setTitle(R.string.menu_debug)
        binding.debugCrash.setOnClickListener { error("Debug crash") }
        binding.resetSettings.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.reset_settings_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val store = DataStore.configurationStore
                    store.all().forEach { store.remove(it.key) }
                    snackbar(getString(R.string.reset_settings_done)).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
