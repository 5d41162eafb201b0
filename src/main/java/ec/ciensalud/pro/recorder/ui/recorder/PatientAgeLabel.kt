/*
 * Shows the card's prebuilt age text in the on-primary-container color, with the same padding as
 * the other patient labels.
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
internal fun PatientAgeLabel(card: PatientSummaryCardData) {
    // The age is displayed exactly as ageLabel holds it. Nothing here computes or formats an age.
    Text(
        text = card.ageLabel,
        modifier = Modifier.padding(
            horizontal = 10.dp,
            vertical = 4.dp,
        ),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
