/*
 * Shows how many encounters a patient has as a short semibold label in Spanish. Only the list's
 * size is read; the manifests' contents are ignored, so any list of the same length gives the same
 * text.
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
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

@Composable
internal fun PatientEncounterCountLabel(encounters: List<VaultEncounterManifest>) {
    Text(
        text = if (encounters.size == 1) "1 encuentro" else "${encounters.size} encuentros",
        modifier = Modifier.padding(
            horizontal = 10.dp,
            vertical = 4.dp,
        ),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
