/*
 * Pocket-mode switch and the hardware assurance of the recorder card: whether the phone can
 * guarantee a whole consultation, with the advice, battery and storage lines of the report, and a
 * button for the battery-optimisation exemption while the app lacks it.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import ec.ciensalud.pro.recorder.hardware.ConsultationAssuranceReport
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.ui.theme.CiensaludSemanticColors

/**
 * Stateless: the switch shows pocketModeEnabled exactly as passed and only reports the requested
 * value through onTogglePocketMode, so it visibly flips only after the caller feeds back an
 * updated flag.
 */
@Composable
internal fun PocketAndHardwareAssuranceStrip(
    pocketModeEnabled: Boolean,
    report: ConsultationAssuranceReport?,
    onTogglePocketMode: (Boolean) -> Unit,
    onRequestBatteryExemption: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the switch leaves over, which keeps
            // the switch at the right edge and lets a long title wrap instead of pushing it off.
            Column(modifier = Modifier.weight(1f)) {
                // A new ClinicalUiLabels is constructed on each recomposition just to read this
                // title.
                Text(ClinicalUiLabels().coatPocketModeTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Graba con el teléfono en el bolsillo y la pantalla protegida",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = pocketModeEnabled, onCheckedChange = onTogglePocketMode)
        }
        // With a null report only the switch row is drawn: no headline, no advice, no battery or
        // storage line and no exemption button.
        if (report != null) {
            Text(
                report.headlineEs,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (report.canGuaranteeConsultation) CiensaludSemanticColors.RecVaulted else CiensaludSemanticColors.RecPaused,
            )
            // Advice is shown only when it is present and not blank; a null or whitespace-only
            // string adds no line.
            report.actionableAdviceEs?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(report.battery.summaryEs, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(report.storage.summaryEs, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The button shows only while the report says the app is not exempt. It goes away once
            // the caller passes in a newer report with batterySaverExempt set to true.
            if (!report.battery.batterySaverExempt) {
                OutlinedButton(onClick = onRequestBatteryExemption) {
                    Text("Excluir del ahorro de batería", fontSize = 13.sp)
                }
            }
        }
    }
}
