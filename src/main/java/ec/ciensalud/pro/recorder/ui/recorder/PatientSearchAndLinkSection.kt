/*
 * Patient search of the patient card: the cédula or name field with its search button, the
 * results of the last search and the recent patients, each row linking its patient on tap. When a
 * search found nothing, the searched text can be linked as a contingency patient.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData

@Composable
internal fun PatientSearchAndLinkSection(
    cedulaQuery: String,
    onQueryChange: (String) -> Unit,
    isSearching: Boolean,
    lastQuery: String,
    results: List<PatientSummaryCardData>,
    recents: List<PatientSummaryCardData>,
    onSearch: () -> Unit,
    onLink: (PatientSummaryCardData) -> Unit,
    onQuickContingencyLink: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = cedulaQuery,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                label = { Text("Cédula o nombre del paciente") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            )
            Button(onClick = onSearch, enabled = !isSearching && cedulaQuery.isNotBlank(), shape = RoundedCornerShape(12.dp)) {
                if (isSearching) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Buscar")
                }
            }
        }
        if (results.isNotEmpty()) {
            Text("Resultados", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
            results.forEach { PatientLinkRow(it, onLink) }
        } else if (lastQuery.isNotBlank() && !isSearching) {
            // Nothing found: the searched text itself can be linked as an offline patient.
            Text("Sin resultados para «$lastQuery»", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(onClick = { onQuickContingencyLink(lastQuery) }, shape = RoundedCornerShape(12.dp)) {
                VinculateLabel(lastQuery)
            }
        }
        if (recents.isNotEmpty()) {
            Text("Recientes", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
            recents.forEach { PatientLinkRow(it, onLink) }
        }
    }
}

@Composable
private fun PatientLinkRow(card: PatientSummaryCardData, onLink: (PatientSummaryCardData) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onLink(card) },
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp)) {
            Text(card.name, modifier = Modifier.padding(horizontal = 10.dp), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            PatientCardTypeLabel(card)
        }
    }
}
