/*
 * Stand-in for the clinic server ("Estación Clínica Digital") that network/CompanionApiClient talks
 * to: the in-memory state of the replacement and the operations its routes share. It holds the
 * professionals (seeded from seed.json), web sessions and login tickets, pairing codes, phone-initiated
 * device requests, devices with their cs_comp_v1 tokens, patients, encounters with their session ids,
 * transcripts and signals, the active-encounter pointer, MFA challenges, QR sessions, telemetry and
 * the SSE subscribers. Every answer is computed from the requests before it; callers hold the lock
 * (the instance) while they read or change it.
 */
package stubs.clinicserver

import java.time.Instant
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Professional(
    val id: String,
    val email: String,
    val password: String,
    val totpSecret: String,
    val recoveryCodes: MutableList<String>,
    val profile: JSONObject,
)

class Device(
    val id: String,
    val professionalId: String,
    val name: String,
    val platform: String,
    val appVersion: String,
    val token: String,
    val createdAt: String = Instant.now().toString(),
    var lastSeenAt: String = createdAt,
    var revoked: Boolean = false,
)

class Pairing(
    val id: String,
    val professionalId: String,
    val qrToken: String,
    val pinCode: String,
    val wordToken: String,
    val expiresAtMs: Long,
    var consumedDeviceId: String? = null,
)

class DeviceRequest(
    val id: String,
    val pollSecret: String,
    val wordToken: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val expiresAtMs: Long,
    var claimedBy: String? = null,
    var issuedDeviceId: String? = null,
)

class Encounter(
    val id: String,
    val sessionId: String,
    val professionalId: String,
    val mode: String,
    val patientId: String?,
    val offlineEncounterId: String? = null,
    var status: String = "open",
    var revision: Int = 1,
    var captureFinalized: Boolean = false,
    val transcripts: MutableList<JSONObject> = mutableListOf(),
    val signals: MutableList<JSONObject> = mutableListOf(),
    val telemetry: JSONObject = JSONObject(),
)

class MfaChallenge(
    val id: String,
    val professionalId: String,
    val correctNumber: Int,
    val choices: List<Int>,
    val browserHint: String,
    val expiresAtEpoch: Long,
    var status: String = "pending",
    var biometricVerified: Boolean = false,
)

class QrSession(
    val token: String,
    val mode: String,
    var professionalId: String?,
    val expiresAtMs: Long,
    var status: String = "pending",
    var deviceId: String? = null,
)

class WebSession(val id: String, var professionalId: String? = null, var antiforgery: String = randomHex(16))

class LoginTicket(val id: String, val professionalId: String, val email: String, val expiresAtMs: Long, var attempts: Int = 0)

class Subscriber(val professionalId: String, val deviceId: String) {
    val queue = LinkedBlockingQueue<String>()
}

/** An error answer: `{"error": error}` with [status]. */
class HttpFail(val status: Int, val error: String) : RuntimeException(error)

class ClinicState(seed: JSONObject, val baseUrl: () -> String) {
    val professionals = LinkedHashMap<String, Professional>()
    val patients = LinkedHashMap<String, JSONObject>()
    val devices = LinkedHashMap<String, Device>()
    val pairings = LinkedHashMap<String, Pairing>()
    val pairingFailures = HashMap<String, MutableList<Long>>()
    val deviceRequests = LinkedHashMap<String, DeviceRequest>()
    val encounters = LinkedHashMap<String, Encounter>()
    val pointers = HashMap<String, Pair<String?, Int>>()
    val challenges = LinkedHashMap<String, MfaChallenge>()
    val qrSessions = LinkedHashMap<String, QrSession>()
    val webSessions = HashMap<String, WebSession>()
    val loginTickets = HashMap<String, LoginTicket>()
    val uxEvents = LinkedHashMap<String, JSONObject>()
    val subscribers = mutableListOf<Subscriber>()
    private val tokenSecret = randomHex(32).toByteArray()

    init {
        val pros = seed.getJSONArray("professionals")
        for (i in 0 until pros.length()) {
            val p = pros.getJSONObject(i)
            val codes = p.optJSONArray("recovery_codes") ?: JSONArray()
            val id = p.getString("professional_id")
            professionals[id] = Professional(
                id, p.getString("email").lowercase(), p.getString("password"), p.getString("totp_secret"),
                MutableList(codes.length()) { codes.getString(it) },
                p.getJSONObject("profile").put("professional_id", id).put("revision", 1),
            )
        }
        val pats = seed.optJSONArray("patients") ?: JSONArray()
        for (i in 0 until pats.length()) pats.getJSONObject(i).let { patients[it.getString("patient_id")] = it }
    }

