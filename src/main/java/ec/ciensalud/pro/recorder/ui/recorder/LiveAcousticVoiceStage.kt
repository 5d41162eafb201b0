/*
 * Dark voice stage of the recorder card: the live waveform bars with the level in dBFS, and under
 * them the status bar (microphone, bridge pulses, upload chip) whose pulses run on an endless
 * phase while the bridge flows.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ec.ciensalud.pro.recorder.audio.PocketMicSource

/**
 * Draws the waveform from bars and adds the dBFS readout while live, then hands the remaining
 * flags to the status bar below. Bar levels are treated as fractions of the canvas height and
 * clamped to 0..1.
 */
@Composable
internal fun LiveAcousticVoiceStage(
    bars: List<Float>,
    isRecording: Boolean,
    isPaused: Boolean,
    isVoiceSpeaking: Boolean,
    liveRmsDbfs: Double,
    sseConnected: Boolean,
    isStreamingSliceLive: Boolean,
    syncedChunksCount: Int,
    pendingChunksCount: Int,
    micSource: PocketMicSource,
    micInputDeviceName: String,
) {
    // The phase runs linearly from 0 to 1 over 1600 ms and then jumps back to 0, and it keeps
    // running even when nothing is live. It is passed to the status bar as a State, and that bar
    // decides whether to use it.
    val flowPhase = rememberInfiniteTransition(label = "VoiceStageFlow").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1_600, easing = LinearEasing), RepeatMode.Restart),
        label = "VoiceStageFlowPhase",
    )
    // A paused session counts as not live. That gives it the idle colour, flat bars, no dBFS text
    // and isBridgeFlowing false, just like a stopped one.
    val live = isRecording && !isPaused
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFF0B1A24)) {
        Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The canvas is 56dp tall with 12dp of padding on each side, so size.width in the
            // drawing block is the width left after that padding.
            Canvas(modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp)) {
                // coerceAtLeast(1) keeps the division below from dividing by zero when bars is
                // empty. In that case forEachIndexed draws nothing.
                val count = bars.size.coerceAtLeast(1)
                // Each bar gets an equal slot and fills 60% of it, centred by (slot - barWidth) /
                // 2. For example, a width of 300px with 30 bars gives a slot of 10px, a bar width
                // of 6px and a left inset of 2px.
                val slot = size.width / count
                val barWidth = slot * 0.6f
                // The order of the cases matters: not live wins over speaking. A paused stage
                // therefore stays grey even if isVoiceSpeaking is still true.
                val color = when {
                    !live -> Color(0xFF335267)
                    isVoiceSpeaking -> Color(0xFF86EFAC)
                    else -> Color(0xFF34D399)
                }
                // Each bar is centred on the mid line; an idle stage keeps a thin flat line.
                bars.forEachIndexed { index, level ->
                    val h = (if (live) level.coerceIn(0f, 1f) else 0f) * size.height
                    // The 2dp minimum keeps zero, negative and idle levels visible as a thin line.
                    // For example, with a canvas 112px tall, a level of 0.5 gives 56px and a level
                    // of 0 gives 2dp.
                    val barHeight = h.coerceAtLeast(2.dp.toPx())
                    // The top edge is (height - barHeight) / 2, so each bar grows evenly up and
                    // down from the middle line. A corner radius of half the bar width gives fully
                    // rounded ends.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(index * slot + (slot - barWidth) / 2f, (size.height - barHeight) / 2f),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(barWidth / 2f),
                    )
                }
            }
            // The level is shown with no decimals, so -23.6 prints as "-24 dBFS". It appears only
            // while live.
            if (live) {
                Text(
                    "%.0f dBFS".format(liveRmsDbfs),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // LiveAcousticVoiceStageBar returns a composable lambda, and the trailing () calls it
            // right here inside this Column. btActive is true only for BLE_HEADSET, and the label
            // falls back to the source's labelEs when the device name is blank.
            LiveAcousticVoiceStageBar(
                flowPhase = flowPhase,
                isBridgeFlowing = live,
                isStreamingSliceLive = isStreamingSliceLive,
                isVoiceSpeaking = isVoiceSpeaking,
                syncedChunksCount = syncedChunksCount,
                pendingChunksCount = pendingChunksCount,
                sseConnected = sseConnected,
                btActive = micSource == PocketMicSource.BLE_HEADSET,
                micShortLabel = micInputDeviceName.ifBlank { micSource.labelEs },
            )()
        }
    }
}
