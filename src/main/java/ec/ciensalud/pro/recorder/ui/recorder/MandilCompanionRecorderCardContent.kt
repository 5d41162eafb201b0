/*
 * Builds the recorder card's column body from recording flags, a MandilCompanionUiState snapshot
 * and event callbacks, inside a card's ColumnScope. Each call stacks a title block, the status header, the live voice stage, the
 * animated record controls and the pocket-mode strip, passing each one only the state fields and
 * callbacks it needs.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ec.ciensalud.pro.recorder.service.MandilCompanionUiState

// Body of the recorder card: title, status header, live voice stage, record controls and pocket-mode strip.
@Composable
internal fun ColumnScope.MandilCompanionRecorderCardContent(
    isRecording: Boolean,
    isPaused: Boolean,
    canStartRecording: Boolean,
    state: MandilCompanionUiState,
    isActiveSession: Boolean,
    onTogglePocketMode: (Boolean) -> Unit,
    onRequestBatteryExemption: () -> Unit,
    onStartOrResume: () -> Unit,
    onMarkPhysicalExam: () -> Unit,
    onPause: () -> Unit,
    onFinalize: () -> Unit
) {
		// The inner full-width Column puts 16dp between every section and centres them all.
		Column(
			modifier = Modifier.fillMaxWidth().padding(20.dp),
			verticalArrangement = Arrangement.spacedBy(16.dp),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			Column(
				verticalArrangement = Arrangement.spacedBy(3.dp),
				horizontalAlignment = Alignment.CenterHorizontally
			) {
				Row(
					horizontalArrangement = Arrangement.spacedBy(7.dp),
					verticalAlignment = Alignment.CenterVertically
				) {
					Icon(
						Icons.Rounded.GraphicEq,
						null,
						Modifier.size(20.dp),
						MaterialTheme.colorScheme.primary
					)
					Text(
						"Audio en tiempo real",
						color = MaterialTheme.colorScheme.onSurface,
						fontSize = 20.sp,
						fontWeight = FontWeight.ExtraBold
					)
				}
				// The subtitle uses Unicode escapes for its accented Spanish characters and is
				// centred so that it wraps evenly under the title row.
				Text(
					"Alta captaci\u00f3n cl\u00ednica \u00b7 Protegido ante cortes de energ\u00eda o internet",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontSize = 12.5.sp,
					fontWeight = FontWeight.Medium,
					textAlign = TextAlign.Center
				)
			}
			RecordingStatusHeader(
				isRecording,
				isPaused,
				canStartRecording,
				state.formattedElapsed,
				state.isPhysicalExamActive,
				state.activePhysicalExamIndex
			)
			// When there is no active manifest, both the synced and the pending chunk counts fall
			// back to 0, so the stage always receives numbers.
			LiveAcousticVoiceStage(
				state.voiceWaveformBars,
				isRecording,
				isPaused,
				state.isVoiceSpeaking,
				state.liveRmsDbfs,
				state.sseConnected,
				state.isStreamingSliceLive,
				state.activeManifest?.syncedChunksCount ?: 0,
				state.activeManifest?.pendingChunksCount ?: 0,
				state.micSource,
				state.micInputDeviceName
			)
			// The controls cross-fade whenever isActiveSession flips. AnimatedContent passes the
			// target boolean to MandilRecordControlsContent, so each fading pair shows one layout
			// for the idle state and one for the active state.
			AnimatedContent(
				targetState = isActiveSession,
				transitionSpec = { fadeIn() togetherWith fadeOut() },
				label = "MutatingRecordControls",
				content = MandilRecordControlsContent(
					onStartOrResume,
					canStartRecording,
					isRecording,
					state,
					onMarkPhysicalExam,
					isPaused,
					onPause,
					onFinalize
				)
			)
			// The divider visually separates the recording controls from the device and battery
			// assurance section below.
			HorizontalDivider(
				color = MaterialTheme.colorScheme.outlineVariant
			)
			// The strip receives the current pocket-mode flag along with the toggle callback, so
			// the toggle reflects the state snapshot instead of keeping a copy of its own.
			PocketAndHardwareAssuranceStrip(
				state.pocketModeEnabled,
				state.assuranceReport,
				onTogglePocketMode,
				onRequestBatteryExemption
			)
		}
	}
