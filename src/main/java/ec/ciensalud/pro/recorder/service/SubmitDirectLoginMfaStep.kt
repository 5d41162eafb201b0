/*
 * Sends the second login factor, an MFA or recovery code, for a pending direct login and routes
 * each outcome into the coordinator's pending-MFA session and the login fields of UI state.
 * Success clears the pending session and hands the credentials and profile to the single-device
 * check and pairing. A retry keeps MFA mode with the server's updated session. Expiry, a device
 * conflict or a failure drop the pending session, show the server message and leave MFA mode.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import android.os.Build

import ec.ciensalud.pro.recorder.network.MobileDirectLoginMfaOutcome
import ec.ciensalud.pro.recorder.network.MobileDirectLoginPendingMfa
import kotlinx.coroutines.flow.update

internal object SubmitDirectLoginMfaStep {
    fun run(
        pending: MobileDirectLoginPendingMfa,
        mfaOrRecoveryCode: String,
        appCtx: Context,
    ) {
        when (
            val out =
                MandilRuntimeCoordinator.apiClient.completeMobileDirectLoginMfa(
                    pending,
                    mfaOrRecoveryCode,
                    MandilRuntimeCoordinator.taggedDeviceName,
                    MandilRuntimeCoordinator.deviceHardwareTag,
                    Build.MODEL ?: "Android · Mandil",
                )
        ) {
            is MobileDirectLoginMfaOutcome.Linked -> {
                // Cleared before pairing starts, so the pending ticket is no longer held once the
                // login is linked.
                MandilRuntimeCoordinator.pendingDirectLoginMfa = null
                MandilRuntimeCoordinator.verifySingleDeviceAndApplyPairing(appCtx, out.credentials, out.profile)
            }

            is MobileDirectLoginMfaOutcome.RetryMfa -> {
                // The updated session replaces the old one, so the next code is submitted against
                // the server's refreshed session.
                MandilRuntimeCoordinator.pendingDirectLoginMfa = out.updatedSession
                MandilRuntimeCoordinator._uiState.update {
                    // Busy is reset while directLoginMfaPending stays true, so state still marks the login
                    // as waiting for another code.
                    it.copy(directLoginError = out.messageEs, directLoginInProgress = false, directLoginMfaPending = true)
                }
            }

            is MobileDirectLoginMfaOutcome.TicketExpired -> {
                // This branch and the next two are handled the same way: drop the pending session,
                // show the message and clear both flags.
                MandilRuntimeCoordinator.pendingDirectLoginMfa = null
                MandilRuntimeCoordinator._uiState.update {
                    it.copy(directLoginError = out.messageEs, directLoginInProgress = false, directLoginMfaPending = false)
                }
            }

            is MobileDirectLoginMfaOutcome.SingleDeviceConflict -> {
                MandilRuntimeCoordinator.pendingDirectLoginMfa = null
                MandilRuntimeCoordinator._uiState.update {
                    it.copy(directLoginError = out.messageEs, directLoginInProgress = false, directLoginMfaPending = false)
                }
            }

            is MobileDirectLoginMfaOutcome.Failed -> {
                MandilRuntimeCoordinator.pendingDirectLoginMfa = null
                MandilRuntimeCoordinator._uiState.update {
                    it.copy(directLoginError = out.messageEs, directLoginInProgress = false, directLoginMfaPending = false)
                }
            }
        }
    }
}
