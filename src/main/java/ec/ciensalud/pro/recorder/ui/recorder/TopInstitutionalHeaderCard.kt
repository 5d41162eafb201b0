/*
 * Header card of the recorder screen: the drawer button with the Mandil emblem, the doctor's
 * headline and specialty, an "Autorizar PC" button that scans the workstation's login QR, and the
 * Bluetooth pill that opens the microphone picker.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.audio.PocketMicSource
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.ui.components.MandilCompanionEmblemBox

/**
 * Reads only from the state snapshot and hands the three user actions back through the callbacks,
 * so the card itself holds no state and navigates nowhere.
 */
@Composable
internal fun TopInstitutionalHeaderCard(
    state: MandilCompanionUiState,
    onOpenDrawer: () -> Unit,
    onAuthorizePcQr: () -> Unit,
    onShowBluetoothMic: () -> Unit,
) {
    // Only the BLE headset source counts as Bluetooth in use. The ifBlank on the next line turns
    // an empty or whitespace device name into the word "Bluetooth".
    val btMicActive = state.micSource == PocketMicSource.BLE_HEADSET
    // The pill names the Bluetooth device in use, or the current source when none is.
    val btPillLabel = if (btMicActive) state.micInputDeviceName.ifBlank { "Bluetooth" } else state.micSource.labelEs
    // Outer card with 22 dp corners and a 1 dp outline-variant border.
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Two rows, identity above actions, 10 dp apart inside 14 dp padding.
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The drawer callback goes straight to the button unchanged.
                ProfileDrawerButton(onOpenDrawer)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the text column whatever width is left after the button and
                // spacer, so long names ellipsize at the card edge instead of pushing the layout.
                Column(modifier = Modifier.weight(1f)) {
                    // Fallback order: the profile's formatted headline, then the paired doctor
                    // name, then the literal app name. A paired phone whose profile has not loaded
                    // still shows the doctor's name.
                    Text(
                        state.doctorProfile?.formattedHeadline() ?: state.pairedDoctorName ?: "Mandil APP",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This line has a single fallback. Without a profile it shows the product name
                    // even when a paired doctor name exists.
                    Text(
                        state.doctorProfile?.formattedSpecialtyLine() ?: "Ciensalud PRO",
                        fontSize = 12.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reduced content padding keeps the button compact beside the pill.
                OutlinedButton(onClick = onAuthorizePcQr, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
                    Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Autorizar PC", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // RoundedCornerShape(50) is 50 percent, giving fully round ends. The 180 dp cap
                // stops a long device name from crowding the button, and clipping before clickable
                // keeps the ripple inside the pill shape.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    modifier = Modifier.widthIn(max = 180.dp).clip(RoundedCornerShape(50)).clickable(onClick = onShowBluetoothMic),
                ) {
                    // Receives the active flag and label computed at the top, so the pill and its
                    // label agree.
                    BluetoothPillContent(btMicActive, state, btPillLabel)
                }
            }
        }
    }
}

/** The Mandil emblem in its dark box, sized for the drawer button. */
@Composable
internal fun MandilIcon() {
    // A 24 dp emblem in a 34 dp box leaves a 5 dp margin on each side.
    MandilCompanionEmblemBox(boxSize = 34.dp, emblemSize = 24.dp)
}
