/*
 * Coordinates the phone's companion session with a gateway for a clinical recorder: unpairing,
 * daily biometric and consent gates, and MFA approvals for web logins. All methods share one UI
 * state flow, `_uiState`, and read its vault sync state to refuse or shorten work while a
 * recording is active. Credentials come from `credStore`, and network calls run on the object's
 * own IO scope, so public methods return before their results land in the state. Except for
 * `unpairLocalDevice`, each public method calls `ensureInitialized(context)` before touching any
 * store. Server answers of 401, 403 or `mobile_session_invalid` lead to
 * `forceRevokeAndLockSession`.
 */
package ec.ciensalud.pro.recorder.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ec.ciensalud.pro.recorder.MainActivity
import ec.ciensalud.pro.recorder.R
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.CompanionWordTokenGenerator
import ec.ciensalud.pro.recorder.network.MandilMfaChallenge
import ec.ciensalud.pro.recorder.network.MobileDirectLoginPendingMfa
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.sse.EventSource

/**
 * A process-wide singleton, so every field below is shared by all callers, activities and
 * coroutines for the life of the process.
 */
object MandilRuntimeCoordinator {
    /**
     * `SupervisorJob` keeps one failed launched call from cancelling the others. `Dispatchers.IO`
     * runs the network and store work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * `lateinit`: reading it before assignment throws, so callers must go through
     * `ensureInitialized` first. `unpairLocalDevice` uses it without that call and without an
     * `isInitialized` check.
     */
    private lateinit var credStore: CompanionCredentialStore
    private lateinit var hardwareMonitor: HardwareAssuranceMonitor
    /**
     * The server-sent-events stream and its reconnect job. `unpairLocalDevice` stops and nulls
     * both.
     */
    private var sseSource: EventSource? = null
    private var sseReconnectJob: Job? = null
    private lateinit var profileStore: CompanionDoctorProfileStore
    private lateinit var dailyGateStore: DailyClinicalGateStore
    private lateinit var patientCache: CompanionPatientCacheStore
    /**
     * The auto-pairing poll. `unpairLocalDevice` cancels it and may start it again through
     * `startOrRefreshAutoPairingLoop`.
     */
    private var autoPairPollJob: Job? = null
    @Volatile private var pendingDirectLoginMfa: MobileDirectLoginPendingMfa? = null

    /**
     * Olvida el vínculo de **este teléfono**: detiene el canal SSE y el emparejamiento automático, borra
     * credenciales, perfil, registro diario y caché de pacientes, y genera una nueva palabra de vinculación.
     * No procede mientras haya una grabación en curso. Con [context], reinicia el emparejamiento automático.
     */
    fun unpairLocalDevice(context: Context? = null) {
        // These three vault states count as a recording in progress. In any of them the method
        // only sets a banner and returns, leaving credentials and stores untouched.
        if (_uiState.value.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            _uiState.value.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            _uiState.value.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        ) {
            _uiState.update {
                it.copy(
                    errorBannerUserMessageEs =
                        "Finalice la grabación en curso antes de desvincular el teléfono.",
                )
            }
            return
        }
        // The reconnect job is cancelled before the source, so no scheduled reconnect is left
        // running once the source is dropped.
        sseReconnectJob?.cancel()
        sseSource?.cancel()
        sseSource = null
        autoPairPollJob?.cancel()
        // Secrets are cleared inside the pending object before the reference is dropped, so the
        // object does not keep them after it leaves this field.
        pendingDirectLoginMfa?.clearSecrets()
        pendingDirectLoginMfa = null
        credStore.clear()
        // `isInitialized` guards let unpairing run even when these stores were never assigned, as
        // when it is called before `ensureInitialized`. Unassigned stores are skipped.
        if (::profileStore.isInitialized) profileStore.clear()
        if (::dailyGateStore.isInitialized) dailyGateStore.clear()
        if (::patientCache.isInitialized) patientCache.clear()
        // A fresh word token replaces the old one, so the next pairing never reuses the word of
        // the link just removed.
        val nextWord = CompanionWordTokenGenerator.generate()
        // Every session, consent and cache field goes back to its unpaired value in one atomic
        // update, so observers never see a half-cleared state. The banner tells the user why.
        _uiState.update { current ->
            current.copy(
                companionAuthenticated = false,
                wordToken = nextWord,
                wordTokenFetchInProgress = false,
                bearerTokenReceived = false,
                wordTokenFetchFailureCode = "",
                serverPairingEpochValid = false,
                companionProfessionalId = "",
                directLoginInProgress = false,
                directLoginFailureCode = null,
                biometricMarkedUnlocked = false,
                remoteC2Consented = false,
                remoteC2ConsentTimestampEpochMs = 0L,
                consentAccepted = false,
                consentFailureCode = null,
                iggCanonicalDelta = emptyList(),
                cachedPatientSummaries = emptyList(),
                companionVisibleDisplayName = null,
                errorBannerUserMessageEs =
                    "Canal móvil desvinculado. Vincule su cuenta para volver a utilizar Mandil.",
            )
        }
        // Only with a context is auto-pairing restarted. The application context is passed so no
        // activity is held by the loop.
        context?.let { startOrRefreshAutoPairingLoop(it.applicationContext, false) }
    }

