/*
 * Draws a small row holding a Bluetooth outline icon and a one-line caller-supplied label, tinting
 * both from two flags. The colors follow the same priority for icon and text: an active Bluetooth
 * microphone first, then Bluetooth being enabled in the companion state, then a fallback.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ec.ciensalud.pro.recorder.service.MandilCompanionUiState

@Composable
internal fun BluetoothPillContent(
    btMicActive: Boolean,
    state: MandilCompanionUiState,
    btPillLabel: String,
) {
    Row(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon has a null content description, so it is decorative and the label carries the
        // meaning for accessibility.
        Icon(
            Icons.Outlined.Bluetooth, null, Modifier.size(12.dp),
            tint = when {
                btMicActive -> Color(0xFF15803D)
                state.bluetoothEnabled -> Color(0xFF1D4ED8)
                else -> MaterialTheme.colorScheme.primary
            },
        )
        Text(
            btPillLabel,
            color = when {
                btMicActive -> Color(0xFF166534)
                state.bluetoothEnabled -> Color(0xFF1E40AF)
                else -> Color(0xFF0F172A)
            },
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}
