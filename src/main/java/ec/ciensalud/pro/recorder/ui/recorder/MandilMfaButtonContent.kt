/*
 * Fills a button's row with a fingerprint icon, an 8 dp gap and a bold label. The label switches
 * to an in-progress text while isSubmitting is true.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MandilMfaButtonContent(
    private val isSubmitting: Boolean,
) {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // With a null contentDescription, accessibility services read only the label text for this
        // button.
        Icon(imageVector = Icons.Filled.Fingerprint, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // The label depends only on isSubmitting, so the caller must rebuild this content with the
        // new flag to switch the text.
        Text(text = if (isSubmitting) "Autorizando..." else "Confirmar con huella", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
