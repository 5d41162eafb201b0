/*
 * Fills a row with a 26 dp mic icon, a 10 dp gap and a label. When recording cannot start, the
 * label turns into a prompt to link a patient, shown at 17 sp instead of 22 sp because the text is
 * longer.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.StartRecordingLabel(
    canStartRecording: Boolean
) {
    // The content description is null because the text next to it already names the action.
    Icon(
        imageVector = Icons.Filled.Mic,
        contentDescription = null,
        modifier = Modifier.size(26.dp)
    )
    Spacer(Modifier.width(10.dp))
    Text(
        text = if (canStartRecording) "Grabar" else "Vincula un paciente para grabar",
        fontSize = if (canStartRecording) 22.sp else 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}
