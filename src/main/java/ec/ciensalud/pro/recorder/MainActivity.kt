/*
 * Hosts the Compose UI and carries out the system interactions it asks for: runtime permissions,
 * turning on Bluetooth, picking or taking an avatar photo, biometric prompts and system-bar
 * styling. Each flow that needs a system dialog stores a deferred action in a field and starts a
 * result launcher registered at construction. The launcher's callback then runs or drops that
 * action. The three biometric methods share one in-flight flag so only one prompt runs at a time,
 * and they report problems through a Compose-observable message. Successful results go to
 * MandilRuntimeCoordinator, which is initialized in onCreate before the UI collects its state.
 */
package ec.ciensalud.pro.recorder

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import ec.ciensalud.pro.recorder.profile.DoctorAvatarCodec
import ec.ciensalud.pro.recorder.service.MandilRuntimeCoordinator
import ec.ciensalud.pro.recorder.ui.theme.CiensaludTheme
import ec.ciensalud.pro.recorder.ui.theme.InstitutionalPalette
import ec.ciensalud.pro.recorder.ui.theme.TypographyPreset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Backed by Compose state, so the UI recomposes whenever a prompt callback or availability
     * check sets or clears it; null means there is no message to show.
     */
    var biometricErrorMessage by mutableStateOf<String?>(null)

    /**
     * Runs the deferred recording action when RECORD_AUDIO was granted in this request or was
     * already held; the other permissions in the batch (notifications, Bluetooth connect) do not
     * gate the action. The pending action is cleared either way, so a denial discards it instead
     * of replaying it later.
     */
    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.RECORD_AUDIO] == true || hasRecordAudioPermission()) {
            pendingRecordAction?.invoke()
        }
        pendingRecordAction = null
    }

    /**
     * Holds the action queued by withAudioPermissions until the permission result arrives; only
     * one is kept, so a second request before the result replaces the first.
     */
    private var pendingRecordAction: (() -> Unit)? = null

    /**
     * Fires when the enable-Bluetooth dialog returns, whatever the user chose; the result code is
     * ignored, so hardware assurance is refreshed and the queued link action runs even if
     * Bluetooth stayed off.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        MandilRuntimeCoordinator.refreshHardwareAssurance(applicationContext)
        // The action is read and the field cleared before invoking, so an action that starts a new
        // link chain can queue its own action without it being wiped afterwards.
        val action = pendingLinkHardwareAction
        pendingLinkHardwareAction = null
        action?.invoke()
    }

    /**
     * Ignores which permissions were granted; the next step re-checks BLUETOOTH_CONNECT itself and
     * always continues the chain.
     */
    private val linkPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        promptEnableBluetoothIfNeededAndContinue()
    }

    /**
     * Queued action for the link-hardware chain, set at its start and consumed once at its end by
     * either the enable-Bluetooth callback or promptEnableBluetoothIfNeededAndContinue.
     */
    private var pendingLinkHardwareAction: (() -> Unit)? = null

    /**
     * Public so the UI can open the photo picker; a null uri means the user backed out, and
     * nothing changes.
     */
    val pickAvatarLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Encoding runs on the IO dispatcher because it reads the picked image; a null or
            // blank result is dropped, so a failed encode leaves the current avatar as it was.
            lifecycleScope.launch(Dispatchers.IO) {
                val avatarUrl = DoctorAvatarCodec.encodeUriToAvatarDataUrl(applicationContext, uri)
                if (!avatarUrl.isNullOrBlank()) {
                    MandilRuntimeCoordinator.updateDoctorAvatarDataUrl(applicationContext, avatarUrl)
                }
            }
        }
    }

    /**
     * TakePicturePreview returns a small in-memory bitmap rather than writing a file, so no output
     * uri is needed and the launcher is started with null.
     */
    private val takeAvatarPreviewLauncher = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val avatarUrl = DoctorAvatarCodec.encodeBitmapToAvatarDataUrl(bitmap)
                if (!avatarUrl.isNullOrBlank()) {
                    MandilRuntimeCoordinator.updateDoctorAvatarDataUrl(applicationContext, avatarUrl)
                }
            }
        }
    }

    /**
     * Only a grant leads on to the camera; a denial ends the flow with no message.
     */
    private val avatarCameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takeAvatarPreviewLauncher.launch(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because the composition immediately collects uiState from
        // the coordinator.
        MandilRuntimeCoordinator.ensureInitialized(applicationContext)
        // Starts with light bars; the effect below switches them once the state is known.
        applyEdgeToEdgeBars(darkSurface = false)

        setContent {
            val state by MandilRuntimeCoordinator.uiState.collectAsState()

            // Keyed on pocketShieldLocked, so bar styling is recomputed only when that flag
            // changes, not on every state update; the recording status is read at that moment, not
            // observed.
            LaunchedEffect(state.pocketShieldLocked) {
                // Without a paired doctor name or a stored doctor login, the bars stay light
                // whatever the lock state.
                if (
                    state.pairedDoctorName.isNullOrBlank() ||
                    !MandilRuntimeCoordinator.hasDoctorLogin(applicationContext)
                ) {
                    applyEdgeToEdgeBars(darkSurface = false)
                    return@LaunchedEffect
                }

                // Recording forces dark bars; otherwise dark bars follow the pocket-shield lock,
                // so unlocked and not recording gives light bars.
                if (MandilRuntimeCoordinator.isRecording(applicationContext)) {
                    applyEdgeToEdgeBars(darkSurface = true)
                } else {
                    applyEdgeToEdgeBars(darkSurface = state.pocketShieldLocked)
                }
            }

            CiensaludTheme(
                darkTheme = false,
                palette = InstitutionalPalette.EMERALD,
                typographyPreset = TypographyPreset.HELVETICA_CLINICAL
            ) {
                MainActivityContent(
                    activity = this@MainActivity,
                    state = state
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every return to the foreground, since the day can roll over and Bluetooth
        // or permissions can change in system settings while the activity is paused.
        MandilRuntimeCoordinator.refreshDailyGateState(applicationContext)
        MandilRuntimeCoordinator.refreshHardwareAssurance(applicationContext)
    }

    /**
     * Set just before a prompt is shown and cleared on success or error; the three trigger methods
     * return early while it is set, so repeated taps during a prompt are ignored. A rejected
     * fingerprint does not clear it because that prompt stays open.
     */
    private var biometricPromptInFlight = false

    /**
     * Returns strong biometrics combined with device credential on API 30 and up, and weak
     * biometrics with device credential below that. The same mask is used both for the
     * availability check and for the prompt.
     */
    private fun allowedBiometricAuthenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

    /**
     * Shows the daily unlock prompt and records today's unlock on success. canAuthenticate picks
     * the path: success shows the prompt, no enrollment sets setup guidance, and any other code
     * sets a generic unavailable message without showing a prompt.
     */
    fun triggerDailyBiometricPrompt() {
        if (biometricPromptInFlight) return
        val allowed = allowedBiometricAuthenticators()
        val manager = BiometricManager.from(this)
        when (manager.canAuthenticate(allowed)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                biometricPromptInFlight = true
                val executor = ContextCompat.getMainExecutor(this)
                val prompt = BiometricPrompt(
                    this,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            biometricPromptInFlight = false
                            biometricErrorMessage = null
                            MandilRuntimeCoordinator.recordBiometricUnlockToday(applicationContext)
                        }

                        // User or system cancellations clear the in-flight flag but leave the
                        // message untouched, so dismissing the prompt shows no error; every other
                        // error displays the system's text.
                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            biometricPromptInFlight = false
                            if (
                                errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                                errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                                errorCode != BiometricPrompt.ERROR_CANCELED
                            ) {
                                biometricErrorMessage = errString.toString()
                            }
                        }

                        // Called for a rejected attempt while the prompt stays open, so the flag
                        // stays set and only the message changes.
                        override fun onAuthenticationFailed() {
                            biometricErrorMessage = "Huella no reconocida. Intente nuevamente."
                        }
                    }
                )
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Desbloqueo diario · Ciensalud PRO")
                    .setSubtitle("Confirme su identidad médica para habilitar la jornada de hoy")
                    .setAllowedAuthenticators(allowed)
                    .build()
                prompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                biometricErrorMessage =
                    "Configure su huella dactilar o bloqueo de pantalla en Ajustes de Android para proteger el acceso diario."
            }
            else -> {
                biometricErrorMessage =
                    "El sensor biométrico o bloqueo seguro del dispositivo no está disponible en este momento."
            }
        }
    }

    /** Autoriza una ficha MFA con huella y registra el desbloqueo y el consentimiento del día. */
    fun triggerMfaApprovalBiometricPrompt(
        challengeId: String,
        selectedNumber: Int? = null
    ) {
        // Uses the same gating as the daily prompt. On success it records today's unlock, then
        // today's consent, then passes the challenge id and the optional number to the
        // coordinator, in that order.
        if (biometricPromptInFlight) return
        val allowed = allowedBiometricAuthenticators()
        val manager = BiometricManager.from(this)
        when (manager.canAuthenticate(allowed)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                biometricPromptInFlight = true
                val executor = ContextCompat.getMainExecutor(this)
                val prompt = BiometricPrompt(
                    this,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            biometricPromptInFlight = false
                            biometricErrorMessage = null
                            MandilRuntimeCoordinator.recordBiometricUnlockToday(applicationContext)
                            MandilRuntimeCoordinator.recordDailyConsentToday(applicationContext)
                            MandilRuntimeCoordinator.approveMfaChallengeWithBiometric(
                                applicationContext,
                                challengeId,
                                selectedNumber
                            )
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            biometricPromptInFlight = false
                            if (
                                errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                                errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                                errorCode != BiometricPrompt.ERROR_CANCELED
                            ) {
                                biometricErrorMessage = errString.toString()
                            }
                        }

                        override fun onAuthenticationFailed() {
                            biometricErrorMessage = "Huella no reconocida. Intente nuevamente."
                        }
                    }
                )
                // With a number, the title pads it to two digits, so 7 shows as "07"; without one,
                // the generic station title is used.
                val title = selectedNumber?.let { "Autorizar ingreso · Número ${String.format("%02d", it)}" }
                    ?: "Autorizar Estación Clínica Digital"
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle("Confirme con su huella para abrir su sesión por 30 días")
                    .setAllowedAuthenticators(allowed)
                    .build()
                prompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                biometricErrorMessage =
                    "Configure su huella dactilar o bloqueo de pantalla en Ajustes de Android para autorizar el ingreso."
            }
            else -> {
                biometricErrorMessage =
                    "El sensor biométrico o bloqueo seguro del dispositivo no está disponible en este momento."
            }
        }
    }

    /** Vincula Mandil APP con el contenido del QR tras confirmar con huella. */
    fun triggerQrAuthBiometricPrompt(rawQrPayload: String) {
        // The raw QR text is captured by the callback and forwarded unparsed, and only after a
        // successful authentication. Unlike the MFA path, this one records no daily unlock or
        // consent itself.
        if (biometricPromptInFlight) return
        val allowed = allowedBiometricAuthenticators()
        val manager = BiometricManager.from(this)
        when (manager.canAuthenticate(allowed)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                biometricPromptInFlight = true
                val executor = ContextCompat.getMainExecutor(this)
                val prompt = BiometricPrompt(
                    this,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            biometricPromptInFlight = false
                            biometricErrorMessage = null
                            MandilRuntimeCoordinator.completeQrAuthWithBiometric(applicationContext, rawQrPayload)
                        }

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            biometricPromptInFlight = false
                            if (
                                errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                                errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                                errorCode != BiometricPrompt.ERROR_CANCELED
                            ) {
                                biometricErrorMessage = errString.toString()
                            }
                        }

                        override fun onAuthenticationFailed() {
                            biometricErrorMessage = "Huella no reconocida. Intente nuevamente."
                        }
                    }
                )
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Confirmar con huella · Mandil APP")
                    .setSubtitle("Vincular cuenta médica y autorizar Estación por 30 días")
                    .setAllowedAuthenticators(allowed)
                    .build()
                prompt.authenticate(promptInfo)
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                biometricErrorMessage =
                    "Configure su huella dactilar o bloqueo de pantalla en Ajustes de Android para vincular Mandil APP."
            }
            else -> {
                biometricErrorMessage =
                    "El sensor biométrico o bloqueo seguro del dispositivo no está disponible en este momento."
            }
        }
    }

    /**
     * Opens the camera preview directly when CAMERA is held; otherwise it requests the permission
     * first, and avatarCameraPermissionLauncher continues to the camera only on a grant.
     */
    fun launchAvatarCameraSafe() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            takeAvatarPreviewLauncher.launch(null)
        } else {
            avatarCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Picks transparent light or dark styles for both status and navigation bars, then also sets
     * icon appearance through the insets controller. A light appearance means dark icons for light
     * surfaces. Safe to call repeatedly, since each call reapplies enableEdgeToEdge with the new
     * styles.
     */
    fun applyEdgeToEdgeBars(darkSurface: Boolean) {
        val statusStyle = if (darkSurface) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        val navStyle = if (darkSurface) {
            SystemBarStyle.dark(Color.TRANSPARENT)
        } else {
            SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        }
        enableEdgeToEdge(
            statusBarStyle = statusStyle,
            navigationBarStyle = navStyle
        )
        val ctrl = WindowCompat.getInsetsController(window, window.decorView)
        ctrl.isAppearanceLightStatusBars = !darkSurface
        ctrl.isAppearanceLightNavigationBars = !darkSurface
    }

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs the action at once when RECORD_AUDIO is already held. Otherwise it queues the action
     * and requests the microphone plus notifications on API 33+ and Bluetooth connect on API 31+.
     * Only the audio grant decides whether the action runs.
     */
    fun withAudioPermissions(action: () -> Unit) {
        if (hasRecordAudioPermission()) {
            action()
            return
        }

        pendingRecordAction = action
        // Unlike the link chain, this list is not filtered, so permissions already held are
        // included in the request.
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        audioPermissionLauncher.launch(permissions.toTypedArray())
    }

    // Pide los permisos que falten → si aplica, diálogo ACTION_REQUEST_ENABLE → continuar.
    fun prepareBluetoothAndPermissionsThenRun(action: () -> Unit) {
        // Queued before any launcher starts, so whichever callback ends the chain finds it. The
        // chain is: missing permissions, then the Bluetooth enable dialog if needed, then the
        // action.
        pendingLinkHardwareAction = action
        // Only missing permissions are requested. For example, on API 31 with only RECORD_AUDIO
        // held, it asks for CAMERA, BLUETOOTH_CONNECT and BLUETOOTH_SCAN; when none are missing,
        // the permission dialog is skipped.
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
        }.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
        }

        if (permissions.isNotEmpty()) {
            linkPermissionsLauncher.launch(permissions.toTypedArray())
        } else {
            promptEnableBluetoothIfNeededAndContinue()
        }
    }

    private fun promptEnableBluetoothIfNeededAndContinue() {
        // True below API 31, where BLUETOOTH_CONNECT is not a runtime permission, or when it has
        // been granted; only then is the adapter queried.
        val btConnectAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        if (btConnectAllowed) {
            // Any exception from the adapter lookup or the launch is swallowed, and the chain
            // falls through to run the action directly.
            runCatching {
                val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                if (adapter != null && !adapter.isEnabled) {
                    enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                    // Returns here so the action waits for enableBluetoothLauncher's callback
                    // instead of running twice.
                    return
                }
            }
        }
        // Reached when Bluetooth is already on, the device has no adapter, the permission is
        // missing or the lookup failed.
        MandilRuntimeCoordinator.refreshHardwareAssurance(applicationContext)
        val action = pendingLinkHardwareAction
        pendingLinkHardwareAction = null
        action?.invoke()
    }

    /**
     * Opens the Bluetooth settings screen; if no activity can handle it, the failure is swallowed
     * and nothing happens.
     */
    fun openBluetoothSystemSettingsSafe() {
        runCatching {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    /**
     * Asks for this package's battery-optimization exemption dialog. If starting it throws, it
     * falls back to the general battery optimization list, and a failure there is swallowed too.
     */
    fun requestIgnoreBatteryOptimizationsSafe() {
        runCatching {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        }.onFailure {
            runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }
}
