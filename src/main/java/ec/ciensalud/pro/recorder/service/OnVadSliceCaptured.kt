/*
 * Drains the outbox for one encounter after a capture. It loads credentials, flags the shared UI
 * state as resolving, and runs the reconciler scoped to the given encounter key. It then acts on
 * the summary: it re-enqueues the background worker, marks a confirmed sync, refreshes that
 * encounter's vault lists and posts telemetry. The missing-credential check runs before
 * isResolving is set, so that return never touches the flag. The revoked-credential return sits
 * inside the try, so the finally block still clears it.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.sync.VaultOutboxReconciler

import kotlinx.coroutines.flow.update

/**
 * Reconciles and drains the outbox after a VAD slice has been captured for
 * [localEncounterKey].
 *
 * Without stored credentials the session is locked with the pairing-required message.
 * While the drain runs the UI is marked as resolving; the flag is cleared on every exit
 * path. A revoked credential locks the session.
 */
suspend fun onVadSliceCaptured(appCtx: Context, localEncounterKey: String) {
    val credentials = MandilRuntimeCoordinator.credStore.load()
    if (credentials == null) {
        MandilRuntimeCoordinator.forceRevokeAndLockSession(
            appCtx,
            "Vincule su cuenta de Ciensalud PRO para sincronizar la escucha.",
        )
        return
    }
    MandilRuntimeCoordinator._uiState.update {
        it.copy(isResolving = true)
    }
    try {
        val summary =
            VaultOutboxReconciler.reconcileAndDrainAll(
                MandilRuntimeCoordinator.vault,
                MandilRuntimeCoordinator.apiClient,
                credentials,
                localEncounterKey,
                MandilRuntimeCoordinator.patientCache,
            )
        if (summary.credentialsRevoked) {
            MandilRuntimeCoordinator.forceRevokeAndLockSession(
                appCtx,
                "La vinculación de este dispositivo fue revocada en Ciensalud PRO.",
            )
            return
        }
        // Re-enqueue the background sync while evidence is still pending or the drain hit a
        // transient failure.
        if (summary.hadTransientFailure || summary.remainingPendingChunks > 0) {
            // This can happen in the same run as the confirmation below. Example: synced 2 and
            // remaining 1 both re-enqueues the worker and marks the sync confirmed.
            SyncOutboxWorker.enqueueConnectedSync(appCtx)
        }
        // Record a confirmed sync when new chunks were delivered or nothing is left pending.
        if (summary.syncedNewChunks > 0 || summary.remainingPendingChunks == 0) {
            // Example: synced 0 and remaining 0 still confirms, because nothing is pending. Synced
            // 0 and remaining 4 leaves both fields unchanged. The timestamp is wall-clock
            // milliseconds.
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    lastSyncConfirmed = true,
                    lastSessionProofOfLifeAt = System.currentTimeMillis(),
                )
            }
        }
        // If the reconciler throws, this refresh, the telemetry post and both updates above are
        // skipped, and only the finally reset runs.
        MandilRuntimeCoordinator.refreshVaultLists(localEncounterKey)
        MandilRuntimeCoordinator.postTelemetrySnapshotAsync(appCtx)
    } finally {
        MandilRuntimeCoordinator._uiState.update { it.copy(isResolving = false) }
    }
}
