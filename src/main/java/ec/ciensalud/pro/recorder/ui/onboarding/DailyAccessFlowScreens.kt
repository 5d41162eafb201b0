/*
 * Compose screens for a device's daily access to its Estación: pairing by QR scan plus
 * fingerprint, a gate while the doctor profile syncs, a daily fingerprint lock, and a floating
 * audio status toast. Each screen reads a MandilCompanionUiState it never changes and reports user
 * actions through callbacks, so pairing, syncing, unlocking and unpairing all happen in the
 * caller. Short-lived UI flags such as an open scanner, an open dialog or a local hint live in
 * remember or rememberSaveable inside each screen. The auth screens share one private look: the
 * gradient background from canonicalDevShellBrush, the AuthCardBrandHeader, DevPrimarySubmitButton
 * and DevAuthAlertBanner. On the pairing screen the camera permission is always checked, or
 * requested, before the scanner is shown.
 */
package ec.ciensalud.pro.recorder.ui.onboarding

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ec.ciensalud.pro.recorder.audio.PocketMicSource
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.ui.components.DoctorAvatarCircle
import ec.ciensalud.pro.recorder.ui.components.MandilCiensaludDualLockup

/**
 * Tarjeta única “Vincular con tu Estación” (QR + huella en un solo paso).
 */
