/*
 * Builds the DNS settings screen from an XML preference resource and sends every DNS-related
 * change through the inherited reloadListener. Two fixed lists of label and URI pairs back the
 * preset pickers. Tapping a picker opens a dialog, and the chosen URI is written into the matching
 * remote or direct DNS field. The URI is then passed to the same listener and confirmed with a
 * toast.
 */
package io.nekohasekai.sagernet.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.preference.EditTextPreferenceModifiers
import io.nekohasekai.sagernet.ui.SettingsPreferenceFragment

class DnsSettingsFragment : BaseSettingsPreferenceFragment() {

    override val preferenceResId = R.xml.settings_dns

    /**
     * Presets offered for the remote DNS field. The order matters because the dialog's selected
     * index is used to look up the entry here.
     */
    private val remotePresets = listOf(
        "Google DoH (8.8.8.8)" to "https://dns.google/dns-query",
        "Cloudflare DoH (1.1.1.1)" to "https://1.1.1.1/dns-query",
        "Cloudflare HTTP/3 (DoH3)" to "h3://cloudflare-dns.com/dns-query",
        "AdGuard DoQ (QUIC 防广告)" to "quic://dns.adguard-dns.com",
        "Quad9 DoH (抗污染)" to "https://dns.quad9.net/dns-query",
        "OpenDNS DoH" to "https://doh.opendns.com/dns-query",
    )

    /**
     * Presets offered for the direct DNS field. They are paired with directDnsPref in the same way
     * that remotePresets is paired with remoteDnsPref.
     */
    private val directPresets = listOf(
        "阿里公共 DNS DoH" to "https://223.5.5.5/dns-query",
        "阿里公共 DNS DoQ (QUIC)" to "quic://dns.alidns.com",
        "腾讯 DNSPod DoH" to "https://doh.pub/dns-query",
        "360 安全 DNS DoH" to "https://doh.360.cn/dns-query",
        "114 公共 DNS (UDP)" to "udp://114.114.114.114:53",
        "阿里公共 DNS (UDP)" to "udp://223.5.5.5:53",
    )

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // These references are kept in locals because the preset dialogs below write into these
        // same preference objects. Both are nullable if the key is absent from the XML, and every
        // later use goes through ?. so a missing key is skipped.
        val remoteDnsPref = findPreference<EditTextPreference>("remoteDns")
        remoteDnsPref?.onPreferenceChangeListener = reloadListener
        val directDnsPref = findPreference<EditTextPreference>("directDns")
        directDnsPref?.onPreferenceChangeListener = reloadListener

        findPreference<Preference>("domain_strategy_for_remote")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("domain_strategy_for_direct")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("domain_strategy_for_server")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("enableDnsRouting")?.onPreferenceChangeListener = reloadListener
        findPreference<Preference>("enableFakeDns")?.onPreferenceChangeListener = reloadListener

        findPreference<EditTextPreference>("dnsHosts")?.apply {
            // The hosts field gets the Hosts editor modifier on bind, a list-style summary, and
            // the shared change listener.
            setOnBindEditTextListener(EditTextPreferenceModifiers.Hosts)
            summaryProvider = SettingsPreferenceFragment.ListSummaryProvider(1)
            onPreferenceChangeListener = reloadListener
        }

        findPreference<Preference>("remoteDnsPresets")?.setOnPreferenceClickListener {
            // Each dialog row shows the label on the first line and the URI on the second. For
            // example, the first entry is rendered as its label, a newline, and then its DoH URL.
            val items = remotePresets.map { "${it.first}\n${it.second}" }.toTypedArray()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.remote_dns_presets)
                .setItems(items) { _, which ->
                    val selected = remotePresets[which].second
                    // Assigning text stores the URI directly. This does not run
                    // onPreferenceChangeListener, so the next line calls reloadListener by hand.
                    remoteDnsPref?.text = selected
                    // The Boolean that onPreferenceChange returns is not used here, because the
                    // text was already stored on the previous line.
                    remoteDnsPref?.let { reloadListener.onPreferenceChange(it, selected) }
                    Toast.makeText(requireContext(), getString(R.string.dns_preset_applied, selected), Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // Returning true marks the click as handled by this listener.
            true
        }

        findPreference<Preference>("directDnsPresets")?.setOnPreferenceClickListener {
            val items = directPresets.map { "${it.first}\n${it.second}" }.toTypedArray()
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.direct_dns_presets)
                .setItems(items) { _, which ->
                    val selected = directPresets[which].second
                    // This mirrors the remote preset flow: store the text, call the listener by
                    // hand, then show a toast naming the URI.
                    directDnsPref?.text = selected
                    directDnsPref?.let { reloadListener.onPreferenceChange(it, selected) }
                    Toast.makeText(requireContext(), getString(R.string.dns_preset_applied, selected), Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            true
        }
    }
}
