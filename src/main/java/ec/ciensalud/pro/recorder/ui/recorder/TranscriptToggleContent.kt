/*
 * Fills a Row-based toggle with a document icon and a label. The icon never changes; only the text
 * follows isExpanded. As a RowScope extension it must be placed inside a Row, such as a button's
 * content.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.TranscriptToggleContent(isExpanded: Boolean) {
    // The content description is null because the label next to it names the action for screen
    // readers.
    Icon(
        imageVector = Icons.Outlined.Description,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
    )
    Spacer(Modifier.width(6.dp))
    // When expanded the label reads "Ocultar"; when collapsed it reads "Transcripción". The caller
    // owns the flag and flips it on click.
    Text(
        text = if (isExpanded) "Ocultar" else "Transcripción",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