@Composable
fun ExclusiveChannelLinkScreen(
    state: MandilCompanionUiState,
    biometricErrorMessage: String? = null,
    onScanQrWithBiometric: (String) -> Unit,
) {
    // Read once per composition and used both for the camera permission check and for starting the
    // terms-and-conditions view intent.
    val context = LocalContext.current
    // rememberSaveable keeps an open scanner across activity recreation such as rotation, while
    // the dialog flag and the hint below use plain remember and reset.
    var scannerOpen by rememberSaveable { mutableStateOf(false) }
    var showTycDialog by remember { mutableStateOf(false) }
    // A hint owned by this screen only. In the banner it ranks below biometricErrorMessage and
    // above state.statusBannerEs.
    var localHintMessage by remember { mutableStateOf<String?>(null) }

    // This callback runs only after the system permission dialog returns. A grant clears the hint
    // and opens the scanner. A denial forces the scanner closed and sets a hint, which shows in
    // the banner unless a biometric error is also present.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                localHintMessage = null
                scannerOpen = true
            } else {
                scannerOpen = false
                localHintMessage =
                    "Autoriza el acceso a la cámara para escanear el código QR de tu Estación."
            }
        }
    // A single value drives three parts of the scan button: its label, its spinner and its
    // disabled state. This keeps a second scan from starting while pairing or syncing is in
    // progress.
    val busy = state.isBusyPairingOrSyncing()

    // Fills the screen with the shared gradient, keeps content clear of system bars and cutouts,
    // and centers the card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(canonicalDevShellBrush())
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // verticalScroll keeps the whole card reachable on short screens, for example when the
        // scanner preview and its close button take extra height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                border = BorderStroke(1.dp, Color(0xFFDBE5E0)),
                color = Color.White,
                shadowElevation = 5.dp,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The same brand header used on all three auth cards.
                    AuthCardBrandHeader()
                    HorizontalDivider(color = Color(0xFFEDF2F0))
                Column(verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start) {
                    Text("Vincular con tu Estación",
                        color = Color(0xFF07141E),
                        fontStyle = FontStyle.Normal,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 25.sp)
                    Text( "Escanea el código QR mostrado en tu computadora y confirma con tu huella.",
                        color = Color(0xFF475569),
                        fontStyle = FontStyle.Normal,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp) }

                    // The elvis chain takes the first non-null source, not the first non-blank
                    // one. If biometricErrorMessage is "", bannerMessage is "" and no banner is
                    // drawn, even when localHintMessage holds text.
                    val bannerMessage =
                        biometricErrorMessage
                            ?: localHintMessage
                            ?: state.statusBannerEs
                    if (!bannerMessage.isNullOrBlank()) {
                        // The matches are case-insensitive. "Equipo vinculado" or "Cámara
                        // autorizada" gets the highlighted palette, while other text falls back to
                        // DevAuthAlertBanner's own prefix rules.
                        DevAuthAlertBanner(
                            message = bannerMessage,
                            highlighted = bannerMessage.contains("vinculado", ignoreCase = true) ||
                                bannerMessage.contains("autorizada", ignoreCase = true),
                        )
                    }

                    // While the scanner is open it replaces the primary button, so the scan action
                    // and the camera view never show together.
                    if (scannerOpen) {
                        // On a decoded value the scanner flag is cleared and the hint reset before
                        // the raw string goes to onScanQrWithBiometric. The caller then runs the
                        // fingerprint confirmation while this screen shows the button again,
                        // disabled if the state reports busy.
                        QrScannerComposable(
                            onQrValue = { rawQrJson ->
                                scannerOpen = false
                                localHintMessage = null
                                onScanQrWithBiometric(rawQrJson)
                            },
                        )
                        // This only flips the local flag. The caller is not told that the camera
                        // was closed.
                        OutlinedButton(
                            onClick = { scannerOpen = false },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp),
                            shape = RoundedCornerShape(11.dp),
                            content = {
                                Text(
                                    "Cerrar cámara",
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 14.sp,
                                )
                            },
                        )
                    } else {
                        // When busy, the label switches to the in-progress text, a spinner
                        // replaces the QR icon, and enabled=false blocks further taps.
                        DevPrimarySubmitButton(
                            text = if (busy) "Vinculando con huella..." else "Escanear código QR",
                            icon = Icons.Filled.QrCodeScanner,
                            loading = busy,
                            enabled = !busy,
                            onClick = {
                                localHintMessage = null
                                val granted =
                                    ContextCompat.checkSelfPermission(
                                        context,
                                        android.Manifest.permission.CAMERA,
                                    ) ==
                                        PackageManager.PERMISSION_GRANTED
                                if (granted) {
                                    // With the permission already granted, the scanner opens at
                                    // once and no system dialog appears.
                                    scannerOpen = true
                                } else {
                                    // Otherwise the system dialog is shown, and the outcome
                                    // arrives in the launcher callback declared above, which opens
                                    // the scanner or sets the hint.
                                    cameraPermissionLauncher.launch(
                                        android.Manifest.permission.CAMERA,
                                    )
                                }
                            },
                        )
                    }

                    HorizontalDivider(color = Color(0xFFEDF2F0))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Vínculo seguro por 30 días",
                            color = Color(0xFF64748B),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontStyle = FontStyle.Normal,
                        )
                        // The modifier order clip, clickable, padding gives the ripple rounded
                        // corners and puts the padding inside the touch target, which makes the
                        // small label easier to tap.
                        Text(
                            text = "TyC · LOPDP",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable { showTycDialog = true }
                                    .padding(horizontal = 4.dp, vertical = 3.dp),
                            fontStyle = FontStyle.Normal,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Box, so it overlays the card rather than taking part in the
    // scrolling layout.
    if (showTycDialog) {
        AlertDialog(
            onDismissRequest = { showTycDialog = false },
            title = { Text("Términos y condiciones · cláusula 8") },
            text = {
                Column(
                    modifier =
                        Modifier
                            .heightIn(max = 320.dp)
                            .verticalScroll(rememberScrollState()),
                ) {
                    // Static consent text. The scroll container above caps its height at 320dp so
                    // the dialog buttons stay visible.
                    Text(
                        text =
                            "DAL-booth usa la cuenta del profesional ya formada y validada.\n\n" +
                                "Consentimiento:\n" +
                                "- los datos se usan para vincular el booth con la jornada del profesional;\n" +
                                "- la transmisión y almacenamiento de audio requieren consentimiento vigente del paciente y del profesional según la jornada;\n" +
                                "- el profesional puede revocar el acceso al cerrar sesión o vía soporte;\n" +
                                "- el término y condiciones se lee en legal-portal.example/tyc antes de aceptar.\n",
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showTycDialog = false
                        try {
                            // The dialog is closed before the intent starts. The catch on
                            // Throwable absorbs any failure to launch, such as no app handling
                            // ACTION_VIEW, so a tap never crashes the screen.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://legal-portal.example/tyc#clausula-8"),
                                ),
                            )
                        } catch (_: Throwable) {
                            // Sin app que abra el enlace; se ignora.
                        }
                    },
                ) { Text("Abrir TyC completo") }
            },
            dismissButton = { TextButton(onClick = { showTycDialog = false }) { Text("Cerrar") } },
        )
    }
}