    /**
     * Sincroniza desde disco el desbloqueo biométrico y el consentimiento del día para el `professionalId`
     * actual. Sin credenciales, revoca y bloquea la sesión; durante una grabación sólo refresca el reto MFA.
     */
    fun refreshDailyGateState(context: Context) {
        // Initialization comes first because the stores read below are `lateinit`.
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val st = _uiState.value
        val cred = credStore.load()
        // Missing credentials mean no valid pairing, so the session is revoked and locked instead
        // of reading the daily gate.
        if (cred == null) {
            forceRevokeAndLockSession(
                appCtx = appCtx,
                reasonBannerEs = "Vincule su cuenta de Ciensalud PRO para habilitar Mandil.",
            )
            return
        }
        // Uses the same three recording states as the unpair guard.
        val imNavegandoToken = st.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            st.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            st.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        // The MFA refresh runs before the recording check, so a pending challenge is still fetched
        // while recording. Only the gate flags are frozen then.
        refreshPendingMfaChallenge(appCtx)
        if (imNavegandoToken) {
            return
        }
        // Both flags are looked up under the pair (current professionalId, today's local date).
        val dayIso = dailyGateStore.currentLocalDateIso()
        val gateRecord = dailyGateStore.load()
        val proId = cred.professionalId
        val bioMarked = gateRecord.isBiometricUnlockedFor(proId, dayIso)
        val consented = gateRecord.isDailyConsentAcceptedFor(proId, dayIso)
        // The consent timestamp is published only when consent holds for today. Otherwise it is
        // 0L, so no earlier day's time is shown.
        _uiState.update { current ->
            current.copy(
                companionAuthenticated = true,
                companionProfessionalId = proId,
                biometricMarkedUnlocked = bioMarked,
                remoteC2Consented = consented,
                remoteC2ConsentTimestampEpochMs =
                    if (consented) gateRecord.dailyConsentAcceptedAtEpochMs else 0L,
            )
        }
    }

