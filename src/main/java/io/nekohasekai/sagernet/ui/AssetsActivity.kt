/*
 * The geo assets the engine reads: geoip.db and geosite.db in the external files dir (else
 * filesDir), and other geoip*.db or geosite*.db files kept there as alternatives. A row shows the
 * file's size and date and a badge on the file in use. Set active copies an alternative over the
 * file of its kind (AssetHolder.setActive); update downloads the file in use from the URL the
 * core settings give (rulesGeoipUrl, rulesGeositeUrl) into a temporary file and moves it into
 * place (downloadUpdate). Pulling the list down reads the folder again.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutAssetItemBinding
import io.nekohasekai.sagernet.databinding.LayoutAssetsBinding
import io.nekohasekai.sagernet.ktx.readableMessage
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import io.nekohasekai.sagernet.ktx.tryProxyOutbound
import libcore.Libcore
import java.io.File

/**
 * Builds a file list from assetDir and shows it through AssetAdapter and AssetHolder. reloadAssets
 * always puts the two in-use names first, then the alternatives activeFileOf can place.
 * AssetHolder.bind decides from activeFileOf which buttons a row shows. Its click handlers run
 * setActive or downloadUpdate on the default dispatcher, and each of these posts back to the UI
 * thread to call reloadAssets and show a snackbar. The file list itself is rebuilt from disk each
 * time, with no other state kept between reloads.
 */
class AssetsActivity : ThemedActivity() {

    companion object {
        /**
         * These two names are always listed first, even when the files do not exist, so a missing
         * asset still gets a row.
         */
        val ASSETS = listOf("geoip.db", "geosite.db")

        /**
         * Falls back to internal filesDir when external storage is not available.
         */
        fun assetDir(): File = SagerNet.application.getExternalFilesDir(null) ?: SagerNet.application.filesDir

        /** The file in use for an asset file name ("geoip-cn.db" gives geoip.db), null for others. */
        fun activeFileOf(file: File): File? =
            ASSETS.firstOrNull { file.name.startsWith(it.substringBefore('.')) }?.let { File(file.parentFile, it) }

        /**
         * Any other name gets an empty URL, which leaves the update button disabled.
         */
        fun updateUrlOf(name: String): String = when (name) {
            "geoip.db" -> DataStore.rulesGeoipUrl
            "geosite.db" -> DataStore.rulesGeositeUrl
            else -> ""
        }
    }

    lateinit var binding: LayoutAssetsBinding
    private val adapter = AssetAdapter()

