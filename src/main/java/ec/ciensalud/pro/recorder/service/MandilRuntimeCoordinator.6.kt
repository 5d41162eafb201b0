/*
 * Coordinates the doctor's profile, daily consent and shared UI state. Each public entry point
 * calls ensureInitialized before it reads the three lateinit stores. Profile edits follow one
 * pattern: build an updated copy, save it optimistically along with a pending JSON patch, update
 * the state flow, then call syncDoctorProfileNow. That sync runs on an IO coroutine: it fetches
 * the server profile and applies it through applySyncedDoctorProfile. It then pushes any pending
 * patch, and on failure it re-marks the patch as pending. Consultation mode changes are refused
 * while the vault sync state shows a recording in progress.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.ConsultationMode
import ec.ciensalud.pro.recorder.profile.CompanionDoctorProfileStore
import ec.ciensalud.pro.recorder.profile.DailyClinicalGateStore
import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import ec.ciensalud.pro.recorder.profile.UiPreferencesContract
import ec.ciensalud.pro.recorder.vault.VaultSyncState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object MandilRuntimeCoordinator {
    private lateinit var credStore: CompanionCredentialStore
    private lateinit var dailyGateStore: DailyClinicalGateStore
    private lateinit var profileStore: CompanionDoctorProfileStore
    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the scope for later launches,
     * and Dispatchers.IO carries both the network and the store I/O.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun recordDailyConsentToday(context: Context) {
        ensureInitialized(context)
        // A missing credential record or a null id becomes an empty string, so the blank check
        // below makes the whole call a silent no-op until a professional is known.
        val professionalId = credStore.load()?.professionalId.orEmpty()
        if (professionalId.isBlank()) return
        val record = dailyGateStore.recordDailyConsentAccepted(professionalId)
        // Accepting consent also marks biometric unlock as passed for today and clears any
        // operational notice.
        _uiState.update {
            it.copy(
                biometricUnlockedToday = true,
                dailyClinicalConsentAccepted = true,
                dailyConsentAcceptedAtEpochMs = record.dailyConsentAcceptedAtEpochMs,
                operationalNoticeEs = null,
            )
        }
    }

    /**
     * Must not block the Main thread (I/O offloaded to [scope]).
     */
    fun syncDoctorProfileNow(context: Context, credsOverride: CompanionCredentials? = null) {
        ensureInitialized(context)
        val appCtx = context.applicationContext
        // The override lets callers that just loaded credentials reuse them; with neither an
        // override nor stored credentials, the method returns before setting the loading flag.
        val creds = credsOverride ?: credStore.load() ?: return
        // The flag is set on the caller's thread before launching, so the UI shows loading right
        // away.
        _uiState.update { it.copy(doctorProfileLoading = true) }
        scope.launch {
            // getOrNull turns any fetch failure into null, which leads to the else branch; that
            // branch only clears the loading flag and keeps the optimistic local profile.
            val profile = CompanionDoctorProfileSync.fetchProfile(
                baseUrl = creds.baseUrl,
                sessionToken = creds.sessionToken,
                localMirror = profileStore.load(),
            ).getOrNull()
            if (profile != null) {
                // The server profile is applied first, so a successful patch response below then
                // overrides it with the merged result.
                applySyncedDoctorProfile(appCtx, creds, profile)
                if (profileStore.hasPendingSync()) {
                    val patch = profileStore.pendingPatchCopy()
                    // An empty patch object skips the network call entirely.
                    if (patch.length() > 0) {
                        CompanionDoctorProfileSync.patchProfile(
                            baseUrl = creds.baseUrl,
                            sessionToken = creds.sessionToken,
                            patch = patch,
                        ).onSuccess { synced ->
                            profileStore.saveSynced(synced)
                            _uiState.update {
                                it.copy(doctorProfile = synced, uiPreferences = synced.uiPreferences)
                            }
                        }.onFailure {
                            // The same patch is marked pending again, so the next sync retries it.
                            profileStore.markSyncPending(patch)
                        }
                    }
                }
            } else {
                _uiState.update { it.copy(doctorProfileLoading = false) }
            }
        }
    }

    /**
     * JSONException can escape from building the patch, including from toPatchJson.
     */
    @Throws(JSONException::class)
    fun updateUiPreferences(context: Context, transform: (UiPreferencesContract) -> UiPreferencesContract) {
        ensureInitialized(context)
        val state = _uiState.value
        val next = transform(state.uiPreferences)
        val creds = credStore.load()
        val profile = state.doctorProfile
        // Without credentials or a loaded profile, the new preferences live only in memory state
        // and are neither persisted nor synced.
        if (creds != null && profile != null) {
            val updated = profile.copy(
                professionalId = creds.professionalId,
                uiPreferences = next,
            )
            val patch = JSONObject().apply {
                put("ui_preferences", next.toPatchJson())
            }
            profileStore.saveOptimisticWithPendingPatch(updated, patch)
            _uiState.update {
                it.copy(
                    doctorProfile = updated,
                    uiPreferences = next,
                    doctorProfileAwaitingSync = true,
                )
            }
            // The credentials loaded here are passed on, so the sync does not read the store
            // again.
            syncDoctorProfileNow(context, creds)
            return
        }
        _uiState.update { it.copy(uiPreferences = next) }
    }

    fun selectActivePracticeLocation(context: Context, locationId: String) {
        ensureInitialized(context)
        val creds = credStore.load() ?: return
        val profile = _uiState.value.doctorProfile ?: return
        // An unknown locationId makes the call a no-op, with no notice shown.
        val loc = profile.practiceLocations.firstOrNull { it.locationId == locationId } ?: return
        val next = profile.copy(
            professionalId = creds.professionalId,
            institutionSystem = loc.institutionSystem,
            unicodigo = loc.unicodigo,
            center = loc.center.ifBlank { loc.displayTitle() },
            serviceUnit = loc.serviceUnit,
            dpaProvin = loc.dpaProvin,
            dpaCanton = loc.dpaCanton,
            dpaParroq = loc.dpaParroq,
            city = loc.city,
            altitudeM = loc.altitudeM,
            activeLocationId = loc.locationId,
        )
        // Only the id goes to the server; the location fields copied above exist just for the
        // optimistic local profile.
        val patch = JSONObject().apply {
            put("active_location_id", loc.locationId)
        }
        profileStore.saveOptimisticWithPendingPatch(next, patch)
        _uiState.update {
            it.copy(
                doctorProfile = next,
                doctorProfileAwaitingSync = true,
                operationalNoticeEs = "Sede activa actualizada: ${loc.displayTitle()}.",
            )
        }
        syncDoctorProfileNow(context, creds)
    }

    /**
     * An empty avatarDataUrl acts as removal: it is saved and patched the same way, and only the
     * notice text differs.
     */
    fun updateDoctorAvatarDataUrl(context: Context, avatarDataUrl: String) {
        ensureInitialized(context)
        val creds = credStore.load() ?: return
        val current = _uiState.value.doctorProfile ?: return
        val updated = current.copy(
            professionalId = creds.professionalId,
            avatarDataUrl = avatarDataUrl,
        )
        profileStore.saveOptimisticWithPendingPatch(
            updated,
            JSONObject().apply { put("avatar_data_url", avatarDataUrl) },
        )
        _uiState.update {
            it.copy(
                doctorProfile = updated,
                doctorProfileAwaitingSync = true,
                operationalNoticeEs = if (avatarDataUrl.isBlank()) {
                    "Foto profesional eliminada · sincronizando con Ciensalud PRO..."
                } else {
                    "Foto profesional actualizada · sincronizando con Ciensalud PRO..."
                },
            )
        }
        syncDoctorProfileNow(context, creds)
    }

    private fun applySyncedDoctorProfile(
        appCtx: Context,
        creds: CompanionCredentials,
        profile: DoctorProfileSummary,
    ) {
        // A conflict needs both ids non-blank and different; for example, credentials "A" with
        // profile "B" revoke the session and return before anything is saved, while a blank on
        // either side is accepted.
        if (creds.professionalId.isNotBlank() &&
            profile.professionalId.isNotBlank() &&
            creds.professionalId != profile.professionalId
        ) {
            forceRevokeAndLockSession(appCtx, "Conflicto de perfil detectado; vuelva a vincular su cuenta.")
            return
        }
        // For example, credentials "A" with a profile id "" give "A", so the saved profile always
        // carries the best known id.
        val professionalId = profile.professionalId.ifBlank { creds.professionalId }
        val synced = profile.copy(professionalId = professionalId)
        profileStore.saveSynced(synced)
        // Credentials that were stored before the id was known are backfilled from the server
        // profile.
        if (creds.professionalId.isBlank() && professionalId.isNotBlank()) {
            credStore.save(creds.copy(professionalId = professionalId))
        }
        // The gates are checked against today's local ISO date and this professional, so a record
        // from another day or another professional does not count as passed.
        val isoDay = dailyGateStore.currentLocalDateIso()
        val rec = dailyGateStore.load()
        _uiState.update {
            // While a recording is active the daily gates count as passed.
            val freeRec = it.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
                it.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
                it.syncState == VaultSyncState.PAUSED_VAULT_SEALED
            it.copy(
                professionalId = professionalId,
                doctorProfile = synced,
                uiPreferences = synced.uiPreferences,
                biometricUnlockedToday = freeRec || rec.isBiometricUnlockedFor(professionalId, isoDay),
                dailyClinicalConsentAccepted = freeRec || rec.isDailyConsentAcceptedFor(professionalId, isoDay),
                dailyConsentAcceptedAtEpochMs = rec.dailyConsentAcceptedAtEpochMs,
                doctorProfileLoading = false,
                doctorProfileAwaitingSync = false,
            )
        }
    }

    fun setConsultationMode(mode: ConsultationMode) {
        // These are the same three recording states that bypass the daily gates; switching mode
        // mid-recording is ignored.
        if (_uiState.value.syncState == VaultSyncState.RECORDING_LOCAL_VAULT ||
            _uiState.value.syncState == VaultSyncState.SURVIVAL_VAULT_ONLY ||
            _uiState.value.syncState == VaultSyncState.PAUSED_VAULT_SEALED
        ) {
            return
        }
        _uiState.update {
            // Speakers and the mic enrollment draft are cleared because they belong to the
            // previous mode.
            it.copy(
                consultationMode = mode,
                drawerSpeakers = emptyList(),
                drawerMicEnrollmentDraft = "",
                operationalNoticeEs = null,
            )
        }
    }
}
