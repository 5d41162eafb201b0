/*
 * Runs one telemetry heartbeat for an encounter. While recording, it first publishes this
 * encounter as the server's active one. It then posts the heartbeat and locks the session if the
 * device link was revoked.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionTelemetryPayload
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator._uiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.apiClient
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.forceRevokeAndLockSession
import kotlinx.coroutines.flow.update

/** Heartbeat de telemetría; publica el encuentro activo al grabar y bloquea la sesión si el dispositivo fue revocado. */
internal fun postTelemetrySnapshot(
    wireRecState: String,
    state: MandilCompanionUiState,
    encId: String,
    creds: CompanionCredentials,
    payload: CompanionTelemetryPayload,
    appCtx: Context?,
) {
    // Publishes only while recording and when the known remote active encounter differs, so later
    // heartbeats for the same encounter don't republish.
    if (wireRecState == "recording" &&
        state.remoteActiveEncounter?.encounterId != encId
    ) {
        val ptr = apiClient.publishActiveEncounterPointer(creds, encId)
        if (ptr is ApiOutcome.Ok) _uiState.update {
            // A null pointer value keeps the previous remote encounter rather than clearing it.
            it.copy(remoteActiveEncounter = ptr.value ?: it.remoteActiveEncounter)
        }
    }
    val hb = apiClient.postHeartbeat(creds, encId, payload)
    // Revocation locks only when a context is present; other heartbeat outcomes are ignored.
    if (hb is ApiOutcome.UnauthorizedRevoked && appCtx != null) {
        forceRevokeAndLockSession(
            appCtx,
            "La vinculación de este dispositivo fue revocada en Medora Panel.",
        )
    }
}
