/*
 * Reconciles the vault outbox and uploads every pending encounter, then acts on the summary:
 * revocation locks the session, leftovers queue a background sync, and the vault lists refresh.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.sync.VaultOutboxReconciler

internal suspend fun drainAllPendingVaultEncountersNow(creds: CompanionCredentials, appCtx: Context) {
    val summary = VaultOutboxReconciler.reconcileAndDrainAll(
        MandilRuntimeCoordinator.vault,
        MandilRuntimeCoordinator.apiClient,
        creds,
        patientCache = MandilRuntimeCoordinator.patientCache,
    )
    if (summary.credentialsRevoked) {
        MandilRuntimeCoordinator.forceRevokeAndLockSession(appCtx, "Credencial móvil revocada en Ciensalud PRO.")
        // Returning here skips the sync and list refresh once the session is locked.
        return
    }
    // A transient failure or any chunk still pending leaves the rest to the connected-network
    // background sync.
    if (summary.hadTransientFailure || summary.remainingPendingChunks > 0) {
        SyncOutboxWorker.enqueueConnectedSync(appCtx)
    }
    // The most recently updated manifest picks which encounter the refreshed lists point at; an
    // empty vault gives null.
    val latest = MandilRuntimeCoordinator.vault.listAllManifests().maxByOrNull { it.updatedAtEpochMs }
    MandilRuntimeCoordinator.refreshVaultLists(latest?.localEncounterKey)
}
