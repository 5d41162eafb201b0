/*
 * Stand-in for the clinic server ("Estación Clínica Digital"): the companion API that
 * network/CompanionApiClient calls, served the same under /api/Companion/<route> and /<route>, with
 * the audio upload and the Server-Sent Events stream. 401 is answered only for a missing, unknown or
 * revoked companion token, since the client locks the phone on it (and for the two MFA answers the
 * client reads as "ask for a new number"). Speech-to-text is not rebuilt: each uploaded chunk gets a
 * text computed from its audio (duration and level in words), and digital silence is answered with
 * transcription_empty.
 */
package stubs.clinicserver

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes one companion request by its HTTP method and relative path, answering each result through
 * ok. The body is read as JSON for every call except GETs and the multipart audio upload, which
 * uploadAudio reads itself. The pairing, device-request, device-poll and QR-bind redeem routes
 * answer before any token check. Any other path outside workspace/ or api/transcription/ is a 404;
 * the rest first resolve the calling device from its token and that device's professional, then
 * read or change the shared ClinicState (profile, active-encounter pointer, encounters,
 * challenges, QR sessions, UX events). In match, each `*` stands for exactly one path segment.
 */
fun ClinicState.companionRoute(call: Call, rel: String): Reply {
    val m = call.method
    fun match(pattern: String): List<String>? {
        val regex = Regex("^" + pattern.replace("*", "([^/]+)") + "$")
        return regex.find(rel)?.groupValues?.drop(1)
    }
    val body = if (m == "GET" || match("api/transcription/*/audio") != null) JSONObject() else call.json()
    when {
        m == "POST" && rel == "workspace/companion/pairing/redeem" -> return ok(redeemPairing(body))
        m == "POST" && rel == "workspace/companion/pairing/device-request" -> return ok(requestDevice(body))
        m == "POST" && rel == "workspace/companion/pairing/device-poll" -> return ok(pollDevice(body))
        m == "POST" && rel == "workspace/companion/qr-auth/redeem" -> return ok(redeemQrBind(body))
    }
    if (!Regex("^(workspace|api/transcription)/").containsMatchIn(rel)) throw HttpFail(404, "not_found")
    val device = authDevice(call.token())
    val pro = professional(device.professionalId)
    val reply: JSONObject =
        when {
            rel == "workspace/profile" && m == "GET" -> pro.profile
            rel == "workspace/profile" && m == "PATCH" -> {
                if (body.optInt("expected_revision", -1) != pro.profile.optInt("revision")) throw HttpFail(409, "revision_conflict")
                applyProfileValues(pro, body.optJSONObject("values") ?: JSONObject())
            }
            rel == "workspace/companion/devices" && m == "GET" -> devicesOf(pro.id)
            rel == "workspace/companion/active-encounter" && m == "PUT" -> {
                val encounterId = if (body.isNull("encounter_id")) null else body.optString("encounter_id").ifBlank { null }
                setPointer(pro.id, encounterId?.let { encounterOf(pro.id, it).id })
                JSONObject().put("active_encounter", pointerJson(pro.id) ?: JSONObject.NULL)
            }
            rel == "workspace/companion/active-encounter" && m == "GET" ->
                JSONObject().put("active_encounter", pointerJson(pro.id) ?: JSONObject.NULL)
            rel == "workspace/companion/start-encounter" && m == "POST" -> startEncounter(pro, body)
            rel == "workspace/companion/reconcile-offline-encounter" && m == "POST" -> reconcileOffline(pro, body)
            rel == "workspace/companion/patients/search" && m == "POST" -> {
                val q = body.optString("query").trim().lowercase()
                val found = patients.values.filter {
                    it.optString("identifier").lowercase().contains(q) || it.optString("name").lowercase().contains(q)
                }
                JSONObject().put("patients", JSONArray(found.take(20)))
            }
            match("workspace/companion/patients/*/summary") != null && m == "GET" ->
                JSONObject().put("patient_summary", patients[match("workspace/companion/patients/*/summary")!![0]]
                    ?: throw HttpFail(404, "patient_not_found"))
            match("workspace/encounters/*") != null && m == "GET" ->
                snapshot(encounterOf(pro.id, match("workspace/encounters/*")!![0]))
            match("workspace/encounters/*/companion-heartbeat") != null && m == "POST" -> {
                val e = encounterOf(pro.id, match("workspace/encounters/*/companion-heartbeat")!![0])
                e.telemetry.put(device.id, (body.optJSONObject("telemetry") ?: JSONObject()).put("received_at", device.lastSeenAt))
                JSONObject().put("ok", true)
            }
            match("workspace/encounters/*/companion-signal") != null && m == "POST" -> {
                val e = encounterOf(pro.id, match("workspace/encounters/*/companion-signal")!![0])
                val action = body.optString("action").ifBlank { throw HttpFail(422, "action_required") }
                e.signals += JSONObject().put("action", action).put("note", body.optString("note")).put("device_id", device.id)
                // The phone still drains audio after finalize_encounter_capture, so the encounter stays open.
                if (action == "finalize_encounter_capture") e.captureFinalized = true
                JSONObject().put("ok", true).put("signal_count", e.signals.size)
            }
            match("api/transcription/*/audio") != null && m == "POST" -> uploadAudio(pro, match("api/transcription/*/audio")!![0], call)
            rel == "workspace/companion/mfa/pending" && m == "GET" -> {
                val now = System.currentTimeMillis() / 1000
                val c = challenges.values.lastOrNull { it.professionalId == pro.id && it.status == "pending" && it.expiresAtEpoch > now }
                if (c == null) JSONObject().put("pending", false) else JSONObject().put("pending", true).put("challenge", challengeJson(c))
            }
            rel == "workspace/companion/mfa/respond" && m == "POST" -> respondMfa(pro, body)
            rel == "workspace/companion/qr-auth/approve-session" && m == "POST" -> {
                val s = liveQrSession(body.optString("qr_token"), "login")
                s.status = "approved"
                s.professionalId = pro.id
                s.deviceId = device.id
                JSONObject().put("status", "approved")
            }
            rel == "workspace/companion/ux-telemetry" && m == "POST" -> {
                val events = body.optJSONArray("events") ?: JSONArray()
                var ingested = 0
                for (i in 0 until events.length()) {
                    val ev = events.optJSONObject(i) ?: continue
                    val id = ev.optString("event_id").ifBlank { continue }
                    if (uxEvents.put(id, ev.put("device_id", device.id)) == null) ingested++
                }
                JSONObject().put("ingested_count", ingested)
            }
            else -> throw HttpFail(404, "not_found")
        }
    return ok(reply)
}

