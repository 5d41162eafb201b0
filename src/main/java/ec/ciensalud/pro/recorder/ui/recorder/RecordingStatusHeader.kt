/*
 * Status line of the recorder card: a coloured dot and word for recording, paused or ready, the
 * elapsed time, and the physical-exam badge while an exam phase is open.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.ui.theme.CiensaludSemanticColors

@Composable
internal fun RecordingStatusHeader(
    isRecording: Boolean,
    isPaused: Boolean,
    canStartRecording: Boolean,
    formattedElapsed: String,
    isPhysicalExamActive: Boolean,
    activePhysicalExamIndex: Int,
) {
    // The first true branch wins, so recording outranks paused and paused outranks ready; with
    // isRecording and isPaused both true the dot is live and the word is "Grabando". Only when all
    // three flags are false does it fall back to the theme's outline colour and "Esperando
    // paciente".
    val (dotColor, statusWord) = when {
        isRecording -> CiensaludSemanticColors.RecLive to "Grabando"
        isPaused -> CiensaludSemanticColors.RecPaused to "En pausa"
        canStartRecording -> CiensaludSemanticColors.RecVaulted to "Listo para grabar"
        else -> MaterialTheme.colorScheme.outline to "Esperando paciente"
    }
    // Centres the status row over the optional exam badge, 6 dp apart, so the badge appears below
    // without shifting the row sideways.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A 10 dp circle filled with the colour picked above.
            Box(Modifier.size(10.dp).background(dotColor, CircleShape))
            Text(statusWord, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            // A monospace font keeps every digit the same width, so the timer text does not change
            // width as it ticks.
            Text(formattedElapsed, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        }
        // The badge is drawn only while the exam flag is true. The index is printed as given, so 2
        // reads "Examen físico #2", and it goes unread otherwise.
        if (isPhysicalExamActive) {
            Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.tertiaryContainer) {
                Text(
                    "Examen físico #$activePhysicalExamIndex",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
        }
    }
}
