/*
 * Holds six fixed composable lambdas for icons and Spanish labels about Bluetooth microphones.
 * Each is built once and kept in a field, so every caller reuses the same instance. Three take a
 * RowScope receiver and fit row-based slots such as button content. None takes parameters, so
 * their output changes only where they read MaterialTheme colours.
 */
package ec.ciensalud.pro.recorder.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object BluetoothMicrophoneDialogSlots {
    @JvmField
    internal val activeMicrophoneIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Bluetooth,
            null,

                androidx.compose.ui.Modifier.padding(7.dp)
                    .size(19.dp)
            ,
            tint = androidx.compose.ui.graphics.Color(0xFF15803D)
        )
    }

    /**
     * The content description lets screen readers announce the refresh action.
     */
    @JvmField
    internal val refreshDevicesIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Refresh,
            "Actualizar micrófonos detectados",
            androidx.compose.ui.Modifier.size(19.dp),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The RowScope receiver lets this label serve as a row slot's content.
     */
    @JvmField
    internal val enableBluetoothLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Encender",
            fontSize = 12.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses a fixed colour rather than a theme colour, so it does not follow the theme.
     */
    @JvmField
    internal val connectLabel: @Composable () -> Unit = {
        Text(
            "Conectar",

                androidx.compose.ui.Modifier.padding(
                    horizontal = 6.dp,
                    vertical = 1.dp
                )
            ,
            color = androidx.compose.ui.graphics.Color(0xFF475569),
            fontSize = 10.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The spacer keeps a 7 dp gap between the 17 dp icon and the label.
     */
    @JvmField
    internal val pairNewMicrophoneLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.Bluetooth,
            null,

                androidx.compose.ui.Modifier.size(17.dp),
            tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
        )
        Spacer(
            androidx.compose.ui.Modifier.width(7.dp)
        )
        Text(
            "Vincular nuevo micrófono Bluetooth",
            color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
            fontSize = 13.5.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same shape as enableBluetoothLabel, with a larger 13.5 sp size.
     */
    @JvmField
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Listo",
            fontSize = 13.5.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Bold
        )
    }
}
