/*
 * Starts direct login with an email and password against the given server base. It then moves the
 * auth UI either to waiting for MFA approval on the PC or to showing the failure message.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.network.MobileDirectLoginStartOutcome

import kotlinx.coroutines.flow.update

/** Paso 1 del login directo: correo y clave. */
suspend fun MandilRuntimeCoordinator.runDirectLoginPasswordStep(
    targetBase: String,
    email: String,
    password: String,
) {
    when (val r = apiClient.beginMobileDirectLogin(targetBase, email, password)) {
        is MobileDirectLoginStartOutcome.MfaRequired -> {
            // The MFA session stays on the coordinator for the next step. The UI takes the server
            // URL and email from that session rather than from the arguments.
            pendingDirectLoginMfa = r.session
            _uiState.update {
                it.copy(
                    serverBaseUrl = r.session.serverBaseUrl,
                    pendingDirectLoginEmail = r.session.email,
                    directLoginMfaPending = true,
                    directLoginInProgress = false,
                    directLoginError = r.messageEs,
                )
            }
        }
        is MobileDirectLoginStartOutcome.Failed -> {
            _uiState.update {
                it.copy(
                    directLoginMfaPending = false,
                    directLoginInProgress = false,
                    directLoginError = r.messageEs,
                )
            }
        }
    }
}
