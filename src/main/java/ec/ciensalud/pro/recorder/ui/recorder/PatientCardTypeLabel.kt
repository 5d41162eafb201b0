/*
 * Shows a patient card's document type and identifier on one semibold line, using the theme's
 * on-surface color.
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
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData

@Composable
internal fun PatientCardTypeLabel(card: PatientSummaryCardData) {
    // The two fields are joined with a middle dot, so a type label "Cédula" and identifier "0102"
    // show as "Cédula · 0102". No field is checked for blank values.
    Text(
        text = "${card.documentTypeLabel} · ${card.identifier}",
        modifier = Modifier.padding(
            horizontal = 10.dp,
            vertical = 4.dp,
        ),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