/** Pairing redeem by pairing_id/qr_token, word token (JSON payloads included), or PIN. */
private fun ClinicState.redeemPairing(body: JSONObject): JSONObject {
    val deviceName = body.optString("device_name").ifBlank { "Android · Mandil" }
    val now = System.currentTimeMillis()
    val failures = pairingFailures.getOrPut(deviceName) { mutableListOf() }.apply { removeAll { it < now - 300_000 } }
    if (failures.size >= 5) throw HttpFail(429, "pairing_locked")
    val word = body.optString("word_token").trim()
    val qr = if (word.startsWith("{")) JSONObject(word) else body
    val pairingId = qr.optString("pairing_id")
    val qrToken = qr.optString("qr_token")
    val pairing = pairings.values.firstOrNull {
        when {
            qrToken.isNotBlank() -> it.qrToken == qrToken && (pairingId.isBlank() || it.id == pairingId)
            word.isNotBlank() -> it.wordToken.equals(word, ignoreCase = true)
            else -> body.optString("pin_code").isNotBlank() && it.pinCode == body.optString("pin_code")
        }
    }
    if (pairing == null) {
        failures += now
        throw HttpFail(422, "pairing_code_invalid")
    }
    if (pairing.consumedDeviceId != null) throw HttpFail(409, "pairing_code_consumed")
    if (pairing.expiresAtMs < now) throw HttpFail(409, "pairing_code_expired")
    failures.clear()
    val device = issueDevice(pairing.professionalId, deviceName, body.optString("platform", "android"), body.optString("app_version"))
    pairing.consumedDeviceId = device.id
    return credentials(device)
}

private fun ClinicState.requestDevice(body: JSONObject): JSONObject {
    val r = DeviceRequest("dreq_" + randomHex(8), randomHex(16), freeWordToken(body.optString("preferred_word_token").trim()),
        body.optString("device_name").ifBlank { "Android · Mandil" }, body.optString("platform", "android"),
        body.optString("app_version"), System.currentTimeMillis() + 180_000)
    deviceRequests[r.id] = r
    return JSONObject().put("request_id", r.id).put("word_token", r.wordToken).put("poll_secret", r.pollSecret)
        .put("expires_in_seconds", 180)
}

/** Pending until the desk claims the word token; then the device is issued once and its credentials repeated. */
private fun ClinicState.pollDevice(body: JSONObject): JSONObject {
    val r = deviceRequests[body.optString("request_id")]?.takeIf { it.pollSecret == body.optString("poll_secret") }
        ?: throw HttpFail(404, "device_request_not_found")
    val claimedBy = r.claimedBy
    if (claimedBy != null) {
        val device = devices[r.issuedDeviceId] ?: issueDevice(claimedBy, r.deviceName, r.platform, r.appVersion)
        r.issuedDeviceId = device.id
        return credentials(device).put("status", "paired")
    }
    val remaining = (r.expiresAtMs - System.currentTimeMillis()) / 1000
    if (remaining <= 0) throw HttpFail(409, "device_request_expired")
    return JSONObject().put("status", "pending").put("word_token", r.wordToken).put("expires_in_seconds", remaining)
}

