/*
 * The app's named icons, each one taken from Material's icon set (material-icons-extended), so
 * screens name an icon by its role instead of its Material style and name.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.ui.graphics.vector.ImageVector

object CiensaludMaterialIcons {
    val bluetoothOutline: ImageVector get() = Icons.Outlined.Bluetooth
    val micFilled: ImageVector get() = Icons.Filled.Mic
    val graphicEqRounded: ImageVector get() = Icons.Rounded.GraphicEq
    val checkRounded: ImageVector get() = Icons.Rounded.Check
    val fingerprintShield: ImageVector get() = Icons.Filled.Fingerprint
    val pauseRounded: ImageVector get() = Icons.Rounded.Pause
    val playRounded: ImageVector get() = Icons.Rounded.PlayArrow
    val stopRounded: ImageVector get() = Icons.Rounded.Stop
    val qrScanFrame: ImageVector get() = Icons.Filled.QrCodeScanner
    val refreshOutline: ImageVector get() = Icons.Outlined.Refresh
    val transcriptDocOutline: ImageVector get() = Icons.Outlined.Description
}
