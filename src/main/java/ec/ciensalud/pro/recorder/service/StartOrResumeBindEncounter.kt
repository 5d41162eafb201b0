/*
 * Starts a server-side companion encounter for a local vault encounter when the consultation mode
 * allows it. On success it binds the server encounter and session ids into the vault, publishes
 * that encounter as the active pointer and refreshes UI state. A revoked device locks the session,
 * and other failures are ignored. Stored credentials are required: without them it returns before
 * any network call.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest
import kotlinx.coroutines.flow.update

internal object StartOrResumeBindEncounter {
    fun run(
        mode: ConsultationMode,
        linked: PatientSummaryCardData?,
        manifest: VaultEncounterManifest,
        appCtx: Context,
    ) {
        val cr = MandilRuntimeCoordinator.credStore.load() ?: return
        // Patients whose id starts with "local_" are not sent to the server.
        val linkPatientId =
            if (mode == ConsultationMode.WITH_PATIENT) {
                linked?.patientId?.takeIf { !it.startsWith("local_") }
            } else {
                null
            }
        // Sync happens only for a general consult or for a with-patient consult whose id passed
        // the filter; for example, WITH_PATIENT with id local_7 gives null here and returns early,
        // as does any other mode.
        val maySync =
            mode == ConsultationMode.GENERAL_CONSULT || linkPatientId != null
        if (!maySync) return

        when (val ex = MandilRuntimeCoordinator.apiClient.startCompanionEncounter(cr, mode, linkPatientId)) {
            is ApiOutcome.Ok -> {
                // Ties the local encounter key to the server ids; the returned manifest is used
                // for the state update below.
                val bound =
                    MandilRuntimeCoordinator.vault.bindReconciledServerEncounter(
                        manifest.localEncounterKey,
                        ex.value.encounter.encounterId,
                        ex.value.encounter.sessionId,
                    )
                // The result of this call is not checked; the pointer written to state comes from
                // the start response's activePointer.
                MandilRuntimeCoordinator.apiClient.publishActiveEncounterPointer(cr, ex.value.encounter.encounterId)
                MandilRuntimeCoordinator._uiState.update {
                    // activeManifest is replaced only when the active local key still matches the
                    // bound one; otherwise the current manifest is kept, and the vault list is
                    // always reloaded so it includes the new binding.
                    it.copy(
                        remoteActiveEncounter = ex.value.activePointer ?: it.remoteActiveEncounter,
                        activeManifest = if (it.activeLocalEncounterKey == bound.localEncounterKey) bound else it.activeManifest,
                        vaultHistory = MandilRuntimeCoordinator.vault.listAllManifests(),
                    )
                }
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
