/*
 * Publishes the manifest's server encounter id as the device's active encounter pointer and copies
 * the result into shared UI state, or locks the session when the server reports the device binding
 * revoked.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest
import kotlinx.coroutines.flow.update

internal object StartOrResumeActivePointer {
    fun run(
        manifest: VaultEncounterManifest,
        appCtx: Context,
    ) {
        // Without stored credentials nothing is sent and UI state stays as it was.
        val cr = MandilRuntimeCoordinator.credStore.load() ?: return
        when (val ex = MandilRuntimeCoordinator.apiClient.publishActiveEncounterPointer(cr, manifest.serverEncounterId)) {
            is ApiOutcome.Ok -> MandilRuntimeCoordinator._uiState.update {
                // A null pointer in the reply keeps the previously known remote active encounter
                // instead of clearing it.
                it.copy(
                    remoteActiveEncounter = ex.value ?: it.remoteActiveEncounter,
                )
            }

            is ApiOutcome.UnauthorizedRevoked -> {
                MandilRuntimeCoordinator.forceRevokeAndLockSession(
                    appCtx,
                    "La vinculación de este dispositivo fue revocada en Portal Médico.",
                )
            }

            else -> Unit
        }
    }
}
