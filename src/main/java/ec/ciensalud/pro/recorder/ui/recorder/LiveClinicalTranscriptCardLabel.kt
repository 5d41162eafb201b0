/*
 * Shows one of two short header words, chosen from the partial transcript and the speaking flag,
 * in a theme colour that follows the same choice.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Etiqueta de estado de la transcripción en vivo en la cabecera del bloque.
 */
internal class LiveClinicalTranscriptCardLabel(
    private val livePartialText: String,
    private val isVoiceSpeaking: Boolean,
) {
    @Composable
    operator fun invoke() {
        // Either a non-blank partial alone or speaking alone shows "VOZ". Whitespace-only partial
        // text counts as empty because of isBlank.
        val isIdle = livePartialText.isBlank() && !isVoiceSpeaking
        Text(
            text = if (isIdle) "ACTIVA" else "VOZ",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (isIdle) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.onPrimaryContainer
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.8.sp,
        )
    }
}
