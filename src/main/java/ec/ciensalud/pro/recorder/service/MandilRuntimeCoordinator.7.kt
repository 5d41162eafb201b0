/*
 * Runs the recorder's shared runtime as a singleton: patient search and linking, offline
 * contingency linking, pocket-shield flags, audio input selection and hardware assurance sampling.
 * Every change goes into one shared UI state through copy-and-update. Actions that read the stores
 * or managers call ensureInitialized with a context first. A search marks itself in progress and
 * hands the trimmed query to background work on the IO scope. Hardware refresh samples an
 * assurance report and enforces policy on it only while recording.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.audio.AndroidPocketAudioCaptureManager
import ec.ciensalud.pro.recorder.hardware.HardwareAssuranceMonitor
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.network.PatientSummaryCardData
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object MandilRuntimeCoordinator {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later searches can still
     * launch; IO suits blocking network and storage work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * These lateinit fields have no null check; reading one before it is assigned throws
     * UninitializedPropertyAccessException, which is why each action that uses them calls
     * ensureInitialized first.
     */
    private lateinit var credStore: CompanionCredentialStore

    private lateinit var patientCache: CompanionPatientCacheStore

    private lateinit var hardwareMonitor: HardwareAssuranceMonitor

    private lateinit var audioManager: AndroidPocketAudioCaptureManager

    // ══════════════════════════════════════════════════════════════════════════
    // PUBLIC ACTIONS
    // ══════════════════════════════════════════════════════════════════════════

    fun searchPatients(context: Context, rawQuery: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // Without stored credentials no search runs; the session is revoked and locked with a
        // message asking the user to link the account.
        val creds = credStore.load() ?: run {
            forceRevokeAndLockSession(appCtx, "Vincule su cuenta de Ciensalud PRO antes de buscar pacientes.")
            return
        }
        val query = rawQuery.trim()
        // A blank query such as "   " trims to empty, so the query and results are cleared and
        // quick picks are reloaded from the cache instead of searching.
        if (query.isBlank()) {
            _uiState.update {
                it.copy(searchQuery = "", pendingSearchResults = emptyList(), availableQuickPicks = patientCache.listAvailableForQuickPick())
            }
            return
        }
        // The trimmed query and the in-progress flag are set before launching, so the UI reflects
        // the search while it runs.
        _uiState.update {
            it.copy(isSearchingPatients = true, searchQuery = query)
        }
        // The coroutine receives the application context rather than the caller's context, along
        // with the credentials already loaded.
        scope.launch {
            searchPatientsWork(creds, query, appCtx)
        }
    }

    fun linkPatient(context: Context, card: PatientSummaryCardData) {
        ensureInitialized(context)
        // The card is remembered before the update, so listAvailableForQuickPick is read after the
        // cache already holds it.
        patientCache.remember(card)
        _uiState.update {
            it.copy(
                consultationMode = ConsultationMode.WITH_PATIENT,
                linkedPatient = card,
                pendingSearchResults = emptyList(),
                availableQuickPicks = patientCache.listAvailableForQuickPick(),
                searchQuery = ""
            )
        }
    }

    /** Contingencia offline: vincula un paciente local construido a partir del texto ingresado. */
    fun quickLinkContingencyPatient(context: Context, rawQuery: String) {
        ensureInitialized(context)
        val q = rawQuery.trim()
        if (q.isBlank()) return
        val location = buildString {
            for (ch in q) if (ch.isDigit()) append(ch)
        }
        // Numeric-shaped means at least six digits and nothing but digits once hyphens are
        // removed. "0912-345678" has 10 digits and 10 characters without the hyphen, so it
        // qualifies; "Ana Pérez" does not.
        val isNumericShaped = location.length >= 6 && location.length == q.replace("-", "").length
        // Non-numeric input gets "PAC-" plus the current milliseconds modulo 100000, a value from
        // 0 to 99999, e.g. "PAC-12345".
        val localPublicId = if (isNumericShaped) q else "PAC-${System.currentTimeMillis() % 100_000}"
        val display = if (isNumericShaped) "Paciente $q" else q
        // Only letters and digits follow the prefix: "0912-345678" becomes "local_0912345678" and
        // "PAC-12345" becomes "local_PAC12345".
        val cid = "local_" + localPublicId.filter(Char::isLetterOrDigit)
        val tag = if (isNumericShaped) "Identificación" else "Contingencia local"
        linkPatient(
            context,
            PatientSummaryCardData(
                accountId = cid,
                lastKnownPublicId = localPublicId,
                patientDisplayLabel = display,
                issuerTag = tag,
                takerContextHint = "Vinculado localmente · se reconcilia al conectar con Ciensalud PRO"
            )
        )
    }

    fun unlinkPatient() {
        // Only unlink while no recording or sealed pause is in progress.
        val idle = _uiState.value.syncState != VaultSyncState.RECORDING_LOCAL_VAULT &&
            _uiState.value.syncState != VaultSyncState.SURVIVAL_VAULT_ONLY &&
            _uiState.value.syncState != VaultSyncState.PAUSED_VAULT_SEALED
        // While recording or paused, the call returns silently and leaves the state as it was.
        if (!idle) return
        _uiState.update {
            it.copy(
                linkedPatient = null,
                pendingSearchResults = emptyList(),
                searchQuery = ""
            )
        }
    }

    fun setPocketModeEnabled(enabled: Boolean) {
        _uiState.update { current ->
            val engaged = current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY
            val effectiveGeo = enabled && engaged && current.inCoatPocket
            // Disabling pocket mode also clears the manual lock and makes inCoatPocket false. When
            // enabling, inCoatPocket stays true only if it was already true during recording, or
            // if the manual lock is on.
            val nextManualLock = if (!enabled) false else current.manualPocketLock
            current.copy(
                pocketModeEnabled = enabled,
                manualPocketLock = nextManualLock,
                inCoatPocket = enabled && (effectiveGeo || nextManualLock)
            )
        }
    }

    fun setManualPocketShield(locked: Boolean) {
        _uiState.update { current ->
            val engaged = current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY
            val effectiveGeo = current.pocketModeEnabled && engaged && current.inCoatPocket
            // A manual lock forces inCoatPocket true even when pocket mode is off. Unlocking keeps
            // it true only if pocket mode is on, recording is engaged and it was already true.
            current.copy(
                manualPocketLock = locked,
                inCoatPocket = locked || effectiveGeo
            )
        }
    }

    fun setShowLiteralTranscripts(showLiteral: Boolean) {
        _uiState.update { it.copy(showLiteralTranscripts = showLiteral) }
    }

    fun selectAudioInputDevice(context: Context, selectionKey: String) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The selection is applied before the manager's properties are read, so the state shows
        // the new choice.
        audioManager.selectPreferredInput(selectionKey)
        _uiState.update {
            it.copy(
                bluetoothActive = isBluetoothEnabledSafe(appCtx),
                activeMicSource = audioManager.activeMicSource,
                activeInputDeviceProductName = audioManager.activeInputDeviceProductName,
                preferredAudioInputKey = audioManager.preferredSelectionKey,
                availableAudioInputs = audioManager.listInputCandidates()
            )
        }
    }

    fun refreshHardwareAssurance(context: Context) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The preferred input is refreshed first, so the report and the state describe the current
        // device.
        audioManager.refreshPreferredInputDevice()
        val current = _uiState.value
        // A sealed pause counts as not recording here.
        val rec = when (current.syncState) {
            VaultSyncState.RECORDING_LOCAL_VAULT, VaultSyncState.SURVIVAL_VAULT_ONLY -> true
            else -> false
        }
        val codecHint = current.activeCodec
        val report = hardwareMonitor.sampleAssurance(rec, codecHint)
        _uiState.update {
            it.copy(
                bluetoothActive = isBluetoothEnabledSafe(appCtx),
                activeMicSource = audioManager.activeMicSource,
                activeInputDeviceProductName = audioManager.activeInputDeviceProductName,
                preferredAudioInputKey = audioManager.preferredSelectionKey,
                availableAudioInputs = audioManager.listInputCandidates(),
                liveHardwareAssurance = report
            )
        }
        // Policy runs only while recording, and only after the new report is stored in the state.
        if (rec) {
            enforceDynamicHardwarePolicy(appCtx, report)
        }
    }

}
