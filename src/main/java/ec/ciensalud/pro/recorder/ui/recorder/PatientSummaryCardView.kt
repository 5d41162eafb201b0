/*
 * Summary of the linked patient: name, document and age chips, demographics, allergies,
 * antecedents and medication, and an unlink button that is disabled during a session.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData

/**
 * Stateless and read-only: every field comes from the card passed in, so the view changes only
 * when the caller supplies a new PatientSummaryCardData, and its one action goes out through
 * onUnlink.
 */
@Composable
internal fun PatientSummaryCardView(
    card: PatientSummaryCardData,
    enabled: Boolean,
    darkTheme: Boolean,
    onUnlink: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (darkTheme) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surfaceContainerLow,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(card.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first chip is drawn for every card with no blank check; PatientCardTypeLabel
                // decides what it shows.
                Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) { PatientCardTypeLabel(card) }
                // The age chip is left out when ageLabel is empty or only whitespace, so a label
                // of "  " gives no chip and the row keeps just the first chip.
                if (card.ageLabel.isNotBlank()) {
                    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.primaryContainer) { PatientAgeLabel(card) }
                }
            }
            // The same blank check applies here: a whitespace-only demographics line produces no
            // Text at all, so no empty gap is left in the 6 dp spacing.
            if (card.demographicsLine.isNotBlank()) {
                Text(card.demographicsLine, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // These three lines are always drawn and insert each summary exactly as given; a blank
            // summary leaves only the prefix, for example "Alergias: ".
            Text("Alergias: ${card.allergiesSummary}", fontSize = 13.sp)
            Text("Antecedentes: ${card.antecedentsSummary}", fontSize = 13.sp)
            Text("Medicación: ${card.medicationsSummary}", fontSize = 13.sp)
            // While enabled is false the button ignores clicks and onUnlink is never called; the
            // caller owns that flag.
            OutlinedButton(onClick = onUnlink, enabled = enabled, shape = RoundedCornerShape(12.dp)) {
                Text("Desvincular", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
