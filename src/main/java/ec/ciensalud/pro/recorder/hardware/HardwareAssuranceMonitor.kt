/*
 * Connects the device hardware to HardwareAssuranceCalculator. It tracks the proximity sensor to
 * tell whether the phone sits in a coat pocket, and samples the vault's free space and the battery
 * state to build a readiness report. It can also fire a short haptic pulse. isInCoatPocket is
 * written from the sensor callback and read by sampleAssurance. It stays false unless
 * startPocketMonitoring has run on a device with a proximity sensor, and stopPocketMonitoring
 * should be called to release the listener.
 */
package ec.ciensalud.pro.recorder.hardware

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.os.storage.StorageManager

import java.io.File

import kotlin.math.min

class HardwareAssuranceMonitor(
    private val context: Context,
    private val vaultDirectory: File
) : SensorEventListener {
    /**
     * Either value may be null. Pocket monitoring then does nothing, and the pocket flag stays
     * false.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val proximitySensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private var pocketListenerCallback: ((Boolean) -> Unit)? = null

    /**
     * Volatile so that a value written on the sensor callback is visible to threads calling
     * sampleAssurance.
     */
    @Volatile
    var isInCoatPocket: Boolean = false
        private set

    fun startPocketMonitoring(onPocketChanged: (Boolean) -> Unit) {
        pocketListenerCallback = onPocketChanged
        proximitySensor?.let { sensor ->
            sensorManager?.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    }

    /**
     * Unregisters this listener from every sensor and drops the callback, so no further pocket
     * changes are delivered.
     */
    fun stopPocketMonitoring() {
        sensorManager?.unregisterListener(this)
        pocketListenerCallback = null
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor.type != Sensor.TYPE_PROXIMITY) return
        // The "near" threshold is the smaller of 3.5 and half the sensor's maximum range. For
        // example, a 5 cm range gives 2.5, and a 1.0 range gives 0.5.
        val max = event.sensor.maximumRange.coerceAtLeast(1f)
        // An event with no values is ignored and leaves the state unchanged.
        val near = event.values.firstOrNull()?.let { it < min(3.5f, max * 0.5f) } ?: return
        // The callback fires only on transitions, not on every reading.
        if (near != isInCoatPocket) {
            isInCoatPocket = near
            pocketListenerCallback?.invoke(near)
        }
    }

    /**
     * Each call takes fresh storage and battery readings and the latest pocket flag, then
     * delegates all decisions to the calculator.
     */
    fun sampleAssurance(
        currentlyRecording: Boolean = false,
        currentCodec: CaptureCodecMode = CaptureCodecMode.PCM_WAV_16K,
        targetConsultationMinutes: Int = 45
    ): ConsultationAssuranceReport {
        val available = queryAvailableVaultBytes()
        val storage = HardwareAssuranceCalculator.evaluateStorage(
            freeBytesRaw = available,
            currentlyRecording = currentlyRecording,
            currentCodec = currentCodec
        )
        val battery = queryBatterySnapshot()
        return HardwareAssuranceCalculator.buildReport(
            storage = storage,
            battery = battery,
            inCoatPocket = isInCoatPocket,
            targetConsultationMinutes = targetConsultationMinutes
        )
    }

    /**
     * The fallback chain is StorageManager's allocatable bytes, then StatFs on the vault, then
     * StatFs on the data directory. Any failure moves to the next step.
     */
    fun queryAvailableVaultBytes(): Long {
        // The directory is created first so that the path lookups below refer to an existing path.
        vaultDirectory.mkdirs()
        return try {
            val storageManager =
                context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
            if (storageManager != null) {
                val uuid = storageManager.getUuidForPath(vaultDirectory)
                storageManager.getAllocatableBytes(uuid)
            } else {
                StatFs(vaultDirectory.absolutePath).availableBytes
            }
        } catch (_: Throwable) {
            try {
                StatFs(vaultDirectory.absolutePath).availableBytes
            } catch (_: Throwable) {
                StatFs(Environment.getDataDirectory().absolutePath).availableBytes
            }
        }
    }

    fun queryBatterySnapshot(): BatteryAssuranceSnapshot {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Registering with a null receiver only returns the current sticky battery intent, and may
        // return null.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val intentPercent = intent?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // For example, level 45 on scale 50 gives 90%. A missing or invalid extra falls
            // through to the BatteryManager capacity.
            if (level >= 0 && scale > 0) (level * 100f / scale).toInt() else null
        }
        val managerPercent = batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
        // With no readable percentage, 100 is assumed.
        val percent = intentPercent ?: managerPercent ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // Being plugged in counts as charging even when the status reports otherwise.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL ||
            plugged != 0
        val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 280) ?: 280
        val currentMicroAmps = batteryManager
            ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            ?.takeIf { it != Long.MIN_VALUE && it != 0L }
        val chargeCounterMicroAmpHours = batteryManager
            ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it != Long.MIN_VALUE && it > 0L }
        val powerManager =
            context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The exemption is true only when PowerManager exists and confirms it.
        val exempt = powerManager?.isIgnoringBatteryOptimizations(context.packageName) == true
        return HardwareAssuranceCalculator.evaluateBattery(
            batteryPercentRaw = percent,
            isCharging = isCharging,
            batterySaverExempt = exempt,
            currentNowMicroAmps = currentMicroAmps,
            chargeCounterMicroAmpHours = chargeCounterMicroAmpHours,
            temperatureDeciCelsius = temperature
        )
    }

    fun triggerPocketHapticPulse(doublePulse: Boolean = false) {
        runCatching {
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            // The waveform does not repeat (-1). A single pulse is 55 ms at amplitude 200. A
            // double pulse is 45 ms at 190, a 70 ms gap, then 65 ms at 230. Any failure is
            // swallowed by runCatching.
            vibrator?.takeIf { it.hasVibrator() }?.vibrate(
                VibrationEffect.createWaveform(
                    if (doublePulse) longArrayOf(0, 45, 70, 65) else longArrayOf(0, 55),
                    if (doublePulse) intArrayOf(0, 190, 0, 230) else intArrayOf(0, 200),
                    -1
                )
            )
        }
    }

    /**
     * Accuracy changes are ignored; only proximity values matter.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
