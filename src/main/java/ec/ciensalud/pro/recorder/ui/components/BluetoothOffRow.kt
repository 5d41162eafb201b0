/*
 * Shows a one-line warning that the phone's Bluetooth is off, with an "Activar" button beside it.
 * The row does nothing itself on click; it only forwards the tap to onEnableBluetooth, leaving the
 * caller to turn Bluetooth on.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun BluetoothOffRow(
    onEnableBluetooth: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the button leaves free, so a long message wraps
        // instead of pushing the button off the row. The end padding keeps the two from touching.
        androidx.compose.material3.Text(
            text = "Bluetooth apagado en el teléfono",
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            color = Color(0xFF92400E),
            fontSize = 12.5.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.SemiBold
        )

        // The small content padding keeps the button compact, so it fits beside the label without
        // taking much of the row's width.
        Button(
            onClick = onEnableBluetooth,
            shape = RoundedCornerShape(9.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF15803D),
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(
                horizontal = 12.dp,
                vertical = 6.dp
            )
        ) {
            androidx.compose.material3.Text("Activar")
        }
    }
}
