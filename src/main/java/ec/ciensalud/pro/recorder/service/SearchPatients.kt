/*
 * Runs a patient search that merges server results with the local patient cache. It either
 * auto-selects one match or lists the candidates. Remote hits are stored in the cache before the
 * local search runs. A revoked device link locks the session and ends the search with no state
 * change.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator._uiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.apiClient
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.forceRevokeAndLockSession
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.patientCache
import kotlinx.coroutines.flow.update

internal fun searchPatients(
    creds: CompanionCredentials,
    query: String,
    appCtx: Context?,
) {
    // Any failure other than revocation falls back to local results only.
    val remote =
        when (val r = apiClient.searchCompanionPatients(creds, query)) {
            is ApiOutcome.Ok -> r.value.also { patientCache.rememberAll(it) }
            is ApiOutcome.UnauthorizedRevoked -> {
                forceRevokeAndLockSession(appCtx!!, "La vinculación de este dispositivo fue revocada en Medora Panel.")
                return
            }
            else -> emptyList()
        }
    val locals = patientCache.searchLocal(query)
    // Remote results first; duplicates keyed by patient id, or identifier when the id is blank.
    val merged = (remote + locals).distinctBy { it.patientId.ifBlank { it.identifier }.lowercase() }
    // An identifier equal to the query, ignoring case, wins; otherwise a lone result is picked.
    // For example, query "abc" selects the result with identifier "ABC" even among several.
    val exactOrSingle = merged.firstOrNull { it.identifier.equals(query, ignoreCase = true) }
        ?: merged.singleOrNull()
    if (exactOrSingle != null) {
        // The chosen patient is cached, and the query, results and feedback are cleared.
        patientCache.remember(exactOrSingle)
        _uiState.update {
            it.copy(
                consultationMode = ConsultationMode.WITH_PATIENT,
                patientSearchResults = emptyList(),
                linkedPatient = exactOrSingle,
                recentPatients = patientCache.listAvailableForQuickPick(),
                isSearchingPatient = false,
                lastSearchQuery = "",
                patientSearchFeedbackEs = null,
            )
        }
    } else {
        // With no clear match, the query text, selection and feedback stay as they were; only the
        // result list and quick picks change.
        _uiState.update {
            it.copy(
                consultationMode = ConsultationMode.WITH_PATIENT,
                patientSearchResults = merged,
                recentPatients = patientCache.listAvailableForQuickPick(),
                isSearchingPatient = false,
            )
        }
    }
}
