/*
 * Holds a clinician's profile as an immutable value, derives the header, avatar, specialty and
 * location strings shown for it, and converts it to and from a snake_case JSON object. toJson and
 * fromJson mirror each other key for key. Nested locations, SOAP and UI preferences, and the
 * certificate go through their own toJson and fromJson. Missing keys on input fall back to the
 * constructor defaults. The display helpers fall back to fixed Spanish labels when the relevant
 * fields are blank.
 */
package ec.ciensalud.pro.recorder.profile

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field except professionalId has a default, so a partial profile can be built and later
 * completed with copy.
 */
data class DoctorProfileSummary(
    val professionalId: String,
    val revision: Int = 0,
    val professionalPrefix: ProfessionalPrefix = ProfessionalPrefix.NONE,
    val displayName: String = "",
    val nationalIdType: String = "cedula",
    val nationalId: String = "",
    val professionalRuc: String = "",
    val professionalTitle: String = "",
    val registrationMsp: String = "",
    val registrationSenescyt: String = "",
    val specialty: String = "",
    val subspecialty: String = "",
    val institutionSystem: String = "",
    val unicodigo: String = "",
    val center: String = "",
    val serviceUnit: String = "",
    val jobTitle: String = "",
    val dpaProvin: String = "",
    val dpaCanton: String = "",
    val dpaParroq: String = "",
    val city: String = "",
    val altitudeM: Int? = null,
    val professionalPhone: String = "",
    val professionalEmail: String = "",
    val avatarDataUrl: String = "",
    val activeLocationId: String = "",
    val practiceLocations: List<PracticeLocationSummary> = emptyList(),
    val soapPreferences: SoapDocumentPreferences = SoapDocumentPreferences(),
    val responseLevel: ResponseLevelPreference = ResponseLevelPreference.CLINICAL,
    val responseCareSetting: CareSettingResponseMode = CareSettingResponseMode.CONSULTA_EXTERNA,
    val uiPreferences: UiPreferencesContract = UiPreferencesContract(),
    val firmaEcCertificate: FirmaEcCertificateSummary = FirmaEcCertificateSummary()
) {
    /**
     * Falls back first to professionalId and then to a generic label when the trimmed display name
     * is empty. Otherwise it prepends the prefix token unless the name already starts with it,
     * ignoring case. For example, with token T and name "T Ana" the name is returned unchanged,
     * while "Ana" becomes "T Ana".
     */
    fun formattedHeadline(): String {
        val name = displayName.trim()
        if (name.isEmpty()) {
            return if (professionalId.isBlank()) "Profesional Médico" else professionalId
        }
        val prefix = professionalPrefix.token
        return if (prefix.isNotEmpty() && !name.startsWith(prefix, ignoreCase = true)) {
            "$prefix $name"
        } else {
            name
        }
    }

    /**
     * Builds initials in this order: the first letters of the first two words, the first two
     * characters of a lone word, the first two characters of professionalId, and finally "MD". For
     * example, "  maría   josé ruiz " gives "MJ" and "Ana" gives "AN".
     */
    fun avatarInitials(): String {
        val name = displayName.trim()
        // Splitting a blank trimmed name yields one empty string, which the filter removes, so a
        // blank name reaches the professionalId branch.
        val parts = name.split(Regex("\\s+")).filter { it.isNotBlank() }
        return when {
            parts.size >= 2 -> "${parts[0].first().uppercaseChar()}${parts[1].first().uppercaseChar()}"
            parts.size == 1 -> parts[0].take(2).uppercase()
            professionalId.isNotBlank() -> professionalId.take(2).uppercase()
            else -> "MD"
        }
    }

    /**
     * Duplicates are compared after trimming, so a specialty and title that are both "Cardiología"
     * appear once. The default line is used only when all three fields are blank.
     */
    fun formattedSpecialtyLine(): String {
        val parts = listOf(specialty.trim(), subspecialty.trim(), professionalTitle.trim())
            .filter { it.isNotBlank() }
            .distinct()
        return parts.joinToString(" · ").ifBlank { "Medicina Clínica · Ciensalud PRO" }
    }

    /**
     * If no location's id equals activeLocationId, every part falls back to the profile's own
     * center, city and unicodigo. For example, take a matching location with blank city and
     * unicodigo "123" on a profile whose city is "Quito": the result is "<location title> · Quito
     * · UNICÓDIGO 123".
     */
    fun formattedActiveLocationLine(): String {
        // Location values take precedence over the profile's own fields when not blank
        val active = practiceLocations.firstOrNull { it.locationId == activeLocationId }
        val unitName = active?.displayTitle()?.takeIf { it.isNotBlank() } ?: center
        val cityLabel = active?.city?.takeIf { it.isNotBlank() } ?: city
        val uni = active?.unicodigo?.takeIf { it.isNotBlank() } ?: unicodigo
        // Blank parts are dropped before joining, so the result never has a dangling " · " and can
        // be an empty string.
        return listOf(
            unitName.trim(),
            cityLabel.trim(),
            if (uni.isNotBlank()) "UNICÓDIGO $uni" else ""
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Keys must stay in step with fromJson. Note that responseLevel is nested inside a
     * response_preferences object, while responseCareSetting is written at the top level.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("professional_id", professionalId)
        put("revision", revision)
        put("professional_prefix", professionalPrefix.token)
        put("display_name", displayName)
        put("national_id_type", nationalIdType)
        put("national_id", nationalId)
        put("professional_ruc", professionalRuc)
        put("professional_title", professionalTitle)
        put("registration_msp", registrationMsp)
        put("registration_senescyt", registrationSenescyt)
        put("specialty", specialty)
        put("subspecialty", subspecialty)
        put("institution_system", institutionSystem)
        put("unicodigo", unicodigo)
        put("center", center)
        put("service_unit", serviceUnit)
        put("job_title", jobTitle)
        put("dpa_provin", dpaProvin)
        put("dpa_canton", dpaCanton)
        put("dpa_parroq", dpaParroq)
        put("city", city)
        // A null altitude is written as an explicit JSON null rather than omitted, so the key is
        // always present. fromJson treats null and absence alike.
        if (altitudeM != null) put("altitude_m", altitudeM) else put("altitude_m", JSONObject.NULL)
        put("professional_phone", professionalPhone)
        put("professional_email", professionalEmail)
        put("avatar_data_url", avatarDataUrl)
        put("active_location_id", activeLocationId)
        // Locations are written in list order, and fromJson rebuilds them in the same order.
        put("practice_locations", JSONArray().apply {
            practiceLocations.forEach { put(it.toJson()) }
        })
        put("soap_preferences", soapPreferences.toJson())
        put("response_preferences", JSONObject().apply { put("response_level", responseLevel.id) })
        put("response_care_setting", responseCareSetting.id)
        put("ui_preferences", uiPreferences.toJson())
        put("firmaec_certificate", firmaEcCertificate.toJson())
    }

    companion object {
        /**
         * Reads each key with the same default the constructor uses. nationalIdType additionally
         * replaces an explicit blank value with "cedula", while the other strings keep blanks.
         * altitude_m becomes null when it is absent or JSON null. A missing practice_locations
         * array gives an empty list, and array entries that are not objects are skipped. The
         * nested preference and certificate parsers receive null when their object is missing.
         */
        fun fromJson(obj: JSONObject): DoctorProfileSummary = DoctorProfileSummary(
            professionalId = obj.optString("professional_id", ""),
            revision = obj.optInt("revision", 0),
            professionalPrefix = ProfessionalPrefix.fromToken(obj.optString("professional_prefix", "")),
            displayName = obj.optString("display_name", ""),
            nationalIdType = obj.optString("national_id_type", "cedula").ifBlank { "cedula" },
            nationalId = obj.optString("national_id", ""),
            professionalRuc = obj.optString("professional_ruc", ""),
            professionalTitle = obj.optString("professional_title", ""),
            registrationMsp = obj.optString("registration_msp", ""),
            registrationSenescyt = obj.optString("registration_senescyt", ""),
            specialty = obj.optString("specialty", ""),
            subspecialty = obj.optString("subspecialty", ""),
            institutionSystem = obj.optString("institution_system", ""),
            unicodigo = obj.optString("unicodigo", ""),
            center = obj.optString("center", ""),
            serviceUnit = obj.optString("service_unit", ""),
            jobTitle = obj.optString("job_title", ""),
            dpaProvin = obj.optString("dpa_provin", ""),
            dpaCanton = obj.optString("dpa_canton", ""),
            dpaParroq = obj.optString("dpa_parroq", ""),
            city = obj.optString("city", ""),
            altitudeM = if (obj.has("altitude_m") && !obj.isNull("altitude_m")) obj.optInt("altitude_m") else null,
            professionalPhone = obj.optString("professional_phone", ""),
            professionalEmail = obj.optString("professional_email", ""),
            avatarDataUrl = obj.optString("avatar_data_url", ""),
            activeLocationId = obj.optString("active_location_id", ""),
            practiceLocations = obj.optJSONArray("practice_locations")?.let { arr ->
                (0 until arr.length()).mapNotNull { idx ->
                    arr.optJSONObject(idx)?.let { PracticeLocationSummary.fromJson(it) }
                }
            }.orEmpty(),
            soapPreferences = SoapDocumentPreferences.fromJson(obj.optJSONObject("soap_preferences")),
            responseLevel = ResponseLevelPreference.fromWire(
                obj.optJSONObject("response_preferences")?.optString("response_level", "clinical")
            ),
            responseCareSetting = CareSettingResponseMode.fromWire(
                obj.optString("response_care_setting", "consulta_externa")
            ),
            uiPreferences = UiPreferencesContract.fromJson(obj.optJSONObject("ui_preferences")),
            firmaEcCertificate = FirmaEcCertificateSummary.fromJson(obj.optJSONObject("firmaec_certificate"))
        )
    }
}
