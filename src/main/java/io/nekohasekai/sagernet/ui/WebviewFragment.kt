/*
 * The dashboard page: the controller's web dashboard in a WebView. It opens the default entry of
 * the dashboard list; the toolbar's list dialog shows the local Clash API's endpoint and secret and
 * one card per dashboard, to open (select), test, edit or delete it, and adds entries. A test asks
 * the dashboard's URL once and the Clash API's version endpoint. Page load errors go to the log
 * through WebViewUtil.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.DialogDashboardEditBinding
import io.nekohasekai.sagernet.databinding.ItemDashboardBinding
import io.nekohasekai.sagernet.databinding.LayoutDialogDashboardUrlBinding
import io.nekohasekai.sagernet.databinding.LayoutWebviewBinding
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.snackbar
import io.nekohasekai.sagernet.ui.dashboard.DashboardItem
import io.nekohasekai.sagernet.ui.dashboard.DashboardTestResult
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.utils.WebViewUtil

class WebviewFragment : ToolbarFragment(R.layout.layout_webview), Toolbar.OnMenuItemClickListener {

    private lateinit var binding: LayoutWebviewBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutWebviewBinding.bind(view)
        toolbar.setTitle(R.string.menu_dashboard)
        toolbar.inflateMenu(R.menu.dashboard_menu)
        toolbar.setOnMenuItemClickListener(this)
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        binding.webview.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                WebViewUtil.INSTANCE.onReceivedError(view, request, error)
            }
        }
        // load makes the preset the default whenever no stored entry is marked, so first always
        // finds an entry; if stored data marks several, the earliest in load's order opens.
        binding.webview.loadUrl(DashboardItem.load().first { it.isDefault }.url)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Other items return false so they are left to other handlers.
        if (item.itemId != R.id.action_dashboards) return false
        showDashboards()
        return true
    }

    /** The list dialog; selecting a card opens its dashboard and closes the dialog. */
    private fun showDashboards() {
        val list = LayoutDialogDashboardUrlBinding.inflate(layoutInflater)
        val secret = DataStore.clashApiSecret
        list.textApiEndpoint.text = getString(R.string.dashboard_api_endpoint, CLASH_API)
        // One dot per character, so the secret's length shows but not its value.
        list.textApiSecretMasked.text = if (secret.isEmpty()) getString(R.string.dashboard_no_secret) else "•".repeat(secret.length)
        list.btnCopySecret.isEnabled = secret.isNotEmpty()
        // The copy button copies the plain secret, not the dots.
        list.btnCopySecret.setOnClickListener { onValueClick(it.context, secret, it) }
        // The select buttons are built inside fill before the dialog exists, but they only read
        // dialog when tapped, after the assignment further down.
        lateinit var dialog: AlertDialog
        // Each pass clears the cards and reloads from storage, so the list matches what is stored
        // after an add, edit or delete; each card's listeners hold that pass's items.
        fun fill() {
            list.llDashboardItems.removeAllViews()
            val items = DashboardItem.load()
            for (entry in items) {
                val card = ItemDashboardBinding.inflate(layoutInflater, list.llDashboardItems, true)
                card.textDashboardName.text = entry.name
                card.textDashboardUrl.text = entry.url
                card.badgeDashboardDefault.isVisible = entry.isDefault
                card.badgeDashboardPreset.isVisible = entry.isPreset
                // Only preset cards hide edit and delete, so the preset cannot be changed or
                // removed from here.
                card.btnEditDashboard.isVisible = !entry.isPreset
                card.btnDeleteDashboard.isVisible = !entry.isPreset
                card.textDashboardDiag.isVisible = false
                card.btnTestConnection.setOnClickListener {
                    showTest(entry.url, card.btnTestConnection, null, card.textDashboardDiag)
                }
                card.btnSelectDashboard.setOnClickListener {
                    binding.webview.loadUrl(entry.url)
                    dialog.dismiss()
                }
                card.btnEditDashboard.setOnClickListener { editDashboard(entry) { fill() } }
                card.btnDeleteDashboard.setOnClickListener {
                    // Removes the first item equal to entry, with all fields compared; save drops
                    // the preset. If the removed entry was the default, the next load makes the
                    // preset the default again.
                    DashboardItem.save(items - entry)
                    fill()
                }
            }
        }
        fill()
        list.btnAddDashboard.setOnClickListener { editDashboard(null) { fill() } }
        dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.menu_dashboard)
            .setView(list.root)
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * Adds an entry ([entry] null) or replaces [entry]. The URL must be http or https; marking an
     * entry default unmarks the others.
     */
    private fun editDashboard(entry: DashboardItem?, onSaved: () -> Unit) {
        val edit = DialogDashboardEditBinding.inflate(layoutInflater)
        edit.progressEditTest.isVisible = false
        edit.textEditTestResult.isVisible = false
        // The test uses the URL as currently typed, which need not be saved yet.
        edit.btnEditDialogTest.setOnClickListener {
            showTest(
                edit.editDashboardUrl.text.toString().trim(), edit.btnEditDialogTest,
                edit.progressEditTest, edit.textEditTestResult
            )
        }
        if (entry != null) {
            edit.editDashboardName.setText(entry.name)
            edit.editDashboardUrl.setText(entry.url)
            edit.checkboxSetDefault.isChecked = entry.isDefault
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (entry == null) R.string.btn_add_dashboard else R.string.btn_edit_dashboard)
            .setView(edit.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val url = edit.editDashboardUrl.text.toString().trim()
                val scheme = runCatching { URI(url).scheme }.getOrNull()
                if (scheme != "http" && scheme != "https") {
                    // The dialog still closes after this click, so the typed values are not kept.
                    snackbar(getString(R.string.dashboard_url_invalid)).show()
                    return@setPositiveButton
                }
                val isDefault = edit.checkboxSetDefault.isChecked
                val saved = DashboardItem(edit.editDashboardName.text.toString().trim().ifEmpty { url }, url, isDefault)
                // When the new or edited entry is the default, every other entry loses its mark;
                // otherwise the existing marks are kept.
                val others = DashboardItem.load().map { if (isDefault) it.copy(isDefault = false) else it }
                DashboardItem.save(
                    if (entry == null) others + saved
                    else others.map { if (it.name == entry.name && it.url == entry.url) saved else it }
                )
                // Runs after the save, so the fill it triggers reads the new list.
                onSaved()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Runs testDashboard off the main thread and shows its summary and detail in [result]. */
    private fun showTest(url: String, button: View, progress: View?, result: TextView) {
        // The button stays disabled until the result is in, so one card cannot run two tests at
        // once.
        button.isEnabled = false
        progress?.isVisible = true
        // The view lifecycle scope is cancelled when the view is destroyed, so a late result does
        // not reach views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            val test = withContext(Dispatchers.IO) { testDashboard(url) }
            button.isEnabled = true
            progress?.isVisible = false
            result.isVisible = true
            result.text = test.summary + "\n" + test.detail
        }
    }

    /** Times one request to [url] and asks the Clash API (with its secret) for its version. */
    private fun testDashboard(url: String): DashboardTestResult {
        // The timing covers the whole request, including a failure; a connect timeout shows about
        // 5000 ms.
        val start = System.nanoTime()
        val status = runCatching { httpStatus(url, null) }
        val latencyMs = (System.nanoTime() - start) / 1_000_000
        // Any exception counts as not ready, and only status 200 counts as ready; a 401 from a
        // wrong secret reads as down.
        val clashApiReady = runCatching { httpStatus(CLASH_API + "/version", DataStore.clashApiSecret) == 200 }
            .getOrDefault(false)
        // code is null only when the request threw, and then the summary shows that exception's
        // message instead of a status.
        val code = status.getOrNull()
        return DashboardTestResult(
            success = code != null && code in 200..399,
            httpStatus = code,
            latencyMs = latencyMs,
            clashApiReady = clashApiReady,
            isHttps = url.startsWith("https://", true),
            summary = if (code != null) getString(R.string.dashboard_test_status, code, latencyMs)
            else getString(R.string.dashboard_test_failed, status.exceptionOrNull()?.readableMessage),
            detail = getString(if (clashApiReady) R.string.dashboard_api_ready else R.string.dashboard_api_down),
        )
    }

    /**
     * Only the status line is read; the body is never fetched.
     */
    private fun httpStatus(url: String, secret: String?): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // The Bearer header is sent only for a non-empty secret, so the dashboard URL itself is
        // always asked without one.
        if (!secret.isNullOrEmpty()) connection.setRequestProperty("Authorization", "Bearer $secret")
        try {
            // responseCode throws when the connection fails; finally disconnects in both cases.
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * The same host and port as the preset entry's URL in DashboardItem.
         */
        private const val CLASH_API = "http://127.0.0.1:9090"

        /** Copies [value] (the Clash API secret) to the clipboard. */
        @JvmStatic
        fun onValueClick(context: Context, value: String, view: View) {
            // The toast shows only when the clipboard call reports success; otherwise nothing is
            // shown.
            if (SagerNet.trySetPrimaryClip(value)) {
                Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
