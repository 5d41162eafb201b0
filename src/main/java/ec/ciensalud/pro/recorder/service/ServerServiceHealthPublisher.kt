/*
 * Probes the given server URL once and stores the online flag, the latency and that URL in the
 * shared UI state in one update.
 */
package ec.ciensalud.pro.recorder.service

import kotlinx.coroutines.flow.update

internal suspend fun publishServerServiceHealth(targetUrl: String) {
    val probe = MandilRuntimeCoordinator.apiClient.probeServerServiceActive(targetUrl)
    MandilRuntimeCoordinator._uiState.update { cur ->
        cur.copy(
            serverServiceOnline = probe.online,
            serverLatencyMs = probe.latencyMs,
            serverBaseUrl = targetUrl,
        )
    }
}
