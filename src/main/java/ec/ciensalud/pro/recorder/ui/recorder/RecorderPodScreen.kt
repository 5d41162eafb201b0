/*
 * The main recorder screen once the phone is paired, the doctor profile is synced and the day is
 * unlocked. It holds the screen's own UI state (drawer, dialogs, expanded encounter, search text),
 * derives the recording flags from the vault sync state, and wires every callback of the scrolling
 * column to MainActivity or to MandilRuntimeCoordinator. Over the column it shows the microphone
 * picker, the authorise-PC QR dialog, the audio toast and, while the pocket shield is locked, a
 * black overlay that swallows every touch.
 */
package ec.ciensalud.pro.recorder.ui.recorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import ec.ciensalud.pro.recorder.MainActivity
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.service.MandilCompanionUiState
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import ec.ciensalud.pro.recorder.ui.components.BluetoothMicrophonePickerDialog
import ec.ciensalud.pro.recorder.ui.onboarding.FloatingGreenAudioBluetoothToast
import ec.ciensalud.pro.recorder.ui.onboarding.QrScannerComposable

/**
 * The screen reads everything from the passed state and writes only through MainActivity or
 * MandilRuntimeCoordinator. Its own flags live in MutableState holders that are passed down as
 * objects, so the column content and the dialogs below read and write the same values.
 */
@Composable
fun RecorderPodScreen(activity: MainActivity, state: MandilCompanionUiState) {
    val context = LocalContext.current
    val appCtx = activity.applicationContext
    // This scope lives as long as this composition, and coroutines launched in it are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The three popup flags use plain remember, so they reset to false when the activity is
    // recreated, for example on rotation. The expanded encounter and the search text below use
    // rememberSaveable and survive recreation.
    val showAuthorizePcQrDialog = remember { mutableStateOf(false) }
    val showBluetoothMicDialog = remember { mutableStateOf(false) }
    val showAudioToast = remember { mutableStateOf(false) }
    // null means no encounter is expanded.
    val expandedEncounterKey = rememberSaveable { mutableStateOf<String?>(null) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    // The camera permission result opens the QR dialog only on a grant.
    val authorizeQrCameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showAuthorizePcQrDialog.value = true
    }
    val isRecording = state.isRecording
    val isPaused = state.isPaused
    // A paused session still counts as active: isRecording false with isPaused true gives true.
    val isActiveSession = isRecording || isPaused
    // With a patient, recording needs a linked one; a general consult can always start.
    val canStartRecording = state.consultationMode == ConsultationMode.GENERAL_CONSULT || state.linkedPatient != null

    // The drawer content is built from the same state object as the column, so both show the same
    // snapshot.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { ProfileDrawerContent(activity, state) },
    ) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // MandilCompanionColumnContent returns a composable function, and the trailing ()
            // invokes it at once inside this Box. darkTheme is passed as a constant false.
            MandilCompanionColumnContent(
                state = state,
                scope = scope,
                drawerState = drawerState,
                context = context,
                showAuthorizePcQrDialog = showAuthorizePcQrDialog,
                authorizeQrCameraLauncher = authorizeQrCameraLauncher,
                onRefreshHardware = { MandilRuntimeCoordinator.refreshHardwareAssurance(appCtx) },
                isRecording = isRecording,
                isPaused = isPaused,
                onToggleLiteralTranscriptMode = { MandilRuntimeCoordinator.setShowLiteralTranscripts(it) },
                onSendToAssistant = { MandilRuntimeCoordinator.triggerRemoteAssistantConsult(appCtx) },
                expandedEncounterKey = expandedEncounterKey,
                onPlayOrStopMaster = { MandilRuntimeCoordinator.playOrStopMasterRecording(appCtx, it) },
                onManualSyncOutbox = { MandilRuntimeCoordinator.manualSyncOutboxNow(appCtx) },
                onLoadVaultTranscripts = { MandilRuntimeCoordinator.inspectEncounterTranscripts(it) },
                showBluetoothMicDialog = showBluetoothMicDialog,
                isActiveSession = isActiveSession,
                searchQuery = searchQuery,
                onSelectConsultationMode = { MandilRuntimeCoordinator.setConsultationMode(it) },
                darkTheme = false,
                onUnlinkPatient = { MandilRuntimeCoordinator.unlinkPatient() },
                onSearchPatient = { MandilRuntimeCoordinator.searchPatients(appCtx, it) },
                onLinkPatient = { MandilRuntimeCoordinator.linkPatient(appCtx, it) },
                onQuickLinkContingency = { MandilRuntimeCoordinator.quickLinkContingencyPatient(appCtx, it) },
                canStartRecording = canStartRecording,
                onTogglePocketMode = { MandilRuntimeCoordinator.setPocketModeEnabled(it) },
                onRequestBatteryExemption = { activity.requestIgnoreBatteryOptimizationsSafe() },
                onStartOrResume = {
                    activity.withAudioPermissions {
                        // Recording starts or resumes only if withAudioPermissions runs this
                        // block; every start passes the same fixed arguments false, "" and "".
                        MandilRuntimeCoordinator.startOrResumeRecording(appCtx, false, "", "")
                    }
                },
                onMarkPhysicalExam = { MandilRuntimeCoordinator.togglePhysicalExamPhase(appCtx) },
                onPause = { MandilRuntimeCoordinator.pauseRecording(appCtx) },
                onFinalize = { MandilRuntimeCoordinator.finalizeRecording(appCtx) },
            )()
            // The toast is placed after the column in the Box, so it draws above it, centred at
            // the top inside the safe-drawing insets plus 12 dp. In this file only the Bluetooth
            // enable path below sets it visible.
            FloatingGreenAudioBluetoothToast(
                visible = showAudioToast.value,
                realtimeEnabled = true,
                micSource = state.micSource,
                micProductName = state.micInputDeviceName,
                onDismiss = { showAudioToast.value = false },
                modifier = Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 12.dp),
            )
            // The overlay comes last in the Box, so it covers both the column and the toast, and
            // it exists only while pocketShieldLocked is true.
            if (state.pocketShieldLocked) {
                PocketShieldOverlay(isRecording, state.formattedElapsed)
            }
        }
    }

    // The dialogs are composed outside the drawer, so they open as separate windows above the
    // whole screen.
    if (showBluetoothMicDialog.value) {
        BluetoothMicrophonePickerDialog(
            bluetoothEnabled = state.bluetoothEnabled,
            activeMicSource = state.micSource,
            activeMicProductName = state.micInputDeviceName,
            candidates = state.availableAudioInputs,
            onSelectCandidate = { MandilRuntimeCoordinator.selectAudioInputDevice(appCtx, it.selectionKey) },
            onEnableBluetooth = {
                activity.prepareBluetoothAndPermissionsThenRun { showAudioToast.value = true }
            },
            onPairNewBluetoothDevice = { activity.openBluetoothSystemSettingsSafe() },
            onRefreshDevices = { MandilRuntimeCoordinator.refreshHardwareAssurance(appCtx) },
            onDismiss = { showBluetoothMicDialog.value = false },
        )
    }

    if (showAuthorizePcQrDialog.value) {
        AuthorizePcQrDialog(
            onQrValue = { raw ->
                showAuthorizePcQrDialog.value = false
                activity.triggerQrAuthBiometricPrompt(raw)
            },
            onDismiss = { showAuthorizePcQrDialog.value = false },
        )
    }
}