/**
 * Encabezado de marca en tarjetas de autenticación: dual lockup alineado a la izquierda
 * (altura 42dp, isotipo 30dp, wordmark 20.5sp), compartido por las tres pantallas de auth.
 */
@Composable
private fun AuthCardBrandHeader() {
    // The full-width row keeps the lockup flush left even inside the cards whose columns center
    // their children.
    Row(modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        MandilCiensaludDualLockup(emblemBoxSize = 42.dp,
            emblemSize = 30.dp,
            mandilFontSize = 20.5.sp)
    }
}

/**
 * Toast verde flotante (sin `Toast` nativo) que se descarta al tocarlo.
 *
 * Aparición: fade + slide desde arriba + escala.
 * Desaparición: fade + slide hacia arriba + escala.
 */
@Composable
fun FloatingGreenAudioBluetoothToast(visible: Boolean,
    realtimeEnabled: Boolean,
    micSource: PocketMicSource,
    micProductName: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier) {
    // Messages are chosen in priority order. A Bluetooth headset with a non-blank product name
    // wins, then realtimeEnabled, then the fallback. For example, BLE_HEADSET with a blank name
    // and realtimeEnabled=true gives the real-time message.
    val detailLine =
        if (
            micSource == PocketMicSource.BLE_HEADSET &&
                micProductName.isNotBlank()
        ) {
            "Micrófono Bluetooth ($micProductName) y audio listos"
        } else if (realtimeEnabled) {
            "Captación en tiempo real y Bluetooth habilitados"
        } else {
            "Permisos de audio activos · toca Bluetooth si usas solapa"
        }
    // The toast enters from half its own height above its final spot (offset -height/2) while
    // fading in and growing from 92% scale.
    val enter =
        fadeIn() +
            slideInVertically(initialOffsetY = { -it / 2 }) +
            scaleIn(initialScale = 0.92f)
    // The exit mirrors the entry: it slides up by half its height, fades, and shrinks to 94%
    // rather than back to 92%.
    val exit =
        fadeOut() +
            slideOutVertically(targetOffsetY = { -it / 2 }) +
            scaleOut(targetScale = 0.94f)
    // The toast never hides itself. It disappears only when the caller sets visible to false,
    // typically in response to onDismiss. AnimatedVisibility keeps the content composed until the
    // exit animation ends.
    AnimatedVisibility(visible = visible,
        modifier = modifier,
        enter = enter,
        exit = exit) {
        // Clipping before clickable keeps the tap ripple inside the rounded 16dp shape that the
        // Surface also draws.
        Surface(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onDismiss),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.2.dp, Color(0xFF4ADE80)),
            color = Color(0xFF15803D),
            shadowElevation = 12.dp,
        ) {
            Text(
                text = detailLine,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A full-width 50dp primary button shared by the auth screens. loading and enabled are separate
 * parameters: the lock screen passes loading=false and enabled=true, while the pairing and sync
 * screens tie both to a busy check.
 */
@Composable
private fun DevPrimarySubmitButton(
    text: String,
    icon: ImageVector,
    loading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = Color(0xFFEEF2F5),
            disabledContentColor = Color(0xFF64748B),
        ),
        content = {
            if (loading) {
                // A small spinner takes the icon's 18dp slot, so the label stays put when loading
                // toggles.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                // Both branches add the same 8dp gap, so the text position does not shift between
                // loading and idle.
                Spacer(modifier = Modifier.width(8.dp))
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = text,
                fontWeight = FontWeight.Bold,
                fontStyle = FontStyle.Normal,
                fontSize = 15.sp,
            )
        },
    )
}

