/*
 * Keeps a bounded, disk-backed queue of whitelisted UI telemetry events, stored as one JSON array
 * file. enqueue drops unknown zones or codes, then builds and serializes an event and appends it,
 * trimming the oldest. peekBatch reads from the front without removing anything, and ackEventIds
 * deletes only the ids it is given, so events persist until acknowledged. Every call holds one
 * lock and re-reads and rewrites the whole file.
 */
package ec.ciensalud.pro.recorder.sync

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * UI telemetry outbox for Mandil Android (0PHI).
 */
class UxTelemetryOutbox(storageRoot: File) {

    /**
     * Serializes the read-modify-write cycles of this instance, so concurrent enqueue and ack
     * calls cannot overwrite each other's changes.
     */
    private val lock = Any()
    private val outboxFile = File(storageRoot, "ux_telemetry_0phi_outbox_v1.json").also {
        storageRoot.mkdirs()
    }

    fun enqueue(
        zone: String,
        eventCode: String,
        targetRef: String? = null,
        metrics: Map<String, Any> = emptyMap(),
    ) {
        // Rejected events are discarded silently, before an id is generated or the file is
        // touched.
        if (zone !in ALLOWED_ZONES || eventCode !in ALLOWED_CODES) return
        val item = UxEventItem(
            eventId = generateEventId(),
            zone = zone,
            eventCode = eventCode,
            targetRef = targetRef?.trim()?.take(80),
            metrics = metrics,
        )
        synchronized(lock) {
            val list = loadMutableListLocked()
            list.add(item.toJson())
            // Evicts oldest first: with 200 stored, adding one removes index 0 and keeps the
            // newest 200.
            while (list.size > MAX_EVENTS) list.removeAt(0)
            persistListLocked(list)
        }
    }

    fun peekBatch(maxCount: Int = 40): List<JSONObject> = synchronized(lock) {
        // maxCount is clamped, so 0 returns at most 1 event and 100 at most 50.
        loadMutableListLocked().take(maxCount.coerceIn(1, 50))
    }

    fun ackEventIds(committedIds: Set<String>) {
        if (committedIds.isEmpty()) return
        synchronized(lock) {
            // Unknown ids are ignored; every event whose id is not in the set is written back in
            // its original order.
            val kept = loadMutableListLocked().filter { it.optString("event_id", "") !in committedIds }
            persistListLocked(kept)
        }
    }

    private fun loadMutableListLocked(): MutableList<JSONObject> {
        if (!outboxFile.isFile) return mutableListOf()
        return try {
            // A file that cannot be read or parsed, or that holds a non-object element, falls to
            // the catch below and yields an empty list, so the next write replaces it.
            val root = JSONArray(outboxFile.readText(Charsets.UTF_8))
            (0 until root.length()).mapTo(mutableListOf()) { root.getJSONObject(it) }
        } catch (_: Throwable) {
            mutableListOf()
        }
    }

    private fun persistListLocked(items: List<JSONObject>) {
        try {
            val arr = JSONArray()
            items.forEach { arr.put(it) }
            // Writes a sibling temp file and renames it over the outbox. If the rename fails, the
            // outbox is written directly. Any error is swallowed, so callers never see I/O
            // failures.
            val tmp = File(outboxFile.parentFile, "${outboxFile.name}.tmp")
            tmp.writeText(arr.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(outboxFile)) {
                outboxFile.writeText(arr.toString(), Charsets.UTF_8)
                tmp.delete()
            }
        } catch (_: Throwable) {
        }
    }

    data class UxEventItem(
        val eventId: String,
        val zone: String,
        val eventCode: String,
        val targetRef: String? = null,
        val metrics: Map<String, Any> = emptyMap(),
        val occurredAtUtc: String = Instant.now().toString(),
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("event_id", eventId)
            put("client_surface", CLIENT_SURFACE)
            put("zone", zone)
            put("event_code", eventCode)
            // Only short, safe references without long digit runs are sent.
            if (!targetRef.isNullOrBlank() && SAFE_REF_REGEX.matches(targetRef) && !LONG_DIGITS_REGEX.containsMatchIn(targetRef)) {
                put("target_ref", targetRef)
            }
            // Numbers are clamped to [0, 24h in ms]; unsupported value types are dropped.
            put("metrics", JSONObject().apply {
                metrics.forEach { (k, v) ->
                    when (v) {
                        is Int -> put(k, v.coerceIn(0, 86_400_000))
                        is Long -> put(k, v.coerceIn(0L, 86_400_000L))
                        is Boolean -> put(k, if (v) 1 else 0)
                        is String -> put(k, v)
                    }
                }
            })
            // Defaults to the construction time as an ISO-8601 UTC string.
            put("occurred_at_utc", occurredAtUtc)
        }
    }

    companion object {
        private const val MAX_EVENTS = 200
        private const val CLIENT_SURFACE = "mandil_android"
        private val SAFE_REF_REGEX = Regex("^[A-Za-z0-9_.:-]{1,80}$")
        private val LONG_DIGITS_REGEX = Regex("\\d{8,}")
        private val ALLOWED_ZONES = setOf("companion_pane", "context", "profile", "auth_gate")
        private val ALLOWED_CODES = setOf(
            "mandil.paired_ok",
            "mandil.recording_started",
            "mandil.recording_paused",
            "mandil.offline_reconciled",
            "mandil.chunk_synced",
            "side_tab.open",
        )
        private val rng = SecureRandom()

        /**
         * Ten random bytes become 20 lowercase hex characters, giving 24-character ids with the
         * prefix.
         */
        fun generateEventId(): String {
            val bytes = ByteArray(10)
            rng.nextBytes(bytes)
            return "uxe_" + bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
