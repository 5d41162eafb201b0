/*
 * Draws a scrollable microphone picker with a header and refresh button, a warning banner shown
 * only while Bluetooth is off, the active-input summary, one tappable row per audio input
 * candidate, a button to pair a new device and a close button. Every value shown comes in through
 * the parameters, and the function never changes any of it. Taps are only reported through the
 * callbacks, so the caller must build the content again with fresh values, for example after
 * onRefreshDevices or onSelectCandidate, before anything on screen changes. Each row's colours and
 * hint text come from the candidate's isSelected, isConnectedAudioRoute, sourceKind and
 * selectionKey.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ec.ciensalud.pro.recorder.audio.AudioInputCandidate
import ec.ciensalud.pro.recorder.audio.PocketMicSource

/**
 * Renders from immutable inputs. The lambdas are passed on untouched to buttons and rows and are
 * called once per tap.
 */
@Composable
internal fun BluetoothMicrophoneContent(
    bluetoothEnabled: Boolean,
    candidates: List<AudioInputCandidate>,
    activeSummaryEs: String,
    onSelectCandidate: (AudioInputCandidate) -> Unit,
    onEnableBluetooth: () -> Unit,
    onPairNewBluetoothDevice: () -> Unit,
    onRefreshDevices: () -> Unit,
    onDismiss: () -> Unit
) {
    // heightIn comes before verticalScroll, so the viewport is capped at 620 dp and taller
    // content scrolls inside it. The padding comes after the scroll, so it scrolls with the
    // content instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ── Encabezado con título y botón para actualizar la lista.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight(1f) gives the icon and title all width left after the 36 dp refresh
            // button, so a long title never pushes the button out of the row.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp), modifier = Modifier.weight(1f)) {
                Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFDCFCE7)) {
                    Icon(Icons.Filled.Mic, contentDescription = null, tint = Color(0xFF1B7A4E), modifier = Modifier.padding(8.dp).size(18.dp))
                }
                Column {
                    Text("Micrófono Bluetooth", color = Color(0xFF07141E), fontSize = 17.5.sp, fontStyle = FontStyle.Normal, fontWeight = FontWeight.Bold)
                    Text("Audio en tiempo real · Mandil APP", color = Color(0xFF475569), fontSize = 12.sp, fontStyle = FontStyle.Normal)
                }
            }
            // Only invokes the callback; the list stays the same until the caller supplies new
            // candidates.
            IconButton(onClick = onRefreshDevices, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Filled.Refresh, contentDescription = "Actualizar micrófonos", tint = MaterialTheme.colorScheme.primary)
            }
        }

        // ── Estado Bluetooth (solo si está apagado).
        if (!bluetoothEnabled) {
            // The enable action is forwarded unchanged to BluetoothOffRow. When
            // bluetoothEnabled is true, neither this surface nor the banner is composed.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), color = Color(0xFFFEF3C7), border = BorderStroke(1.dp, Color(0xFFFDE68A))) {
                BluetoothOffRow(onEnableBluetooth = onEnableBluetooth)
            }
        }

        // ── Resumen de micrófono activo.
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(13.dp), color = Color(0xFFF0FDF4), border = BorderStroke(1.dp, Color(0xFF86EFAC))) {
            // The summary string is shown as given, even when the list below is empty.
            ActiveSummaryBanner(activeSummary = activeSummaryEs)
        }

        Text("Elige qué micrófono usar en Mandil APP", color = Color(0xFF334155), fontSize = 12.5.sp, fontStyle = FontStyle.Normal, fontWeight = FontWeight.SemiBold)

        // ── Lista de micrófonos disponibles.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows follow the list's order. An empty list composes no rows, but the
            // instruction text above and the pairing button below still appear.
            candidates.forEach { microphone ->
                val selected = microphone.isSelected
                // True for any BLE_HEADSET candidate whose selectionKey is not "auto",
                // unless it is a connected audio route. A BLE headset keyed "auto" never gets
                // the warning line.
                val isBluetoothButDisconnected = microphone.sourceKind == PocketMicSource.BLE_HEADSET && microphone.selectionKey != "auto" && !microphone.isConnectedAudioRoute
                Surface(
                    shape = RoundedCornerShape(13.dp),
                    color = when {
                        // The order of the branches sets priority. A candidate that is both
                        // selected and disconnected gets the selected green background, not
                        // the disconnected grey.
                        selected -> Color(0xFFECFDF5)
                        !microphone.isConnectedAudioRoute -> Color(0xFFF8FAFC)
                        else -> Color(0xFFFFFFFF)
                    },
                    border = BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) Color(0xFF16A34A) else Color(0xFFDBE5E0)),
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).clickable { onSelectCandidate(microphone) }
                ) {
                    Row(modifier = Modifier.padding(horizontal = 11.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tile icon — colour signals connection state.
                        val tileColor = when {
                            // Uses the same priority as the row background: selected first,
                            // then disconnected, then the default.
                            selected -> Color(0xFFB8E2CC)
                            !microphone.isConnectedAudioRoute -> Color(0xFFEEF2F7)
                            else -> Color(0xFFEAF0F8)
                        }
                        Surface(shape = RoundedCornerShape(10.dp), color = tileColor) {
                            // The tint follows the same three-way priority as the tile: green
                            // when selected, grey when not connected, blue otherwise.
                            Icon(microphone.icon(), contentDescription = null, tint = if (selected) Color(0xFF147A52) else if (!microphone.isConnectedAudioRoute) Color(0xFF94A3B8) else Color(0xFF145E9C), modifier = Modifier.padding(8.dp).size(18.dp))
                        }
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) lets the text column take the remaining width, which
                        // keeps the check icon pinned to the row's end.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Greyed only when the candidate is neither connected nor
                            // selected. A selected but disconnected row keeps the dark text.
                            Text(microphone.displayName, color = if (!microphone.isConnectedAudioRoute && !selected) Color(0xFF64748B) else Color(0xFF102A43), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(microphone.subtitle, color =
                                if (!microphone.isConnectedAudioRoute && !selected) Color(0xFF94A3B8)
                                else Color(0xFF7A8DA9), fontSize = 11.5.sp)
                            if (isBluetoothButDisconnected) {
                                // The wording comes from a shared constant on
                                // MicrophoneSelectionStore, so the text stays the same
                                // wherever that constant is used.
                                Text(MicrophoneSelectionStore.BLUETOOTH_UNAVAILABLE_MESSAGE, color = Color(0xFF8D4A0E), fontSize = 10.5.sp, lineHeight = 14.sp)
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        // Drawn for every candidate flagged isSelected. If the caller marks
                        // more than one, each of them shows the check.
                        if (selected) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = Color(0xFF147A52), modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }
        }

        // ── Emparejar un dispositivo Bluetooth nuevo.
        OutlinedButton(
            onClick = onPairNewBluetoothDevice,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.2.dp, MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth().height(46.dp)
        ) {
            // The icon, the 7 dp spacer and the label sit side by side in the button's row
            // content.
            Icon(imageVector = Icons.Filled.Bluetooth, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(7.dp))
            Text("Buscar más dispositivos Bluetooth", fontWeight = FontWeight.SemiBold)
        }

        HorizontalDivider(color = Color(0xFFEDF2F0))
        // This notice is fixed text and is shown whatever the Bluetooth state or the candidate
        // list.
        Text(
            "Respaldo continuo: si tu micrófono Bluetooth se queda sin batería en plena consulta, Mandil APP conmuta sola al micrófono del teléfono sin perder audio.",
            color = Color(0xFF475569),
            fontSize = 11.5.sp,
            fontStyle = FontStyle.Normal,
            lineHeight = 16.5.sp
        )
        // align(Alignment.End) places only this button at the column's trailing edge, while
        // the other children keep their own widths.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text("Cerrar", color = Color(0xFF145E9C), fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Shared wording for a paired Bluetooth microphone that is not reachable right now. */
internal object MicrophoneSelectionStore {
    const val BLUETOOTH_UNAVAILABLE_MESSAGE =
        "No disponible ahora: enciéndelo o acércalo; mientras tanto se usa el micrófono del teléfono."
}

/** The summary of the input in use, beside the green Bluetooth tile. */
@Composable
private fun ActiveSummaryBanner(activeSummary: String) {
    Row(modifier = Modifier.padding(horizontal = 11.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFDCFCE7)) {
            BluetoothMicrophoneDialogSlots.activeMicrophoneIcon()
        }
        Column {
            Text("En uso", color = Color(0xFF15803D), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text(activeSummary, color = Color(0xFF07141E), fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The row icon for the kind of input. */
private fun AudioInputCandidate.icon(): ImageVector = when (sourceKind) {
    PocketMicSource.BLE_HEADSET -> Icons.Filled.Bluetooth
    PocketMicSource.USB_LAVALIER -> Icons.Filled.Usb
    PocketMicSource.WIRED_HEADSET -> Icons.Filled.Headset
    PocketMicSource.BUILTIN_POCKET_DSP -> Icons.Filled.Mic
}
