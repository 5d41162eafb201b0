/*
 * Draws one encounter card in a patient's history from a vault manifest plus its consolidated
 * transcript blocks. The card keeps no state of its own: playback and expansion arrive as flags,
 * and both buttons only report the manifest's localEncounterKey through callbacks, so the caller
 * must flip its state for the card to change on the next recomposition. When collapsed, the blocks
 * are flattened into one summary string. When expanded, each block gets its own view, or a
 * placeholder appears if there are none.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.audio.ConsolidatedTranscriptBlock
import ec.ciensalud.pro.recorder.ui.theme.CiensaludSemanticColors
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

/**
 * Tarjeta de un encuentro dentro del historial del paciente: encabezado con número, fecha y
 * duración, estado de sincronización, resumen de la transcripción (colapsado), botones de
 * reproducir/expandir y la transcripción consolidada (expandido).
 */
@Composable
internal fun PatientEncounterVaultSectionContent(
    manifest: VaultEncounterManifest,
    encounterNumber: Int,
    syncedWithPro: Boolean,
    masterPlaying: Boolean,
    isExpanded: Boolean,
    consolidatedHistoryBlocks: List<ConsolidatedTranscriptBlock>,
    onPlayOrStopMaster: (String) -> Unit,
    onToggleExpand: (String) -> Unit,
) {
    // The sections below stack in a fixed order: header, sync label, optional summary, buttons and
    // optional expanded transcript. Each section is spaced 10.dp apart.
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {

        // === FILA: NÚMERO DE ENCUENTRO + DURACIÓN ===
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // The date comes from manifest.createdAtEpochMs through formatEncounterDateEs. The
            // number is whatever the caller passes, so the card does not number encounters itself.
            Text(
                text       = "Encuentro #$encounterNumber · ${formatEncounterDateEs(manifest.createdAtEpochMs)}",
                fontSize   = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color      = MaterialTheme.colorScheme.onSurface
            )
            // A monospace font keeps every digit the same width, so durations in stacked cards
            // line up visually.
            Text(
                text       = formatDurationHuman(manifest.totalDurationMs),
                fontSize   = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                color      = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Estado de sincronización con Ciensalud PRO (prop `syncedWithPro`):
        // - Synced    → "Sincronizado con Ciensalud PRO · Copia Caja Negra activa"
        // - NotSynced → "Custodia cifrada AES-256 en este teléfono"
        Text(
            text = if (syncedWithPro)
                "Sincronizado con Ciensalud PRO · Copia Caja Negra activa"
            else
                "Custodia cifrada AES-256 en este teléfono",
            fontSize   = 14.sp,
            fontWeight = FontWeight.Medium,
            color      = if (syncedWithPro) MaterialTheme.colorScheme.primary
            else           MaterialTheme.colorScheme.onSurfaceVariant
        )

        // === RESUMEN HISTÓRICO ===
        if (!isExpanded && consolidatedHistoryBlocks.isNotEmpty()) {
            // The summary is cached with the block list as its key. It is rebuilt only when the
            // list passed in is no longer equal to the previous one, not on every recomposition.
            // Example: ["  hola ", "", a physical_exam block with index 2 and text "pulso normal"]
            // becomes "hola [Examen físico #2] pulso normal".
            val shortSummaryText = remember(consolidatedHistoryBlocks) {
                // Se omiten los bloques vacíos; las frases de examen físico reciben el
                // prefijo "[Examen físico #N] " con el índice del examen físico.
                consolidatedHistoryBlocks
                    .mapNotNull { segment ->
                        val tidy = segment.text.trim()
                        // Each text is trimmed before the checks, so a block holding only spaces
                        // counts as empty and is dropped.
                        when {
                            tidy.isEmpty()                             -> null
                            // The phase is matched against the exact string "physical_exam". Any
                            // other value, including different casing, falls through to the plain
                            // text.
                            segment.clinicalPhase == "physical_exam"   -> "[Examen físico #${segment.physicalExamIndex}] $tidy"
                            else                                       -> tidy
                        }
                    }
                    .joinToString(" ")
            }

            // A non-empty list can still produce an empty string if every block's text is blank.
            // In that case no summary box is drawn at all.
            if (shortSummaryText.isNotBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(10.dp),
                    color    = MaterialTheme.colorScheme.surface,
                    border   = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The summary box is shown only while collapsed. Expanding swaps it for the
                    // per-block views below.
                    PatientEncounterPreviewText(previewText = shortSummaryText)
                }
            }
        }

        // === FILA DE BOTONES: REPRODUCIR + EXPANDIR ===
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Botón principal: Reproducir / Detener el audio maestro del encuentro.
            Button(
                onClick  = { onPlayOrStopMaster(manifest.localEncounterKey) },
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = if (masterPlaying) CiensaludSemanticColors.RecLive
                    else MaterialTheme.colorScheme.primary,
                    contentColor   = Color.White
                )
            ) {
                // The label and icon follow masterPlaying from the caller, not the click. A tap
                // that the caller ignores leaves the button unchanged.
                PlayStopButtonContent(isPlaying = masterPlaying)
            }

            // Botón secundario: Expandir o colapsar la vista de transcripción.
            OutlinedButton(
                onClick  = { onToggleExpand(manifest.localEncounterKey) },
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                shape    = RoundedCornerShape(12.dp)
            ) {
                // Just like the play button, this one shows the isExpanded value it was given. The
                // callback decides whether the card actually opens.
                TranscriptToggleContent(isExpanded = isExpanded)
            }
        }

        // === CONTENIDO EXPANDIDO: TRANSCRIPCIÓN CONSOLIDADA ===
        if (isExpanded) {
            // An empty list shows nothing while collapsed, because the summary needs at least one
            // block. This placeholder only appears after the user expands.
            if (consolidatedHistoryBlocks.isEmpty()) {
                Text(
                    text     = "Audio íntegro resguardado en Caja Negra. Aún no se registraron frases transcritas en este encuentro.",
                    fontSize = 15.sp,
                    color    = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 22.sp
                )
            } else {
                // The top padding adds 4.dp above the first block on top of the outer 10.dp
                // spacing.
                Column(
                    modifier            = Modifier.padding(top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Blocks are drawn in list order, and every block is passed on, including ones
                    // whose text is blank. The summary string is the only place that filters them.
                    for (segment in consolidatedHistoryBlocks) {
                        ConsolidatedTranscriptBlockView(block = segment)
                    }
                }
            }
        }
    }
}