/**
 * Opens the authorise-PC QR dialog at once when the camera is already allowed; otherwise asks for
 * the permission, and the launcher's callback opens the dialog on a grant.
 */
internal fun openAuthorizePcQrScanner(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    dialogFlag: MutableState<Boolean>,
) {
    // When the permission is already granted the launcher is skipped entirely. Otherwise the
    // result lands in the callback registered in RecorderPodScreen; a denial leaves the flag false
    // and nothing opens.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        dialogFlag.value = true
    } else {
        launcher.launch(Manifest.permission.CAMERA)
    }
}

/** Scans the QR shown by the Estación Clínica Digital to authorise its web login. */
@Composable
private fun AuthorizePcQrDialog(onQrValue: (String) -> Unit, onDismiss: () -> Unit) {
    // A back press or a tap outside the dialog calls onDismiss, just as Cancel does.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Autorizar PC", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Escanee el código QR que muestra la Estación Clínica Digital y confirme con su huella.",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Each decoded value is handed to onQrValue; closing the dialog is left to that
                // callback.
                QrScannerComposable(onQrValue = onQrValue)
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Black screen shown while the phone rides in the coat pocket. It consumes every tap so nothing
 * underneath is pressed by accident; only its own button lifts the manual lock.
 */
@Composable
private fun PocketShieldOverlay(isRecording: Boolean, formattedElapsed: String) {
    // fillMaxSize covers the whole Box. The clickable has an empty handler, null indication and
    // its own interaction source, so it consumes taps without a ripple and passes nothing to the
    // content underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(24.dp),
        ) {
            Text("Pantalla protegida · Modo Bolsillo", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Elapsed time is shown only while recording; a paused or idle session shows just
            // "Caja Negra cifrada".
            Text(
                if (isRecording) "Grabando $formattedElapsed · Caja Negra cifrada" else "Caja Negra cifrada",
                color = Color(0xFF86EFAC),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The button only asks the coordinator to clear the shield; the overlay stays up until
            // the state comes back with pocketShieldLocked false.
            OutlinedButton(onClick = { MandilRuntimeCoordinator.setManualPocketShield(false) }) {
                Text("Desbloquear", color = Color.White)
            }
        }
    }
}
