/*
 * Advances recording telemetry in the shared UI state once a second while the vault sync state
 * stays in one of the two recording states, and returns as soon as it leaves them. Each tick bumps
 * the elapsed counter and refreshes the audio input fields. A hardware assurance sample runs every
 * fifth tick, and a telemetry snapshot is posted every third.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

@Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth")
internal suspend fun runLiveTelemetryTicker(appCtx: Context) {
    // Counts ticks of this run only, apart from elapsedSeconds in the state, so the modulo
    // schedules start again from zero on every new call.
    var tick = 0
    while (currentCoroutineContext().isActive) {
        delay(1_000L)
        val st = MandilRuntimeCoordinator._uiState.value
        // The state is checked after the delay, so a recording that ends mid-second gets no
        // further increment.
        if (st.syncState != VaultSyncState.RECORDING_LOCAL_VAULT && st.syncState != VaultSyncState.SURVIVAL_VAULT_ONLY) {
            return
        }
        tick++
        MandilRuntimeCoordinator._uiState.update { cur ->
            cur.copy(
                elapsedSeconds = cur.elapsedSeconds + 1L,
                // Bluetooth state is only re-read every third tick.
                bluetoothEnabled = if (tick % 3 == 0) {
                    MandilRuntimeCoordinator.isBluetoothEnabledSafe(appCtx)
                } else {
                    cur.bluetoothEnabled
                },
                micInputDeviceName = MandilRuntimeCoordinator.audioManager.activeInputDeviceProductName,
                micSource = MandilRuntimeCoordinator.audioManager.activeMicSource,
                micHealthy = MandilRuntimeCoordinator.audioManager.isMicHealthy,
                liveRmsDbfs = MandilRuntimeCoordinator.audioManager.latestRmsDbfs,
            )
        }
        // Ticks are counted from one, so tick 15 runs both this block and the snapshot post below;
        // the sample reads activeCodec after the update above.
        if (tick % 5 == 0) {
            val report = MandilRuntimeCoordinator.hardwareMonitor.sampleAssurance(
                currentlyRecording = true,
                currentCodec = MandilRuntimeCoordinator._uiState.value.activeCodec,
            )
            MandilRuntimeCoordinator._uiState.update { cur ->
                cur.copy(assuranceReport = report)
            }
            // Policy enforcement runs only after the report has been stored in the state.
            MandilRuntimeCoordinator.enforceDynamicHardwarePolicy(appCtx, report)
        }
        if (tick % 3 == 0) {
            MandilRuntimeCoordinator.postTelemetrySnapshotAsync(appCtx)
        }
    }
}