    /**
     * Refresca el reto MFA pendiente con las credenciales actuales.
     */
    fun refreshPendingMfaChallenge(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // With no credentials the method returns without touching the state. No fetch flag is set
        // and no failure is recorded.
        val cred = credStore.load() ?: return
        scope.launch {
            // The bearer may be refreshed first. Its result, not `cred`, is used for the request.
            val effectiveCred = refreshMobileBearerIfNeeded(appCtx, cred)
            val result = CompanionGatewayClient.fetchPendingMfaChallenge(appCtx, effectiveCred)
            // Each of the three result cases clears `pendingMfaChallengeFetchInProgress`. Only
            // `Success` keeps a challenge.
            _uiState.update { st ->
                when (result) {
                    is CompanionPendingMfaChallengeResult.Success -> st.copy(
                        pendingMfaChallenge = result.challenge,
                        pendingMfaChallengeFetchInProgress = false,
                        pendingMfaChallengeFailureCode = null,
                    )
                    CompanionPendingMfaChallengeResult.NoPending -> st.copy(
                        pendingMfaChallenge = null,
                        pendingMfaChallengeFetchInProgress = false,
                        pendingMfaChallengeFailureCode = null,
                    )
                    is CompanionPendingMfaChallengeResult.Failure -> {
                        // A session counts as invalid by code string or by HTTP status. A 401
                        // revokes the session, while a 500 only records its code in the state
                        // below.
                        if (result.code == "mobile_session_invalid" || result.httpStatus == 401 || result.httpStatus == 403) {
                            forceRevokeAndLockSession(
                                appCtx = appCtx,
                                reasonBannerEs = "Sesión móvil inválida o expirada. Se bloqueó el canal por seguridad.",
                            )
                        }
                        st.copy(
                            pendingMfaChallenge = null,
                            pendingMfaChallengeFetchInProgress = false,
                            pendingMfaChallengeFailureCode = result.code,
                        )
                    }
                }
            }
        }
    }

