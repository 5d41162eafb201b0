/*
 * Approves a desktop QR login from the phone. The existing companion credentials supply the
 * identity, while the base URL and token come from the parsed QR payload. Every outcome clears
 * isWorking and sets statusBannerEs, except revocation, which delegates to
 * forceRevokeAndLockSession.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import kotlinx.coroutines.flow.update

/** Approves the scanned passwordless QR session after a biometric check and reports the result in the UI. */
internal fun qrAuthBiometricUpdate(
    existingCreds: CompanionCredentials,
    parsed: CompanionCredentialStore.Companion.ParsedQrPayload,
    appCtx: Context?,
) {
    // baseUrl and qrToken are taken from the scanned payload, not from existingCreds.
    // biometricVerified is always sent as true.
    when (val outcome = MandilRuntimeCoordinator.apiClient.approvePasswordlessQrSession(
        creds = existingCreds,
        rawQrBaseUrl = parsed.baseUrl,
        qrToken = parsed.qrToken.orEmpty(),
        biometricVerified = true,
    )) {
        is ApiOutcome.Ok -> {
            // Unlike the MFA approval, this success pulse fires in every sync state.
            MandilRuntimeCoordinator.hardwareMonitor.triggerPocketHapticPulse(true)
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    statusBannerEs = "Estación Clínica Digital autorizada con tu huella.",
                    isWorking = false,
                )
            }
        }
        is ApiOutcome.UnauthorizedRevoked -> {
            // appCtx is asserted non-null only on this branch. No other outcome reads it, and
            // isWorking is not cleared here.
            MandilRuntimeCoordinator.forceRevokeAndLockSession(
                appCtx!!,
                "Vínculo expirado o revocado. Vuelva a vincular con el QR tras ingresar su contraseña.",
            )
        }
        is ApiOutcome.Conflict -> {
            // A Conflict covers an expired or already used QR token, so the user is asked to
            // refresh the code on the computer.
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    statusBannerEs = "El código QR expiró o ya fue utilizado. Actualícelo en su computadora.",
                    isWorking = false,
                )
            }
        }
        is ApiOutcome.TransientFailure -> {
            // The failure's own message is embedded in parentheses in the text shown to the user.
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    statusBannerEs = "Error de conexión al autorizar el acceso (${outcome.message}).",
                    isWorking = false,
                )
            }
        }
    }
}
