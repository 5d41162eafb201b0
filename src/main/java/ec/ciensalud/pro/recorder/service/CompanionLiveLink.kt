/*
 * Keeps this companion device linked to the cloud while the scope is active. Each cycle confirms
 * that credentials are still stored and lists the account's companion devices. It checks that this
 * device is listed, not revoked and has no conflicting active rival, then refreshes the
 * active-encounter pointer and any pending MFA challenge and opens an SSE subscription. The loop
 * suspends on a CompletableDeferred that the SSE callbacks complete when the stream drops or
 * authorization is revoked, then waits four seconds and repeats. Every revocation path locks the
 * session and returns, and all results reach _uiState through atomic update calls.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import android.os.Build

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** Bucle SSE + sondeo periódico del enlace en vivo mientras el alcance siga activo. */
internal suspend fun MandilRuntimeCoordinator.runCompanionLiveLink(
    scope: CoroutineScope,
    creds: CompanionCredentials,
    appCtx: Context,
) {
    while (scope.isActive) {
        // Missing stored credentials end the loop silently. This is checked at the top of every
        // cycle, before any network call.
        if (credStore.load() == null) return
        val tCycleStart = System.nanoTime()
        val devList = apiClient.listCompanionDevices(creds)
        if (devList is ApiOutcome.UnauthorizedRevoked) {
            forceRevokeAndLockSession(appCtx, "La vinculación de este dispositivo fue revocada en Vitalnex Suite.")
            return
        }
        // Outcomes that are neither Ok nor revoked skip the device checks and do not mark the
        // cloud as connected, but the encounter and MFA fetches below still run.
        if (devList is ApiOutcome.Ok) {
            // Latency spans the cycle start to the list response, in whole milliseconds, with a
            // floor of 1. For example, a 400 µs response gives 0 after integer division and is
            // shown as 1 ms.
            val latencyMs = ((System.nanoTime() - tCycleStart) / 1_000_000L).coerceAtLeast(1L)
            _uiState.update {
                it.copy(
                    sseConnected = true,
                    serverLatencyMs = latencyMs,
                )
            }
            // An entry with this device's id that is marked revoked counts as missing, so it also
            // locks the session.
            val currentEntry = devList.value.firstOrNull { it.deviceId == creds.deviceId && !it.revoked }
            if (currentEntry == null) {
                forceRevokeAndLockSession(appCtx, "Este dispositivo fue desactivado en su cuenta de Vitalnex Suite.")
                return
            }
            // A rival is matched from the listed devices using the hardware tag, the platform
            // model and the tagged name as a legacy placeholder label. Any match locks the session
            // and names the rival by its humanized label.
            CompanionDeviceIdentity
                .findConflictingActiveDevice(
                    devices = devList.value,
                    currentDeviceId = creds.deviceId,
                    currentHardwareTag = deviceHardwareTag,
                    allowUntaggedSameModel = Build.MODEL ?: "",
                    extraSameModelAliases = setOf(taggedDeviceName),
                )?.let { rival ->
                    forceRevokeAndLockSession(
                        appCtx,
                        "Acceso bloqueado: otro dispositivo (" +
                            CompanionDeviceIdentity.humanizeDeviceLabel(rival.deviceName) +
                            ") se enlazó a su perfil. Solo se permite 1 dispositivo activo.",
                    )
                    return
                }
        }

        // Errors other than revocation are ignored here. The pointer is refreshed again on the
        // next cycle or by an SSE encounter event.
        val idleBoot = apiClient.fetchActiveEncounter(creds)
        when (idleBoot) {
            is ApiOutcome.Ok -> applyRemotePointerToIdleUi(creds, idleBoot.value)
            is ApiOutcome.UnauthorizedRevoked -> {
                forceRevokeAndLockSession(appCtx, "La vinculación de este dispositivo fue revocada en Vitalnex Suite.")
                return
            }
            else -> Unit
        }

        val mfaPull = apiClient.fetchPendingMfaChallenge(creds)
        when (mfaPull) {
            is ApiOutcome.Ok -> {
                val pullChallenge = mfaPull.value
                // The prior id is read before the update, so a notification fires only for a new
                // challenge id. A null pull clears the pending challenge without notifying, and
                // the same id pulled again is not re-notified.
                val priorId = _uiState.value.pendingMfaChallenge?.challengeId
                _uiState.update {
                    it.copy(
                        pendingMfaChallenge = pullChallenge,
                    )
                }
                if (pullChallenge != null && pullChallenge.challengeId != priorId) {
                    notifyMfaChallengeOnDevice(appCtx, pullChallenge)
                }
            }
            else -> Unit
        }

        // A fresh deferred is created each cycle, and only onRevoked or onDisconnected
        // completes it.
        val reconnect = CompletableDeferred<Unit>()
        val src = apiClient.subscribeCompanionSse(
            creds = creds,
            onActiveEncounterChanged = { ptr ->
                _uiState.update { s ->
                    s.copy(
                        sseConnected = true,
                        cloudPointerRefreshInFlight = true,
                    )
                }
                applyRemotePointerToIdleUi(creds, ptr)
            },
            onRevoked = {
                forceRevokeAndLockSession(
                    appCtx,
                    "La vinculación de este dispositivo fue revocada en tiempo real desde su Estación Clínica Digital.",
                )
                reconnect.complete(Unit)
            },
            onDisconnected = {
                _uiState.update {
                    // Clearing the in-flight flag stops the UI from showing a pointer refresh
                    // while the loop waits to reconnect.
                    it.copy(
                        cloudPointerRefreshInFlight = false,
                    )
                }
                reconnect.complete(Unit)
            },
            onProfileUpdated = {
                syncDoctorProfileNow(appCtx, creds)
            },
            onMfaChallenge = { challenge ->
                val priorMfaId = _uiState.value.pendingMfaChallenge?.challengeId
                _uiState.update {
                    // A new challenge pushed over SSE also drops any device notice banner and the
                    // awaiting-approval flag.
                    it.copy(
                        pendingMfaChallenge = challenge,
                        pendingMfaChallengeFailureCode = null,
                        pendingMfaAwaitingCloudApproval = false,
                    )
                }
                if (challenge.challengeId != priorMfaId) {
                    notifyMfaChallengeOnDevice(appCtx, challenge)
                }
            },
            onMfaResolved = { challengeId ->
                cancelMfaSecurityNotification(appCtx)
                _uiState.update { s ->
                    // A non-blank id only clears the matching pending challenge.
                    if (challengeId.isNotBlank() &&
                        s.pendingMfaChallenge?.challengeId != challengeId
                    ) {
                        // The security notification was already cancelled above, even when this
                        // branch leaves the state unchanged.
                        s
                    } else {
                        s.copy(
                            pendingMfaChallenge = null,
                            pendingMfaChallengeFailureCode = null,
                            pendingMfaAwaitingCloudApproval = false,
                        )
                    }
                }
            },
        )
        // Each cycle overwrites sseSource with the newest subscription.
        sseSource = src
        _uiState.update { it.copy(sseConnected = true, cloudPointerRefreshInFlight = true) }
        // After a revocation, the loop still runs into the next cycle. Its checks return if the
        // credentials are gone or the list call reports revocation.
        reconnect.await()
        // The pause limits the reconnect rate. Scope cancellation interrupts it, and isActive is
        // rechecked at the loop top.
        delay(4000L)
    }
}
