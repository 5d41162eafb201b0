/*
 * Shows a preview of an encounter's text in the surface's body color. The preview is capped at two
 * lines, so long content never pushes the rest of the card down.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PatientEncounterPreviewText(previewText: String) {
    // With maxLines = 2 and Ellipsis overflow, any text past the second 21 sp line is cut and ends
    // in "…". Callers need not shorten the string first.
    Text(
        text = previewText,
        modifier = Modifier.padding(
            horizontal = 11.dp,
            vertical = 8.dp,
        ),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 15.sp,
        lineHeight = 21.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
