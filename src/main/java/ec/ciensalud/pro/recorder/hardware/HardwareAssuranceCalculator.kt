/*
 * Turns raw free-disk and battery readings into storage and battery snapshots, then into a
 * readiness report for one consultation, with Spanish text for the UI. evaluateStorage and
 * evaluateBattery are independent pure functions, and buildReport only combines their outputs, so
 * callers compute both snapshots first and pass them in. Storage minutes come from minutesFor,
 * which applies each codec's byte rate plus the dual-vault overhead. Battery minutes divide a
 * capacity estimate by a fixed or measured current draw. formatMinutesHuman renders every minute
 * count in the texts, and no state is kept between calls.
 */
package ec.ciensalud.pro.recorder.hardware

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object HardwareAssuranceCalculator {

    /** Reserva mínima del sistema (25 MB) intocable por la Caja Negra. */
    const val SAFETY_FLOOR_BYTES = 25L * 1024 * 1024
    /** < 30 MB → se sella la grabación maestra. */
    const val EMERGENCY_DISK_SEAL_BYTES = 30L * 1024 * 1024
    /** Desde 500 MB el disco se considera óptimo. */
    const val OPTIMAL_DISK_BYTES = 500L * 1024 * 1024
    /** < 150 MB → compresión ADPCM 4:1 automática (cuadruplica tiempo útil). */
    const val AUTO_COMPRESS_THRESHOLD_BYTES = 150L * 1024 * 1024

    /** Factor de overhead 205/100 de la doble bóveda sobre el bitrate del códec. */
    private const val DUAL_VAULT_OVERHEAD_NUM = 205L
    /**
     * The 2.05× factor is kept as an integer ratio so that minutesFor can do all its arithmetic in
     * Long.
     */
    private const val DUAL_VAULT_OVERHEAD_DEN = 100L

    /** Consumo estimado con sincronización en vivo (mA). */
    private const val LIVE_RADIO_DRAW_MA = 260.0
    /** Consumo estimado con envío agrupado (mA). */
    private const val BATCH_RADIO_DRAW_MA = 185.0
    /** Modo supervivencia: solo micrófono + bóveda local (mA). */
    private const val SURVIVAL_VAULT_ONLY_DRAW_MA = 115.0
    /** Capacidad útil conservadora de la celda (mAh). */
    private const val CONSERVATIVE_CELL_MAH = 3200.0

    /**
     * The level is chosen from the available bytes before the 25 MB floor is taken off, but every
     * minute figure is computed from the usable bytes after it. For example, 100 MB free gives
     * CRITICAL_AUTO_COMPRESS, 75 MB usable and an ADPCM recommendation.
     */
    fun evaluateStorage(
        freeBytesRaw: Long,
        currentlyRecording: Boolean = false,
        currentCodec: CaptureCodecMode = CaptureCodecMode.PCM_WAV_16K
    ): StorageAssuranceSnapshot {
        // A negative raw reading becomes 0, which makes every minute figure 0 and the level
        // EXHAUSTED_EMERGENCY_SEAL.
        val available = max(0L, freeBytesRaw)
        val usable = max(0L, available - SAFETY_FLOOR_BYTES)
        val pcmMinutes = minutesFor(usable, CaptureCodecMode.PCM_WAV_16K)
        val adpcmMinutes = minutesFor(usable, CaptureCodecMode.ADPCM_IMA_16K)

        // The thresholds are checked in ascending order and the first match wins, so 29 MB seals,
        // 149 MB compresses, 499 MB warns and 500 MB is OPTIMAL.
        val level = when {
            available < EMERGENCY_DISK_SEAL_BYTES -> StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL
            available < AUTO_COMPRESS_THRESHOLD_BYTES -> StorageAssuranceLevel.CRITICAL_AUTO_COMPRESS
            available < OPTIMAL_DISK_BYTES -> StorageAssuranceLevel.LOW_WARNING
            else -> StorageAssuranceLevel.OPTIMAL
        }

        // Durante una grabación en ADPCM se mantiene el códec hasta 64 MB por encima del umbral.
        val recommendedMode = when {
            level == StorageAssuranceLevel.CRITICAL_AUTO_COMPRESS ||
                level == StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL -> CaptureCodecMode.ADPCM_IMA_16K
            // Worked example: with ADPCM recording and 200 MB free, the level is LOW_WARNING but
            // 200 is below 150 + 64 = 214, so ADPCM is kept. At 220 MB the recommendation flips
            // back to PCM.
            currentlyRecording && currentCodec == CaptureCodecMode.ADPCM_IMA_16K &&
                available < AUTO_COMPRESS_THRESHOLD_BYTES + 64L * 1024 * 1024 -> CaptureCodecMode.ADPCM_IMA_16K
            else -> CaptureCodecMode.PCM_WAV_16K
        }
        // The headline minutes always follow the recommended codec; both per-codec figures are
        // still returned for comparison.
        val recommendedMinutes =
            if (recommendedMode == CaptureCodecMode.PCM_WAV_16K) pcmMinutes else adpcmMinutes
        val humanLabel = formatMinutesHuman(recommendedMinutes)

        // The MB figure uses integer division and truncates, so 157,286,399 bytes shows as 149 MB.
        val recommendation = when (level) {
            StorageAssuranceLevel.OPTIMAL ->
                "Disco óptimo (${available / (1024 * 1024)} MB libres · $humanLabel garantizadas en ${recommendedMode.labelEs})"
            StorageAssuranceLevel.LOW_WARNING ->
                "Disco moderado (${available / (1024 * 1024)} MB · $humanLabel disponibles). Puede liberar consultas cerradas."
            StorageAssuranceLevel.CRITICAL_AUTO_COMPRESS ->
                "Auto-compresión 4:1 activa (${available / (1024 * 1024)} MB · extiende captura a $humanLabel sin perder audio)"
            StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL ->
                "Almacenamiento agotado (${available / (1024 * 1024)} MB). Sellando grabación maestra para proteger lo capturado."
        }

        return StorageAssuranceSnapshot(
            freeBytes = available,
            usableVaultBytes = usable,
            recommendedCodec = recommendedMode,
            guaranteedMinutesAtRecommendedCodec = recommendedMinutes,
            guaranteedMinutesAtPcm = pcmMinutes,
            guaranteedMinutesAtCompressed = adpcmMinutes,
            level = level,
            summaryEs = recommendation
        )
    }

    /**
     * Bytes per minute are bytesPerSecond × 12,300 / 100. For a mode at 32,000 bytes per second,
     * that is 3,936,000 bytes per minute, so 78,643,200 usable bytes (75 MB) give 19 whole
     * minutes. The result is clamped to 0..100,000.
     */
    private fun minutesFor(usableBytes: Long, mode: CaptureCodecMode): Int {
        val bytesPerMinuteWithDualVaultOverhead =
            mode.bytesPerSecond * (DUAL_VAULT_OVERHEAD_NUM * 60L) / DUAL_VAULT_OVERHEAD_DEN
        // A zero or negative rate returns 0 instead of dividing by zero.
        if (bytesPerMinuteWithDualVaultOverhead <= 0L) return 0
        return (usableBytes / bytesPerMinuteWithDualVaultOverhead).toInt().coerceIn(0, 100_000)
    }

    /**
     * The tier is chosen from the clamped percentage and the charging flag. Minutes come from a
     * capacity estimate divided by a per-tier draw, optionally raised by the measured current.
     */
    fun evaluateBattery(
        batteryPercentRaw: Int,
        isCharging: Boolean,
        batterySaverExempt: Boolean,
        currentNowMicroAmps: Long? = null,
        chargeCounterMicroAmpHours: Long? = null,
        temperatureDeciCelsius: Int = 280
    ): BatteryAssuranceSnapshot {
        val clamped = batteryPercentRaw.coerceIn(0, 100)
        // Charging always gives NORMAL_LIVE_SYNC whatever the percentage. The bounds are
        // inclusive, so 3% seals, 11% is survival, 12% and 24% are saver, and 25% is normal.
        val tier = when {
            isCharging -> BatteryAssuranceTier.NORMAL_LIVE_SYNC
            clamped <= 3 -> BatteryAssuranceTier.EMERGENCY_PRE_SHUTDOWN_SEAL
            clamped <= 11 -> BatteryAssuranceTier.POCKET_SURVIVAL_VAULT_ONLY
            clamped <= 24 -> BatteryAssuranceTier.SAVER_BATCH_SYNC
            else -> BatteryAssuranceTier.NORMAL_LIVE_SYNC
        }

        // The sign of the current is discarded, microamps are truncated to milliamps, and readings
        // outside 35..3500 mA become null and are ignored.
        val currentMa = currentNowMicroAmps
            ?.let { abs(it) / 1000L }
            ?.toInt()
            ?.takeIf { it in 35..3500 }

        val minutesRemaining = when {
            // While charging, the estimate is 12 minutes per percent, kept within 240..10080. So
            // 50% gives 600, and 10% is raised to 240.
            isCharging -> (clamped * 12).coerceAtLeast(240).coerceAtMost(10080)
            else -> {
                // Only the percentage above the 3% shutdown point counts as usable, so 3% or less
                // yields 0 minutes.
                val usablePercentAboveShutdown = max(0, clamped - 3)
                val drawMa = when (tier) {
                    BatteryAssuranceTier.NORMAL_LIVE_SYNC -> LIVE_RADIO_DRAW_MA
                    BatteryAssuranceTier.SAVER_BATCH_SYNC -> BATCH_RADIO_DRAW_MA
                    BatteryAssuranceTier.POCKET_SURVIVAL_VAULT_ONLY,
                    BatteryAssuranceTier.EMERGENCY_PRE_SHUTDOWN_SEAL -> SURVIVAL_VAULT_ONLY_DRAW_MA
                }
                // A measured current can only raise the assumed draw, never lower it. It is
                // ignored entirely for tiers flagged survivalVaultOnly.
                val adjustedDrawMa = if (currentMa != null && !tier.survivalVaultOnly) {
                    max(drawMa, currentMa.toDouble())
                } else drawMa
                // Con contador de carga fiable se descuenta una reserva de 96 mAh.
                val capacityMah = if (chargeCounterMicroAmpHours != null && chargeCounterMicroAmpHours > 50_000L) {
                    max(0.0, chargeCounterMicroAmpHours / 1000.0 - 96.0)
                } else {
                    CONSERVATIVE_CELL_MAH * (usablePercentAboveShutdown / 100.0)
                }
                // Trace at 50%, discharging, with no counter or current: 3200 × 0.47 = 1504 mAh,
                // divided by 260 mA and multiplied by 60, gives 347 minutes, shown as "5 h 47
                // min".
                if (usablePercentAboveShutdown == 0 || adjustedDrawMa <= 0.0) 0
                else ((capacityMah / adjustedDrawMa) * 60.0).toInt().coerceIn(0, 10080)
            }
        }

        val narrative = when {
            isCharging -> "Cargando ($clamped%) · energía continua garantizada"
            tier == BatteryAssuranceTier.EMERGENCY_PRE_SHUTDOWN_SEAL ->
                "Batería crítica ($clamped%) · sellando Caja Negra antes de apagado"
            tier == BatteryAssuranceTier.POCKET_SURVIVAL_VAULT_ONLY ->
                "Modo Supervivencia ($clamped% · ~${formatMinutesHuman(minutesRemaining)} solo micrófono + bóveda local)"
            tier == BatteryAssuranceTier.SAVER_BATCH_SYNC ->
                "Batería $clamped% (~${formatMinutesHuman(minutesRemaining)}) · envío agrupado cada 45 s"
            else ->
                "Batería $clamped% (~${formatMinutesHuman(minutesRemaining)} de captura continua)"
        }

        return BatteryAssuranceSnapshot(
            batteryPercent = clamped,
            isCharging = isCharging,
            batterySaverExempt = batterySaverExempt,
            currentNowMilliAmps = currentMa,
            chargeCounterMicroAmpHours = chargeCounterMicroAmpHours,
            temperatureDeciCelsius = temperatureDeciCelsius,
            estimatedMinutesRemaining = minutesRemaining,
            tier = tier,
            summaryEs = narrative
        )
    }

    /**
     * The report is ready only when both storage and battery cover the target minutes, which is 45
     * by default.
     */
    fun buildReport(
        storage: StorageAssuranceSnapshot,
        battery: BatteryAssuranceSnapshot,
        inCoatPocket: Boolean,
        targetConsultationMinutes: Int = 45
    ): ConsultationAssuranceReport {
        val storageMeetsTarget =
            storage.guaranteedMinutesAtRecommendedCodec >= targetConsultationMinutes &&
                storage.level != StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL
        // Charging satisfies the battery side regardless of minutes; a tier with
        // triggerEmergencySeal set always fails it.
        val batteryMeetsTarget =
            (battery.isCharging ||
                battery.estimatedMinutesRemaining >= targetConsultationMinutes) &&
                !battery.tier.triggerEmergencySeal
        val ready = storageMeetsTarget && batteryMeetsTarget

        // Only the first matching alert is reported. Storage exhaustion outranks the battery seal,
        // which outranks a missing battery-optimisation exemption, then survival mode, then
        // auto-compression.
        val criticalAlert = when {
            storage.level == StorageAssuranceLevel.EXHAUSTED_EMERGENCY_SEAL ->
                "Libere espacio o archive consultas ya sincronizadas antes de iniciar una nueva grabación."
            battery.tier.triggerEmergencySeal ->
                "Conecte el cargador o batería externa: nivel <= 3%."
            !battery.batterySaverExempt ->
                "Active «Sin restricciones de batería» para impedir que Android suspenda el micrófono en el bolsillo."
            battery.tier == BatteryAssuranceTier.POCKET_SURVIVAL_VAULT_ONLY ->
                "Captura 100% asegurada en Caja Negra local; la subida en vivo se reanudará al cargar."
            storage.level == StorageAssuranceLevel.CRITICAL_AUTO_COMPRESS ->
                "Compresión automática ADPCM 4:1 activada para cuadruplicar los minutos disponibles."
            else -> null
        }

        // The binding limit is whichever resource runs out first. For example, storage at 120
        // minutes and battery at 347 report 120, shown as "2 h".
        val guaranteedMinutes =
            min(storage.guaranteedMinutesAtRecommendedCodec, battery.estimatedMinutesRemaining)
        val narrative = if (ready) {
            "Captura garantizada por al menos ${formatMinutesHuman(guaranteedMinutes)}" +
                if (inCoatPocket) " · En bolsillo de mandil" else ""
        } else {
            "Atención de recursos: autonomía estimada ${formatMinutesHuman(guaranteedMinutes)}"
        }

        return ConsultationAssuranceReport(
            storage = storage,
            battery = battery,
            inCoatPocket = inCoatPocket,
            canGuaranteeConsultation = ready,
            targetConsultationMinutes = targetConsultationMinutes,
            headlineEs = narrative,
            actionableAdviceEs = criticalAlert
        )
    }

    /**
     * Examples: 0 or negative gives "0 min", 45 gives "45 min", 125 gives "2 h 5 min" and 120
     * gives "2 h".
     */
    fun formatMinutesHuman(minutes: Int): String {
        if (minutes <= 0) return "0 min"
        val hours = minutes / 60
        val rem = minutes % 60
        return when {
            // From 48 hours up, the minutes are dropped and ">" is prefixed, so 3000 minutes shows
            // as ">50 h".
            hours >= 48 -> ">${hours} h"
            hours > 0 && rem > 0 -> "${hours} h ${rem} min"
            hours > 0 -> "${hours} h"
            else -> "$rem min"
        }
    }
}
