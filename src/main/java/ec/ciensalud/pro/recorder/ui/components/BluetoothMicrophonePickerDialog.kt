/*
 * Builds a full-width modal dialog for choosing a microphone input. It turns the active source and
 * product name into one Spanish summary line. Inside a rounded white surface, it passes that
 * summary, the Bluetooth state, the candidate list and every callback unchanged to
 * BluetoothMicrophoneContent. The dialog keeps no state of its own, so the caller handles every
 * selection, pairing, refresh and dismissal.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ec.ciensalud.pro.recorder.audio.AudioInputCandidate
import ec.ciensalud.pro.recorder.audio.PocketMicSource

@Composable
fun BluetoothMicrophonePickerDialog(
    bluetoothEnabled: Boolean,
    activeMicSource: PocketMicSource,
    activeMicProductName: String,
    candidates: List<AudioInputCandidate>,
    onSelectCandidate: (AudioInputCandidate) -> Unit,
    onEnableBluetooth: () -> Unit,
    onPairNewBluetoothDevice: () -> Unit,
    onRefreshDevices: () -> Unit,
    onDismiss: () -> Unit
) {
    val activeNow = activeMicSource
    val activeName = activeMicProductName

    // Branch order matters: the named BLE_HEADSET case must come before the bare one, or the
    // product name would never show. A blank name falls through, so USB_LAVALIER or WIRED_HEADSET
    // with "" reach else and show labelEs.
    val activeSummaryEs = when {
        activeNow == PocketMicSource.BLE_HEADSET && activeName.isNotBlank() ->
            "Micrófono Bluetooth · $activeName"

        activeNow == PocketMicSource.BLE_HEADSET ->
            "Micrófono Solapa / Bluetooth"

        activeNow == PocketMicSource.USB_LAVALIER && activeName.isNotBlank() ->
            "Receptor USB-C · $activeName"

        activeNow == PocketMicSource.WIRED_HEADSET && activeName.isNotBlank() ->
            "Solapa cableada · $activeName"

        else -> activeNow.labelEs
    }

    // usePlatformDefaultWidth = false lets fillMaxWidth span the screen, less the 16.dp side
    // padding, instead of the narrower platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            shadowElevation = 10.dp,
            border = BorderStroke(1.dp, Color(0xFFDBE5E0))
        ) {
            // onDismiss goes both here and to the dialog, so an outside tap and a close inside the
            // content end in the same callback.
            BluetoothMicrophoneContent(
                bluetoothEnabled = bluetoothEnabled,
                candidates = candidates,
                activeSummaryEs = activeSummaryEs,
                onSelectCandidate = onSelectCandidate,
                onEnableBluetooth = onEnableBluetooth,
                onPairNewBluetoothDevice = onPairNewBluetoothDevice,
                onRefreshDevices = onRefreshDevices,
                onDismiss = onDismiss
            )
        }
    }
}