    val defaultProfessional: Professional get() = professionals.values.first()

    fun professional(id: String?): Professional =
        if (id.isNullOrBlank()) defaultProfessional else professionals[id] ?: throw HttpFail(404, "professional_not_found")

    /** The device whose token the request carries; 401 for a missing, unknown or revoked token. */
    fun authDevice(token: String): Device {
        val device = devices.values.firstOrNull { it.token == token && token.isNotBlank() }
        if (device == null || device.revoked) throw HttpFail(401, "unauthorized")
        device.lastSeenAt = Instant.now().toString()
        return device
    }

    /** Registers a phone for [professionalId] and signs its token: cs_comp_v1.b64url(json).hmac_sha256_hex. */
    fun issueDevice(professionalId: String, name: String, platform: String, appVersion: String): Device {
        val id = "dev_" + randomHex(6)
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().put("sub", professionalId).put("did", id).put("iat", System.currentTimeMillis() / 1000)
                .toString().toByteArray(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenSecret, "HmacSHA256")) }
        val signature = mac.doFinal("cs_comp_v1.$payload".toByteArray()).joinToString("") { "%02x".format(it) }
        return Device(id, professionalId, name, platform, appVersion, "cs_comp_v1.$payload.$signature")
            .also { devices[id] = it }
    }

    fun credentials(device: Device): JSONObject =
        JSONObject().put("companion_token", device.token).put("device_id", device.id)
            .put("device_name", device.name).put("professional_id", device.professionalId)

    fun deviceJson(d: Device): JSONObject =
        JSONObject().put("device_id", d.id).put("device_name", d.name).put("platform", d.platform)
            .put("app_version", d.appVersion).put("created_at", d.createdAt).put("last_seen_at", d.lastSeenAt)
            .put("revoked", d.revoked)

    fun devicesOf(professionalId: String): JSONObject =
        JSONObject().put("devices", JSONArray(devices.values.filter { it.professionalId == professionalId }.map { deviceJson(it) }))

    fun revokeDevice(professionalId: String, deviceId: String): JSONObject {
        val device = devices[deviceId]?.takeIf { it.professionalId == professionalId } ?: throw HttpFail(404, "device_not_found")
        device.revoked = true
        broadcast(professionalId, event("device_revoked").put("device_id", deviceId))
        subscribers.filter { it.deviceId == deviceId }.forEach { it.queue.put(CLOSE_STREAM) }
        return JSONObject().put("status", "revoked").put("device_id", deviceId)
    }

    /** A doctor-issued pairing code, redeemable once within 5 minutes by PIN, word token or QR. */
    fun createPairing(professionalId: String): JSONObject {
        val p = Pairing("pair_" + randomHex(6), professionalId, randomHex(16), (100000..999999).random().toString(),
            freeWordToken(null), System.currentTimeMillis() + 300_000)
        pairings[p.id] = p
        val qr = JSONObject().put("v", "ciensalud.pair.v1").put("base_url", baseUrl())
            .put("pairing_id", p.id).put("qr_token", p.qrToken)
        return JSONObject().put("pairing_id", p.id).put("qr_token", p.qrToken).put("qr_payload", qr)
            .put("pin_code", p.pinCode).put("word_token", p.wordToken).put("expires_in_seconds", 300)
    }

    /** [preferred] when no live pairing or device request holds it, else a new palabra-palabra-NN. */
    fun freeWordToken(preferred: String?): String {
        val now = System.currentTimeMillis()
        val taken = pairings.values.filter { it.expiresAtMs > now }.map { it.wordToken } +
            deviceRequests.values.filter { it.expiresAtMs > now }.map { it.wordToken }
        if (!preferred.isNullOrBlank() && preferred.lowercase() !in taken) return preferred.lowercase()
        while (true) {
            val w = "${WORDS.random()}-${WORDS.random()}-${(10..99).random()}"
            if (w !in taken) return w
        }
    }

    fun pointerJson(professionalId: String): JSONObject? {
        val (encounterId, revision) = pointers[professionalId] ?: return null
        val e = encounters[encounterId ?: return null] ?: return null
        val patient = e.patientId?.let { patients[it] }
        return JSONObject().put("encounter_id", e.id).put("session_id", e.sessionId).put("mode", e.mode)
            .put("patient_id", e.patientId ?: JSONObject.NULL)
            .put("patient_badge", patient?.optString("identifier")?.ifBlank { null } ?: "PAC-ACTIVO")
            .put("revision", revision).put("transcript_count", e.transcripts.size)
            .put("care_setting", professional(professionalId).profile.optString("response_care_setting", "consulta_externa"))
    }

    /** Points the professional's active encounter at [encounterId] (null clears) and tells the streams on a change. */
    fun setPointer(professionalId: String, encounterId: String?) {
        val current = pointers[professionalId]
        if (current != null && current.first == encounterId) return
        pointers[professionalId] = encounterId to (current?.second ?: 0) + 1
        broadcast(professionalId, event("active_encounter_changed").put("active_encounter", pointerJson(professionalId) ?: JSONObject.NULL))
    }

    fun snapshot(e: Encounter): JSONObject =
        JSONObject().put("encounter_id", e.id).put("session_id", e.sessionId).put("status", e.status)
            .put("revision", e.revision).put("mode", e.mode).put("patient_id", e.patientId ?: JSONObject.NULL)
            .put("capture_finalized", e.captureFinalized).put("transcripts", JSONArray(e.transcripts))

    fun encounterOf(professionalId: String, encounterId: String): Encounter =
        encounters[encounterId]?.takeIf { it.professionalId == professionalId } ?: throw HttpFail(404, "encounter_not_found")

    fun createEncounter(professionalId: String, mode: String, patientId: String?, offlineId: String? = null): Encounter =
        Encounter("enc_" + randomHex(8), "ses_" + randomHex(8), professionalId, mode, patientId, offlineId)
            .also { encounters[it.id] = it }

    /** Applies a profile patch: top-level keys replace, ui_preferences merges one level deep; revision + 1. */
    fun applyProfileValues(p: Professional, values: JSONObject): JSONObject {
        val profile = p.profile
        for (key in values.keys()) {
            if (key == "professional_id" || key == "revision") continue
            val value = values.get(key)
            val old = profile.optJSONObject(key)
            if (key == "ui_preferences" && value is JSONObject && old != null) {
                for (k in value.keys()) old.put(k, value.get(k))
            } else {
                profile.put(key, value)
            }
        }
        val locations = profile.optJSONArray("practice_locations")
        if (values.has("active_location_id") && locations != null) {
            val location = (0 until locations.length()).map { locations.getJSONObject(it) }
                .firstOrNull { it.optString("location_id") == values.optString("active_location_id") }
            location?.keys()?.forEach { k -> if (k !in setOf("location_id", "label", "name")) profile.put(k, location.get(k)) }
        }
        profile.put("revision", profile.optInt("revision") + 1)
        broadcast(p.id, event("profile_updated"))
        return profile
    }

    fun challengeJson(c: MfaChallenge): JSONObject =
        JSONObject().put("challenge_id", c.id).put("choices", JSONArray(c.choices)).put("browser_hint", c.browserHint)
            .put("expires_at_epoch", c.expiresAtEpoch).put("rp_id", baseUrl().substringAfter("://").substringBefore(':'))

    /** Raises a number-matching challenge: the browser shows [MfaChallenge.correctNumber], the phone picks it among three. */
    fun createChallenge(professionalId: String, browserHint: String): MfaChallenge {
        val correct = (10..99).random()
        val choices = (listOf(correct) + (10..99).filter { it != correct }.shuffled().take(2)).shuffled()
        val c = MfaChallenge("mfa_" + randomHex(8), professionalId, correct, choices, browserHint,
            System.currentTimeMillis() / 1000 + 120)
        challenges[c.id] = c
        broadcast(professionalId, event("mfa_login_challenge").put("mfa_challenge", challengeJson(c)))
        return c
    }

    fun resolveChallenge(c: MfaChallenge, status: String) {
        c.status = status
        broadcast(c.professionalId, event("mfa_login_resolved").put("challenge_id", c.id))
    }

    fun event(type: String): JSONObject = JSONObject().put("event_type", type)

    fun broadcast(professionalId: String, event: JSONObject) {
        val line = event.toString()
        subscribers.filter { it.professionalId == professionalId }.forEach { it.queue.put(line) }
    }

    companion object {
        const val CLOSE_STREAM = "\u0000close"
        private val WORDS = listOf("ceibo", "quinua", "paramo", "volcan", "colibri", "guayaba", "naranjilla",
            "chimborazo", "laguna", "orquidea", "canela", "tagua", "mortino", "cacao", "condor", "frailejon")
    }
}

private val rng = java.security.SecureRandom()

fun randomHex(bytes: Int): String = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** Renders any state object's fields as JSON for the admin dump. */
fun fieldsJson(o: Any): JSONObject = JSONObject().apply {
    o.javaClass.declaredFields.forEach { f ->
        f.isAccessible = true
        put(f.name, JSONObject.wrap(f.get(o)) ?: JSONObject.NULL)
    }
}
