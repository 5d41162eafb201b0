/*
 * Fills a row with a pause or resume control. The icon and the text both switch on isPaused: a
 * paused session shows play and "Reanudar", and a running one shows pause and "Pausar".
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PauseResumeLabel(
    isPaused: Boolean
) {
    // The icon shows the action a tap performs, not the current state. The 24 dp size stays the
    // same in both states.
    Icon(
        imageVector = if (isPaused) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
        contentDescription = null,
        modifier = Modifier.size(24.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = if (isPaused) "Reanudar" else "Pausar",
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold
    )
}
