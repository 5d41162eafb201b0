/*
 * Draws a single-row voice status strip with three parts: the audio source icon and label, an
 * animated line of seven nodes, and a status chip. Every input except flowPhase is fixed for the
 * life of the instance. The bridge, streaming and speaking flags decide how the nodes are sized
 * and tinted. The chunk counts and the connection flag decide the chip text, and the connection
 * flag alone sets the chip colours.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.min

/**
 * Barra de estado del escenario de voz.
 * Muestra micrófono o Bluetooth, pulsos del puente y estado de envío.
 */
internal class LiveAcousticVoiceStageBar(
    private val flowPhase: State<Float>,
    private val isBridgeFlowing: Boolean,
    private val isStreamingSliceLive: Boolean,
    private val isVoiceSpeaking: Boolean,
    private val syncedChunksCount: Int,
    private val pendingChunksCount: Int,
    private val sseConnected: Boolean,
    private val btActive: Boolean,
    private val micShortLabel: String,
) {
    /**
     * Renders the constructor snapshot, so a change in a count or flag reaches the screen only
     * through a new instance built with the new values.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and its tint switch together on btActive. contentDescription is null,
                // so the label is the only text that names the source.
                Icon(
                    imageVector = if (btActive) {
                        Icons.Outlined.Bluetooth
                    } else {
                        Icons.Filled.Mic
                    },
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (btActive) Color(0xFF60A5FA) else Color(0xFF86EFAC),
                )
                Text(
                    text = micShortLabel,
                    color = Color(0xFFEDF6FC),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // weight(1f) gives the line whatever width the label group and the chip leave free, so
            // the line shrinks first on narrow rows.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
                    .height(14.dp),
            ) {
                // La fase se lee al dibujar para no recomponer en cada cuadro
                val phase = flowPhase.value
                val y = size.height / 2f
                drawLine(
                    color = Color(0xFF1E3A4C),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.2.dp.toPx(),
                )
                val nodeCount = 7
                // Seven nodes span six gaps, so the first centre sits at x 0 and the last at the
                // full width.
                val stepX = size.width / (nodeCount - 1)
                repeat(nodeCount) { index ->
                    val nodePos = index / (nodeCount - 1).coerceAtLeast(1).toFloat()
                    // This is the node's offset from phase on a ring of length 1. For example,
                    // node 3 (0.5) at phase 0.4 gives 1.1 % 1 = 0.1. At phase 0, nodes 0 and 6
                    // both give 0, so both ends light together when the wave wraps.
                    val delta = abs(((nodePos - phase + 1f) % 1f))
                    // This takes the shorter way around the ring. Node 3 at phase 0.9 has delta
                    // 0.6, so dist is 0.4.
                    val dist = min(delta, 1f - delta)
                    val pulseWindow = 0.34f
                    // The pulse falls off linearly to zero at 0.34 away. A dist of 0.1 gives about
                    // 0.71, and a dist of 0.4 gives 0.
                    val pulse = if (isBridgeFlowing) {
                        (1f - (dist / pulseWindow)).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    // The radius ranges from 2.1 to 4.3 dp. A pulse of 0.71 gives about 3.65 dp.
                    val radius = (2.1f + 2.2f * pulse).dp.toPx()
                    // Branch order gives streaming priority over speaking. When the bridge is
                    // idle, a fixed colour ignores pulse. Alpha spans 0.35 to 1 in the first two
                    // tinted cases and 0.25 to 0.8 in the last.
                    val nodeColor = when {
                        !isBridgeFlowing -> Color(0xFF335267)
                        isStreamingSliceLive -> Color(0xFF38BDF8).copy(alpha = 0.35f + 0.65f * pulse)
                        isVoiceSpeaking -> Color(0xFF86EFAC).copy(alpha = 0.35f + 0.65f * pulse)
                        else -> Color(0xFF34D399).copy(alpha = 0.25f + 0.55f * pulse)
                    }
                    // When the bridge is not flowing, the computed radius is replaced by a fixed 2
                    // dp.
                    drawCircle(
                        color = nodeColor,
                        radius = if (isBridgeFlowing) radius else 2.dp.toPx(),
                        center = Offset(index * stepX, y),
                    )
                }
            }
            // Order decides the label. Streaming hides all counts, and 5 synced with 2 pending
            // falls through to "Cola · 2". "Estación PC" appears only when no chunks are counted,
            // and the last label covers a disconnected state with no chunks.
            val statusText = when {
                isStreamingSliceLive -> "Enviando…"
                syncedChunksCount > 0 && pendingChunksCount == 0 -> "PC · #$syncedChunksCount en vivo"
                pendingChunksCount > 0 -> "Cola · $pendingChunksCount"
                sseConnected -> "Estación PC"
                else -> "AES-256"
            }
            // The chip colours depend only on sseConnected, so a queue or live label can show in
            // either style.
            Surface(
                shape = RoundedCornerShape(5.dp),
                color = if (sseConnected) Color(0xFF0E2E22) else Color(0xFF142634),
                border = BorderStroke(0.8.dp, if (sseConnected) Color(0xFF2E9461) else Color(0xFF335267)),
            ) {
                Text(
                    text = statusText,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (sseConnected) Color(0xFF86EFAC) else Color(0xFFCBD5E1),
                    fontSize = 10.2.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
