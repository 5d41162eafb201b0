/*
 * Describes one MFA challenge: its id, offered number choices, relying party, browser hint and
 * expiry time.
 */
package ec.ciensalud.pro.recorder.network

data class MandilMfaChallenge(
    val challengeId: String,
    val choices: List<Int>,
    val rpId: String = CompanionApiClient.DEFAULT_RP_ID,
    val browserHint: String = "Estación Clínica Digital",
    val expiresAtEpoch: Long = 0L,
)
