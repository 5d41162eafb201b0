/*
 * Record controls of the recorder card, as the content of the AnimatedContent that cross-fades on
 * whether a session is active. Idle: one large record button, enabled once recording can start.
 * Active: the physical-exam toggle, pause or resume, stop, and in pocket mode the screen lock.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import ec.ciensalud.pro.recorder.ui.labels.ClinicalUiLabels
import ec.ciensalud.pro.recorder.ui.theme.CiensaludSemanticColors

/**
 * This function is not composable itself. It returns the composable content lambda for
 * AnimatedContent, which captures the arguments given at call time and receives the animated
 * target as active. While a fade runs, the outgoing copy gets its old target, so idle and active
 * layouts can be on screen together.
 */
internal fun MandilRecordControlsContent(
    onStartOrResume: () -> Unit,
    canStartRecording: Boolean,
    isRecording: Boolean,
    state: MandilCompanionUiState,
    onMarkPhysicalExam: () -> Unit,
    isPaused: Boolean,
    onPause: () -> Unit,
    onFinalize: () -> Unit,
): @Composable AnimatedContentScope.(Boolean) -> Unit = { active ->
    val labels = ClinicalUiLabels()
    if (!active) {
        // The idle layout calls onStartOrResume, the same callback that resumes a paused session
        // below. Its only gate is canStartRecording.
        Button(
            onClick = onStartOrResume,
            enabled = canStartRecording,
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CiensaludSemanticColors.RecLive, contentColor = Color.White),
        ) { StartRecordingLabel(canStartRecording) }
    } else {
        // The active layout stacks the exam toggle, then the pause and stop row, then the optional
        // pocket-shield action, 10dp apart.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The exam button is enabled by isRecording alone, so it does not depend on isPaused
            // or canStartRecording.
            OutlinedButton(
                onClick = onMarkPhysicalExam,
                enabled = isRecording,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                // The label follows state.isPhysicalExamActive from the captured snapshot, not the
                // active target, so it changes only when the caller passes a new state.
                if (state.isPhysicalExamActive) {
                    ExamActiveLabel(state.activePhysicalExamIndex)
                } else {
                    Text(labels.markPhysicalExamAction, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Pause/resume and stop each take weight(1f), so they share the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A paused session resumes through the same path that starts one.
                Button(
                    onClick = if (isPaused) onStartOrResume else onPause,
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CiensaludSemanticColors.RecPaused, contentColor = Color.White),
                ) { PauseResumeLabel(isPaused) }
                // Stop has no enabled flag, so it can always be tapped in the active layout,
                // whether the session is paused or recording.
                Button(
                    onClick = onFinalize,
                    modifier = Modifier.weight(1f).height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CiensaludSemanticColors.RecLive, contentColor = Color.White),
                ) {
                    // The stop icon, an 8dp spacer and the label sit side by side inside the
                    // button's content row.
                    Icon(Icons.Rounded.Stop, null, Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(labels.stopAction, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The shield action appears only when pocket mode is on. It calls
            // MandilRuntimeCoordinator.setManualPocketShield(true) directly, not a parameter, so
            // the caller has no callback through which to observe or replace it.
            if (state.pocketModeEnabled) {
                TextButton(onClick = { MandilRuntimeCoordinator.setManualPocketShield(true) }, modifier = Modifier.fillMaxWidth()) {
                    Text(labels.activatePocketShieldAction, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
