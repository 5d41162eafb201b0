/*
 * Bridges the recorder's shared UI state flow with the vault, the stored companion credentials and
 * the network side. It builds telemetry snapshots, applies remote encounter pointers, keeps one
 * live-link job and rebuilds transcript lists. Slow work is launched on one IO-backed scope. State
 * changes go through MutableStateFlow.update, which reapplies the lambda if another writer changed
 * the value in between. credStore and vault are lateinit, so they must be assigned before any
 * method that uses them runs, or the call throws UninitializedPropertyAccessException.
 */
package ec.ciensalud.pro.recorder.service

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import ec.ciensalud.pro.recorder.audio.ClinicalTranscriptConsolidator
import ec.ciensalud.pro.recorder.network.ActiveEncounterPointer
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionTelemetryPayload
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object MandilRuntimeCoordinator {
    /**
     * The SupervisorJob keeps a failing child from cancelling the scope or its sibling jobs, and
     * Dispatchers.IO suits blocking disk and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var credStore: CompanionCredentialStore
    internal lateinit var vault: BlackBoxEncounterVault
    /**
     * Holds the only live-link job, so a new start can cancel the previous one.
     */
    private var sseReconnectJob: Job? = null

    /**
     * Reads the state once, so every payload field comes from the same snapshot. It returns
     * without posting if there is no server encounter id (the manifest's id first, then the remote
     * pointer's), no stored credentials or no assurance report. The payload is built on the
     * caller's thread and only the post runs on the IO scope.
     */
    internal fun postTelemetrySnapshotAsync(appCtx: Context) {
        val state = _uiState.value
        // No telemetry while the battery tier restricts the device to vault-only recording.
        if (state.assuranceReport?.battery?.tier?.survivalVaultOnly == true) return
        val serverEnc = state.activeManifest?.serverEncounterId ?: state.remoteActiveEncounter?.encounterId ?: return
        val cred = credStore.load() ?: return
        val assurance = state.assuranceReport ?: return
        val manifest = state.activeManifest
        
        // Example: PENDING_UPLOAD_RETRY is sent as "uploading_backlog", and any state not listed,
        // such as idle or finished ones, is sent as "idle".
        val stateStr = when (state.syncState) {
            VaultSyncState.RECORDING_LOCAL_VAULT -> "recording"
            VaultSyncState.SURVIVAL_VAULT_ONLY -> "offline_survival"
            VaultSyncState.PAUSED_VAULT_SEALED -> "paused"
            VaultSyncState.PENDING_UPLOAD_RETRY -> "uploading_backlog"
            else -> "idle"
        }

        // With no active manifest, the byte, chunk and exam counters are sent as zero.
        val payload = CompanionTelemetryPayload(
            deviceId = cred.deviceId,
            deviceName = cred.deviceName,
            state = stateStr,
            pocketMode = state.inCoatPocket,
            batteryLevel = assurance.battery.batteryPercent,
            isCharging = assurance.battery.isCharging,
            estimatedAutonomyMin = assurance.battery.estimatedMinutesRemaining,
            batterySaverExempt = assurance.battery.batterySaverExempt,
            diskAvailableMb = assurance.storage.freeDiskMb,
            codecGuaranteedMinutes = assurance.storage.guaranteedMinutesAtRecommendedCodec,
            activeCodec = state.activeCodec.wireId,
            encryptedBytesWritten = manifest?.masterEncryptedBytes ?: 0L,
            loudCommandChunksTotal = manifest?.totalChunksSealed ?: 0,
            loudCommandChunksAcked = manifest?.pendingChunksCount ?: 0,
            micType = state.micSource.wireId,
            micOk = state.micHealthy,
            micGainDb = state.liveRmsDbfs,
            exploracionesCount = manifest?.physicalExamMarkers ?: 0
        )

        scope.launch {
            postTelemetrySnapshot(
                stateStr,
                state,
                serverEnc,
                cred,
                payload,
                appCtx
            )
        }
    }

        /**
         * Stores the pointer before anything else, so a null pointer clears any earlier remote
         * encounter even though the method then returns.
         */
        internal fun applyRemotePointerToIdleUi(creds: CompanionCredentials, ptr: ActiveEncounterPointer?) {
        _uiState.update { s ->
            s.copy(
                remoteActiveEncounter = ptr,
            )
        }
        val ptrVal = ptr ?: return
        val current = _uiState.value
        // A recording, survival or paused session is never redirected by a remote pointer; only
        // the pointer field changes.
        if (current.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            current.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            current.syncState == VaultSyncState.PAUSED_VAULT_SEALED) {
            return
        }
        val mode = ConsultationMode.fromWire(ptrVal.mode)
        // General consult needs no patient, so any selected patient is cleared and no sync is
        // launched.
        if (mode == ConsultationMode.GENERAL_CONSULT) {
            _uiState.update { s ->
                s.copy(
                    requestedConsultationMode = ConsultationMode.GENERAL_CONSULT,
                    selectedPatient = null,
                )
            }
            return
        }
        val remotePatientId = ptrVal.patientId
        // A null or blank patient id means there is nothing to sync, so no coroutine is started.
        if (remotePatientId.isNullOrBlank()) return
        scope.launch {
            launchRemotePointerSync(creds, ptrVal)
        }
    }

    
    internal fun startCompanionLiveLink(appCtx: Context, creds: CompanionCredentials) {
        // Cancelling first stops two live links from running at once. Cancellation is cooperative,
        // so the old job ends at its next suspension point.
        sseReconnectJob?.cancel()
        sseReconnectJob = scope.launch {
            startLiveLink(creds, appCtx)
        }
    }

    
    internal fun isBluetoothEnabledSafe(context: Context): Boolean {
        // From API 31 (S), reading the adapter needs the runtime BLUETOOTH_CONNECT permission.
        // Without it this returns false instead of risking a SecurityException, and any other
        // Throwable also yields false.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
            ) return false
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (_: Throwable) {
            false
        }
    }

        /**
         * With a key, the manifest and transcripts are reloaded from the vault and consolidated
         * again. With a null key, only the list of vault keys is refreshed, and transcripts,
         * consolidation and exam fields keep their previous values.
         */
        internal fun refreshVaultLists(localKey: String?) {
        val manifest = localKey?.let { vault.getManifest(it) }
        val transcripts = localKey?.let { vault.readLocalTranscripts(it) } ?: emptyList()
        val keys = vault.listAllManifests()
        _uiState.update { s ->
            val activeManifest = manifest ?: s.activeManifest
            // An exam counts as active only when the refreshed key is the active encounter's key.
            // Refreshing another encounter therefore reports no active exam.
            val isPhysicalExamActive = if (s.activeLocalEncounterKey == localKey && activeManifest != null) {
                activeManifest.isPhysicalExamActive
            } else false
            val nextTranscripts = if (localKey != null) transcripts else s.activeTranscripts
            val consolidated = if (localKey != null) {
                ClinicalTranscriptConsolidator.consolidate(
                    sessionTranscripts = nextTranscripts,
                    physicalExamActive = isPhysicalExamActive,
                    examIndex = activeManifest?.physicalExamMarkers ?: 0,
                    examStartedAtMs = activeManifest?.activePhysicalExamStartedAtMs,
                )
            } else {
                s.consolidatedTranscripts
            }
            s.copy(
                activeManifest = activeManifest,
                activeTranscripts = nextTranscripts,
                consolidatedTranscripts = consolidated,
                localVaultKeys = keys,
                activePhysicalExamStartedAtMs = if (localKey != null) activeManifest?.activePhysicalExamStartedAtMs else s.activePhysicalExamStartedAtMs,
                activePhysicalExamIndex = activeManifest?.physicalExamMarkers ?: s.activePhysicalExamIndex,
                isPhysicalExamActive = if (localKey != null) isPhysicalExamActive else s.isPhysicalExamActive
            )
        }
    }
}
