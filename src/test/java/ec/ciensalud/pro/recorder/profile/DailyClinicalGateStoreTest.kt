/*
 * Checks DailyClinicalGateStore, which keeps one record of a professional's biometric unlock and
 * daily consent, each stamped with a local date. A check passes only for the same professional on
 * the same day. Recording an unlock for a different professional starts a fresh record without
 * consent. Unreadable or cleared files load as the default, locked record.
 */
package ec.ciensalud.pro.recorder.profile

import java.io.File
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DailyClinicalGateStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        dir = tmp.newFolder("vault")
    }

    @Test fun unlockAndConsentHoldForTheDayAndLapseTheNextDay() {
        val store = DailyClinicalGateStore(dir, zoneId = ZoneId.of("America/Guayaquil"))
        // The padded id is stored trimmed, since the checks below pass with the bare id.
        store.recordBiometricUnlock(" prof-1 ", todayIso = "2026-12-16", nowEpochMs = 10L)
        store.recordDailyConsentAccepted("prof-1", todayIso = "2026-12-16", nowEpochMs = 20L)
        // A second store with the default zone reads the same file.
        val today = DailyClinicalGateStore(dir).load()
        assertTrue(today.isBiometricUnlockedFor("prof-1", "2026-12-16"))
        assertTrue(today.isDailyConsentAcceptedFor("prof-1", "2026-12-16"))
        assertFalse(today.isBiometricUnlockedFor("prof-1", "2026-12-17"))
        assertFalse(today.isDailyConsentAcceptedFor("prof-1", "2026-12-17"))
        // Another professional is not unlocked by prof-1's entry.
        assertFalse(today.isBiometricUnlockedFor("prof-2", "2026-12-16"))

        // Next day: a fresh unlock keeps yesterday's consent stamp, which no longer counts.
        val nextDay = store.recordBiometricUnlock("prof-1", todayIso = "2026-12-17", nowEpochMs = 30L)
        assertTrue(nextDay.isBiometricUnlockedFor("prof-1", "2026-12-17"))
        assertFalse(nextDay.isDailyConsentAcceptedFor("prof-1", "2026-12-17"))
        // The old consent time 20 is kept, though it no longer passes for the new day.
        assertEquals(20L, nextDay.dailyConsentAcceptedAtEpochMs)
    }

    @Test fun anotherProfessionalStartsWithoutConsent() {
        val store = DailyClinicalGateStore(dir)
        // This is the store's own local date, because the calls below rely on the default day.
        val day = store.currentLocalDateIso()
        store.recordDailyConsentAccepted("prof-1")
        val other = store.recordBiometricUnlock("prof-2")
        assertEquals("prof-2", other.professionalId)
        // Switching professional clears the consent date to empty.
        assertEquals("", other.dailyConsentAcceptedDateIso)
        assertFalse(store.load().isDailyConsentAcceptedFor("prof-2", day))
        // The single record now belongs to prof-2, so prof-1 is no longer unlocked.
        assertFalse(store.load().isBiometricUnlockedFor("prof-1", day))
    }

    @Test fun unreadableOrClearedGateIsLocked() {
        File(dir, "daily_clinical_gate_v1.enc").writeBytes(ByteArray(48) { 7 })
        val store = DailyClinicalGateStore(dir)
        // Unreadable content loads as the default record.
        assertEquals(DailyClinicalGateRecord(), store.load())
        store.recordBiometricUnlock("prof-1", todayIso = "2026-12-16")
        store.clear()
        assertFalse(store.load().isBiometricUnlockedFor("prof-1", "2026-12-16"))
    }
}
