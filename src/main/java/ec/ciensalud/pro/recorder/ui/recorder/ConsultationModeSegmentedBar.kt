/*
 * The consultation-mode bar (with or without patient) of the patient card, and the card shown in
 * its place of a patient when the consult has none.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.network.ConsultationMode

/** One button per mode; the selected one is filled. Disabled while a session is active. */
@Composable
internal fun ConsultationModeSegmentedBar(
    selectedMode: ConsultationMode,
    enabled: Boolean,
    onSelectMode: (ConsultationMode) -> Unit,
) {
    // The Row lays out one button per mode at equal width, because each button takes weight(1f)
    // inside this RowScope with 8dp gaps between them. Both the filled and the outlined branch get
    // the same shape, padding and enabled flag, so only the style shows which mode is selected.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Buttons follow the declaration order of ConsultationMode.entries, so adding an entry to
        // the enum adds a button here with no other change.
        for (mode in ConsultationMode.entries) {
            // Only GENERAL_CONSULT gets the crossed-out person icon, and every other mode shows
            // the plain person icon.
            val icon = if (mode == ConsultationMode.GENERAL_CONSULT) Icons.Filled.PersonOff else Icons.Filled.Person
            // The button content is built once per mode and handed to whichever button style is
            // chosen below, so a mode looks the same whether it is selected or not.
            val content = consultationModeButtonContent(icon, mode)
            val modifier = Modifier.weight(1f)
            val padding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
            // Selection is decided by equality with selectedMode. Tapping the mode that is already
            // selected still calls onSelectMode with that same mode, because nothing here filters
            // repeated taps.
            if (mode == selectedMode) {
                // With enabled false, the filled button and the outlined ones are all disabled, so
                // no mode can be changed.
                Button(onClick = { onSelectMode(mode) }, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(12.dp), contentPadding = padding, content = content)
            } else {
                OutlinedButton(onClick = { onSelectMode(mode) }, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(12.dp), contentPadding = padding, content = content)
            }
        }
    }
}

/**
 * The card takes no parameters and reads no state, so it always shows the same title and
 * explanation.
 */
@Composable
internal fun NoPatientDirectCard() {
    // The card uses the secondary container colour and fills the full width, so it sits in the
    // same slot as the patient content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Consulta sin paciente", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The explanation uses onSecondaryContainer so it stays readable on the card's
            // secondaryContainer background in both themes.
            Text(
                "La grabación se guarda como consulta general, sin vincular historia clínica.",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}
