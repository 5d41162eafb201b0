/*
 * Pushes locally pending doctor-profile edits to the server when the stored profile belongs to the
 * same professional, then fetches the server copy whenever the push did not settle the profile.
 * The profileResolved flag links the two phases. A successful patch, or a 409 conflict that yields
 * a fresh server copy, skips the final fetch. Revocation locks the session and stops. A transient
 * patch failure marks the sync as deferred and stops without fetching.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials

import kotlinx.coroutines.flow.update

internal suspend fun MandilRuntimeCoordinator.syncDoctorProfileNow(creds: CompanionCredentials, appCtx: Context?) {
    val current = profileStore.load()
    val pendingValues = current?.pendingPatchValues
    var profileResolved = false

    // The patch runs only with a non-empty set of pending values and a cached profile owned by the
    // credentials' professional; otherwise control goes straight to the fetch below.
    if (current != null && pendingValues != null && pendingValues.length() > 0 && current.profile.professionalId == creds.professionalId) {
        // The locally stored revision is sent along with the values.
        when (val patchOut = apiClient.patchDoctorProfile(creds, current.profile.revision, pendingValues)) {
            is ApiOutcome.Ok -> {
                applySyncedDoctorProfile(appCtx!!, creds, patchOut.value)
                profileResolved = true
            }

            // On a revision conflict, retry against the server's current revision and fall back to the server copy.
            is ApiOutcome.Conflict -> if (patchOut.httpStatus == 409) {
                // Only status 409 enters recovery; any other Conflict status leaves
                // profileResolved false, so the plain fetch below runs.
                when (val serverOut = apiClient.fetchDoctorProfile(creds)) {
                    is ApiOutcome.Ok -> {
                        // The retry reuses the same pending values but with the revision just read
                        // from the server; if the retry fails for any reason, the fetched server
                        // copy is applied instead.
                        when (val retry = apiClient.patchDoctorProfile(creds, serverOut.value.revision, pendingValues)) {
                            is ApiOutcome.Ok -> {
                                applySyncedDoctorProfile(appCtx!!, creds, retry.value)
                                profileResolved = true
                            }

                            else -> {
                                applySyncedDoctorProfile(appCtx!!, creds, serverOut.value)
                                profileResolved = true
                            }
                        }
                    }

                    else -> Unit
                }
            }

            is ApiOutcome.UnauthorizedRevoked -> {
                forceRevokeAndLockSession(appCtx!!, "La vinculación de este dispositivo fue revocada en Ciensalud PRO.")
                return
            }

            is ApiOutcome.TransientFailure -> {
                // Returning here skips the fetch, so no server copy is applied while the edits
                // stay pending.
                _uiState.update {
                    it.copy(
                        doctorProfileLoading = false,
                        doctorProfileAwaitingSync = true,
                    )
                }
                return
            }
        }
    }

    if (!profileResolved) {
        when (val outcome = apiClient.fetchDoctorProfile(creds)) {
            is ApiOutcome.Ok -> applySyncedDoctorProfile(appCtx!!, creds, outcome.value)
            is ApiOutcome.UnauthorizedRevoked -> {
                forceRevokeAndLockSession(appCtx!!, "La vinculación de este dispositivo fue revocada en Ciensalud PRO.")
                return
            }

            else -> _uiState.update {
                // Any other fetch failure only clears the loading flag; nothing is applied.
                it.copy(
                    doctorProfileLoading = false,
                )
            }
        }
    }
}
