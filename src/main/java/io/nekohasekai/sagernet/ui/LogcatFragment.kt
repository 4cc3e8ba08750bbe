/*
 * The logs page: the lines the core log keeps (neko.log in the app's files, written through
 * Libcore.nekoLogPrintln), oldest first, scrolled to the newest. The toolbar copies them or, after
 * a confirmation, clears the log.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.databinding.LayoutLogcatBinding
import io.nekohasekai.sagernet.ktx.app
import io.nekohasekai.sagernet.ktx.snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.Libcore

class LogcatFragment : ToolbarFragment(R.layout.layout_logcat), Toolbar.OnMenuItemClickListener {

    private lateinit var binding: LayoutLogcatBinding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutLogcatBinding.bind(view)
        toolbar.setTitle(R.string.menu_log)
        toolbar.inflateMenu(R.menu.logcat_menu)
        toolbar.setOnMenuItemClickListener(this)
        reloadSession()
    }

    /** Reads the log file off the main thread; a missing file is an empty log. */
    fun reloadSession() {
        viewLifecycleOwner.lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                logFile().takeIf { it.isFile }?.readText().orEmpty()
            }
            binding.textview.text = text.ifEmpty { getString(R.string.log_empty) }
            binding.scroolview.post { binding.scroolview.fullScroll(View.FOCUS_DOWN) }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_log_copy -> {
                val text = logFile().takeIf { it.isFile }?.readText().orEmpty()
                if (text.isNotEmpty() && SagerNet.trySetPrimaryClip(text)) {
                    snackbar(getString(R.string.copy_success)).show()
                }
            }
            R.id.action_log_clear -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.log_clear_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    Libcore.nekoLogClear()
                    reloadSession()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            else -> return false
        }
        return true
    }

    private fun logFile() = File(app.filesDir, "neko.log")
}
