/*
 * Pairs the device by sending the code and the coordinator's tagged device name to the API client,
 * then branching on the ApiOutcome subtype. The Ok branch does not update the UI state directly.
 * Each failure branch writes a status message and clears isWorking in the shared UI state.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context

import ec.ciensalud.pro.recorder.network.ApiOutcome

import kotlinx.coroutines.flow.update

/**
 * Redeems a pairing code (QR or word token) against [cleanBase].
 *
 * On success the returned credentials are verified and applied; if that does not succeed,
 * a one-shot auto-pairing loop is started. Every failure outcome is surfaced as a UI message.
 */
suspend fun pairDevice(cleanBase: String, pinOrQr: String, appCtx: Context) {
    when (val outcome = MandilRuntimeCoordinator.apiClient.redeemPairing(cleanBase, pinOrQr, MandilRuntimeCoordinator.taggedDeviceName)) {
        is ApiOutcome.Ok -> {
            val applied = MandilRuntimeCoordinator.verifySingleDeviceAndApplyPairing(appCtx, outcome.value)
            if (!applied) {
                // This fallback runs only when verifying and applying the redeemed credentials
                // returns false.
                MandilRuntimeCoordinator.startOrRefreshAutoPairingLoop(appCtx, forceNewToken = true)
            }
        }
        is ApiOutcome.Conflict -> {
            // HTTP 429 is reported as the code being locked after repeated attempts. Any other
            // conflict status shows the invalid-or-expired message along with the server's
            // errorCode.
            val msg = if (outcome.httpStatus == 429) {
                "Código bloqueado por seguridad tras múltiples intentos. Genere un nuevo QR o token de palabras en Ciensalud PRO."
            } else {
                "Código QR o token de palabras inválido o expirado (${outcome.errorCode})."
            }
            MandilRuntimeCoordinator._uiState.update { it.copy(statusBannerEs = msg, isWorking = false) }
        }
        is ApiOutcome.UnauthorizedRevoked ->
            MandilRuntimeCoordinator._uiState.update {
                it.copy(statusBannerEs = "Credencial no autorizada (${outcome.reason}).", isWorking = false)
            }
        is ApiOutcome.TransientFailure ->
            MandilRuntimeCoordinator._uiState.update {
                it.copy(
                    statusBannerEs = "No se pudo conectar con Ciensalud PRO (${outcome.message}). Verifique la red y dirección del servidor.",
                    isWorking = false,
                )
            }
    }
}
