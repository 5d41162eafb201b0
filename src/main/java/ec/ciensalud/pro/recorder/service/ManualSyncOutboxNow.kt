/*
 * Runs a user-triggered outbox sync. It loads credentials from the coordinator's credential store
 * and passes them, with the shared vault, API client and patient cache, to the reconciler. It then
 * updates the shared UI state from the returned summary. Both early returns, for missing or
 * revoked credentials, end the run before any list refresh, status update or background enqueue.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.sync.VaultOutboxReconciler

import kotlinx.coroutines.flow.update

/**
 * Manual "Sync outbox now" path.
 *
 * Without stored credentials the session is locked with the pairing-required message.
 * Otherwise every outbox item is reconciled and drained; if the server reports the device
 * credential as revoked, the session is locked. On success the vault lists are refreshed,
 * a status message reports the result and a connected background sync is enqueued.
 */
suspend fun syncOutbox(appCtx: Context) {
    val credentials = MandilRuntimeCoordinator.credStore.load()
    if (credentials == null) {
        MandilRuntimeCoordinator.forceRevokeAndLockSession(
            appCtx,
            "Vincule con su Estación Clínica Digital para utilizar Mandil.",
        )
        return
    }
    // The encounter-key argument is left out, so the call relies on the reconciler's default for
    // it. patientCache is passed by name because it comes after that omitted parameter.
    val summary =
        VaultOutboxReconciler.reconcileAndDrainAll(
            MandilRuntimeCoordinator.vault,
            MandilRuntimeCoordinator.apiClient,
            credentials,
            patientCache = MandilRuntimeCoordinator.patientCache,
        )
    if (summary.credentialsRevoked) {
        MandilRuntimeCoordinator.forceRevokeAndLockSession(
            appCtx,
            "La vinculación de este dispositivo fue revocada en Ciensalud PRO.",
        )
        return
    }
    // The encounter key is read from the UI state at call time, so the lists follow whichever
    // encounter is active then.
    MandilRuntimeCoordinator.refreshVaultLists(
        MandilRuntimeCoordinator._uiState.value.activeLocalEncounterKey,
    )
    MandilRuntimeCoordinator._uiState.update {
        it.copy(
            statusBannerEs =
                if (summary.remainingPendingChunks == 0) {
                    "Sincronización completa (${summary.syncedNewChunks} segmentos nuevos confirmados)."
                } else {
                    "Quedan ${summary.remainingPendingChunks} segmentos en Caja Negra esperando red estable."
                },
            isWorking = false,
        )
    }
    // This is enqueued after every non-revoked drain, even when nothing remains pending.
    SyncOutboxWorker.enqueueConnectedSync(appCtx)
}
