package ec.ciensalud.pro.recorder.network

import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary

/**
 * Resultado final del desafío MFA.
 */
sealed class MobileDirectLoginMfaOutcome {
    /** Login + MFA correctos; dispositivo emparejado. */
    data class Linked(
        val credentials: CompanionCredentials,
        val profile: DoctorProfileSummary,
    ) : MobileDirectLoginMfaOutcome()

    /** Otro dispositivo ya está activo para esta cuenta. */
    data class SingleDeviceConflict(
        val activeDeviceName: String,
        val messageEs: String,
    ) : MobileDirectLoginMfaOutcome()

    /** Respuesta MFA incorrecta; se puede reintentar con la sesión actualizada. */
    data class RetryMfa(
        val updatedSession: MobileDirectLoginPendingMfa,
        val messageEs: String,
    ) : MobileDirectLoginMfaOutcome()

    /** Ticket MFA agotado o caducado. */
    data class TicketExpired(
        val messageEs: String,
    ) : MobileDirectLoginMfaOutcome()

    /** Fallo no recuperable en este flujo. */
    data class Failed(
        val messageEs: String,
    ) : MobileDirectLoginMfaOutcome()
}
