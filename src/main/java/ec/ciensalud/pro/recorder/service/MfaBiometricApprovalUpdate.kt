/*
 * Sends an approve decision for a pending MFA challenge and maps each ApiOutcome onto the shared
 * UI state. Ok, Conflict and the recoverable rejections clear the challenge and the in-flight
 * flag, which closes the prompt. A transient failure keeps the challenge so the user can tap the
 * number again. The security notification is cancelled on every path except the transient one. A
 * hard rejection is handed to forceRevokeAndLockSession instead of resetting state here.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.flow.update

/** Approves the MFA challenge after a biometric check and reports the result in the UI. */
internal fun mfaBiometricApprovalUpdate(
    creds: CompanionCredentials,
    challengeId: String,
    selectedNumber: Int?,
    appCtx: Context?,
) {
    // The decision and biometricVerified are fixed, so this call can only approve. selectedNumber
    // may be null and is passed through unchanged.
    when (val outcome = MandilRuntimeCoordinator.apiClient.respondMfaChallenge(
        creds = creds,
        challengeId = challengeId,
        decision = "approve",
        selectedNumber = selectedNumber,
        biometricVerified = true,
    )) {
        is ApiOutcome.Ok -> {
            // appCtx is asserted non-null, so a caller must supply a context whenever a reply
            // other than a transient failure can arrive. A null context throws before the UI state
            // is reset.
            MandilRuntimeCoordinator.cancelMfaSecurityNotification(appCtx!!)
            // The pocket haptic pulse is skipped while sync is RECORDING_LOCAL_VAULT or
            // SURVIVAL_VAULT_ONLY. In every other sync state, success is also confirmed by
            // vibration.
            if (MandilRuntimeCoordinator._uiState.value.syncState !in
                setOf(VaultSyncState.RECORDING_LOCAL_VAULT, VaultSyncState.SURVIVAL_VAULT_ONLY)
            ) {
                MandilRuntimeCoordinator.hardwareMonitor.triggerPocketHapticPulse(true)
            }
            // All four fields change in one update, so the challenge, spinner and error disappear
            // together and the success message replaces them.
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    pendingMfaChallenge = null,
                    mfaApprovalSubmitInProgress = false,
                    pendingMfaChallengeFailureCode = null,
                    statusBannerEs = "Acceso autorizado con huella en su Estación Clínica Digital.",
                )
            }
        }
        is ApiOutcome.UnauthorizedRevoked -> {
            MandilRuntimeCoordinator.cancelMfaSecurityNotification(appCtx!!)
            // Number mismatch, expired challenge or 401 only ask for a new number; anything else means revocation.
            if (outcome.reason.contains("mandil_number_mismatch", ignoreCase = true) ||
                outcome.reason.contains("mandil_challenge_expired", ignoreCase = true) ||
                outcome.reason.contains("401", ignoreCase = true)
            ) {
                MandilRuntimeCoordinator._uiState.update {
                    it.copy(
                        pendingMfaChallenge = null,
                        mfaApprovalSubmitInProgress = false,
                        pendingMfaChallengeFailureCode = null,
                        statusBannerEs =
                            "El número seleccionado no coincidió o la solicitud expiró. Genere otro número en su computadora.",
                    )
                }
            } else {
                // On this branch the UI state is not touched here. appCtx is already known
                // non-null after the assertion above, and it is passed along with the revocation
                // message.
                MandilRuntimeCoordinator.forceRevokeAndLockSession(
                    appCtx,
                    "La vinculación de este dispositivo fue revocada en Ciensalud PRO.",
                )
            }
        }
        is ApiOutcome.Conflict -> {
            // The challenge was already processed, so it is closed the same way as on success, but
            // with no haptic pulse.
            MandilRuntimeCoordinator.cancelMfaSecurityNotification(appCtx!!)
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    pendingMfaChallenge = null,
                    mfaApprovalSubmitInProgress = false,
                    pendingMfaChallengeFailureCode = null,
                    statusBannerEs = "Esta solicitud de acceso ya fue procesada.",
                )
            }
        }
        is ApiOutcome.TransientFailure -> {
            // Only the in-flight flag and the error text change. pendingMfaChallenge stays set and the
            // notification is not cancelled, so the same challenge can be retried.
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    mfaApprovalSubmitInProgress = false,
                    pendingMfaChallengeFailureCode =
                        "Sin conexión momentánea. Verifique su red y vuelva a tocar el número.",
                )
            }
        }
    }
}
