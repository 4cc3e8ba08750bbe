/*
 * Runs a speed-test probe through the request's service when it has one, and through Libcore
 * otherwise; any thrown failure yields an empty string.
 */
package io.nekohasekai.sagernet.ui

import libcore.Libcore

internal fun ToolboxSpeedTestActivity.probeToolboxTargetRaw(
    request: ToolboxSpeedTestActivity.DirectoryRequest,
    paramsJson: String,
): String = runCatching {
    val service = request.service
    if (service != null) {
        service.probeActiveToolboxSpeedTestJson(paramsJson)
    } else {
        Libcore.probeToolboxSpeedTest(paramsJson)
    }
}.getOrDefault("")
