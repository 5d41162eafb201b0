/*
 * Drains the vault's pending audio uploads for one encounter, then asks the server to start an
 * assistant consult. It starts only once nothing remains and no transient failure occurred. The
 * drain outcome decides the path: a revoked credential locks the session, a complete drain
 * publishes the active-encounter pointer and posts the consult signal, and any leftover work is
 * handed to a background sync worker. The status hint in _uiState is updated at each stage.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.sync.VaultOutboxReconciler

import kotlinx.coroutines.flow.update

internal suspend fun MandilRuntimeCoordinator.triggerRemoteAssistantConsult(
    appCtx: Context?,
    encounterKey: String,
    activeLocalKey: String?,
) {
    // Missing credentials go through the same lock path as a revocation, with a prompt to pair the
    // phone first.
    val creds = credStore.load() ?: run {
        forceRevokeAndLockSession(
            appCtx!!,
            "Vincule primero el teléfono con su Estación Clínica Digital.",
        )
        return
    }

    // The hint is set before the drain, which may take a while.
    _uiState.update {
        it.copy(statusBannerEs = "Sincronizando audio y enviando consulta a su Estación Clínica Digital…")
    }

    // The outcome carries credentialsRevoked, remainingPendingChunks and hadTransientFailure,
    // which are read below.
    val outcome = VaultOutboxReconciler.reconcileAndDrainAll(
        vault = vault,
        apiClient = apiClient,
        creds = creds,
        onlyEncounterKey = encounterKey,
        patientCache = patientCache,
    )

    // encounterKey may be a local key or a server encounter id, so a manifest whose server id
    // matches is searched for as a fallback.
    val manifest = vault.getManifest(encounterKey)
        ?: vault.listAllManifests().find { it.serverEncounterId == encounterKey }
    refreshVaultLists(localKey = manifest?.localEncounterKey ?: activeLocalKey)

    // Revocation is checked only after the lists are refreshed, so they reflect whatever the drain
    // uploaded.
    if (outcome.credentialsRevoked) {
        forceRevokeAndLockSession(appCtx!!, "La vinculación de este dispositivo fue revocada en Ciensalud PRO.")
        return
    }

    // Example: 0 remaining chunks with no transient failure publishes now; 3 remaining, or 0 with
    // a transient failure, takes the else branch.
    val canPublishNow = outcome.remainingPendingChunks <= 0 && !outcome.hadTransientFailure
    if (canPublishNow) {
        // Falls back to the remote active encounter's id; if neither exists, the function ends
        // silently.
        val serverEncounterId = manifest?.serverEncounterId
            ?: _uiState.value.remoteActiveEncounter?.encounterId
            ?: return
        // The pointer's result is not inspected; only the signal's outcome below drives the UI.
        apiClient.publishActiveEncounterPointer(creds, serverEncounterId)
        when (
            apiClient.postSignal(
                creds = creds,
                encounterId = serverEncounterId,
                signalType = "request_assistant_consult",
                note = "Solicitud desde bolsillo",
            )
        ) {
            is ApiOutcome.Ok -> {
                hardwareMonitor.triggerPocketHapticPulse(doublePulse = true)
                _uiState.update {
                    it.copy(
                        statusBannerEs =
                            "Transcripción sincronizada y consulta iniciada en su Estación Clínica Digital.",
                    )
                }
            }

            is ApiOutcome.UnauthorizedRevoked -> forceRevokeAndLockSession(
                appCtx!!,
                "La vinculación de este dispositivo fue revocada en Ciensalud PRO.",
            )

            else -> _uiState.update {
                // Every other outcome is reported as a temporary network loss.
                it.copy(
                    statusBannerEs =
                        "Sin red momentánea: la transcripción subirá automáticamente al reconectar.",
                )
            }
        }
    } else {
        // With 0 chunks left but a transient failure, the hint reads "Quedan 0 segmento(s)…".
        SyncOutboxWorker.enqueueConnectedSync(appCtx!!)
        _uiState.update {
            it.copy(
                statusBannerEs =
                    "Quedan ${outcome.remainingPendingChunks} segmento(s) por transcribir en Caja Negra; " +
                        "se enviarán automáticamente al restablecer el servicio.",
            )
        }
    }
}
