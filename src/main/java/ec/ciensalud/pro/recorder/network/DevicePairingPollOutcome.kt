/*
 * Result of one pairing poll, either still Pending or Paired; because the class is sealed, a when
 * over it needs no else branch.
 */
package ec.ciensalud.pro.recorder.network

sealed class DevicePairingPollOutcome {
    /** Emparejamiento aún pendiente. */
    data class Pending(val wordToken: String, val expiresInSeconds: Int) : DevicePairingPollOutcome()
    /** Emparejamiento completado, con credenciales. */
    data class Paired(val credentials: CompanionCredentials) : DevicePairingPollOutcome()
}
