/*
 * Shows the fixed "Limpia" label, switching its text color on cleanSelected and keeping padding,
 * size and weight fixed.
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

@Composable
internal fun TranscriptCleanLabel(cleanSelected: Boolean) {
    Text(
        text = "Limpia",
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = if (cleanSelected) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
