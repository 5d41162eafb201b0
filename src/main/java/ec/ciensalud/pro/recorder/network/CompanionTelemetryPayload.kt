/*
 * Holds one snapshot of the companion device's status and turns it into a JSON object whose keys
 * are the snake_case forms of the fields. Numbers are clamped to fixed ranges only during
 * serialization, so the stored values stay as given while the output stays bounded.
 */
package ec.ciensalud.pro.recorder.network

import org.json.JSONException
import org.json.JSONObject

/** Trama de telemetría del dispositivo compañero. */
data class CompanionTelemetryPayload(
    val deviceId: String,
    val deviceName: String,
    val recordingState: String,
    val inPocket: Boolean,
    val batteryPercent: Int,
    val isCharging: Boolean,
    val estimatedBatteryMinutes: Int,
    val batterySaverExempt: Boolean,
    val freeDiskMb: Int,
    val guaranteedDiskMinutes: Int,
    val codecMode: String,
    val vaultMasterBytes: Long,
    val vaultChunksSealed: Int,
    val pendingUploadChunks: Int,
    val micSource: String,
    val micHealthy: Boolean,
    val rmsDbfs: Double,
    val physicalExamMarkers: Int,
) {
    /**
     * Builds a new JSONObject on each call. Strings and booleans pass through unchanged, counts
     * are floored at zero, and gauges are clamped; for example, batteryPercent 130 becomes 100.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("device_id", deviceId)
            put("device_name", deviceName)
            put("recording_state", recordingState)
            put("in_pocket", inPocket)
            put("battery_percent", batteryPercent.coerceIn(0, 100))
            put("is_charging", isCharging)
            // The upper bound 7 * 24 * 60 works out to 10080 minutes, one week.
            put("estimated_battery_minutes", estimatedBatteryMinutes.coerceIn(0, 7 * 24 * 60))
            put("battery_saver_exempt", batterySaverExempt)
            put("free_disk_mb", freeDiskMb.coerceIn(0, 2_000_000))
            put("guaranteed_disk_minutes", guaranteedDiskMinutes.coerceIn(0, 100_000))
            put("codec_mode", codecMode)
            put("vault_master_bytes", vaultMasterBytes.coerceIn(0L, 19_000_000_000L))
            put("vault_chunks_sealed", vaultChunksSealed.coerceAtLeast(0))
            put("pending_upload_chunks", pendingUploadChunks.coerceAtLeast(0))
            put("mic_source", micSource)
            put("mic_healthy", micHealthy)
            // The value is truncated toward zero to one decimal before clamping: -23.47 becomes
            // -234, then -23.4, and 9.99 becomes 9.9, then 6.0.
            put("rms_dbfs", ((rmsDbfs * 10).toInt() / 10.0).coerceIn(-120.0, 6.0))
            put("physical_exam_markers", physicalExamMarkers.coerceAtLeast(0))
        }
}
