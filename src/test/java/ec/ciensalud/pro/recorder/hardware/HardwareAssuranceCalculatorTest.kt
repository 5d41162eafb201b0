/*
 * Checks HardwareAssuranceCalculator's storage levels, battery tiers and the combined report under
 * Robolectric. Storage cases map free bytes to a level, a recommended codec and guaranteed
 * minutes, including the rule that keeps ADPCM while already recording just above the compression
 * threshold. Battery cases map charge, charging and saver exemption to tiers and minutes, where a
 * measured current can only shorten the estimate. Report cases require both resources to cover the
 * target consultation before guaranteeing it.
 */
package ec.ciensalud.pro.recorder.hardware

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HardwareAssuranceCalculatorTest {
    /**
     * One mebibyte in bytes; the free MB figures are reported in these units, so 100 × mb shows as
     * 100.
     */
    private val mb = 1024L * 1024L

    @Test
    fun storageLevelsPickTheCodecAndMinutesAfterTheFloor() {
        // At 100 MB the level is critical and ADPCM is recommended. Usable vault space is 25 MB
        // below free space, so 75 MB here.
        val low = HardwareAssuranceCalculator.evaluateStorage(100 * mb)
        assertEquals(StorageAssuranceLevel.CRITICAL_AUTO_COMPRESS, low.level)
        assertEquals(CaptureCodecMode.ADPCM_IMA_16K, low.recommendedCodec)
        assertEquals(75 * mb, low.usableVaultBytes)
        assertEquals(19, low.guaranteedMinutesAtPcm)
        assertEquals(low.guaranteedMinutesAtCompressed, low.guaranteedMinutesAtRecommendedCodec)
        assertEquals(100, low.freeDiskMb)

        assertEquals(StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL, HardwareAssuranceCalculator.evaluateStorage(29 * mb).level)
        // Negative free space gives zero minutes rather than a negative count.
        assertEquals(0, HardwareAssuranceCalculator.evaluateStorage(-5).guaranteedMinutesAtPcm)
        val optimal = HardwareAssuranceCalculator.evaluateStorage(500 * mb)
        assertEquals(StorageAssuranceLevel.OPTIMAL, optimal.level)
        assertEquals(CaptureCodecMode.PCM_WAV_16K, optimal.recommendedCodec)
        assertTrue(optimal.summaryEs.startsWith("Disco óptimo (500 MB libres"))
    }

    @Test
    fun adpcmIsKeptWhileRecordingJustAboveTheCompressionThreshold() {
        // While recording with ADPCM, 200 MB keeps ADPCM although the level is only a warning, and
        // 220 MB switches back to PCM. Between these points the current codec decides, so it does
        // not flip back and forth.
        val kept = HardwareAssuranceCalculator.evaluateStorage(200 * mb, currentlyRecording = true, currentCodec = CaptureCodecMode.ADPCM_IMA_16K)
        assertEquals(StorageAssuranceLevel.LOW_WARNING, kept.level)
        assertEquals(CaptureCodecMode.ADPCM_IMA_16K, kept.recommendedCodec)
        val flipped = HardwareAssuranceCalculator.evaluateStorage(220 * mb, currentlyRecording = true, currentCodec = CaptureCodecMode.ADPCM_IMA_16K)
        assertEquals(CaptureCodecMode.PCM_WAV_16K, flipped.recommendedCodec)
    }

    @Test
    fun batteryTiersAndAutonomy() {
        val half = HardwareAssuranceCalculator.evaluateBattery(50, isCharging = false, batterySaverExempt = true)
        assertEquals(BatteryAssuranceTier.NORMAL_LIVE_SYNC, half.tier)
        // 347 minutes are 5 h 47 min, as the summary prints.
        assertEquals(347, half.estimatedMinutesRemaining)
        assertEquals("Batería 50% (~5 h 47 min de captura continua)", half.summaryEs)
        // A measured current only raises the draw; out-of-range readings are dropped.
        assertEquals(173, HardwareAssuranceCalculator.evaluateBattery(50, false, true, currentNowMicroAmps = -520_000).estimatedMinutesRemaining)
        assertNull(HardwareAssuranceCalculator.evaluateBattery(50, false, true, currentNowMicroAmps = 10_000).currentNowMilliAmps)

        // Falling charge steps down the tiers: 24 percent gives batch sync, 11 percent vault only,
        // 3 percent the emergency seal with zero minutes.
        assertEquals(BatteryAssuranceTier.SAVER_BATCH_SYNC, HardwareAssuranceCalculator.evaluateBattery(24, false, true).tier)
        assertEquals(BatteryAssuranceTier.POCKET_SURVIVAL_VAULT_ONLY, HardwareAssuranceCalculator.evaluateBattery(11, false, true).tier)
        val dead = HardwareAssuranceCalculator.evaluateBattery(3, false, true)
        assertEquals(BatteryAssuranceTier.EMERGENCY_PRE_SHUTDOWN_SEAL, dead.tier)
        assertEquals(0, dead.estimatedMinutesRemaining)
        // Charging overrides the low 10 percent and reports a flat 240 minutes, even without a
        // saver exemption.
        val charging = HardwareAssuranceCalculator.evaluateBattery(10, isCharging = true, batterySaverExempt = false)
        assertEquals(BatteryAssuranceTier.NORMAL_LIVE_SYNC, charging.tier)
        assertEquals(240, charging.estimatedMinutesRemaining)
    }

    @Test
    fun reportGuaranteesTheConsultationOnlyWhenBothResourcesCoverIt() {
        val storage = HardwareAssuranceCalculator.evaluateStorage(2048 * mb)
        val battery = HardwareAssuranceCalculator.evaluateBattery(50, false, batterySaverExempt = true)
        // 2048 MB and 50 percent battery cover the 45-minute target. The headline shows the
        // battery's 5 h 47 min and adds the coat-pocket note.
        val ready = HardwareAssuranceCalculator.buildReport(storage, battery, inCoatPocket = true)
        assertTrue(ready.canGuaranteeConsultation)
        assertEquals(45, ready.targetConsultationMinutes)
        assertEquals("Captura garantizada por al menos 5 h 47 min · En bolsillo de mandil", ready.headlineEs)
        assertNull(ready.actionableAdviceEs)

        // Without a saver exemption the consultation is still guaranteed, but the report now
        // carries advice about battery restrictions.
        val notExempt = HardwareAssuranceCalculator.buildReport(storage, battery.copy(batterySaverExempt = false), false)
        assertTrue(notExempt.canGuaranteeConsultation)
        assertTrue(notExempt.actionableAdviceEs!!.contains("Sin restricciones de batería"))

        // 20 MB of storage fails the guarantee even with the same battery, and the advice leads
        // with freeing space.
        val full = HardwareAssuranceCalculator.buildReport(HardwareAssuranceCalculator.evaluateStorage(20 * mb), battery, false)
        assertFalse(full.canGuaranteeConsultation)
        assertTrue(full.headlineEs.startsWith("Atención de recursos"))
        assertTrue(full.actionableAdviceEs!!.startsWith("Libere espacio"))

        // A 5 percent battery fails the guarantee even with ample storage.
        val shortBattery = HardwareAssuranceCalculator.buildReport(storage, HardwareAssuranceCalculator.evaluateBattery(5, false, true), false)
        assertFalse(shortBattery.canGuaranteeConsultation)
    }
}
