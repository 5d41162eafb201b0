/*
 * Records which professional last passed the biometric unlock and the daily consent, storing each
 * as an ISO date string with an epoch timestamp.
 */
package ec.ciensalud.pro.recorder.profile

/** Estado por día del consentimiento y del desbloqueo biométrico. */
data class DailyClinicalGateRecord(
    val professionalId: String = "",
    val biometricUnlockedDateIso: String = "",
    val biometricUnlockedAtEpochMs: Long = 0L,
    val dailyConsentAcceptedDateIso: String = "",
    val dailyConsentAcceptedAtEpochMs: Long = 0L
) {
    /**
     * Only the expected ID is trimmed, and both the stored ID and the date must then match
     * exactly. A blank expected ID therefore always fails.
     */
    fun isBiometricUnlockedFor(expectedProfessionalId: String, todayIso: String): Boolean {
        val pid = expectedProfessionalId.trim()
        if (pid.isEmpty()) return false
        if (biometricUnlockedDateIso != todayIso) return false
        return professionalId == pid
    }

    /**
     * Applies the same checks as the biometric test, but against the consent date.
     */
    fun isDailyConsentAcceptedFor(expectedProfessionalId: String, todayIso: String): Boolean {
        val pid = expectedProfessionalId.trim()
        if (pid.isEmpty()) return false
        if (dailyConsentAcceptedDateIso != todayIso) return false
        return professionalId == pid
    }
}
