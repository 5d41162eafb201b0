/*
 * Sends power-off broadcasts to the coordinator's emergency shutdown path, and sends low-battery
 * broadcasts to a refresh of the hardware assurance state.
 */
package ec.ciensalud.pro.recorder.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Notifica al coordinador los apagados del sistema y el aviso de batería baja.
 */
class VaultEmergencyShutdownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an unlisted action does nothing.
        when (intent?.action) {
            Intent.ACTION_SHUTDOWN,
            "android.intent.action.QUICKBOOT_POWEROFF" -> {
                MandilRuntimeCoordinator.onSystemEmergencyShutdown(context.applicationContext)
            }

            Intent.ACTION_BATTERY_LOW -> {
                MandilRuntimeCoordinator.refreshHardwareAssurance(context.applicationContext)
            }
        }
    }
}
