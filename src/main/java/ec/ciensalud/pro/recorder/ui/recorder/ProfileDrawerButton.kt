/*
 * Wraps MandilIcon in a 38 dp icon button that opens the profile drawer.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfileDrawerButton(onOpenProfileDrawer: () -> Unit) {
    // Clicks go straight to the caller's callback, so the caller decides how the drawer opens.
    IconButton(
        onClick = onOpenProfileDrawer,
        modifier = Modifier.size(38.dp).semantics { contentDescription = "Perfil médico" },
    ) { MandilIcon() }
}