    /**
     * Aprueba un reto activo sólo tras prompt de huella en el teléfono.
     */
    fun approveMfaChallengeWithBiometric(context: Context, challengeId: String, selectedNumber: Int? = null) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val cred = credStore.load() ?: return
        // The in-progress flag is set at once, before the coroutine starts, so the UI reflects the
        // tap right away. Paths below that do not revoke the session reset it.
        _uiState.update {
            it.copy(
                mfaApprovalSubmitInProgress = true,
                pendingMfaChallengeFailureCode = null,
            )
        }
        scope.launch {
            // The local fingerprint prompt must succeed before any network call. A denial stops
            // here with `local_biometric_denied` and the server is never contacted.
            val approved =
                CompanionDownstreamRouter.confirmLocalBiometricGate(
                    appCtx,
                    "Confirme su agarre sobre el hardware para aprobar el inicio de la sesión Web Clínica",
                )
            if (!approved) {
                _uiState.update {
                    it.copy(
                        mfaApprovalSubmitInProgress = false,
                        pendingMfaChallengeFailureCode = "local_biometric_denied",
                    )
                }
                return@launch
            }

            val effectiveCred = refreshMobileBearerIfNeeded(appCtx, cred)
            val approveResult = CompanionGatewayClient.approveMfaChallenge(
                context = appCtx,
                credentials = effectiveCred,
                challengeId = challengeId,
                proAppInstanceId = effectiveCred.mobileClientCredentialId,
                selectedNumber = selectedNumber,
            )

            when (approveResult) {
                ApproveMfaResult.Success -> {
                    // After the server accepts, the clinical day receipt is fetched with the same
                    // credentials to decide which failure code, if any, to set.
                    val clinicalDayReceipt =
                        when (
                            val receiptRes =
                                CompanionGatewayClient.fetchClinicalDayReceipt(
                                    context = appCtx,
                                    credentials = effectiveCred,
                                )
                        ) {
                            is ClinicalDayReceiptFetchResult.Success -> receiptRes.receipt
                            // A missing receipt becomes null, which later makes `hasValidReceipt`
                            // false.
                            ClinicalDayReceiptFetchResult.NotAvailable -> null
                            is ClinicalDayReceiptFetchResult.Failure -> {
                                // Here a 401 or 403 only sets a banner and
                                // `mobile_session_invalid`. It does not call
                                // `forceRevokeAndLockSession` as the other session checks do.
                                if (receiptRes.httpStatus == 401 || receiptRes.httpStatus == 403) {
                                    _uiState.update {
                                        it.copy(
                                            mfaApprovalSubmitInProgress = false,
                                            pendingMfaChallenge = null,
                                            pendingMfaChallengeFailureCode = "mobile_session_invalid",
                                            errorBannerUserMessageEs =
                                                "Sesión móvil inválida o expirada. Vuelva a vincular.",
                                        )
                                    }
                                    return@launch
                                }
                                _uiState.update {
                                    it.copy(
                                        mfaApprovalSubmitInProgress = false,
                                        pendingMfaChallengeFailureCode = receiptRes.code,
                                    )
                                }
                                return@launch
                            }
                        }

                    // `== true` turns a null receipt into false. A receipt the validator rejects
                    // also gives false.
                    val hasValidReceipt =
                        clinicalDayReceipt?.let { RemoteC2ConsentReceiptValidator.isValidForConsent(it) } == true

                    // Both branches clear the challenge and refresh the daily gate. The only
                    // difference is the failure code for a missing or invalid receipt.
                    if (hasValidReceipt) {
                        _uiState.update {
                            it.copy(
                                mfaApprovalSubmitInProgress = false,
                                pendingMfaChallenge = null,
                                pendingMfaChallengeFailureCode = null,
                            )
                        }
                        refreshDailyGateState(appCtx)
                    } else {
                        _uiState.update {
                            it.copy(
                                mfaApprovalSubmitInProgress = false,
                                pendingMfaChallenge = null,
                                pendingMfaChallengeFailureCode = "digital_habilitation_required_before_consent",
                            )
                        }
                        refreshDailyGateState(appCtx)
                    }
                }
                // The challenge was settled elsewhere, so the stale one is dropped and a fresh
                // fetch shows whatever is pending now.
                ApproveMfaResult.AlreadyResolved -> {
                    _uiState.update {
                        it.copy(
                            mfaApprovalSubmitInProgress = false,
                            pendingMfaChallenge = null,
                            pendingMfaChallengeFailureCode = "mfa_challenge_already_resolved",
                        )
                    }
                    refreshPendingMfaChallenge(appCtx)
                }
                // This branch leaves `mfaApprovalSubmitInProgress` to whatever
                // `forceRevokeAndLockSession` sets.
                ApproveMfaResult.Unauthorized -> {
                    forceRevokeAndLockSession(
                        appCtx = appCtx,
                        reasonBannerEs = "Sesión móvil inválida o expirada. Se bloqueó el canal por seguridad.",
                    )
                }
                is ApproveMfaResult.Failure -> {
                    // Uses the same session-invalid rule as `refreshPendingMfaChallenge`. Any
                    // other failure keeps the session and records its code with a generic banner.
                    if (approveResult.code == "mobile_session_invalid" || approveResult.httpStatus == 401 || approveResult.httpStatus == 403) {
                        forceRevokeAndLockSession(
                            appCtx = appCtx,
                            reasonBannerEs = "Sesión móvil inválida o expirada. Se bloqueó el canal por seguridad.",
                        )
                    } else {
                        _uiState.update {
                            it.copy(
                                mfaApprovalSubmitInProgress = false,
                                pendingMfaChallengeFailureCode = approveResult.code,
                                errorBannerUserMessageEs = "No se pudo completar la aprobación del acceso.",
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Deniega un reto MFA pendiente.
     */
    fun denyMfaChallenge(context: Context, challengeId: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        val cred = credStore.load()
        // The notification is cancelled first, so the alert disappears even if credentials are
        // missing.
        MandilRuntimeCoordinator.cancelMfaSecurityNotification(appCtx)
        _uiState.update {
            it.copy(
                pendingMfaChallenge = null,
                mfaApprovalSubmitInProgress = false,
                pendingMfaChallengeFailureCode = null,
                errorBannerUserMessageEs = "Intento de ingreso bloqueado por seguridad.",
            )
        }
        // Local state is cleared before this check. Without credentials the denial stays local and
        // the server is not told.
        if (cred == null) return
        scope.launch {
            // Fire-and-forget: the call's result is not read, so the UI already shows the attempt
            // as blocked whatever the server answers.
            CompanionGatewayClient.denyMfaChallenge(
                credentials = cred,
                challengeId = challengeId,
            )
        }
    }

    /**
     * Muestra una notificación local de seguridad de prioridad alta y, fuera de una grabación, un pulso
     * háptico para alertar al profesional.
     */
    internal fun notifyMfaChallengeOnDevice(appCtx: Context, challenge: MandilMfaChallenge) {
        // `runCatching` swallows any exception from the haptic or notification calls. `return`
        // inside this inline lambda exits the whole function.
        runCatching {
            // The pulse is skipped only while recording or in survival vault mode. In
            // `PAUSED_VAULT_SEALED` it still fires.
            if (_uiState.value.syncState != VaultSyncState.RECORDING_LOCAL_VAULT && _uiState.value.syncState != VaultSyncState.SURVIVAL_VAULT_ONLY) {
                hardwareMonitor.triggerPocketHapticPulse(isCriticalAlert = false)
            }

            val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return

            // Creating a channel with an existing id does not duplicate it on Android, so calling
            // this on every challenge is harmless.
            val channelId = "ciensalud_mandil_mfa_security_v1"
            val channel = NotificationChannel(
                channelId,
                "Confirmación MFA · Ciensalud PRO",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Solicitudes de confirmación biométrica para ingresar en la Estación Clínica Digital"
            }
            notificationManager.createNotificationChannel(channel)

            // PendingIntent hacia la actividad principal
            val intent = Intent(appCtx, MainActivity::class.java).apply {
                // Opens `MainActivity` from outside an activity context. `CLEAR_TOP` with
                // `SINGLE_TOP` reuses a running instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // With a fixed request code and `FLAG_UPDATE_CURRENT`, every challenge reuses one
            // PendingIntent and updates it. `FLAG_IMMUTABLE` keeps the receiver from changing it.
            val pendingIntent = android.app.PendingIntent.getActivity(
                appCtx,
                9413, // ID de request constante
                intent,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = NotificationCompat.Builder(appCtx, channelId)
                .setSmallIcon(R.drawable.ic_stat_ciensalud)
                .setContentTitle("Confirmar acceso a Ciensalud PRO")
                .setContentText("Toca para seleccionar el número de seguridad (${challenge.browserHint}) y confirmar con tu huella.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // The fixed id 9412 makes a newer challenge replace the earlier notification.
            // `cancelMfaSecurityNotification` removes it by the same id.
            notificationManager.notify(9412, notification) // ID constante de la notificación MFA
        }
    }

    /**
     * Cancela la notificación local de alerta de seguridad MFA.
     */
    internal fun cancelMfaSecurityNotification(appCtx: Context) {
        runCatching {
            val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Uses the same fixed id as `notifyMfaChallengeOnDevice`, so it removes only that one
            // notification.
            notificationManager.cancel(9412)
        }
    }

    /**
     * Registra el desbloqueo por huella de hoy para el profesional vinculado.
     */
    fun recordBiometricUnlockToday(context: Context) {
        ensureInitialized(context)
        val cred = credStore.load()
        // `orEmpty` turns missing credentials into "", which the blank check then rejects.
        val proId = cred?.professionalId.orEmpty()
        if (proId.isBlank()) {
            return
        }
        // The store returns the updated record, so consent is read from it and no second load is
        // needed.
        val updated = dailyGateStore.recordBiometricUnlock(proId)
        val dayIso = dailyGateStore.currentLocalDateIso()
        val consented = updated.isDailyConsentAcceptedFor(proId, dayIso)
        // Biometric unlock is set to true outright. Consent and its timestamp follow today's
        // record, and the error banner is cleared.
        _uiState.update { current ->
            current.copy(
                biometricMarkedUnlocked = true,
                remoteC2Consented = consented,
                remoteC2ConsentTimestampEpochMs =
                    if (consented) updated.dailyConsentAcceptedAtEpochMs else 0L,
                errorBannerUserMessageEs = null,
            )
        }
    }

}