/** The pending, unexpired QR session of [mode] holding [token]: 422 when unknown, 409 when used or expired. */
fun ClinicState.liveQrSession(token: String, mode: String): QrSession {
    val s = qrSessions[token.trim()]?.takeIf { it.mode == mode } ?: throw HttpFail(422, "qr_token_invalid")
    if (s.status != "pending") throw HttpFail(409, "qr_token_consumed")
    if (s.expiresAtMs < System.currentTimeMillis()) throw HttpFail(409, "qr_token_expired")
    return s
}

private fun ClinicState.redeemQrBind(body: JSONObject): JSONObject {
    val s = liveQrSession(body.optString("qr_token"), "bind")
    val device = issueDevice(s.professionalId!!, body.optString("device_name").ifBlank { "Teléfono Android · Mandil" },
        body.optString("platform", "android"), body.optString("app_version"))
    s.status = "consumed"
    s.deviceId = device.id
    return credentials(device)
}

private fun ClinicState.startEncounter(pro: Professional, body: JSONObject): JSONObject {
    val mode = body.optString("mode", "with_patient")
    val patientId = if (body.isNull("patient_id")) null else body.optString("patient_id").ifBlank { null }
    if (mode == "with_patient" && patientId == null) throw HttpFail(422, "patient_required")
    val patient = patientId?.let { patients[it] ?: throw HttpFail(404, "patient_not_found") }
    val e = createEncounter(pro.id, mode, patientId)
    setPointer(pro.id, e.id)
    return JSONObject().put("encounter", snapshot(e)).put("active_encounter", pointerJson(pro.id))
        .apply { if (patient != null) put("patient_summary", patient) }
}

/** Idempotent per offline_encounter_id; links the patient whose identifier is given. */
private fun ClinicState.reconcileOffline(pro: Professional, body: JSONObject): JSONObject {
    val offlineId = body.optString("offline_encounter_id").ifBlank { throw HttpFail(422, "offline_encounter_id_required") }
    val e = encounters.values.firstOrNull { it.professionalId == pro.id && it.offlineEncounterId == offlineId }
        ?: createEncounter(pro.id, body.optString("mode").ifBlank { "with_patient" },
            patients.values.firstOrNull { it.optString("identifier") == body.optString("patient_identifier") }
                ?.optString("patient_id"), offlineId)
    return JSONObject().put("encounter", snapshot(e))
}

private fun ClinicState.respondMfa(pro: Professional, body: JSONObject): JSONObject {
    val c = challenges[body.optString("challenge_id")]?.takeIf { it.professionalId == pro.id }
        ?: throw HttpFail(404, "challenge_not_found")
    if (c.status != "pending") throw HttpFail(409, "challenge_already_resolved")
    if (c.expiresAtEpoch <= System.currentTimeMillis() / 1000) {
        resolveChallenge(c, "expired")
        throw HttpFail(401, "mandil_challenge_expired")
    }
    c.biometricVerified = body.optBoolean("biometric_verified")
    when (body.optString("decision")) {
        "deny" -> resolveChallenge(c, "denied")
        "approve" ->
            if (body.has("selected_number") && body.optInt("selected_number") == c.correctNumber) {
                resolveChallenge(c, "approved")
            } else {
                resolveChallenge(c, "mismatch")
                throw HttpFail(401, "mandil_number_mismatch")
            }
        else -> throw HttpFail(422, "decision_invalid")
    }
    return JSONObject().put("status", c.status)
}

/** Stores the chunk's transcript row (one per capture and sequence) and answers the encounter's snapshot. */
private fun ClinicState.uploadAudio(pro: Professional, sessionId: String, call: Call): JSONObject {
    val e = encounters.values.firstOrNull { it.sessionId == sessionId && it.professionalId == pro.id }
        ?: throw HttpFail(404, "session_not_found")
    if (e.status != "open") throw HttpFail(409, "encounter_not_open")
    val parts = call.multipart()
    val captureId = parts["captureId"]?.let { String(it) }.orEmpty()
    val sequence = parts["sequence"]?.let { String(it).toIntOrNull() } ?: throw HttpFail(422, "sequence_required")
    val text = describeAudio(parts["audio"] ?: ByteArray(0), sequence) ?: throw HttpFail(422, "transcription_empty")
    e.transcripts.removeAll { it.optString("capture_id") == captureId && it.optInt("sequence") == sequence }
    e.transcripts += JSONObject().put("segment_id", parts["chunkId"]?.let { String(it) } ?: "seg_" + randomHex(6))
        .put("capture_id", captureId).put("sequence", sequence).put("text", text)
        .put("chunk_start_ms", parts["chunkStartMs"]?.let { String(it).toLongOrNull() } ?: 0L)
    e.transcripts.sortBy { it.optLong("chunk_start_ms") }
    e.revision++
    return snapshot(e)
}

