/*
 * Answers one MFA challenge with "deny" using the given credentials and never marks biometric
 * approval.
 */
package ec.ciensalud.pro.recorder.service

import ec.ciensalud.pro.recorder.network.CompanionCredentials

internal fun denyMfaChallenge(creds: CompanionCredentials, challengeId: String) {
    MandilRuntimeCoordinator.apiClient.respondMfaChallenge(creds, challengeId, "deny", biometricVerified = false)
}
