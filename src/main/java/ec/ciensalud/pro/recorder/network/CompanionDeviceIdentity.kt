/*
 * Builds a stable per-phone identity and compares it with registered devices. A short hex tag is
 * hashed from ANDROID_ID, or from build fields when that is blank, and appended to the display
 * name as " · ID:tag". Display helpers strip that suffix and replace SKU-like model codes with a
 * brand label. The two matching methods read tags back out of registered device names and compare
 * them in lowercase. They fall back to tagless model names only when a registered device carries
 * no tag.
 */
package ec.ciensalud.pro.recorder.network

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/**
 * Identidad estable por dispositivo: "marca modelo · ID:hash".
 * ANDROID_ID + SHA-256 truncado (versión implícita en el prefijo a hashear).
 */
object CompanionDeviceIdentity {

    /**
     * Accepts 8 to 16 hex digits, so the 10-digit tags from computeHardwareTagFromSeed always
     * match.
     */
    private val HW_TAG_REGEX = Regex("""\bID:([0-9a-fA-F]{8,16})\b""")
    /**
     * Single token of 6 to 24 letters, digits, '_' or '-', with no spaces allowed.
     */
    private val CRYPTIC_SKU_REGEX = Regex("""^[A-Za-z0-9_-]{6,24}$""")

    /**
     * The seed is trimmed and salted with a fixed prefix, and only the first 5 digest bytes are
     * kept as lowercase hex. The same seed always gives the same 10-character tag, while changing
     * the prefix changes every tag.
     */
    fun computeHardwareTagFromSeed(seed: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("ciensalud.mandil.hw.v1:" + seed.trim()).toByteArray(Charsets.UTF_8))
        return digest.take(5).joinToString("") { b -> "%02x".format(b) }
    }

    fun hardwareTag(context: Context): String {
        // Any exception from the settings lookup becomes an empty string, which selects the
        // build-field seed below.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        val seed = androidId.ifBlank {
            "${Build.BOARD}|${Build.MODEL}|${Build.FINGERPRINT}"
        }
        return computeHardwareTagFromSeed(seed)
    }

    /** Quita sufijo ` · ID:xxxx` de nombres de UI. */
    fun stripHardwareTagForDisplay(deviceName: String): String {
        // The first pass removes the separator together with the tag, and the second removes any
        // bare ID:hex left. A name that becomes blank turns into the default label.
        return deviceName
            .replace(Regex("""\s*·\s*ID:[0-9a-fA-F]{8,16}\b"""), "")
            .replace(HW_TAG_REGEX, "")
            .trim()
            .ifBlank { "Dispositivo Android" }
    }

    /**
     * Convierte modelos tipo SKU críptico en etiqueta legible para UI.
     * No cambia identidades ni hashes internos.
     */
    fun humanizeDeviceLabel(rawDeviceName: String, manufacturer: String = ""): String {
        val base = stripHardwareTagForDisplay(rawDeviceName)
        // Names that do not look like SKUs are returned with only the tag stripped.
        if (!looksLikeCrypticSkuModel(base)) return base
        // "unknown" or a blank manufacturer yields no brand. Otherwise the brand is capitalised,
        // so "SAMSUNG" becomes "Samsung · Mandil".
        val brand = manufacturer.trim().takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            ?.lowercase()
            ?.replaceFirstChar { it.uppercase() }
        return if (!brand.isNullOrBlank()) "$brand · Mandil" else "Teléfono Android"
    }

    fun looksLikeCrypticSkuModel(label: String): Boolean {
        val trimmed = label.trim()
        // For example, "SM-A525F" passes with 3 digits and 5 letters, while "Pixel 7" fails
        // because of its space.
        if (trimmed.isBlank() || trimmed.contains(' ')) return false
        if (!CRYPTIC_SKU_REGEX.matches(trimmed)) return false
        val digits = trimmed.count { it.isDigit() }
        val letters = trimmed.count { it.isLetter() }
        return digits >= 3 && letters >= 1
    }

    /**
     * Nombre de marketing del usuario.
     * Prioridad: Settings.Global DEVICE_NAME → Build.MODEL → etiqueta legible desde SKU.
     */
    fun resolveMarketingDeviceName(context: Context): String {
        val fromGlobal = runCatching {
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME).orEmpty().trim()
        }.getOrNull().orEmpty()
        // A user-set name is used only when it is not SKU-like, and it is capped at 48 characters.
        if (fromGlobal.isNotBlank() && !looksLikeCrypticSkuModel(fromGlobal)) {
            return stripHardwareTagForDisplay(fromGlobal).take(48)
        }
        val model = Build.MODEL ?: "Teléfono Android"
        val manufacturer = Build.MANUFACTURER ?: ""
        return humanizeDeviceLabel(model, manufacturer).take(48)
    }

    fun formatDeviceNameWithTag(rawModel: String, hardwareTag: String): String {
        // The model is stripped before the tag is appended, so a model that already carries a tag
        // never ends up with two. A blank tag leaves just the model.
        val model = stripHardwareTagForDisplay(rawModel).take(64)
        val t = hardwareTag.trim().lowercase()
        return if (t.isBlank()) model else "$model · ID:$t"
    }

    /**
     * Takes the first tag only, lowercased, and returns null when the name has none.
     */
    fun extractHardwareTag(deviceName: String): String? =
        HW_TAG_REGEX.find(deviceName)?.groupValues?.getOrNull(1)?.lowercase()

    /**
     * Devuelve el primer equipo activo que no es este teléfono
     * (ni el mismo ID, ni el mismo tag, ni el mismo modelo sin tag).
     */
    fun findConflictingActiveDevice(
        devices: List<CompanionRegisteredDevice>,
        currentDeviceId: String?,
        currentHardwareTag: String,
        allowUntaggedSameModel: String = "",
        extraSameModelAliases: Set<String> = emptySet(),
    ): CompanionRegisteredDevice? {
        val currentTag = currentHardwareTag.trim().lowercase()
        val sameModelAliases = buildSet {
            val allowedKey = stripHardwareTagForDisplay(allowUntaggedSameModel).lowercase()
            // The raw-string check is needed because stripHardwareTagForDisplay turns blank input
            // into "Dispositivo Android", which would otherwise become an alias.
            if (allowedKey.isNotBlank() && allowUntaggedSameModel.isNotBlank()) add(allowedKey)
            extraSameModelAliases.forEach {
                val key = stripHardwareTagForDisplay(it).lowercase()
                if (key.isNotBlank() && it.isNotBlank()) add(key)
            }
        }

        // Exclusions are applied in order: revoked or blank ID, the same ID, the same tag, then a
        // tagless name matching an alias. The first device that survives all of them is returned.
        // A device with a different tag counts as a conflict even when its model is the same.
        return devices.firstOrNull { device ->
            if (device.revoked || device.deviceId.isBlank()) return@firstOrNull false
            if (!currentDeviceId.isNullOrBlank() && device.deviceId == currentDeviceId) return@firstOrNull false
            val deviceTag = extractHardwareTag(device.deviceName)
            if (deviceTag != null && currentTag.isNotBlank() && deviceTag == currentTag) return@firstOrNull false
            // Mismo modelo comercial sin tag = duplicado de este equipo (IDs nuevos/viejos), no otro teléfono genérico.
            val deviceDisplayLower = stripHardwareTagForDisplay(device.deviceName).lowercase()
            if (deviceTag == null && sameModelAliases.isNotEmpty() && sameModelAliases.contains(deviceDisplayLower)) {
                return@firstOrNull false
            }
            // Otro modelo explícito (con tag ≠ actual) u otro modelo base → posible otro teléfono
            true
        }
    }

    /**
     * True si el equipo registrado es ESTE teléfono (mismo ID:tag o mismo modelo sin tag).
     */
    fun isSamePhysicalDeviceForCleanup(
        device: CompanionRegisteredDevice,
        currentHardwareTag: String,
        currentRawModel: String,
        extraSameModelAliases: Set<String> = emptySet(),
    ): Boolean {
        if (device.revoked || device.deviceId.isBlank()) return false
        val currentTag = currentHardwareTag.trim().lowercase()
        val deviceTag = extractHardwareTag(device.deviceName)
        // When both tags exist, the tag alone decides. When the device has a tag but the current
        // tag is blank, the line below returns false.
        if (deviceTag != null && currentTag.isNotBlank()) {
            return deviceTag == currentTag
        }
        val localKeys = buildSet {
            val modelKey = stripHardwareTagForDisplay(currentRawModel).lowercase()
            // The same blank guard as in findConflictingActiveDevice keeps the default label out
            // of the keys.
            if (modelKey.isNotBlank() && currentRawModel.isNotBlank()) add(modelKey)
            extraSameModelAliases.forEach {
                val key = stripHardwareTagForDisplay(it).lowercase()
                if (key.isNotBlank() && it.isNotBlank()) add(key)
            }
        }
        val deviceDisplay = stripHardwareTagForDisplay(device.deviceName).lowercase()
        return deviceTag == null && localKeys.isNotEmpty() && localKeys.contains(deviceDisplay)
    }
}
