/*
 * Immutable snapshot of battery state, paired with the assurance tier it falls into and a Spanish
 * summary.
 */
package ec.ciensalud.pro.recorder.hardware

data class BatteryAssuranceSnapshot(
    val batteryPercent: Int,
    val isCharging: Boolean,
    val batterySaverExempt: Boolean,
    val currentNowMilliAmps: Int?,
    val chargeCounterMicroAmpHours: Long?,
    val temperatureDeciCelsius: Int,
    val estimatedMinutesRemaining: Int,
    val tier: BatteryAssuranceTier,
    val summaryEs: String,
)
