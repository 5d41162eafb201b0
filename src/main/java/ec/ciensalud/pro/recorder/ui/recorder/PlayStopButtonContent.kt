/*
 * Fills a Row-based button with the play/stop icon and label. A single isPlaying flag picks both
 * the icon and the text, so the two always agree. Being a RowScope extension, it can only be
 * called inside a Row, such as a Button's content lambda.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PlayStopButtonContent(isPlaying: Boolean) {
    // The icon has no content description because the Text beside it already labels the button for
    // accessibility. Removing that Text would leave the button without a label.
    Icon(
        imageVector = if (isPlaying) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    // The 6 dp spacer keeps the 18 dp icon and the label apart, and the Row lays them out side by
    // side.
    Spacer(Modifier.width(6.dp))
    Text(
        text = if (isPlaying) "Detener" else "Escuchar",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
