/*
 * Closes a recording: when the sealed manifest has a server id, tells the server to finalize
 * capture, then drains the outbox with this encounter as the active one.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.sync.VaultOutboxReconciler
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

internal suspend fun finalizeRecording(sealed: VaultEncounterManifest?, key: String, appCtx: Context) {
    // With no stored credentials, nothing is signalled or drained.
    val cc = MandilRuntimeCoordinator.credStore.load() ?: return
    sealed?.serverEncounterId?.let { MandilRuntimeCoordinator.apiClient.postSignal(cc, it, "finalize_encounter_capture") }
    val drain =
        VaultOutboxReconciler.reconcileAndDrainAll(
            MandilRuntimeCoordinator.vault,
            MandilRuntimeCoordinator.apiClient,
            cc,
            onlyEncounterKey = key,
            patientCache = MandilRuntimeCoordinator.patientCache,
        )
    // On revocation the session is locked and the refresh and sync are skipped; otherwise a
    // background sync is always queued, even after a complete drain.
    if (drain.credentialsRevoked) {
        MandilRuntimeCoordinator.forceRevokeAndLockSession(appCtx, "La vinculación de este dispositivo fue revocada en Ciensalud PRO.")
    } else {
        MandilRuntimeCoordinator.refreshVaultLists(key)
        SyncOutboxWorker.enqueueConnectedSync(appCtx)
    }
}