/**
 * An info or error banner whose palette is chosen from the message text itself unless the caller
 * forces the highlighted palette.
 */
@Composable
private fun DevAuthAlertBanner(
    message: String,
    highlighted: Boolean,
) {
    // Destructures the chosen Triple into container, border and text colors, in that order.
    val (containerColor, borderColor, textColor) =
        when {
            // Messages starting with any of these progress verbs, ignoring case, or any
            // highlighted message, use the first palette. All others use the second. "Validando
            // perfil" takes the first, and "Error de red" with highlighted=false takes the second.
            message.startsWith("Verificando", ignoreCase = true) ||
                message.startsWith("Validando", ignoreCase = true) ||
                message.startsWith("Vinculando", ignoreCase = true) ||
                message.startsWith("Autorizando", ignoreCase = true) ||
                highlighted ->
                Triple(
                    Color(0xFFECFDF5),
                    Color(0xFFA7F3D0),
                    Color(0xFF065F46),
                )
            else ->
                Triple(
                    Color(0xFFFEF2F2),
                    Color(0xFFFECACA),
                    Color(0xFF991B1B),
                )
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, borderColor),
        color = containerColor,
    ) {
        // The text wraps inside the full-width surface, and the fixed line height keeps multi-line
        // messages evenly spaced.
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
            color = textColor,
            fontSize = 12.8.sp,
            fontStyle = FontStyle.Normal,
            lineHeight = 18.sp,
        )
    }
}

/**
 * An icon-plus-text row. Top alignment, plus a 2dp top offset on the 16dp icon, lines the icon up
 * with the first line of wrapped text rather than the middle of the block.
 */
@Composable
private fun BulletIconItem(vector: ImageVector, text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier =
                Modifier
                    .padding(top = 2.dp)
                    .size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = text,
            color = Color(0xFF334155),
            fontSize = 13.sp,
            fontStyle = FontStyle.Normal,
            lineHeight = 18.5.sp,
        )
    }
}

/** Fondo degradado común de las pantallas de autenticación. */
private fun canonicalDevShellBrush(): Brush =
    Brush.verticalGradient(listOf(Color(0xFFE3F2EA), Color(0xFFF1F5F4), Color(0xFFE9EEF2)))

/**
 * Gate shown while the doctor profile syncs. Every progress element reads
 * state.isSyncingProfile(), and the retry and unpair actions go straight to the callbacks.
 */
@Composable
fun ProfileSyncGateScreen(
    state: MandilCompanionUiState,
    onRetrySyncProfile: () -> Unit,
    onUnpairDevice: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(canonicalDevShellBrush())
                .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Color(0xFFDBE5E0)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                AuthCardBrandHeader()
                HorizontalDivider(color = Color(0xFFEDF2F0))
                // The spinner shows only while syncing. The title stays the same in both states,
                // so only the spinner and the button tell them apart.
                if (state.isSyncingProfile()) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(30.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    "Sincronizando perfil médico",
                    color = Color(0xFF07141E),
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Normal,
                    fontSize = 16.5.sp,
                    textAlign = TextAlign.Center,
                )
                // Disabling the button while syncing keeps a retry from overlapping a sync already
                // running. Once the sync stops, the same button becomes "Reintentar".
                DevPrimarySubmitButton(
                    text = if (state.isSyncingProfile()) "Sincronizando..." else "Reintentar",
                    icon = Icons.Outlined.Refresh,
                    loading = state.isSyncingProfile(),
                    enabled = !state.isSyncingProfile(),
                    onClick = onRetrySyncProfile,
                )
                // Unpairing here runs at once on tap, with no confirmation dialog, unlike the
                // daily lock screen.
                TextButton(onClick = onUnpairDevice) {
                    Text(
                        "Volver a vincular Estación",
                        color = Color(0xFF475569),
                        fontStyle = FontStyle.Normal,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Only the state banner appears here, never highlighted, so its palette comes from
                // the message prefix alone. Null or blank text draws nothing.
                state
                    .statusBannerEs
                    ?.takeIf { it.isNotBlank() }
                    ?.let { banner ->
                        DevAuthAlertBanner(
                            message = banner,
                            highlighted = false,
                        )
                    }
            }
        }
    }
}

