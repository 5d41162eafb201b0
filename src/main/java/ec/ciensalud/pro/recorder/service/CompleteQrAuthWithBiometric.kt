/*
 * Redeems a scanned QR token with the server as a biometric-approved bind, sending the device's
 * marketing name, and maps the result onto the shared coordinator state. A success goes through
 * single-device verification. Every failure kind writes a Spanish statusBannerEs and clears
 * isWorking in the coordinator's UI state flow.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity
import kotlinx.coroutines.flow.update

internal fun completeQrAuthWithBiometric(qrBaseUrl: String, parsed: CompanionCredentialStore.Companion.ParsedQrPayload, appCtx: Context) {
    when (val res = MandilRuntimeCoordinator.apiClient.redeemQrBindAndApprove(qrBaseUrl, parsed.qrToken.orEmpty(), CompanionDeviceIdentity.resolveMarketingDeviceName(appCtx), biometricVerified = true)) {
        is ApiOutcome.Ok -> {
            // Today's biometric unlock and daily consent are recorded only when this check returns
            // true, so a rejected pairing leaves both unmarked.
            if (MandilRuntimeCoordinator.verifySingleDeviceAndApplyPairing(appCtx, res.value)) {
                MandilRuntimeCoordinator.recordBiometricUnlockToday(appCtx)
                MandilRuntimeCoordinator.recordDailyConsentToday(appCtx)
            }
        }
        is ApiOutcome.Conflict ->
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    statusBannerEs = "El código QR expiró o ya fue utilizado. Pulse «Actualizar código QR» en su computadora.",
                    isWorking = false,
                )
            }
        is ApiOutcome.UnauthorizedRevoked -> MandilRuntimeCoordinator._uiState.update { it.copy(statusBannerEs = "Código QR inválido o expirado. Genere uno nuevo en su computadora.", isWorking = false) }
        is ApiOutcome.TransientFailure -> MandilRuntimeCoordinator._uiState.update { it.copy(statusBannerEs = "No se pudo conectar con la Estación (${res.message}). Verifique su conexión a internet.", isWorking = false) }
    }
}
