/*
 * Builds, once per process, a catalog of clinical Spanish speech-recognition corrections: biasing
 * terms, alias maps, context triggers and a flat set of protected look-alike drug names. load
 * checks a volatile cache first. On a miss it reads JSON under a lock, either from the app assets
 * or, without a Context, from source-tree paths relative to the working directory. parseFromJson
 * turns that JSON into normalized collections, and any read or parse failure falls back to a
 * hard-coded catalog. foldAccentsLower is the shared normalizer for trigger and protected terms,
 * so callers must fold their tokens the same way before lookups.
 */
package ec.ciensalud.pro.recorder.audio

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.text.Normalizer
import java.util.Locale

/**
 * Léxico y reglas explícitas para reducir errores ASR en español clínico (Ecuador).
 * Fuente JSON: `assets/catalogos/correcciones_asr_clinico_es_ec.json`.
 * Incluye términos protegidos LASA (apariencia/sonido) para evitar sustituciones peligrosas.
 */
class ClinicalAsrCatalog(
    /** Términos para sesgar el reconocimiento de voz. */
    val biasingTerms: List<String>,
    /** Sustituciones únicas de error ASR → forma canónica (claves en minúsculas). */
    val unambiguousAliases: Map<String, String>,
    /** Solo se aplican si ya hay señal de contexto clínico en el texto. */
    val contextGuardedAliases: Map<String, String>,
    /** Palabras que habilitan aliases con contexto. */
    val clinicalContextTriggers: Set<String>,
    /**
     * Fonéticas/apariencia LASA: si el token pertenece a un grupo peligroso, no se corrige
     * automáticamente entre marcas distintas.
     */
    val lasaProtectedFoldedTerms: Set<String>,
) {
    companion object {
        private const val ASSET_RELATIVE_PATH = "catalogos/correcciones_asr_clinico_es_ec.json"

        /**
         * Volatile so that a catalog assigned inside the lock is visible to threads taking the
         * lock-free fast path in load.
         */
        @Volatile
        private var cachedInstance: ClinicalAsrCatalog? = null

        /**
         * Returns the cached catalog if one exists, so the context argument only matters on the
         * first call; later calls with a different or null context get the same instance.
         */
        fun load(context: Context? = null): ClinicalAsrCatalog {
            cachedInstance?.let { return it }
            synchronized(this) {
                // Second check under the lock, so two threads racing past the fast path build and
                // assign only one catalog.
                cachedInstance?.let { return it }
                val jsonText = readCatalogJsonText(context)
                val parsed = if (!jsonText.isNullOrBlank()) {
                    // Malformed JSON yields null and triggers the fallback, but well-formed JSON
                    // missing every key still parses, producing a catalog with empty collections
                    // rather than the built-in one.
                    runCatching { parseFromJson(JSONObject(jsonText)) }.getOrNull()
                } else {
                    null
                }
                // The result is cached however it was obtained, so a fallback catalog stays in use
                // for the rest of the process.
                val catalog = parsed ?: fallbackBuiltInCatalog()
                cachedInstance = catalog
                return catalog
            }
        }

        /**
         * Tries the asset first; a missing asset, a read error or blank text falls through to the
         * file paths below, and null means no source had non-blank content.
         */
        private fun readCatalogJsonText(context: Context?): String? {
            if (context != null) {
                runCatching {
                    context.assets.open(ASSET_RELATIVE_PATH).bufferedReader(Charsets.UTF_8).use { reader ->
                        reader.readText()
                    }
                }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
            }
            // Rutas de respaldo cuando no hay Context (p. ej. pruebas en JVM).
            val candidates =
                listOf(
                    File("app/src/main/assets/$ASSET_RELATIVE_PATH"),
                    File("src/main/assets/$ASSET_RELATIVE_PATH"),
                    File("../app/src/main/assets/$ASSET_RELATIVE_PATH"),
                )
            // Candidates are tried in order and the first existing, readable, non-blank file wins;
            // the relative paths resolve against the process working directory.
            for (file in candidates) {
                if (!file.exists() || !file.isFile) continue
                runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { return it }
            }
            return null
        }

        /**
         * Every section is optional: an absent array or object leaves that collection empty, and
         * entries that are blank after trimming are dropped.
         */
        internal fun parseFromJson(root: JSONObject): ClinicalAsrCatalog {
            val terms = mutableListOf<String>()
            root.optJSONArray("biasing_terms")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val term = arr.optString(i, "").trim()
                    // Biasing terms are trimmed but keep their case and accents, unlike triggers.
                    if (term.isNotEmpty()) terms.add(term)
                }
            }

            val unambiguous = linkedMapOf<String, String>()
            root.optJSONObject("unambiguous_aliases")?.let { obj ->
                for (key in obj.keys()) {
                    // Alias keys are trimmed and lowercased but keep their accents, unlike
                    // triggers and protected terms; if two keys normalize to the same string, the
                    // later one overwrites the earlier.
                    val normalizedKey = key.trim().lowercase(Locale.ROOT)
                    val value = obj.optString(key, "").trim()
                    if (normalizedKey.isNotEmpty() && value.isNotEmpty()) {
                        unambiguous[normalizedKey] = value
                    }
                }
            }

            val contextual = linkedMapOf<String, String>()
            root.optJSONObject("context_guarded_aliases")?.let { obj ->
                for (key in obj.keys()) {
                    val normalizedKey = key.trim().lowercase(Locale.ROOT)
                    val value = obj.optString(key, "").trim()
                    if (normalizedKey.isNotEmpty() && value.isNotEmpty()) {
                        contextual[normalizedKey] = value
                    }
                }
            }

            // Linked sets keep the JSON array order and drop duplicates created by folding, e.g.
            // "Medicación" and "medicacion" both become a single "medicacion" entry.
            val triggers = linkedSetOf<String>()
            root.optJSONArray("clinical_context_triggers")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val t = foldAccentsLower(arr.optString(i, ""))
                    if (t.isNotEmpty()) triggers.add(t)
                }
            }

            val lasaProtected = linkedSetOf<String>()
            root.optJSONArray("lasa_protected_groups")?.let { groups ->
                for (g in 0 until groups.length()) {
                    // Entries that are not arrays are skipped, and all groups are flattened into
                    // one set, so which group a term belonged to is not retained.
                    val group = groups.optJSONArray(g) ?: continue
                    for (i in 0 until group.length()) {
                        val token = foldAccentsLower(group.optString(i, ""))
                        if (token.isNotEmpty()) lasaProtected.add(token)
                    }
                }
            }

            return ClinicalAsrCatalog(
                biasingTerms = terms,
                unambiguousAliases = unambiguous,
                contextGuardedAliases = contextual,
                clinicalContextTriggers = triggers,
                lasaProtectedFoldedTerms = lasaProtected,
            )
        }

        /**
         * Used when no source yields parseable JSON; its trigger and protected terms are already
         * written unaccented and lowercase, matching what foldAccentsLower would produce.
         */
        private fun fallbackBuiltInCatalog(): ClinicalAsrCatalog =
            ClinicalAsrCatalog(
                biasingTerms =
                    listOf(
                        "tramadol",
                        "paracetamol",
                        "ibuprofeno",
                        "ketorolaco",
                        "metamizol",
                        "losartán",
                        "enalapril",
                        "amlodipino",
                        "metformina",
                        "atorvastatina",
                        "omeprazol",
                        "amoxicilina",
                        "apixabán",
                        "salbutamol",
                        "murmullo vesicular",
                    ),
                unambiguousAliases =
                    mapOf(
                        "tramador" to "tramadol",
                        "gramadol" to "tramadol",
                        "clamador" to "tramadol",
                        "tra madol" to "tramadol",
                        "medformina" to "metformina",
                        "met formina" to "metformina",
                        "homeprazol" to "omeprazol",
                        "omeprasol" to "omeprazol",
                        "lo sartan" to "losartán",
                        "los artan" to "losartán",
                        "losartan" to "losartán",
                        "a torvastatina" to "atorvastatina",
                        "atorbastatina" to "atorvastatina",
                        "quetorolaco" to "ketorolaco",
                        "para cetamol" to "paracetamol",
                        "parasetamol" to "paracetamol",
                        "murmullo besicular" to "murmullo vesicular",
                    ),
                contextGuardedAliases =
                    mapOf(
                        "tramado" to "tramadol",
                        "tramada" to "tramadol",
                    ),
                clinicalContextTriggers =
                    setOf(
                        "toma",
                        "tomaba",
                        "tomando",
                        "tomar",
                        "receta",
                        "alergia",
                        "alergico",
                        "alergica",
                        "intolerancia",
                        "medicacion",
                        "medicamento",
                        "dolor",
                        "mg",
                        "miligramos",
                        "miligramo",
                        "gotas",
                        "tableta",
                        "tabletas",
                        "capsula",
                        "capsulas",
                        "cada",
                        "horas",
                        "diario",
                    ),
                lasaProtectedFoldedTerms =
                    setOf(
                        "tramadol",
                        "trazodona",
                        "ketorolaco",
                        "toradol",
                        "metamizol",
                        "metimazol",
                        "metronidazol",
                        "clonazepam",
                        "clobazam",
                        "lorazepam",
                        "hidralazina",
                        "hidroxicina",
                        "hidrocortisona",
                    ),
            )

        /**
         * Decomposes to NFD so accents become separate combining marks, strips them, then
         * lowercases and trims; for example " Losartán " becomes "losartan" and "ALÉRGICA" becomes
         * "alergica".
         */
        fun foldAccentsLower(input: String): String =
            Normalizer.normalize(input, Normalizer.Form.NFD)
                .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .lowercase(Locale.ROOT)
                .trim()
    }
}
