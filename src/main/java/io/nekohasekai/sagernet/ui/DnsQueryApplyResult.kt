/*
 * Shows one lookup result, or the network error title when it is null, after re-enabling
 * submission.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.utils.DnsQueryResultModel

internal fun DnsQueryActivity.applyQueryResult(res: DnsQueryResultModel?) {
    if (isFinishing || isDestroyed) return
    binding.dnsSubmitBtn.isEnabled = true
    if (res != null) applyResult(res)
    else binding.dnsResultTitle.setText(R.string.toolbox_error_network)
}
