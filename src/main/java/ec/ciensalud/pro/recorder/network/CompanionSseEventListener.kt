/*
 * Turns OkHttp server-sent events into callbacks by reading each event's JSON body for its type
 * and routing it to the matching handler. Parsing of encounter pointers and MFA challenges is left
 * to CompanionApiClient. A closed stream reports a disconnect, and a failure with HTTP 401 reports
 * revocation instead. Malformed or unknown events are dropped without ending the stream.
 */
package ec.ciensalud.pro.recorder.network

import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

internal class CompanionSseEventListener(
    private val creds: CompanionCredentials,
    private val client: CompanionApiClient,
    private val onActiveEncounterChanged: (ActiveEncounterPointer?) -> Unit,
    private val onProfileUpdated: () -> Unit,
    private val onMfaChallenge: (MandilMfaChallenge) -> Unit,
    private val onMfaResolved: (String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onRevoked: () -> Unit,
) : EventSourceListener() {

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        try {
            val obj = JSONObject(data)
            // Se usa `event_type` y, si viene vacío, `event`.
            val eventType = obj.optString("event_type").ifBlank { obj.optString("event") }
            when (eventType) {
                "device_revoked" -> {
                    val deviceId = obj.optString("device_id", "")
                    // A revocation that names another device is ignored, while a blank id is taken
                    // to mean this device.
                    if (deviceId.isNotBlank() && deviceId != creds.deviceId) return
                    // Cancelling first stops the stream before the revocation callback runs.
                    eventSource.cancel()
                    onRevoked()
                }
                "companion_snapshot",
                "active_encounter_changed",
                "snapshot",
                -> {
                    // A missing active_encounter object yields null, which the handler receives as
                    // no active encounter.
                    val ptr = obj.optJSONObject("active_encounter")?.let { CompanionApiClient.parseActivePointer(it) }
                    onActiveEncounterChanged(ptr)
                }
                "profile_updated" -> onProfileUpdated()
                "mfa_login_challenge" -> {
                    val ch = client.parseMfaChallengeObject(obj.optJSONObject("mfa_challenge"))
                    // Challenges that fail to parse are dropped.
                    if (ch != null) onMfaChallenge(ch)
                }
                "mfa_login_resolved" -> {
                    onMfaResolved(obj.optString("challenge_id", ""))
                }
                else -> Unit
            }
        } catch (_: Throwable) {
        }
    }

    override fun onClosed(eventSource: EventSource) {
        onDisconnected()
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        // Only a 401 response counts as revocation; network errors and other statuses are treated
        // as a disconnect.
        if (response != null && response.code == 401) {
            onRevoked()
        } else {
            onDisconnected()
        }
    }
}
