package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ec.ciensalud.pro.recorder.network.ConsultationMode

/**
 * Button content for one consultation mode: its icon, a small gap and the
 * mode's Spanish label on a single line.
 */
internal fun consultationModeButtonContent(
    icon: ImageVector,
    mode: ConsultationMode,
): @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
        mode.labelEs,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
