/*
 * Builds the label for the action that links the last searched text in contingency mode.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.VinculateLabel(lastSearchQuery: String) {
    Text(
        text = buildString {
            append("Vincular «")
            append(lastSearchQuery)
            append("» en contingencia")
        },
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
