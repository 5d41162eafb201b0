/*
 * Drives device pairing until the shared UI state reports isPaired or the coroutine is cancelled.
 * When no code is ready, a round first requests a pairing code with the current word token, then
 * waits and polls that ticket once. Four local variables hold the ticket state. A pending poll
 * near expiry, a failed poll or a rejected pairing clears them, so the next round requests a new
 * code. That request uses a freshly generated token, except after a failed poll, which reuses the
 * last one.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionWordTokenGenerator
import ec.ciensalud.pro.recorder.network.DevicePairingPollOutcome
import ec.ciensalud.pro.recorder.network.DevicePairingRequestTicket
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

@Suppress("CognitiveComplexMethod", "CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth")
internal suspend fun runAutoPairingLoop(chosenToken: String?, appCtx: Context) {
    // Starts as the caller's token, which may be null; afterwards it always holds the token the
    // server returned or a freshly generated one.
    var pairToken: String? = chosenToken
    var ticket: DevicePairingRequestTicket? = null
    var deviceKey: String? = null
    // True only while ticket and deviceKey hold the result of a successful code request; the poll
    // step depends on it.
    var pollReady = false
    loop@ while (currentCoroutineContext().isActive) {
        if (MandilRuntimeCoordinator._uiState.value.isPaired) {
            return
        }
        if (!pollReady) {
            val ui = MandilRuntimeCoordinator._uiState.value
            // A blank stored URL falls back to the client's default base URL.
            val base = ui.serverBaseUrl.ifBlank { CompanionApiClient.DEFAULT_SERVER_BASE_URL }
            val name = MandilRuntimeCoordinator.taggedDeviceName
            val started = System.nanoTime()
            val requestResult = MandilRuntimeCoordinator.apiClient.requestDevicePairingCode(base, name, pairToken.orEmpty())
            // A loop replaced while its request was out publishes nothing: its word is one no loop polls.
            currentCoroutineContext().ensureActive()
            when (requestResult) {
                is ApiOutcome.Ok -> {
                    // Integer division truncates, so a round trip under one millisecond, such as
                    // 600,000 ns, gives 0 and is raised to 1.
                    val elapsedMs = ((System.nanoTime() - started) / 1_000_000L).coerceAtLeast(1L)
                    ticket = requestResult.value
                    deviceKey = name
                    // The server's token replaces the one that was sent, so a retry after a failed
                    // poll asks for that same token again.
                    pairToken = requestResult.value.wordToken
                    MandilRuntimeCoordinator._uiState.update { cur ->
                        cur.copy(
                            serverServiceOnline = true,
                            serverLatencyMs = elapsedMs,
                            wordToken = requestResult.value.wordToken,
                            pairingCodeActive = true,
                        )
                    }
                    pollReady = true
                }
                else -> {
                    // Only transient failures mark the server as offline.
                    val transient = requestResult is ApiOutcome.TransientFailure
                    MandilRuntimeCoordinator._uiState.update { cur ->
                        cur.copy(
                            serverServiceOnline = if (transient) false else cur.serverServiceOnline,
                            serverLatencyMs = if (transient) null else cur.serverLatencyMs,
                            pairingCodeActive = false,
                        )
                    }
                    // Any non-Ok outcome retries the request after 4.5 s without polling;
                    // non-transient failures leave the online flag and latency as they were.
                    delay(4_500L)
                    continue@loop
                }
            }
        }
        // The 2.4 s wait between polls is taken only while the coroutine is active, a code is
        // ready and the device is unpaired; otherwise the loop restarts, where isPaired returns
        // and cancellation ends the loop.
        if (currentCoroutineContext().isActive && pollReady && !MandilRuntimeCoordinator._uiState.value.isPaired) {
            delay(2_400L)
        } else {
            continue@loop
        }
        val dk = deviceKey
        val tk = ticket
        // The conditions are checked again after the delay, since isPaired may have changed during
        // the wait.
        if (pollReady && dk != null && tk != null && !MandilRuntimeCoordinator._uiState.value.isPaired) {
            when (val poll = MandilRuntimeCoordinator.apiClient.pollDevicePairingCode(tk, dk)) {
                is ApiOutcome.Ok -> {
                    MandilRuntimeCoordinator._uiState.update { cur ->
                        cur.copy(serverServiceOnline = true)
                    }
                    when (val v = poll.value) {
                        is DevicePairingPollOutcome.Pending -> {
                            // Request a fresh code shortly before the current one expires.
                            if (v.expiresInSeconds <= 4) {
                                pairToken = CompanionWordTokenGenerator.generate()
                                pollReady = false
                                deviceKey = null
                                ticket = null
                            }
                        }
                        is DevicePairingPollOutcome.Paired -> {
                            // Returns only when verification succeeds; otherwise the credentials
                            // are dropped and a new code is requested with a fresh token.
                            if (MandilRuntimeCoordinator.verifySingleDeviceAndApplyPairing(appCtx, v.credentials)) {
                                return
                            }
                            pairToken = CompanionWordTokenGenerator.generate()
                            pollReady = false
                            deviceKey = null
                            ticket = null
                        }
                    }
                }
                else -> {
                    if (poll is ApiOutcome.TransientFailure) {
                        MandilRuntimeCoordinator._uiState.update { cur ->
                            cur.copy(
                                serverServiceOnline = false,
                                serverLatencyMs = null,
                            )
                        }
                    }
                    // Any failed poll, transient or not, discards the ticket, so the next round
                    // requests a new code instead of polling again.
                    pollReady = false
                    deviceKey = null
                    ticket = null
                }
            }
        }
    }
}