/**
 * Daily fingerprint lock. It shows the linked professional's identity, asks for the fingerprint
 * automatically unless suppressed, and puts unpairing behind a confirmation dialog.
 */
@Composable
fun DailyBiometricLockScreen(
    state: MandilCompanionUiState,
    biometricErrorMessage: String?,
    onRequestBiometricUnlock: () -> Unit,
    onUnpairDevice: () -> Unit,
    suppressAutoPrompt: Boolean = false,
) {
    val profile = state.doctorProfile
    // Plain remember, so a pending confirmation is dropped if the screen leaves composition.
    var confirmUnpair by remember { mutableStateOf(false) }

    // The effect is keyed on suppressAutoPrompt, so it runs on first composition and again only
    // when that flag changes. Going from true to false triggers a new prompt, while ordinary
    // recompositions do not.
    LaunchedEffect(suppressAutoPrompt) {
        if (!suppressAutoPrompt) {
            onRequestBiometricUnlock()
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(canonicalDevShellBrush())
                .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = Color.White,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, Color(0xFFDBE5E0)),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    AuthCardBrandHeader()
                    HorizontalDivider(color = Color(0xFFEDF2F0))
                    // The profile may be null here, and DoctorAvatarCircle is handed that nullable
                    // value unchanged.
                    DoctorAvatarCircle(summary = profile, size = 68.dp, textSize = 22.sp)
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Headline fallback: the profile's headline, then a non-blank
                        // professionalId, then a generic label. With no profile and professionalId
                        // "", the generic text is shown.
                        Text(
                            text =
                                profile?.formattedHeadline()
                                    ?: state.professionalId.takeIf { it.isNotBlank() }
                                    ?: "Profesional vinculado",
                            color = Color(0xFF07141E),
                            fontWeight = FontWeight.SemiBold,
                            fontStyle = FontStyle.Normal,
                            fontSize = 18.sp,
                            textAlign = TextAlign.Center,
                        )
                        // With no profile the specialty line falls back to a fixed station label,
                        // so the card keeps two lines of identity.
                        Text(text = profile?.formattedSpecialtyLine() ?: "Estación Clínica Digital",
                            color = MaterialTheme.colorScheme.primary,
                            fontStyle = FontStyle.Normal,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center)
                    }

                    (biometricErrorMessage ?: state.statusBannerEs).let { banner ->
                        if (!banner.isNullOrBlank()) {
                            // A biometric error wins over the state banner by the same non-null
                            // rule as the pairing screen, and it is never highlighted.
                            DevAuthAlertBanner(
                                message = banner,
                                highlighted = false,
                            )
                        }
                    }

                    // A manual path to the same unlock callback the auto prompt uses. It is always
                    // enabled so the user can retry after canceling or failing the prompt.
                    DevPrimarySubmitButton(
                        text = "Ingresar con huella",
                        icon = Icons.Filled.Fingerprint,
                        loading = false,
                        enabled = true,
                        onClick = onRequestBiometricUnlock,
                    )

                    // This only opens the confirmation. Unpairing runs solely from the dialog's
                    // confirm button.
                    TextButton(onClick = { confirmUnpair = true }) {
                        Text(
                            "Revocar enlace / asignación",
                            color = Color(0xFF475569),
                            fontStyle = FontStyle.Normal,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }

    // Confirming closes the dialog before calling onUnpairDevice. Cancel, or tapping outside, only
    // closes it, and no callback fires.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text("Desvincular equipo") },
            text = { Text("Se eliminará el vínculo de este equipo con tu Estación.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUnpair = false
                        onUnpairDevice()
                    },
                ) { Text("Borrar sesión contaminada") }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text("Cancelar") }
            },
        )
    }
}
