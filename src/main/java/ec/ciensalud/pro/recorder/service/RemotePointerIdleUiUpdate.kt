/*
 * Turns a remote pointer to an active encounter into a with-patient idle screen. It asks the
 * shared api client for that patient's summary. On success it caches the summary and rewrites the
 * shared UI state in one atomic update.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.network.ActiveEncounterPointer
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.ConsultationMode
import kotlinx.coroutines.flow.update

/** Fetches the summary of the pointed patient and shows it in the idle UI. */
internal fun remotePointerIdleUiUpdate(creds: CompanionCredentials, ptr: ActiveEncounterPointer) {
    // Only an Ok outcome changes anything. Every other outcome falls to the else branch and is
    // dropped without a message or any state change.
    when (val outcome = MandilRuntimeCoordinator.apiClient.fetchCompanionPatientSummary(creds, ptr.patientId ?: return)) {
        is ApiOutcome.Ok -> {
            // The cache is written first, so the quick-pick list read inside the update below is
            // taken after this summary has been stored.
            MandilRuntimeCoordinator.patientCache.remember(outcome.value)
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    consultationMode = ConsultationMode.WITH_PATIENT,
                    linkedPatient = outcome.value,
                    recentPatients = MandilRuntimeCoordinator.patientCache.listAvailableForQuickPick(),
                )
            }
        }
        else -> Unit
    }
}
