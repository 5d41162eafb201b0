/*
 * Caches a single doctor profile on disk as one encrypted JSON file, optionally with a pending
 * patch. A synced save drops any pending patch. An optimistic save reads the file, merges the new
 * delta into the stored patch and then rewrites the file. Every public method is synchronized on
 * the store, so a read-merge-write cannot interleave with another call on the same instance.
 */
package ec.ciensalud.pro.recorder.profile

import ec.ciensalud.pro.recorder.vault.AesGcmVaultCrypto
import java.io.File
import org.json.JSONObject

class CompanionDoctorProfileStore(
    storageDir: File,
    private val crypto: AesGcmVaultCrypto = AesGcmVaultCrypto()
) {
    /**
     * Creates the storage directory at construction, so that later writes have a parent directory.
     */
    private val profileFile = File(storageDir.apply { mkdirs() }, "doctor_profile_v1.enc")
    /**
     * Passed as associated data on both encrypt and decrypt, so a file sealed under different
     * associated data fails to decrypt here.
     */
    private val aad = "ciensalud.companion.doctor_profile.v1".toByteArray(Charsets.UTF_8)

    @Synchronized
    fun load(): CachedDoctorProfileState? {
        if (!profileFile.exists()) return null
        // Any failure in decryption, JSON parsing or profile parsing yields null, the same result
        // as a missing file.
        return runCatching {
            val plaintext = String(crypto.decryptPacked(profileFile.readBytes(), aad), Charsets.UTF_8)
            val root = JSONObject(plaintext)
            // This is a non-local return: a root with no profile object makes load return null
            // directly.
            val profileJson = root.optJSONObject("profile") ?: return null
            CachedDoctorProfileState(
                profile = DoctorProfileSummary.fromJson(profileJson),
                pendingPatchValues = root.optJSONObject("pending_patch")?.takeIf { it.length() > 0 },
                updatedAtEpochMs = root.optLong("updated_at_epoch_ms", 0L)
            )
        }.getOrNull()
    }

    @Synchronized
    fun saveSynced(profile: DoctorProfileSummary, nowEpochMs: Long = System.currentTimeMillis()) {
        writeInternal(
            profile = profile,
            pendingPatch = null,
            nowEpochMs = nowEpochMs
        )
    }

    @Synchronized
    fun saveOptimisticWithPendingPatch(
        optimisticProfile: DoctorProfileSummary,
        patchDelta: JSONObject,
        nowEpochMs: Long = System.currentTimeMillis()
    ): CachedDoctorProfileState {
        // Because the patch is read through load, an unreadable file contributes no earlier patch,
        // and the merged result then overwrites that file.
        val current = load()
        val merged = mergePatchObjects(
            existing = current?.pendingPatchValues ?: JSONObject(),
            incoming = patchDelta
        )
        writeInternal(
            profile = optimisticProfile,
            pendingPatch = merged,
            nowEpochMs = nowEpochMs
        )
        return CachedDoctorProfileState(
            profile = optimisticProfile,
            pendingPatchValues = merged,
            updatedAtEpochMs = nowEpochMs
        )
    }

    @Synchronized
    fun clear() {
        if (profileFile.exists()) profileFile.delete()
    }

    private fun writeInternal(
        profile: DoctorProfileSummary,
        pendingPatch: JSONObject?,
        nowEpochMs: Long
    ) {
        val root = JSONObject().apply {
            put("profile", profile.toJson())
            // An empty patch is left out, and load reads an absent key as no patch.
            if (pendingPatch != null && pendingPatch.length() > 0) {
                put("pending_patch", pendingPatch)
            }
            put("updated_at_epoch_ms", nowEpochMs)
        }
        val sealed = crypto.encryptPacked(
            plaintext = root.toString().toByteArray(Charsets.UTF_8),
            associatedData = aad
        )
        profileFile.writeBytes(sealed)
    }

    companion object {
        /**
         * Copies existing through a JSON round-trip, so the existing object is never modified.
         * Top-level keys from incoming replace existing ones, except ui_preferences, which is
         * merged one level deep. For example, {a:1, ui_preferences:{x:1}} plus {a:2,
         * ui_preferences:{y:2}} gives {a:2, ui_preferences:{x:1, y:2}}.
         */
        fun mergePatchObjects(existing: JSONObject, incoming: JSONObject): JSONObject {
            val merged = JSONObject(existing.toString())
            val keys = incoming.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val incomingValue = incoming.opt(key)
                if (key == "ui_preferences" && incomingValue is JSONObject) {
                    val base = merged.optJSONObject("ui_preferences") ?: JSONObject()
                    val next = JSONObject(base.toString())
                    val nestedKeys = incomingValue.keys()
                    while (nestedKeys.hasNext()) {
                        val nestedKey = nestedKeys.next()
                        next.put(nestedKey, incomingValue.opt(nestedKey))
                    }
                    merged.put("ui_preferences", next)
                } else {
                    merged.put(key, incomingValue)
                }
            }
            return merged
        }
    }
}
