/*
 * Shows the error string it is given as small body text in the theme's on-error-container color,
 * with 10 dp of padding on every side, so it reads correctly inside an error-container surface.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MandilMfaErrorMessage(errorMessage: String) {
    Text(
        text = errorMessage,
        modifier = Modifier.padding(10.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}