    override val snackbarContainer get() = binding.coordinator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutAssetsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.requireViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.route_assets)
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        // reloadAssets runs synchronously, so the refresh indicator can be cleared right after it
        // returns.
        binding.refreshLayout.setOnRefreshListener {
            reloadAssets()
            binding.refreshLayout.isRefreshing = false
        }
        reloadAssets()
    }

    fun reloadAssets() {
        val dir = assetDir()
        // Example: a folder with geoip.db, geoip-cn.db, geosite-ir.db and other.db gives geoip.db,
        // geosite.db, geoip-cn.db, geosite-ir.db, in that order. other.db matches no prefix and is
        // left out. If listFiles returns null, only the two in-use names are listed.
        val files = ASSETS.map { File(dir, it) } + (dir.listFiles { file ->
            file.isFile && file.name.endsWith(".db") && file.name !in ASSETS && activeFileOf(file) != null
        }?.sortedBy { it.name } ?: emptyList())
        adapter.submit(files)
    }

    inner class AssetAdapter : RecyclerView.Adapter<AssetHolder>() {
        private val files = ArrayList<File>()

        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(list: List<File>) {
            files.clear()
            files.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AssetHolder(
            this@AssetsActivity, LayoutAssetItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

        override fun onBindViewHolder(holder: AssetHolder, position: Int) = holder.bind(files[position])

        override fun getItemCount() = files.size
    }

    /**
     * Keeps the activity so the static helpers can post results back to it.
     */
    class AssetHolder(val activity: AssetsActivity, val binding: LayoutAssetItemBinding) :
        RecyclerView.ViewHolder(binding.root) {

        companion object {
            /** Set active: copies [file] over [active] and says [name] is in use. */
            @JvmStatic
            fun setActive(holder: AssetHolder, file: File, active: File, name: String): Any? {
                // Copied beside the file in use first, so it is replaced at once.
                val result = runCatching {
                    // overwrite = true replaces a .tmp file left behind by an earlier attempt.
                    val temp = file.copyTo(File(active.parentFile, active.name + ".tmp"), overwrite = true)
                    if (!temp.renameTo(active)) error("cannot replace ${active.name}")
                }
                // This runs on the default dispatcher, so the reload and the snackbar are posted
                // to the UI thread. On failure the exception's message is shown in place of the
                // success text.
                holder.activity.runOnUiThread {
                    holder.activity.reloadAssets()
                    holder.activity.snackbar(
                        result.exceptionOrNull()?.readableMessage ?: holder.activity.getString(R.string.asset_activated, name)
                    ).show()
                }
                return null
            }

            /** Update: downloads [url] into [temp], then moves it over [file]. */
            @JvmStatic
            fun downloadUpdate(holder: AssetHolder, file: File, temp: File, url: String): Any? {
                // When the service is running, the request goes through the proxy outbound.
                val client = Libcore.newHttpClient().apply {
                    modernTLS()
                    keepAlive()
                    if (DataStore.serviceState.started) tryProxyOutbound(this)
                }
                val error = try {
                    client.newRequest().apply { setURL(url) }.execute().writeTo(temp.absolutePath)
                    // A missing or zero-length download is reported as an error, and the file in
                    // use is left untouched.
                    if (!temp.isFile || temp.length() == 0L) {
                        holder.activity.getString(R.string.asset_empty_download)
                    } else {
                        // If the rename fails, the file is copied over the target instead.
                        if (!temp.renameTo(file)) {
                            temp.copyTo(file, overwrite = true)
                        }
                        null
                    }
                } catch (e: Exception) {
                    e.readableMessage
                } finally {
                    // Runs in every case. After a successful rename the temp file is already gone,
                    // so the delete does nothing; after a copy or a failure it removes the
                    // leftover temp file.
                    temp.delete()
                    client.close()
                }
                holder.activity.runOnUiThread {
                    // Undoes the button and progress state that the click handler in bind set.
                    holder.binding.subscriptionUpdateProgress.isGone = true
                    holder.binding.rulesUpdate.isEnabled = true
                    holder.activity.reloadAssets()
                    holder.activity.snackbar(
                        if (error == null) holder.activity.getString(R.string.asset_updated, file.name)
                        else holder.activity.getString(R.string.asset_update_failed, error)
                    ).show()
                }
                return null
            }
        }

        fun bind(file: File) {
            val context = binding.root.context
            val active = activeFileOf(file)
            // A row is in use when it is the file of its own kind, for example geoip.db itself.
            val inUse = active == file
            binding.assetName.text = file.name
            binding.assetStatus.text = if (file.isFile) {
                context.getString(
                    R.string.asset_status,
                    Formatter.formatFileSize(context, file.length()),
                    DateUtils.getRelativeTimeSpanString(file.lastModified()),
                )
            } else {
                context.getString(R.string.asset_missing)
            }
            // The badge appears only when the file in use actually exists on disk.
            binding.assetActiveBadge.isVisible = inUse && file.isFile
            // Hidden on the file in use and on any file whose kind activeFileOf cannot determine.
            binding.btnSetActive.isGone = inUse || active == null
            binding.btnSetActive.setOnClickListener {
                val target = active ?: return@setOnClickListener
                runOnDefaultDispatcher { setActive(this@AssetHolder, file, target, file.name) }
            }
            val url = updateUrlOf(file.name)
            // Only rows for files in use can be updated, and only when a URL is set.
            binding.rulesUpdate.isGone = !inUse
            binding.rulesUpdate.isEnabled = url.isNotBlank()
            // Rebinding always hides the progress bar, even if a download for this row is still
            // running.
            binding.subscriptionUpdateProgress.isGone = true
            binding.rulesUpdate.setOnClickListener {
                binding.rulesUpdate.isEnabled = false
                binding.subscriptionUpdateProgress.isGone = false
                // Uses the same .tmp name beside the target that setActive uses.
                val temp = File(file.parentFile, file.name + ".tmp")
                runOnDefaultDispatcher { downloadUpdate(this@AssetHolder, file, temp, url) }
            }
        }
    }
}