/**
 * The stand-in transcript of a WAV chunk (PCM16 or IMA ADPCM; headerless bytes are read as 16 kHz PCM16):
 * its sequence, duration and level in words, or null when the audio is empty or digital silence.
 */
fun describeAudio(audio: ByteArray, sequence: Int): String? {
    var rate = 16000
    var tag = 1
    var blockAlign = 256
    var data = audio
    val buf = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
    if (audio.size >= 12 && String(audio, 0, 4, Charsets.US_ASCII) == "RIFF") {
        var pos = 12
        while (pos + 8 <= audio.size) {
            val id = String(audio, pos, 4, Charsets.US_ASCII)
            val size = buf.getInt(pos + 4).coerceIn(0, audio.size - pos - 8)
            if (id == "fmt ") {
                tag = buf.getShort(pos + 8).toInt()
                rate = buf.getInt(pos + 12)
                blockAlign = buf.getShort(pos + 20).toInt()
            }
            if (id == "data") data = audio.copyOfRange(pos + 8, pos + 8 + size)
            pos += 8 + size + (size and 1)
        }
    }
    val samples = if (tag == 0x11) decodeImaAdpcm(data, blockAlign) else {
        val sb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShortArray(sb.remaining()).also { sb.get(it) }
    }
    if (samples.all { it.toInt() == 0 }) return null
    val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
    val dbfs = 20 * log10(rms / 32768.0)
    val level = when {
        dbfs < -50 -> "muy bajo"
        dbfs < -35 -> "bajo"
        dbfs < -20 -> "medio"
        else -> "alto"
    }
    return String.format(Locale.ROOT, "Segmento %d: %.1f segundos de audio, nivel %s (%.0f dBFS).",
        sequence, samples.size / rate.coerceAtLeast(1).toDouble(), level, dbfs)
}

private val IMA_STEPS = intArrayOf(
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107,
    118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
    1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
    6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
)
private val IMA_INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

/** Mono IMA ADPCM blocks: int16 predictor, step index, reserved byte, then nibbles low first. */
private fun decodeImaAdpcm(data: ByteArray, blockAlign: Int): ShortArray {
    val out = ArrayList<Short>()
    for (start in data.indices step blockAlign.coerceAtLeast(5)) {
        if (start + 4 > data.size) break
        var predictor = ((data[start].toInt() and 0xff) or (data[start + 1].toInt() shl 8)).toShort().toInt()
        var index = (data[start + 2].toInt() and 0xff).coerceIn(0, 88)
        out += predictor.toShort()
        for (i in start + 4 until minOf(start + blockAlign, data.size)) {
            for (nibble in intArrayOf(data[i].toInt() and 0x0f, (data[i].toInt() shr 4) and 0x0f)) {
                val step = IMA_STEPS[index]
                var diff = step shr 3
                if (nibble and 4 != 0) diff += step
                if (nibble and 2 != 0) diff += step shr 1
                if (nibble and 1 != 0) diff += step shr 2
                predictor = (if (nibble and 8 != 0) predictor - diff else predictor + diff).coerceIn(-32768, 32767)
                index = (index + IMA_INDEX[nibble and 7]).coerceIn(0, 88)
                out += predictor.toShort()
            }
        }
    }
    return out.toShortArray()
}

/** The SSE stream: a companion_snapshot first, then the professional's events, `: ping` every 15 s. */
fun ClinicState.stream(call: Call) {
    val sub = synchronized(this) {
        val device = authDevice(call.token())
        Subscriber(device.professionalId, device.id).also {
            subscribers += it
            it.queue.put(event("companion_snapshot").apply { pointerJson(device.professionalId)?.let { p -> put("active_encounter", p) } }.toString())
        }
    }
    try {
        call.exchange.responseHeaders.add("Content-Type", "text/event-stream")
        call.exchange.responseHeaders.add("Cache-Control", "no-cache")
        call.exchange.sendResponseHeaders(200, 0)
        val out = call.exchange.responseBody
        while (true) {
            val line = sub.queue.poll(15, TimeUnit.SECONDS)
            if (line == ClinicState.CLOSE_STREAM) break
            out.write((if (line == null) ": ping\n\n" else "data: $line\n\n").toByteArray())
            out.flush()
        }
    } catch (_: Exception) {
    } finally {
        synchronized(this) { subscribers -= sub }
    }
}
