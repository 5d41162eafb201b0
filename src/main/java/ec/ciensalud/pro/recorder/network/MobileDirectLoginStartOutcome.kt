/*
 * Starting a direct login ends either in a pending second-factor session or in a failure, each
 * with a message.
 */
package ec.ciensalud.pro.recorder.network

sealed class MobileDirectLoginStartOutcome {
    data class MfaRequired(
        val session: MobileDirectLoginPendingMfa,
        val messageEs: String,
    ) : MobileDirectLoginStartOutcome()

    data class Failed(
        val messageEs: String,
    ) : MobileDirectLoginStartOutcome()
}
