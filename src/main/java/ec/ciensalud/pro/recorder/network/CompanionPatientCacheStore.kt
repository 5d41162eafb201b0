/*
 * Keeps up to 50 recently seen patient summary cards in one encrypted file and answers local
 * lookups from it. Each write reads the whole list through loadCached, drops older entries for the
 * same patient, puts the new card first and rewrites the file, so the stored order is most recent
 * first. Quick pick and search only read, and rely on that order.
 */
package ec.ciensalud.pro.recorder.network

import ec.ciensalud.pro.recorder.vault.AesGcmVaultCrypto
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray

class CompanionPatientCacheStore(
    storageDir: File,
    private val crypto: AesGcmVaultCrypto = AesGcmVaultCrypto(),
) {
    private val cacheFile = File(storageDir.apply { mkdirs() }, "patient_summaries_v1.enc")

    private val aad = "ciensalud.companion.patient_summaries.v1".toByteArray()

    @Synchronized
    fun loadCached(): List<PatientSummaryCardData> {
        if (!cacheFile.exists()) return emptyList()
        // Any failure, such as a failed decryptPacked call or malformed JSON, yields an empty list
        // instead of an exception.
        return runCatching {
            val json =
                crypto.decryptPacked(cacheFile.readBytes(), aad)
                    .toString(Charsets.UTF_8)
            val arr = JSONArray(json)
            buildList(arr.length()) {
                for (index in 0 until arr.length()) {
                    val obj = arr.getJSONObject(index)
                    // Demo and synthetic patients are never served from the cache.
                    if (obj.optBoolean("is_synthetic_demo", false)) continue
                    val card = PatientSummaryCardData.fromJson(obj)
                    if (card.identifier.startsWith("DEMO-", ignoreCase = true)) continue
                    if (card.patientId.startsWith("synthetic-", ignoreCase = true)) continue
                    add(card)
                }
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun remember(card: PatientSummaryCardData) {
        // A card with neither identifier nor name is dropped, and so are demo and synthetic cards,
        // matching the filters in loadCached.
        if (card.identifier.isBlank() && card.name.isBlank()) return
        if (card.identifier.startsWith("DEMO-", ignoreCase = true)) return
        if (card.patientId.startsWith("synthetic-", ignoreCase = true)) return
        // Because a failed read returns an empty list, an unreadable file is replaced by a list
        // holding only this card.
        val current = loadCached().toMutableList()
        current.removeAll { existing ->
            (card.patientId.isNotBlank() && existing.patientId == card.patientId) ||
                (card.identifier.isNotBlank() && existing.identifier.equals(card.identifier, ignoreCase = true))
        }
        current.add(0, card)
        // Adding a 51st distinct card pushes out the oldest one.
        val trimmed = current.take(50)
        val arr = JSONArray()
        trimmed.forEach { arr.put(it.toJson()) }
        cacheFile.writeBytes(
            crypto.encryptPacked(arr.toString().toByteArray(Charsets.UTF_8), aad),
        )
    }

    @Synchronized
    fun rememberAll(cards: List<PatientSummaryCardData>) {
        // The list is reversed so the first input card is stored last and ends up at the front.
        // The call to remember re-enters the same monitor, which JVM locks allow.
        cards.asReversed().forEach(::remember)
    }

    @Synchronized
    fun clear() {
        if (cacheFile.exists()) cacheFile.delete()
    }

    fun listAvailableForQuickPick(): List<PatientSummaryCardData> {
        val cached = loadCached()
        val seen = HashSet<String>()
        val unique =
            cached.mapNotNull { card ->
                val key = (card.patientId.ifBlank { card.identifier }).lowercase()
                if (!seen.add(key)) return@mapNotNull null
                card
            }
        return unique.take(8)
    }

    fun searchLocal(query: String): List<PatientSummaryCardData> {
        val folded = foldQuery(query)
        if (folded.isBlank()) return listAvailableForQuickPick()
        val tokens = folded.split(" ").filter { it.isNotBlank() }
        return loadCached()
            .distinctBy { (it.patientId.ifBlank { it.identifier }).lowercase() }
            .mapNotNull { card ->
                val id = foldQuery(card.identifier)
                val name = foldQuery(card.name)
                // Lower rank means a better match; identifier matches beat name matches.
                when {
                    id == folded -> 0
                    id.startsWith(folded) -> 1
                    id.contains(folded) -> 2
                    name.startsWith(folded) -> 3
                    name.contains(folded) -> 4
                    // Rank 5 catches reordered words: the query "lopez ana" against the name "ana
                    // lopez" matches every token but not the whole string.
                    tokens.isNotEmpty() && tokens.all { token -> name.contains(token) || id.contains(token) } -> 5
                    else -> null
                }?.let { it to card }
            }
            .sortedBy { it.first }
            .map { it.second }
            .take(10)
    }

    companion object {
        /**
         * NFD splits accented letters so their marks can be removed, then the text is lowercased
         * and whitespace is collapsed: "  José   PÉREZ " becomes "jose perez".
         */
        fun foldQuery(raw: String): String =
            Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .lowercase()
                .trim()
                .replace(Regex("\\s+"), " ")
    }
}
