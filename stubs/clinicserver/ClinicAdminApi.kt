/*
 * Stand-in for the clinic server ("Estación Clínica Digital"): the desk side that the phone never
 * calls but its flows need, i.e. what the doctor does at the web workstation. A small JSON API under
 * /__admin/ (also callable in-process through ClinicServer.admin) used by tests and by the app's
 * start command to drive pairing, QR, MFA and encounter flows.
 */
package stubs.clinicserver

import org.json.JSONArray
import org.json.JSONObject

/**
 * Desk-side admin routes (JSON bodies; `professional_id` is optional everywhere and defaults to the
 * first seeded doctor):
 * - `POST /__admin/claim {word_token}`: the doctor claims a phone's device-request word token; the
 *   phone's next device-poll answers "paired". → `{request_id, word_token, professional_id, status}`
 * - `POST /__admin/qr-sessions {mode: "bind"|"login"}`: a QR session for the browser. →
 *   `{qr_token, mode, qr_payload (the QR text, {"s":"cs_qr_v1","m","u","t"}), expires_in_seconds}`
 * - `GET /__admin/qr-sessions/{qr_token}`: its status (pending, consumed by a bind, approved by a login). →
 *   `{qr_token, mode, status, professional_id, device_id}`
 * - `POST /__admin/mfa-challenges {browser_hint?}`: a number-matching challenge, pushed over SSE. →
 *   `{challenge_id, correct_number, choices, expires_at_epoch}`
 * - `GET /__admin/mfa-challenges/{challenge_id}`: → `{challenge_id, status, biometric_verified}`
 * - `POST /__admin/pairings`: a pairing code (as RagProxy pairing/start). →
 *   `{pairing_id, qr_token, qr_payload, pin_code, word_token, expires_in_seconds}`
 * - `POST /__admin/encounters/{encounter_id}/close`: closes it (clears the pointer if it pointed there). → snapshot
 * - `POST /__admin/profile {values}`: applies a profile change from the desk (no revision check), revision + 1,
 *   SSE profile_updated. → profile
 * - `POST /__admin/devices/{device_id}/revoke`: revokes the device and its token, SSE device_revoked.
 * - `GET /__admin/totp[/{professional_id}]`: → `{code}`, the current TOTP code.
 * - `GET /__admin/state`: a dump of the whole state.
 * Errors are `{"error": code}` with 404 for an unknown id and 409 for a used one.
 */
fun ClinicState.adminRoute(method: String, rel: String, body: JSONObject): JSONObject {
    val parts = rel.split('/')
    val pro = professional(body.optString("professional_id").ifBlank { null })
    return when {
        method == "POST" && rel == "claim" -> {
            val word = body.optString("word_token").trim().lowercase()
            val r = deviceRequests.values.lastOrNull { it.wordToken == word && it.expiresAtMs > System.currentTimeMillis() }
                ?: throw HttpFail(404, "word_token_not_found")
            if (r.claimedBy != null) throw HttpFail(409, "word_token_claimed")
            r.claimedBy = pro.id
            JSONObject().put("request_id", r.id).put("word_token", r.wordToken).put("professional_id", pro.id).put("status", "claimed")
        }
        method == "POST" && rel == "qr-sessions" -> {
            val mode = body.optString("mode", "bind")
            if (mode != "bind" && mode != "login") throw HttpFail(422, "mode_invalid")
            val s = QrSession("qr_" + randomHex(16), mode, if (mode == "bind") pro.id else null, System.currentTimeMillis() + 120_000)
            qrSessions[s.token] = s
            val payload = JSONObject().put("s", "cs_qr_v1").put("m", mode).put("u", baseUrl()).put("t", s.token)
            JSONObject().put("qr_token", s.token).put("mode", mode).put("qr_payload", payload.toString()).put("expires_in_seconds", 120)
        }
        method == "GET" && parts.size == 2 && parts[0] == "qr-sessions" -> {
            val s = qrSessions[parts[1]] ?: throw HttpFail(404, "qr_session_not_found")
            fieldsJson(s).put("qr_token", s.token)
        }
        method == "POST" && rel == "mfa-challenges" -> {
            val c = createChallenge(pro.id, body.optString("browser_hint").ifBlank { "Estación Clínica Digital" })
            JSONObject().put("challenge_id", c.id).put("correct_number", c.correctNumber)
                .put("choices", JSONArray(c.choices)).put("expires_at_epoch", c.expiresAtEpoch)
        }
        method == "GET" && parts.size == 2 && parts[0] == "mfa-challenges" -> {
            val c = challenges[parts[1]] ?: throw HttpFail(404, "challenge_not_found")
            JSONObject().put("challenge_id", c.id).put("status", c.status).put("biometric_verified", c.biometricVerified)
        }
        method == "POST" && rel == "pairings" -> createPairing(pro.id)
        method == "POST" && parts.size == 3 && parts[0] == "encounters" && parts[2] == "close" -> {
            val e = encounters[parts[1]] ?: throw HttpFail(404, "encounter_not_found")
            e.status = "closed"
            if (pointers[e.professionalId]?.first == e.id) setPointer(e.professionalId, null)
            snapshot(e)
        }
        method == "POST" && rel == "profile" -> applyProfileValues(pro, body.optJSONObject("values") ?: JSONObject())
        method == "POST" && parts.size == 3 && parts[0] == "devices" && parts[2] == "revoke" ->
            revokeDevice(devices[parts[1]]?.professionalId ?: throw HttpFail(404, "device_not_found"), parts[1])
        method == "GET" && parts[0] == "totp" ->
            JSONObject().put("code", totp(professional(parts.getOrNull(1)).totpSecret, System.currentTimeMillis() / 1000))
        method == "GET" && rel == "state" -> JSONObject().apply {
            put("professionals", JSONArray(professionals.values.map { fieldsJson(it) }))
            put("patients", JSONArray(patients.values))
            listOf("devices" to devices, "pairings" to pairings, "device_requests" to deviceRequests, "encounters" to encounters,
                "mfa_challenges" to challenges, "qr_sessions" to qrSessions, "web_sessions" to webSessions, "login_tickets" to loginTickets)
                .forEach { (k, map) -> put(k, JSONArray(map.values.map { fieldsJson(it) })) }
            put("active_pointers", JSONObject().apply { pointers.keys.forEach { put(it, pointerJson(it) ?: JSONObject.NULL) } })
            put("ux_events", JSONArray(uxEvents.values))
            put("sse_subscribers", JSONArray(subscribers.map { JSONObject().put("professional_id", it.professionalId).put("device_id", it.deviceId) }))
        }
        else -> throw HttpFail(404, "not_found")
    }
}
