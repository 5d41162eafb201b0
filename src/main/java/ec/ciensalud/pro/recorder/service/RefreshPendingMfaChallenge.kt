/*
 * Polls the server for a pending MFA challenge and mirrors it into the shared UI state and device
 * notifications. A new challenge id posts a notification, and an empty result cancels it. A
 * revoked link locks the session.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator._uiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.apiClient
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.cancelMfaSecurityNotification
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.forceRevokeAndLockSession
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator.notifyMfaChallengeOnDevice
import kotlinx.coroutines.flow.update

internal fun refreshPendingMfaChallenge(creds: CompanionCredentials, appCtx: Context?) {
    // Outcomes other than Ok and revoked leave state untouched, so a failed poll keeps the last
    // challenge shown.
    when (val pend = apiClient.fetchPendingMfaChallenge(creds)) {
        is ApiOutcome.Ok -> {
            // The prior id is read before the update so that a new challenge can be told apart
            // from the same one polled again.
            val prior = _uiState.value.pendingMfaChallenge?.challengeId
            _uiState.update {
                // With no pending challenge, the submitting flag resets to false; otherwise an
                // in-flight approval keeps its flag.
                it.copy(
                    pendingMfaChallenge = pend.value,
                    mfaApprovalSubmitInProgress = if (pend.value == null) false else it.mfaApprovalSubmitInProgress,
                    // Only a new challenge clears the previous feedback message.
                    pendingMfaChallengeFailureCode = if (pend.value != null && pend.value.challengeId != prior) null else it.pendingMfaChallengeFailureCode,
                )
            }
            // Re-polling the same challenge id neither notifies again nor cancels.
            if (pend.value != null && pend.value.challengeId != prior) {
                notifyMfaChallengeOnDevice(appCtx!!, pend.value)
            } else if (pend.value == null) {
                cancelMfaSecurityNotification(appCtx!!)
            }
        }
        is ApiOutcome.UnauthorizedRevoked -> forceRevokeAndLockSession(
            appCtx!!,
            "La vinculación de este dispositivo fue revocada en Medora Panel.",
        )
        else -> Unit
    }
}
