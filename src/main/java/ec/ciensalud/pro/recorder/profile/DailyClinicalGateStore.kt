/*
 * Keeps one encrypted JSON record of which professional last passed the biometric unlock and the
 * daily consent, each stamped with a local ISO date and epoch milliseconds. Both record methods
 * load the stored record, merge it with the new event and save the whole file again. Every public
 * method locks the same instance, so one read-modify-write cannot interleave with another. A
 * stored record that belongs to a different professional does not carry over.
 */
package ec.ciensalud.pro.recorder.profile

import ec.ciensalud.pro.recorder.vault.AesGcmVaultCrypto
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

class DailyClinicalGateStore(
    storageDir: File,
    private val crypto: AesGcmVaultCrypto = AesGcmVaultCrypto(),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Building the path creates the storage directory as a side effect. Every save fully
     * overwrites this single file.
     */
    private val gateFile = File(storageDir.apply(File::mkdirs), "daily_clinical_gate_v1.enc")
    /**
     * The same associated data is used to encrypt and to decrypt. A file sealed with different
     * associated data fails to open, and load then falls back to an empty record.
     */
    private val aad = "ciensalud.companion.daily_gate.v1".toByteArray(Charsets.UTF_8)

    fun currentLocalDateIso(): String = LocalDate.now(zoneId).toString()

    @Synchronized
    fun load(): DailyClinicalGateRecord {
        if (!gateFile.exists()) return DailyClinicalGateRecord()
        // A decrypt, UTF-8 or JSON failure is swallowed and returns the same empty record as a
        // missing file. Absent keys load as empty strings or 0.
        return runCatching {
            val plain = crypto.decryptPacked(gateFile.readBytes(), aad).toString(Charsets.UTF_8)
            val obj = JSONObject(plain)
            DailyClinicalGateRecord(
                professionalId = obj.optString("professional_id", ""),
                biometricUnlockedDateIso = obj.optString("biometric_unlocked_date_iso", ""),
                biometricUnlockedAtEpochMs = obj.optLong("biometric_unlocked_at_epoch_ms", 0L),
                dailyConsentAcceptedDateIso = obj.optString("daily_consent_accepted_date_iso", ""),
                dailyConsentAcceptedAtEpochMs = obj.optLong("daily_consent_accepted_at_epoch_ms", 0L),
            )
        }.getOrDefault(DailyClinicalGateRecord())
    }

    @Synchronized
    fun recordBiometricUnlock(
        professionalId: String,
        todayIso: String = currentLocalDateIso(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): DailyClinicalGateRecord {
        val current = load()
        // A blank stored id counts as the same profile. Ids are always saved trimmed, so only the
        // incoming id needs trimming.
        val sameProfile = current.professionalId.isBlank() || current.professionalId == professionalId.trim()
        // The biometric stamp is always replaced. The consent stamp is kept for the same
        // professional and reset to empty and 0 for another, so switching from A to B makes B
        // accept consent again.
        val updated = DailyClinicalGateRecord(
            professionalId = professionalId.trim(),
            biometricUnlockedDateIso = todayIso,
            biometricUnlockedAtEpochMs = nowEpochMs,
            dailyConsentAcceptedDateIso = if (sameProfile) current.dailyConsentAcceptedDateIso else "",
            dailyConsentAcceptedAtEpochMs = if (sameProfile) current.dailyConsentAcceptedAtEpochMs else 0L,
        )
        save(updated)
        return updated
    }

    @Synchronized
    fun recordDailyConsentAccepted(
        professionalId: String,
        todayIso: String = currentLocalDateIso(),
        nowEpochMs: Long = System.currentTimeMillis(),
    ): DailyClinicalGateRecord {
        val current = load()
        val sameProfile = current.professionalId.isBlank() || current.professionalId == professionalId.trim()
        // Accepting consent also fills the biometric stamp. The same profile keeps its existing
        // stamp even if it is from an earlier day; otherwise today and now are used.
        val updated = DailyClinicalGateRecord(
            professionalId = professionalId.trim(),
            biometricUnlockedDateIso = if (sameProfile && current.biometricUnlockedDateIso.isNotBlank()) {
                current.biometricUnlockedDateIso
            } else {
                todayIso
            },
            biometricUnlockedAtEpochMs = if (sameProfile && current.biometricUnlockedAtEpochMs > 0L) {
                current.biometricUnlockedAtEpochMs
            } else {
                nowEpochMs
            },
            dailyConsentAcceptedDateIso = todayIso,
            dailyConsentAcceptedAtEpochMs = nowEpochMs,
        )
        save(updated)
        return updated
    }

    @Synchronized
    fun clear() {
        if (gateFile.exists()) gateFile.delete()
    }

    private fun save(record: DailyClinicalGateRecord) {
        // These keys must match the ones load reads, or the value silently loads as its default.
        val payload = JSONObject().apply {
            put("professional_id", record.professionalId)
            put("biometric_unlocked_date_iso", record.biometricUnlockedDateIso)
            put("biometric_unlocked_at_epoch_ms", record.biometricUnlockedAtEpochMs)
            put("daily_consent_accepted_date_iso", record.dailyConsentAcceptedDateIso)
            put("daily_consent_accepted_at_epoch_ms", record.dailyConsentAcceptedAtEpochMs)
        }.toString().toByteArray(Charsets.UTF_8)
        gateFile.writeBytes(crypto.encryptPacked(payload, aad))
    }
}
