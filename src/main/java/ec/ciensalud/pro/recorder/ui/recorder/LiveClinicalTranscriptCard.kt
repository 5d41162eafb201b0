/*
 * Live transcript card: the ACTIVA/VOZ chip, the Limpia/Literal switch, the consolidated blocks
 * (clean) or the verbatim utterances (literal) of the encounter, the partial text still being
 * dictated, the recogniser's status, and the button that sends the finished encounter to the
 * assistant of the paired workstation.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.audio.ConsolidatedTranscriptBlock
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.vault.LocalTranscriptEntry

/**
 * Shows either the consolidated blocks or the verbatim entries, depending on
 * showLiteralTranscripts. Below them come a placeholder when nothing has been heard yet, the
 * italic partial text, the recogniser status and the send button, in that order.
 */
@Composable
internal fun LiveClinicalTranscriptCard(
    isRecording: Boolean,
    isPaused: Boolean,
    isVoiceDictating: Boolean,
    isPhysicalExamActive: Boolean,
    livePartialTranscript: String,
    liveAsrStatusLabel: String?,
    activeTranscripts: List<LocalTranscriptEntry>,
    consolidatedTranscripts: List<ConsolidatedTranscriptBlock>,
    showLiteralTranscripts: Boolean,
    onToggleLiteralTranscriptMode: (Boolean) -> Unit,
    hasLinkedWorkstation: Boolean,
    canSendToAssistant: Boolean,
    onSendToAssistant: () -> Unit,
) {
    // The card's container colour is forced to the surface colour instead of the default elevated
    // tint.
    ElevatedCard(shape = RoundedCornerShape(22.dp), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Transcripción en vivo", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The chip counts as speaking when either partial text exists or dictation is
                // flagged, so text still on screen keeps the chip highlighted after dictation
                // stops.
                val speaking = livePartialTranscript.isNotBlank() || isVoiceDictating
                // LiveClinicalTranscriptCardLabel returns a composable lambda, and the trailing ()
                // runs it as the chip's content.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (speaking) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                ) { LiveClinicalTranscriptCardLabel(livePartialTranscript, isVoiceDictating)() }
                // The weighted spacer takes the free width, which pushes the Limpia/Literal switch
                // to the right end of the title row.
                Spacer(Modifier.weight(1f))
                // Two-segment switch: the selected segment is filled with the primary colour.
                Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                    Row {
                        // The clean segment is selected when literal mode is off, and its click
                        // always sends false. Tapping the segment that is already selected still
                        // calls the callback with the unchanged value.
                        TranscriptModeSegment(!showLiteralTranscripts, { onToggleLiteralTranscriptMode(false) }) {
                            TranscriptCleanLabel(!showLiteralTranscripts)
                        }
                        // The literal segment mirrors the clean one: it is selected when
                        // showLiteralTranscripts is true and it always sends true.
                        TranscriptModeSegment(showLiteralTranscripts, { onToggleLiteralTranscriptMode(true) }) {
                            TranscriptLiteralLabel(showLiteralTranscripts)
                        }
                    }
                }
            }
            // The physical-exam notice does not depend on the transcript mode, so it appears above
            // either list.
            if (isPhysicalExamActive) {
                Text("Examen físico en curso", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.tertiary)
            }
            // Literal mode shows each entry's rawVerbatimText as its own Text, while clean mode
            // shows the consolidated blocks. Only one of the two lists is ever drawn.
            if (showLiteralTranscripts) {
                activeTranscripts.forEach { entry ->
                    Text(entry.rawVerbatimText, fontSize = 14.sp, lineHeight = 20.sp)
                }
            } else {
                consolidatedTranscripts.forEach { ConsolidatedTranscriptBlockView(block = it) }
            }
            // isRecording is checked before isPaused, so the listening text wins if both are true.
            // The idle text comes from a fresh ClinicalUiLabels instance.
            if (activeTranscripts.isEmpty() && consolidatedTranscripts.isEmpty() && livePartialTranscript.isBlank()) {
                Text(
                    when {
                        isRecording -> "Escuchando…"
                        isPaused -> "Grabación en pausa"
                        else -> ClinicalUiLabels().readyEmpty
                    },
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The partial text comes after the committed entries, in italics and the primary
            // colour, so it reads as the unfinished end of the transcript.
            if (livePartialTranscript.isNotBlank()) {
                Text(livePartialTranscript, fontSize = 14.sp, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.primary)
            }
            // A null or blank status shows nothing, so no empty line is left in the column.
            liveAsrStatusLabel?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The button is enabled only when a workstation is linked and the encounter can be
            // sent. Either one being false disables it.
            Button(
                onClick = onSendToAssistant,
                enabled = hasLinkedWorkstation && canSendToAssistant,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) { Text(ClinicalUiLabels().sendToAssistantAction, fontWeight = FontWeight.SemiBold) }
        }
    }
}

/**
 * The clip comes before clickable, so the touch ripple stays inside the rounded shape. An
 * unselected segment is transparent, so the parent's surfaceVariant background shows through it.
 */
@Composable
private fun TranscriptModeSegment(selected: Boolean, onClick: () -> Unit, label: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
    ) { label() }
}

/** One consolidated block; physical-exam blocks carry their exam number in front. */
@Composable
internal fun ConsolidatedTranscriptBlockView(block: ConsolidatedTranscriptBlock) {
    // The exam check is an exact, case-sensitive match on "physical_exam", and any other phase is
    // drawn as a plain block.
    val isExam = block.clinicalPhase == "physical_exam"
    // For example, an exam block with physicalExamIndex 2 and text "abdomen blando" reads "[Examen
    // físico #2] abdomen blando" in the tertiary colour.
    Text(
        text = if (isExam) "[Examen físico #${block.physicalExamIndex}] ${block.text}" else block.text,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        color = if (isExam) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurface,
    )
}
