package ec.ciensalud.pro.recorder.network

import ec.ciensalud.pro.recorder.profile.DoctorProfileSummary
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capa HTTP/SSE de Mandil hacia Ciensalud PRO. OkHttp sin librerías JSON adicionales:
 * usa `optString` / `JSONObject` siempre con fallback explícito.
 *
 * Contratos:
 * - `GET|PATCH /api/Companion/workspace/profile`
 * - `GET /api/Companion/workspace/companion/devices`
 * - `PUT /api/Companion/workspace/companion/active-encounter`
 * - `POST /api/Companion/workspace/companion/pairing/redeem`
 * - `GET /api/Companion/workspace/companion/active-encounter`
 * - `POST /api/Companion/workspace/companion/start-encounter`
 * - `GET /api/Companion/workspace/encounters/{id}`
 * - `POST /api/Companion/workspace/encounters/{id}/companion-heartbeat`
 * - `POST /api/Companion/workspace/encounters/{id}/companion-signal`
 * - `POST /api/Companion/workspace/companion/qr-auth/redeem`
 * - `POST /api/Companion/workspace/companion/mfa/respond`
 * - `POST /api/Companion/api/transcription/{sessionId}/audio` (multipart)
 * - `GET /api/Companion/workspace/companion/mfa/pending`
 * - `GET /api/Companion/workspace/companion/events`
 */
class CompanionApiClient(
    private val httpClient: OkHttpClient = defaultOkHttpClient(),
) {

    /** Cliente SSE con lectura ilimitada (el stream permanece abierto). */
    private val sseClient: OkHttpClient =
        httpClient
            .newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Cliente HTTP con timeouts cortos para probar varios candidatos locales
     * sin bloquearse en un host que no responde.
     */
    private val fastDiscoveryClient: OkHttpClient =
        httpClient
            .newBuilder()
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .readTimeout(3500, TimeUnit.MILLISECONDS)
            .writeTimeout(3500, TimeUnit.MILLISECONDS)
            .build()

    /**
     * Prueba ligera de servicio operativo antes de autenticar (perfil no sensible). Cualquier respuesta
     * 2xx–4xx salvo 404 marca el servicio como activo.
     */
    fun probeServerServiceActive(rawServerBaseUrl: String): ServerServiceHealth {
        // A blank input falls back to the default base URL before normalization, so the blank
        // check below only matters if normalization itself yields an empty string.
        val normalized =
            normalizeBaseUrl(rawServerBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL })
        val hostLabel = normalized.removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
        // Returns before any request is built when there is no usable base URL.
        if (normalized.isBlank()) return ServerServiceHealth(false, null, "sin-servidor")

        // Built per call from httpClient with about four-second connect and read limits, so an
        // unreachable host fails the probe within seconds instead of using the longer default
        // timeouts.
        val quickClient =
            httpClient
                .newBuilder()
                .connectTimeout(4000, TimeUnit.MILLISECONDS)
                .readTimeout(4500, TimeUnit.MILLISECONDS)
                .build()
        // The profile endpoint is requested without any token; an auth rejection such as 401 still
        // proves the service is up, which is why those codes count as active.
        val endpoint = "$normalized/api/Companion/workspace/profile"
        // The start time is taken before the call, so the latency includes connection setup, TLS
        // and waiting for response headers.
        val startedNs = System.nanoTime()
        return try {
            quickClient
                .newCall(
                    Request.Builder()
                        .url(endpoint)
                        .header("Accept", "application/json")
                        .get()
                        .build(),
                )
                .execute()
                .use { response ->
                    val latenciaMs = ((System.nanoTime() - startedNs) / 1_000_000L).coerceAtLeast(1L)
                    val codigo = response.code
                    // Only 200 to 499 can count as active, and 404 is excluded from that range:
                    // 200 and 401 give true, 404 gives false, and 500 or 503 give false.
                    val activo = when (codigo) {
                        in 200..499 -> response.code != 404
                        else -> false
                    }
                    // An inactive result carries no latency; only an active one reports the
                    // measured milliseconds, floored at 1 so a very fast reply never shows as 0.
                    if (!activo) {
                        ServerServiceHealth(false, null, hostLabel)
                    } else {
                        ServerServiceHealth(true, latenciaMs, hostLabel)
                    }
                }
        } catch (_: Throwable) {
            // Every exception, including timeouts, DNS failures and TLS errors, is reported as an
            // inactive service with the same host label.
            ServerServiceHealth(false, null, hostLabel)
        }
    }

    /**
     * Redeems a pairing code (QR JSON, word token or numeric PIN) against the primary base and,
     * for local targets, several loopback ports, returning credentials bound to whichever base
     * answered successfully.
     */
    fun redeemPairing(
        rawServerBaseUrl: String,
        pinOrQrInput: String,
        deviceName: String,
        appVersion: String = "",
    ): ApiOutcome<CompanionCredentials> {
        // When the input parses as a QR payload, its base URL and tokens take precedence over the
        // manually typed server and the raw text.
        val qrPayload = CompanionCredentialStore.tryParseQrPayload(pinOrQrInput)

        // Base URL precedence: the QR payload's base, then the caller's server, then the default
        // server.
        val effectiveBaseUrl =
            qrPayload?.baseUrl
                ?: rawServerBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL }
        val normalizedPrimary = normalizeBaseUrl(effectiveBaseUrl)
        // Locality is judged once on the primary base; it decides both whether loopback candidates
        // are added and whether the short timeouts apply.
        val localClientPriority = isLocalOrPrivateNetworkUrl(normalizedPrimary)

        // Si el destino es local o de red privada, se añaden puertos loopback comunes del backend como candidatos.
        val baseCandidates =
            buildList {
                // The primary base goes first so it is always tried before the loopback ports;
                // distinct() removes a duplicate when the primary already is one of those loopback
                // roots.
                if (normalizedPrimary.isNotBlank()) add(normalizedPrimary)
                if (localClientPriority) {
                    add("http://127.0.0.1:5340")
                    add("http://127.0.0.1:5341")
                    add("http://127.0.0.1:8152")
                    add("http://127.0.0.1:8000")
                }
            }.distinct()

        // The list can only be empty when the primary base is blank and not local, so nothing is
        // sent.
        if (baseCandidates.isEmpty()) {
            return ApiOutcome.TransientFailure(null, "Ingrese la dirección del servidor Ciensalud PRO.")
        }

        // The trimmed input is used for both the word-token and the PIN branch.
        val tokenInput = pinOrQrInput.trim()
        val payload =
            JSONObject().apply {
                // The QR branch needs a non-blank qr_token; a QR payload without one falls through
                // to the word/PIN branch, which then sees the raw pasted text.
                if (qrPayload != null && !qrPayload.qrToken.isNullOrBlank()) {
                    if (!qrPayload.pairingId.isNullOrBlank()) put("pairing_id", qrPayload.pairingId)
                    put("qr_token", qrPayload.qrToken)
                } else {
                    // Con letras se envía como token de palabras; si no, como PIN con solo los dígitos.
                    if (tokenInput.any { it.isLetter() }) {
                        put("word_token", tokenInput)
                    } else {
                        // Any separators are dropped from a PIN, for example "12-34 56" is sent as
                        // "123456".
                        put("pin_code", tokenInput.filter { it.isDigit() })
                    }
                }
                // A blank device name is replaced by a fixed default label so the server always
                // receives a name.
                put("device_name", deviceName.ifBlank { "Android · Mandil" })
                put("platform", "android")
                put("app_version", appVersion)
            }

        // Placeholder only: the candidate list is non-empty here, so the first loop iteration
        // overwrites it.
        var lastAttempt: ApiOutcome<CompanionCredentials> =
            ApiOutcome.TransientFailure(null, "network_unavailable")

        // Timeouts cortos cuando hay varios candidatos y el destino es local o loopback.
        for (endpointBase in baseCandidates) {
            // Short discovery timeouts are used only when there is more than one candidate; a
            // single remote base always gets the normal client and its long timeouts.
            val usarTimeoutsRapidos =
                baseCandidates.size > 1 &&
                    (localClientPriority || endpointBase.startsWith("http://127.0.0.1:"))
            // The outcome from before this round is kept so a transient failure on a secondary
            // candidate can be undone below.
            val previous = lastAttempt
            // execute itself also tries the prefixed and unprefixed URL variants from
            // candidateUrls for each base, so one round may issue several requests.
            val ronda = execute(
                endpointBase,
                "workspace/companion/pairing/redeem",
                "POST",
                token = null,
                body = payload,
                client = if (usarTimeoutsRapidos) fastDiscoveryClient else httpClient,
                parser = { root ->
                    // `professional_id`, luego `subject` y, si ambos faltan, el sujeto del token firmado.
                    val companionToken = root.getString("companion_token")
                    val professionalId = root.optString("professional_id", "").ifBlank {
                        // getString throws when companion_token or device_id is missing; execute
                        // catches that and reports a TransientFailure named after the exception,
                        // so the next candidate is tried.
                        root.optString("subject", "")
                    }.ifBlank {
                        CompanionCredentials.extractSubjectFromSignedToken(companionToken)
                    }
                    CompanionCredentials(
                        serverBaseUrl = endpointBase,
                        companionToken = companionToken,
                        deviceId = root.getString("device_id"),
                        deviceName = root.optString("device_name", deviceName),
                        professionalId = professionalId,
                        pairedAtEpochMs = System.currentTimeMillis(),
                    )
                },
            )
            // Each round's outcome becomes the default result before the checks below decide
            // whether to stop or to keep an earlier one.
            lastAttempt = ronda
            // Success ends the search at once, returning credentials whose serverBaseUrl is this
            // candidate rather than the typed primary.
            if (ronda is ApiOutcome.Ok) return ronda
            // A Conflict (403, 404 on the last URL, 409, 422 or 429) is a definitive server
            // answer, so no further bases are tried.
            if (ronda is ApiOutcome.Conflict) return ronda
            // A 401 moves on to the next base but stays as lastAttempt, because continue skips the
            // restore step below.
            if (ronda is ApiOutcome.UnauthorizedRevoked) continue
            // Un fallo transitorio de un candidato secundario no oculta un resultado previo más informativo.
            if (endpointBase != normalizedPrimary &&
                previous !is ApiOutcome.TransientFailure
            ) {
                // Example: the primary returns 401 and the loopback candidate then throws a
                // connection error; previous is UnauthorizedRevoked, so the 401 is returned
                // instead of the network error.
                lastAttempt = previous
            }
        }
        // After every candidate has been tried, this is the last informative outcome as adjusted
        // above.
        return lastAttempt
    }

    /** Solicita un ticket de emparejamiento por código para este dispositivo, sin sesión por cookie. */
    fun requestDevicePairingCode(
        preferredServerBaseUrl: String,
        deviceName: String,
        preferredWordToken: String,
        appVersion: String = "",
    ): ApiOutcome<DevicePairingRequestTicket> {
        // The same default-server fallback and normalization as redeemPairing, so both calls
        // resolve the same primary base.
        val baseTarget =
            normalizeBaseUrl(
                preferredServerBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL },
            )
        // Loopback ports are appended only for local or private targets, which also means a remote
        // target has exactly one candidate.
        val localFriendly = isLocalOrPrivateNetworkUrl(baseTarget)
        val candidates =
            buildList {
                if (baseTarget.isNotBlank()) add(baseTarget)
                if (localFriendly) {
                    add("http://127.0.0.1:5340")
                    add("http://127.0.0.1:5341")
                    add("http://127.0.0.1:8152")
                    add("http://127.0.0.1:8000")
                }
            }.distinct()
        // preferred_word_token is sent, trimmed, only when the caller asked for a specific word
        // token.
        val body =
            JSONObject().apply {
                put("device_name", deviceName.ifBlank { "Android · Mandil" })
                put("platform", "android")
                put("app_version", appVersion)
                if (preferredWordToken.isNotBlank()) put("preferred_word_token", preferredWordToken.trim())
            }
        // Placeholder that the first loop iteration always replaces, because the list contains at
        // least the primary whenever the base is non-blank.
        var out: ApiOutcome<DevicePairingRequestTicket> =
            ApiOutcome.TransientFailure(null, "network_unavailable")
        for (candidate in candidates) {
            // Fast timeouts depend on the list size and locality only, which matches
            // redeemPairing's rule because loopback entries exist only for local targets.
            val fast = candidates.size > 1 && localFriendly
            // The parser requires request_id, word_token and poll_secret; a missing expiry
            // defaults to 180 seconds.
            val trial =
                execute(
                    candidate,
                    relativePath = "workspace/companion/pairing/device-request",
                    method = "POST",
                    token = null,
                    body = body,
                    client = if (fast) fastDiscoveryClient else httpClient,
                    parser = { root ->
                        DevicePairingRequestTicket(
                            serverBaseUrl = candidate,
                            requestId = root.getString("request_id"),
                            wordToken = root.getString("word_token"),
                            pollSecret = root.getString("poll_secret"),
                            expiresInSeconds = root.optInt("expires_in_seconds", 180),
                        )
                    },
                )
            // Unlike redeemPairing, every non-Ok outcome, including Conflict and 401, moves on to
            // the next candidate, and the last candidate's outcome is returned.
            out = trial
            // The ticket records the base that answered, so later polls go to that same server.
            if (trial is ApiOutcome.Ok) break
        }
        return out
    }

    /** Sondea el ticket de emparejamiento; si ya está emparejado devuelve las credenciales emitidas. */
    fun pollDevicePairingCode(
        ticket: DevicePairingRequestTicket,
        fallbackDeviceName: String,
    ): ApiOutcome<DevicePairingPollOutcome> {
        // A poll is authorized only by the ticket's request id and poll secret; no companion token
        // exists yet.
        val body =
            JSONObject().apply {
                put("request_id", ticket.requestId)
                put("poll_secret", ticket.pollSecret)
            }
        // Polls the single base stored on the ticket instead of searching candidates again, with
        // short timeouts when that base is local or private.
        return execute(
            ticket.serverBaseUrl,
            relativePath = "workspace/companion/pairing/device-poll",
            method = "POST",
            token = null,
            body = body,
            client = if (isLocalOrPrivateNetworkUrl(ticket.serverBaseUrl)) fastDiscoveryClient else httpClient,
            parser = { root ->
                val issuedToken = root.optString("companion_token", "")
                if (root.optString("status") == "paired" && issuedToken.isNotBlank()) {
                    // Mismo criterio que `redeemPairing`: `professional_id`, luego `subject`
                    // y, si ambos faltan, el sujeto del token firmado.
                    val companionToken = root.getString("companion_token")
                    // Pairing counts as complete only when status is "paired" and a non-blank
                    // token is present; any other reply, including "paired" without a token, is
                    // treated as still pending.
                    val professionalId = root.optString("professional_id", "").ifBlank {
                        root.optString("subject", "")
                    }.ifBlank {
                        CompanionCredentials.extractSubjectFromSignedToken(companionToken)
                    }
                    // Credentials use the ticket's base URL and fall back to the caller's device
                    // name when the server omits one.
                    DevicePairingPollOutcome.Paired(
                        CompanionCredentials(
                            serverBaseUrl = ticket.serverBaseUrl,
                            companionToken = companionToken,
                            deviceId = root.getString("device_id"),
                            deviceName = root.optString("device_name", fallbackDeviceName),
                            professionalId = professionalId,
                            pairedAtEpochMs = System.currentTimeMillis(),
                        ),
                    )
                } else {
                    // A pending reply keeps the ticket's word token and uses a 120-second expiry
                    // when the server omits those fields.
                    DevicePairingPollOutcome.Pending(
                        wordToken = root.optString("word_token", ticket.wordToken),
                        expiresInSeconds = root.optInt("expires_in_seconds", 120),
                    )
                }
            },
        )
    }

    /**
     * A missing devices array yields an empty list rather than an error; each entry is parsed by
     * CompanionRegisteredDevice.fromJson.
     */
    fun listCompanionDevices(creds: CompanionCredentials): ApiOutcome<List<CompanionRegisteredDevice>> =
        execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/devices",
            method = "GET",
            token = creds.companionToken,
            body = null,
            parser = { root ->
                val arr = root.optJSONArray("devices") ?: JSONArray()
                List(arr.length()) { idx -> CompanionRegisteredDevice.fromJson(arr.getJSONObject(idx)) }
            },
        )

    /**
     * Sets or clears the server-side pointer to the encounter this device is working on.
     */
    fun publishActiveEncounterPointer(
        creds: CompanionCredentials,
        encounterId: String?,
    ): ApiOutcome<ActiveEncounterPointer?> {
        val body =
            JSONObject().apply {
                // A null or blank id is sent as JSON null, which is how the pointer is cleared;
                // otherwise the trimmed id is sent.
                if (encounterId.isNullOrBlank()) put("encounter_id", JSONObject.NULL) else put("encounter_id", encounterId.trim())
                // The operation id is "op_ptr_" plus the first 22 hex characters of a random UUID;
                // because the body is built once, every candidate URL tried by execute receives
                // the same id.
                put("operation_id", "op_ptr_${UUID.randomUUID().toString().replace("-", "").take(22)}")
            }
        // The result is null when the response carries no active_encounter object.
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/active-encounter",
            method = "PUT",
            token = creds.companionToken,
            body = body,
            parser = { root ->
                root.optJSONObject("active_encounter")?.let { parseActivePointer(it) }
            },
        )
    }

    /** Autenticación contra `/login` con una cookiejar efímera; devuelve el paso MFA pendiente. */
    fun beginMobileDirectLogin(
        rawServerBaseUrl: String,
        rawEmail: String,
        password: String,
    ): MobileDirectLoginStartOutcome {
        // Direct login starts here; the returned MfaRequired session must be passed to
        // completeMobileDirectLoginMfa.
        val normalized =
            normalizeBaseUrl(rawServerBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL })
        // The email is trimmed and lowercased before validation and is sent in that form.
        val email = rawEmail.trim().lowercase()
        // Only a non-blank value containing "@" passes; anything else fails before any network
        // call.
        if (email.isNullOrBlank() || !email.contains("@")) {
            return MobileDirectLoginStartOutcome.Failed("Ingrese su correo institucional registrado en Ciensalud PRO.")
        }
        if (password.isNullOrBlank()) {
            return MobileDirectLoginStartOutcome.Failed("Ingrese su contraseña de Ciensalud PRO.")
        }

        // Each login attempt gets a fresh in-memory cookie jar; it travels inside the pending MFA
        // session on success and is wiped on every failure path here.
        val jar = EphemeralInMemoryCookieJar()
        // The session client follows redirects so the final page after a login or MFA post is the
        // one that gets parsed.
        val sessionClient =
            httpClient
                .newBuilder()
                .cookieJar(jar)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        try {
            // The login page is fetched first to obtain the antiforgery token and the session
            // cookies that the form post requires.
            val loginHtml =
                sessionClient
                    .newCall(
                        Request.Builder()
                            .url("$normalized/login")
                            .header("Accept", "text/html,application/xhtml+xml")
                            .get()
                            .build(),
                    )
                    .execute()
                    .use { response ->
                        val body = response.body?.string().orEmpty()
                        // The return inside use exits the whole function with a failure while use
                        // still closes the response.
                        if (!response.isSuccessful) {
                            jar.wipe()
                            return MobileDirectLoginStartOutcome.Failed(
                                "No fue posible abrir el portal de acceso en $normalized (HTTP ${response.code}).",
                            )
                        }
                        return@use body
                    }
            // Without the hidden antiforgery field the server is not treated as a compatible login
            // portal.
            val csrfToken = extractHiddenInputValue(loginHtml, "__RequestVerificationToken")
            if (csrfToken.isNullOrBlank()) {
                jar.wipe()
                return MobileDirectLoginStartOutcome.Failed(
                    "El servidor $normalized no expone formulario de autenticación Ciensalud PRO.",
                )
            }

            // The form carries the credentials, the antiforgery token and a fixed return_url path
            // for after authentication.
            val form =
                FormBody.Builder()
                    .add("email", email)
                    .add("password", password)
                    .add("return_url", "/mandil")
                    .add("__RequestVerificationToken", csrfToken)
                    .build()
            // Origin and Referer are set to the server's own login page to match the form origin
            // the server expects.
            return sessionClient
                .newCall(
                    Request.Builder()
                        .url("$normalized/login")
                        .header("Accept", "text/html,application/xhtml+xml")
                        .header("Origin", normalized)
                        .header("Referer", "$normalized/login")
                        .post(form)
                        .build(),
                )
                .execute()
                .use { response ->
                    val body = response.body?.string().orEmpty()
                    // Both the MFA ticket and a fresh antiforgery token must appear in the
                    // returned page; a reply without the MFA form, even with a 2xx status, is
                    // handled as a failed login.
                    val ticket = extractHiddenInputValue(body, "mfa_login_ticket").orEmpty()
                    val anti =
                        extractHiddenInputValue(body, "__RequestVerificationToken").orEmpty()
                    return if (response.isSuccessful && ticket.isNotBlank() && anti.isNotBlank()) {
                        // The email echoed in the page's hidden field is preferred, normalized the
                        // same way, and the typed email is used when that field is blank.
                        val emailFinal =
                            extractHiddenInputValue(body, "email")
                                .orEmpty()
                                .trim()
                                .lowercase()
                                .ifBlank { email }
                        // The pending session bundles the base URL, email, MFA ticket, antiforgery
                        // token and the cookie jar holding the authenticated cookies.
                        val pending =
                            MobileDirectLoginPendingMfa(
                                normalized,
                                emailFinal,
                                "",
                                ticket,
                                anti,
                                jar,
                            )
                        MobileDirectLoginStartOutcome.MfaRequired(
                            session = pending,
                            messageEs =
                                "Contraseña verificada. Ingrese el código MFA de 6 dígitos de su aplicación autenticadora.",
                        )
                    } else {
                        // A failed password step wipes the jar so no partial session cookies
                        // outlive this call.
                        jar.wipe()
                        // The server's own alert text is shown when the page contains one;
                        // otherwise a generic message naming the server is used.
                        val alert =
                            extractAuthAlertError(body)
                                ?: "Credenciales inválidas o cuenta no habilitada en $normalized."
                        MobileDirectLoginStartOutcome.Failed(alert)
                    }
                }
        } catch (t: Throwable) {
            // Any exception, including timeouts and TLS errors, wipes the jar and reports the
            // exception's class name.
            jar.wipe()
            return MobileDirectLoginStartOutcome.Failed(
                "Error de red al conectar con $normalized (${t.javaClass.simpleName}). Verifique su conexión a internet.",
            )
        }
    }

    /**
     * Completa MFA en `/login/mfa`, revoca registros previos del mismo equipo y canjea la sesión móvil exclusiva.
     */
    fun completeMobileDirectLoginMfa(
        pending: MobileDirectLoginPendingMfa,
        rawCodeInput: String,
        deviceNameWithTag: String,
        hardwareTag: String,
        rawDeviceModel: String,
        appVersion: String = "",
    ): MobileDirectLoginMfaOutcome {
        // An empty code keeps the same pending session so the user can retry without signing in
        // again.
        val raw = rawCodeInput.trim()
        if (raw.isNullOrBlank()) {
            return MobileDirectLoginMfaOutcome.RetryMfa(
                pending,
                "Ingrese el código MFA de 6 dígitos de su autenticador.",
            )
        }
        val digits = raw.filter { it.isDigit() }
        // Exactly six digits, with only spaces or dashes allowed besides them, count as an
        // authenticator code: "123 456" is a code, while "ABCD-1234" or "1234567" is sent as a
        // recovery code.
        val mfaIsCode = digits.length == 6 && raw.all { it.isDigit() || it == ' ' || it == '-' }
        // Reusing the pending session's cookie jar carries the cookies from the password step into
        // the MFA post and every later call.
        val sessionClient =
            httpClient
                .newBuilder()
                .cookieJar(pending.cookieJar)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        val form =
            FormBody.Builder()
                .add("mfa_login_ticket", pending.mfaLoginTicket)
                .add("email", pending.email)
                .add("return_url", "/mandil")
                .add("__RequestVerificationToken", pending.csrfToken)
        // An authenticator code is posted as its six digits only, while a recovery code is posted
        // as the trimmed raw text.
        if (mfaIsCode) form.add("", digits) else form.add("recovery_code", raw)
        val mfaPostRequest =
            Request.Builder()
                .url(pending.serverBaseUrl + "/login/mfa")
                .header("Accept", "text/html,application/xhtml+xml")
                .header("Origin", pending.serverBaseUrl)
                .header("Referer", pending.serverBaseUrl + "/login")
                .post(form.build())
                .build()
        val mfaHtml =
            try {
                // Authentication is judged by the final URL after redirects: a 2xx reply whose
                // path no longer starts with /login is taken as signed in.
                sessionClient.newCall(mfaPostRequest).execute().use { mfaResponse ->
                    val html = mfaResponse.body?.string().orEmpty()
                    val finalPath = mfaResponse.request.url.encodedPath.lowercase()
                    val looksAuthenticated =
                        mfaResponse.isSuccessful && !finalPath.startsWith("/login")
                    // A page that still shows the MFA form with new tokens allows another try;
                    // without them the ticket is treated as expired and the session secrets are
                    // cleared.
                    if (!looksAuthenticated) {
                        val alert =
                            extractAuthAlertError(html)
                                ?: "Código MFA inválido o expirado."
                        val refreshedTicket = extractHiddenInputValue(html, "mfa_login_ticket").orEmpty()
                        val refreshedCsrf =
                            extractHiddenInputValue(html, "__RequestVerificationToken").orEmpty()
                        // The retry session carries the refreshed ticket and antiforgery token,
                        // because the earlier values are no longer valid for the next post.
                        return if (refreshedTicket.isNotBlank() && refreshedCsrf.isNotBlank()) {
                            MobileDirectLoginMfaOutcome.RetryMfa(
                                pending.withRefreshedTokens(refreshedTicket, refreshedCsrf),
                                alert,
                            )
                        } else {
                            pending.clearSecrets()
                            MobileDirectLoginMfaOutcome.TicketExpired(alert)
                        }
                    }
                    // The signed-in page HTML becomes mfaHtml, from which the antiforgery token
                    // for the JSON calls is read.
                    html
                }
            } catch (t: Throwable) {
                // A network error keeps the unchanged session and its secrets, so the same code
                // can be submitted again.
                return MobileDirectLoginMfaOutcome.RetryMfa(
                    pending,
                    "Error de red al verificar el código MFA (${t.javaClass.simpleName}). Intente nuevamente.",
                )
            }

        try {
            // The antiforgery token for the JSON calls comes from the post-MFA page, or failing
            // that from a fetch of the dashboard page.
            var antiForBulk =
                extractHiddenInputValue(mfaHtml, "__RequestVerificationToken").orEmpty()
            if (antiForBulk.isBlank()) {
                val dashboardHtml =
                    sessionClient
                        .newCall(
                            Request.Builder()
                                .url(pending.serverBaseUrl + "/mandil")
                                .header("Accept", "text/html,application/xhtml+xml")
                                .get()
                                .build(),
                        )
                        .execute()
                        .use { dashboardResponse ->
                            dashboardResponse.body?.string().orEmpty()
                        }
                antiForBulk =
                    extractHiddenInputValue(dashboardHtml, "__RequestVerificationToken").orEmpty()
            }
            // Without that token the device and pairing calls below cannot be made, so the flow
            // stops and clears the secrets.
            if (antiForBulk.isBlank()) {
                pending.clearSecrets()
                return MobileDirectLoginMfaOutcome.Failed(
                    "No se pudo obtener el sello antifalsificación de su Estación Clínica Digital.",
                )
            }

            // —— Una sola sesión activa por cuenta ——
            val registered =
                sessionClient
                    .newCall(
                        Request.Builder()
                            .url(pending.serverBaseUrl + "/api/RagProxy/workspace/companion/devices")
                            .header("Accept", "application/json")
                            .get()
                            .build(),
                    )
                    .execute()
                    .use { listRes ->
                        val rawListJson = listRes.body?.string().orEmpty()
                        // A failed device listing aborts the link rather than risk issuing a
                        // second credential for the account.
                        if (!listRes.isSuccessful) {
                            pending.clearSecrets()
                            return MobileDirectLoginMfaOutcome.Failed(
                                "No se pudo verificar el registro de dispositivos de su cuenta (HTTP ${listRes.code}).",
                            )
                        }
                        // A non-JSON body makes this constructor throw, which the outer catch
                        // reports as an unexpected error.
                        val parsedRoot = JSONObject(rawListJson)
                        // Devices are read from a "data" envelope when present, otherwise from the
                        // root object, and a missing array is treated as no devices.
                        val dataArray =
                            (parsedRoot.optJSONObject("data") ?: parsedRoot).optJSONArray("devices")
                                ?: JSONArray()
                        buildList {
                            repeat(dataArray.length()) { idx ->
                                add(CompanionRegisteredDevice.fromJson(dataArray.getJSONObject(idx)))
                            }
                        }
                    }

            // Looks for an active device on the account that does not match this phone's hardware
            // tag, model or tagged name; any match blocks the link.
            val conflictingDevice =
                CompanionDeviceIdentity.findConflictingActiveDevice(
                    registered,
                    null,
                    hardwareTag,
                    rawDeviceModel,
                    setOf(deviceNameWithTag),
                )
            if (conflictingDevice != null) {
                // The conflicting device's stored name is converted into a readable label for the
                // message shown to the user.
                val human = CompanionDeviceIdentity.humanizeDeviceLabel(conflictingDevice.deviceName)
                pending.clearSecrets()
                return MobileDirectLoginMfaOutcome.SingleDeviceConflict(
                    activeDeviceName = human,
                    messageEs =
                        "Acceso bloqueado: su perfil ya tiene un dispositivo activo vinculado ($human). " +
                            "Por seguridad solo se permite 1 dispositivo; revóquelo primero en su Estación Clínica Digital.",
                )
            }

            // Revoca los registros previos que corresponden a este mismo equipo físico.
            val jsonMediaType = "application/json; charset=utf-8".toMediaType()
            // Each earlier registration matched to this same physical phone is revoked with its
            // own random 20-hex operation id; each response is closed unread, so revoke results do
            // not affect later steps, and an exception goes to the outer catch.
            registered
                .filter { dev ->
                    CompanionDeviceIdentity.isSamePhysicalDeviceForCleanup(
                        dev,
                        hardwareTag,
                        rawDeviceModel,
                        setOf(deviceNameWithTag),
                    )
                }
                .forEach { dup ->
                    val revokeBody = JSONObject().apply {
                        put("operation_id", "" + UUID.randomUUID().toString().replace("-", "").take(20))
                    }.toString()
                    sessionClient
                        .newCall(
                            Request.Builder()
                                .url(
                                    pending.serverBaseUrl +
                                        "/api/RagProxy/workspace/companion/devices/${dup.deviceId}/revoke",
                                )
                                .header("Accept", "application/json")
                                .header("Origin", pending.serverBaseUrl)
                                .header("Referer", pending.serverBaseUrl + "/mandil")
                                .header("RequestVerificationToken", antiForBulk)
                                .post(revokeBody.toRequestBody(jsonMediaType))
                                .build(),
                        ).execute().close()
                }

            // —— Vínculo exclusivo recién emitido ——
            val (pairingId, pairQrToken) =
                sessionClient
                    .newCall(
                        Request.Builder()
                            .url(pending.serverBaseUrl + "/api/RagProxy/workspace/companion/pairing/start")
                            .header("Accept", "application/json")
                            .header("Origin", pending.serverBaseUrl)
                            .header("Referer", pending.serverBaseUrl + "/mandil")
                            .header("RequestVerificationToken", antiForBulk)
                            .post("{}".toRequestBody(jsonMediaType))
                            .build(),
                    )
                    .execute()
                    .use { startRes ->
                        val pairRaw = startRes.body?.string().orEmpty()
                        // Without a pairing start the device cannot be linked, so a non-2xx reply
                        // ends the flow.
                        if (!startRes.isSuccessful) {
                            pending.clearSecrets()
                            return MobileDirectLoginMfaOutcome.Failed(
                                "No se pudo emitir la credencial móvil exclusiva en el servidor (HTTP ${startRes.code}).",
                            )
                        }
                        val pairJson = JSONObject(pairRaw)
                        // The pairing response may be wrapped in "data" or sent bare; both shapes
                        // are accepted.
                        val pairData = pairJson.optJSONObject("data") ?: pairJson
                        val qrObj = pairData.optJSONObject("qr_payload")
                        // pairing_id is read from the top level first and then from qr_payload,
                        // while qr_token prefers qr_payload and then the top level; both must end
                        // up non-blank.
                        val id =
                            pairData.optString("pairing_id", "").ifBlank {
                                qrObj?.optString("pairing_id", "").orEmpty()
                            }
                        val token =
                            qrObj?.optString("qr_token", "").orEmpty().ifBlank {
                                pairData.optString("qr_token", "")
                            }
                        id to token
                    }
            // Either value missing means the server's reply cannot be redeemed.
            if (pairingId.isBlank() || pairQrToken.isBlank()) {
                pending.clearSecrets()
                return MobileDirectLoginMfaOutcome.Failed(
                    "Respuesta de vinculación incompleta desde Ciensalud PRO.",
                )
            }

            // Builds the QR-style JSON payload that redeemPairing parses, carrying the base URL,
            // pairing id and QR token just issued, so the same redeem path serves both QR scans
            // and direct login.
            val redeemPayloadJson =
                JSONObject().apply {
                    put("", "ciensalud.pair.v1")
                    put("base_url", pending.serverBaseUrl)
                    put("pairing_id", pairingId)
                    put("qr_token", pairQrToken)
                }.toString()
            // redeemPairing repeats its own candidate search, so the linked credentials may point
            // at a loopback base when the server is local.
            return when (val redeem =
                redeemPairing(
                    rawServerBaseUrl = pending.serverBaseUrl,
                    pinOrQrInput = redeemPayloadJson,
                    deviceName = deviceNameWithTag,
                    appVersion = appVersion,
                )) {
                is ApiOutcome.Ok -> {
                    val creds = redeem.value
                    // A token that fails the signed-format check is rejected before any
                    // authenticated call is made with it.
                    if (!creds.hasValidSignedFormat) {
                        pending.clearSecrets()
                        MobileDirectLoginMfaOutcome.Failed(
                            "El servidor devolvió un token móvil con formato no válido.",
                        )
                    } else {
                        // The profile is fetched with the new credentials both to confirm they
                        // work and to cross-check the identity.
                        when (val profileResult = fetchDoctorProfile(creds)) {
                            is ApiOutcome.Ok -> {
                                val p = profileResult.value
                                // Blindaje 1:1: el perfil debe pertenecer al mismo profesional de la credencial.
                                if (p.professionalId.isNotBlank() && p.professionalId != creds.professionalId) {
                                    pending.clearSecrets()
                                    MobileDirectLoginMfaOutcome.Failed(
                                        "Conflicto de identidad 1:1 entre la sesión autenticada y el perfil profesional.",
                                    )
                                } else {
                                    // The profile's professional id, when present, replaces the id
                                    // taken from the redeem response.
                                    val finalCreds =
                                        creds.copy(professionalId = p.professionalId.ifBlank { creds.professionalId })
                                    // The login secrets are cleared on the success path too,
                                    // because the pending session is not needed once credentials
                                    // are issued.
                                    pending.clearSecrets()
                                    MobileDirectLoginMfaOutcome.Linked(
                                        credentials = finalCreds,
                                        profile = p,
                                    )
                                }
                            }
                            else -> {
                                val failure =
                                    MobileDirectLoginMfaOutcome.Failed(
                                        "No fue posible cargar su perfil médico único desde ${pending.serverBaseUrl}.",
                                    )
                                // Any non-Ok profile result, including 401 or a network failure,
                                // ends the link with a failure, even though redeeming already
                                // succeeded on the server.
                                pending.clearSecrets()
                                failure
                            }
                        }
                    }
                }
                else -> {
                    // Any non-Ok redeem outcome is reduced to one generic failure message; the
                    // specific reason is not passed on.
                    pending.clearSecrets()
                    MobileDirectLoginMfaOutcome.Failed(
                        "No se pudo activar el canal exclusivo del dispositivo tras autenticar.",
                    )
                }
            }
        } catch (t: Throwable) {
            // Any exception after MFA, including JSON parsing errors and network failures, clears
            // the secrets and reports the exception's class name.
            pending.clearSecrets()
            return MobileDirectLoginMfaOutcome.Failed(
                "Error inesperado completando la vinculación directa (${t.javaClass.simpleName}).",
            )
        }
    }

    /**
     * The profile is parsed by DoctorProfileSummary.fromJson from the payload after execute
     * unwraps any "data" envelope.
     */
    fun fetchDoctorProfile(creds: CompanionCredentials): ApiOutcome<DoctorProfileSummary> =
        execute(
            creds.serverBaseUrl,
            relativePath = "workspace/profile",
            method = "GET",
            token = creds.companionToken,
            body = null,
            parser = { root -> DoctorProfileSummary.fromJson(root) },
        )

    fun patchDoctorProfile(
        creds: CompanionCredentials,
        expectedRevision: Int,
        values: JSONObject,
    ): ApiOutcome<DoctorProfileSummary> {
        // A negative expected revision is sent as 0, for example -1 becomes 0; a revision mismatch
        // reported as 409 comes back as ApiOutcome.Conflict.
        val root = JSONObject().apply {
            put("expected_revision", expectedRevision.coerceAtLeast(0))
            put("values", values)
            // This operation id is 20 hex characters of a random UUID with no prefix, shared by
            // all URL candidates of this one call.
            put("operation_id", "" + UUID.randomUUID().toString().replace("-", "").take(20))
        }
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/profile",
            method = "PATCH",
            token = creds.companionToken,
            body = root,
            parser = { rootJson -> DoctorProfileSummary.fromJson(rootJson) },
        )
    }

    /**
     * Null means the server reports no active encounter; a present object must contain
     * encounter_id and session_id or parsing fails.
     */
    fun fetchActiveEncounter(creds: CompanionCredentials): ApiOutcome<ActiveEncounterPointer?> =
        execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/active-encounter",
            method = "GET",
            token = creds.companionToken,
            body = null,
            parser = { root ->
                val pointer = root.optJSONObject("active_encounter")
                if (pointer == null) null else parseActivePointer(pointer)
            },
        )

    fun searchCompanionPatients(
        creds: CompanionCredentials,
        query: String,
    ): ApiOutcome<List<PatientSummaryCardData>> {
        // The query is trimmed before sending; a reply without a patients array yields an empty
        // list.
        val root = JSONObject().apply {
            put("query", query.trim())
        }
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/patients/search",
            method = "POST",
            token = creds.companionToken,
            body = root,
            parser = { rootJson ->
                val arr = rootJson.optJSONArray("patients") ?: JSONArray()
                List(arr.length()) { idx ->
                    PatientSummaryCardData.fromJson(arr.getJSONObject(idx))
                }
            },
        )
    }

    /**
     * The trimmed patient id is inserted into the path as is, and the reply must contain a
     * patient_summary object or parsing fails.
     */
    fun fetchCompanionPatientSummary(
        creds: CompanionCredentials,
        patientId: String,
    ): ApiOutcome<PatientSummaryCardData> =
        execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/patients/${patientId.trim()}/summary",
            method = "GET",
            token = creds.companionToken,
            body = null,
            parser = { root ->
                PatientSummaryCardData.fromJson(root.getJSONObject("patient_summary"))
            },
        )

    fun startCompanionEncounter(
        creds: CompanionCredentials,
        mode: ConsultationMode,
        patientId: String?,
    ): ApiOutcome<StartedCompanionEncounter> {
        val body =
            JSONObject().apply {
                put("mode", mode.wireId)
                // patient_id is sent only in WITH_PATIENT mode with a non-blank id; any other
                // mode, or a blank id, sends JSON null.
                if (mode == ConsultationMode.WITH_PATIENT && !patientId.isNullOrBlank()) {
                    put("patient_id", patientId.trim())
                } else {
                    put("patient_id", JSONObject.NULL)
                }
                // Random 22-hex operation id with no prefix, new for each call but reused across
                // URL candidates.
                put("operation_id", "" + UUID.randomUUID().toString().replace("-", "").take(22))
            }
        // The encounter object is required, while the active pointer and patient summary are
        // optional and become null when absent.
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/start-encounter",
            method = "POST",
            token = creds.companionToken,
            body = body,
            parser = { root ->
                val encounter = parseEncounterSnapshot(root.getJSONObject("encounter"))
                val ap = root.optJSONObject("active_encounter")
                val pointer = if (ap != null) parseActivePointer(ap) else null
                val patientSummary =
                    root.optJSONObject("patient_summary")?.let { PatientSummaryCardData.fromJson(it) }
                StartedCompanionEncounter(
                    encounter = encounter,
                    activePointer = pointer,
                    patientSummary = patientSummary,
                )
            },
        )
    }

    /**
     * The encounter id is inserted into the path exactly as given, without trimming or encoding.
     */
    fun fetchEncounterDetail(
        creds: CompanionCredentials,
        encounterId: String,
    ): ApiOutcome<ServerEncounterSnapshot> =
        execute(
            creds.serverBaseUrl,
            relativePath = "workspace/encounters/$encounterId",
            method = "GET",
            token = creds.companionToken,
            body = null,
            parser = { root -> parseEncounterSnapshot(root) },
        )

    /**
     * Reconcilia en el servidor un encuentro creado sin conexión.
     */
    fun reconcileOfflineEncounter(
        creds: CompanionCredentials,
        offlineEncounterId: String,
        mode: String,
        patientIdentifier: String,
        patientNameHint: String,
    ): ApiOutcome<ServerEncounterSnapshot> {
        // Optional patient fields are sent only when non-blank, trimmed.
        val body =
            JSONObject().apply {
                put("offline_encounter_id", offlineEncounterId)
                put("mode", mode)
                if (patientIdentifier.isNotBlank()) put("patient_identifier", patientIdentifier.trim())
                if (patientNameHint.isNotBlank()) put("patient_name_hint", patientNameHint.trim())
                // The operation id is derived from the offline id's last 24 characters, so
                // repeated reconciliation of the same offline encounter sends the same id; an id
                // shorter than 24 characters is used whole.
                put(
                    "operation_id",
                    "op_rec_${offlineEncounterId.takeLast(24)}",
                )
            }
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/reconcile-offline-encounter",
            method = "POST",
            token = creds.companionToken,
            body = body,
            parser = { root ->
                parseEncounterSnapshot(root.getJSONObject("encounter"))
            },
        )
    }

    /**
     * The telemetry is nested under a "telemetry" key; the response body is ignored and success
     * yields Unit.
     */
    fun postHeartbeat(
        creds: CompanionCredentials,
        encounterId: String,
        telemetry: CompanionTelemetryPayload,
    ): ApiOutcome<Unit> {
        val body = JSONObject().apply {
            put("telemetry", telemetry.toJson())
        }
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/encounters/$encounterId/companion-heartbeat",
            method = "POST",
            token = creds.companionToken,
            body = body,
            parser = { Unit },
        )
    }

    fun postSignal(
        creds: CompanionCredentials,
        encounterId: String,
        signalType: String,
        phaseLabel: String = "",
        note: String = "",
    ): ApiOutcome<Unit> {
        // The body is built by buildCompanionSignalBody, so a blank phase and note send only the
        // action.
        val body = buildCompanionSignalBody(signalType, phaseLabel, note)
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/encounters/$encounterId/companion-signal",
            method = "POST",
            token = creds.companionToken,
            body = body,
            parser = { Unit },
        )
    }

    /**
     * Sube un fragmento de audio (multipart) a la sesión de transcripción.
     */
    fun uploadAudioChunk(
        creds: CompanionCredentials,
        sessionId: String,
        attemptChunkId: String,
        captureId: String,
        sequence: Int,
        chunkStartMs: Long,
        mimeType: String,
        fileExtension: String,
        wavBytes: ByteArray,
    ): ApiOutcome<UploadedAudioResult> {
        // Uploads use their own request loop rather than execute because the body is multipart and
        // carries auth headers directly, but the URL candidates come from the same candidateUrls.
        val relativeLegacy = "api/transcription/$sessionId/audio"
        val candidates = candidateUrls(creds.serverBaseUrl, relativeLegacy)
        // Only exceptions update this value; it is returned when the loop ends, which happens only
        // when the last candidate also failed with an exception.
        var attempt: ApiOutcome<UploadedAudioResult> = ApiOutcome.TransientFailure(null, "upload_unreachable")
        for ((i, url) in candidates.withIndex()) {
            // The multipart body is rebuilt for each candidate with the chunk id, capture id,
            // sequence, start offset and the audio bytes under a sequence-numbered filename.
            val requestBody =
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("chunkId", attemptChunkId)
                    .addFormDataPart("captureId", captureId)
                    .addFormDataPart("sequence", sequence.toString())
                    .addFormDataPart("chunkStartMs", chunkStartMs.toString())
                    .addFormDataPart(
                        "audio",
                        "mandil_seq_$sequence.$fileExtension",
                        wavBytes.toRequestBody(mimeType.toMediaType()),
                    )
                    .build()
            // The token is sent both as a Bearer header and as the companion token header, the
            // same pair execute sets.
            val request =
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${creds.companionToken}")
                    .header("X-Ciensalud-Companion-Token", creds.companionToken)
                    .post(requestBody)
                    .build()
            try {
                val forCandidate: ApiOutcome<UploadedAudioResult>? =
                    httpClient
                        .newCall(request)
                        .execute()
                        .use { response ->
                            if (response.code == 404 && i < candidates.lastIndex) {
                                // A 404 from a non-last candidate moves on to the next URL; from
                                // the last one it is classified like any other error.
                                return@use null
                            }
                            val text = response.body?.string().orEmpty()
                            if (response.isSuccessful) {
                                // A non-JSON success body makes this throw; the catch records it
                                // and the next candidate URL is tried.
                                val root = JSONObject(text)
                                val payload = root.optJSONObject("data") ?: root
                                // The response is read as an encounter snapshot, so encounter_id
                                // and session_id must be present.
                                val snap = parseEncounterSnapshot(payload)
                                // With a capture id, a transcript matches on the same capture id
                                // and sequence or on the chunk id: capture "c1", sequence 3
                                // matches an item with c1/3 or with segment id equal to
                                // attemptChunkId.
                                val matched =
                                    if (captureId.isNotBlank()) {
                                        snap.transcripts.firstOrNull {
                                            (it.captureId == captureId && it.sequence == sequence) ||
                                                it.segmentId == attemptChunkId
                                        }
                                    } else {
                                        // Without a capture id, a matching segment id is preferred
                                        // and the newest transcript is used otherwise.
                                        snap.transcripts.firstOrNull { it.segmentId == attemptChunkId }
                                            ?: snap.transcripts.lastOrNull()
                                    }
                                // With no matching transcript the receipt id becomes "silent_"
                                // plus the chunk id and the text is empty.
                                ApiOutcome.Ok(
                                    UploadedAudioResult(
                                        matched?.segmentId ?: "silent_$attemptChunkId",
                                        matched?.text.orEmpty(),
                                        snap,
                                    ),
                                )
                            } else {
                                // Any non-404 error ends the loop at once with the classified
                                // outcome.
                                classifyHttpError(response.code, text)
                            }
                        }
                if (forCandidate != null) return forCandidate
            } catch (t: Throwable) {
                // The exception's class name is the reason, and the loop continues with the next
                // candidate.
                attempt = ApiOutcome.TransientFailure(null, t.javaClass.simpleName)
            }
        }
        return attempt
    }

    /**
     * Envía telemetría UX acumulada a PRO (máx. 50 eventos por llamada).
     */
    fun uploadUxTelemetryBatch(
        creds: CompanionCredentials,
        events: List<JSONObject>,
    ): ApiOutcome<Int> {
        // An empty batch returns Ok(0) without any request.
        if (events.isEmpty()) return ApiOutcome.Ok(0)
        val body =
            JSONObject().apply {
                put("device_id", creds.deviceId)
                // Only the first 50 events are sent; the caller must send any remainder in later
                // calls.
                put("events", JSONArray().apply { events.take(50).forEach { put(it) } })
            }
        // The ingested count defaults to 0 when the server omits it.
        return execute(
            creds.serverBaseUrl,
            relativePath = "workspace/companion/ux-telemetry",
            method = "POST",
            token = creds.companionToken,
            body = body,
            parser = { root -> root.optInt("ingested_count", 0) },
        )
    }

    /**
     * Returns null for a missing object, a blank challenge id, a missing choices array or no
     * usable choice.
     */
    internal fun parseMfaChallengeObject(obj: JSONObject?): MandilMfaChallenge? {
        if (obj == null) return null
        val id = obj.optString("challenge_id", "").trim()
        if (id.isBlank()) return null
        val choicesJson = obj.optJSONArray("choices") ?: return null
        val numericChoices = mutableListOf<Int>()
        for (idx in 0 until choicesJson.length()) {
            val value = choicesJson.optInt(idx, -1)
            // Only two-digit numbers 10 to 99 are kept; unreadable entries read as -1 and are
            // dropped, so [7, 42, "x", 99] becomes [42, 99].
            if (value in 10..99) numericChoices.add(value)
        }
        if (numericChoices.isEmpty()) return null
        // The browser hint falls back to a fixed label when missing or blank, and a missing expiry
        // becomes 0.
        return MandilMfaChallenge(
            challengeId = id,
            choices = numericChoices,
            rpId = obj.optString("", DEFAULT_RP_ID).ifBlank { DEFAULT_RP_ID },
            browserHint = obj.optString("browser_hint", "Estación Clínica Digital").ifBlank {
                "Estación Clínica Digital"
            },
            expiresAtEpoch = obj.optLong("expires_at_epoch", 0L),
        )
    }

    /**
     * A false or missing pending flag gives null; a pending flag with a malformed challenge also
     * gives null.
     */
    fun fetchPendingMfaChallenge(
        creds: CompanionCredentials,
    ): ApiOutcome<MandilMfaChallenge?> =
        execute(
            creds.serverBaseUrl,
            "workspace/companion/mfa/pending",
            "GET",
            creds.companionToken,
            null,
            parser = { root ->
                if (!root.optBoolean("pending", false)) {
                    null
                } else {
                    parseMfaChallengeObject(root.optJSONObject("challenge"))
                }
            },
        )

    fun respondMfaChallenge(
        creds: CompanionCredentials,
        challengeId: String,
        decision: String,
        selectedNumber: Int? = null,
        biometricVerified: Boolean = false,
    ): ApiOutcome<String> {
        // The decision is trimmed and lowercased; selected_number is sent only when a number was
        // chosen.
        val body =
            JSONObject().apply {
                put("challenge_id", challengeId.trim())
                put("decision", decision.trim().lowercase())
                if (selectedNumber != null) put("selected_number", selectedNumber)
                put("biometric_verified", biometricVerified)
            }
        // A reply without a status is reported as "approved".
        return execute(
            creds.serverBaseUrl,
            "workspace/companion/mfa/respond",
            "POST",
            creds.companionToken,
            body,
            parser = { root -> root.optString("status", "approved") },
        )
    }

    /**
     * Canjea el `qr_token` contra PRO y emite la credencial móvil exclusiva.
     */
    fun redeemQrBindAndApprove(
        rawBaseUrl: String,
        qrToken: String,
        deviceName: String,
        biometricVerified: Boolean,
        appVersion: String = "",
    ): ApiOutcome<CompanionCredentials> {
        // The default server is used when no base URL came with the QR code.
        val normalized = normalizeBaseUrl(rawBaseUrl.ifBlank { DEFAULT_SERVER_BASE_URL })
        // Stops before any request when no base URL remains after normalization.
        if (normalized.isBlank()) return ApiOutcome.TransientFailure(null, "Código QR sin servidor válido.")
        val body =
            JSONObject().apply {
                put("qr_token", qrToken.trim())
                // A blank device name is replaced by a fixed default label.
                put("device_name", deviceName.ifBlank { "Teléfono Android · Mandil" })
                put("platform", "android")
                put("app_version", appVersion)
                put("biometric_verified", biometricVerified)
            }
        // The QR token is redeemed without a companion token, since the credentials are issued by
        // this very call; execute still tries the prefixed and unprefixed URL variants.
        return execute(
            normalized,
            "workspace/companion/qr-auth/redeem",
            "POST",
            token = null,
            body = body,
            parser = { root ->
                // `professional_id`, luego `subject` y, si ambos faltan, el sujeto del token firmado.
                val companionToken = root.getString("companion_token")
                val subject = root.optString("professional_id", "").ifBlank {
                    root.optString("subject", "")
                }.ifBlank {
                    CompanionCredentials.extractSubjectFromSignedToken(companionToken)
                }
                CompanionCredentials(
                    serverBaseUrl = normalized,
                    companionToken = companionToken,
                    deviceId = root.getString("device_id"),
                    deviceName = root.optString("device_name", deviceName),
                    professionalId = subject,
                    pairedAtEpochMs = System.currentTimeMillis(),
                )
            },
        )
    }

    /**
     * Aprueba con la credencial del dispositivo una sesión sin contraseña iniciada por QR.
     */
    fun approvePasswordlessQrSession(
        creds: CompanionCredentials,
        rawQrBaseUrl: String?,
        qrToken: String,
        biometricVerified: Boolean,
    ): ApiOutcome<String> {
        // La credencial del dispositivo solo se presenta al servidor con el que fue emparejado.
        val normalized = normalizeBaseUrl(creds.serverBaseUrl)
        // Only the trimmed QR token and the biometric flag are sent; the device's companion token
        // authorizes the approval.
        val body =
            JSONObject().apply {
                put("qr_token", qrToken.trim())
                put("biometric_verified", biometricVerified)
            }
        // A reply without a status is reported as "approved".
        return execute(
            normalized,
            "workspace/companion/qr-auth/approve-session",
            "POST",
            token = creds.companionToken,
            body = body,
            parser = { root -> root.optString("status", "approved") },
        )
    }

    /**
     * Enlaza la tableta con el servidor Ciensalud PRO vía SSE autenticado con `companion_token`.
     */
    fun subscribeCompanionSse(
        creds: CompanionCredentials,
        onActiveEncounterChanged: (ActiveEncounterPointer?) -> Unit,
        onRevoked: () -> Unit,
        onDisconnected: () -> Unit,
        onProfileUpdated: () -> Unit = {},
        onMfaChallenge: (MandilMfaChallenge) -> Unit = {},
        onMfaResolved: (String) -> Unit = {},
    ): EventSource {
        // The stream opens a single URL; unlike execute, there is no fallback to other candidates
        // after a failure.
        val urls = candidateUrls(creds.serverBaseUrl, "workspace/companion/events")
        // Bases ending in :8000, :8008 or :5341 skip the first candidate URL.
        val modernFirst = !(creds.serverBaseUrl.endsWith(":8000") ||
            creds.serverBaseUrl.endsWith(":8008") ||
            creds.serverBaseUrl.endsWith(":5341"))
        // For those ports the second candidate is used when there is one; for example, when no
        // loopback variants are added, that is the events path without the /api/Companion prefix.
        val eventsUrl = if (modernFirst || urls.size <= 1) urls.first() else urls[1]
        val request =
            Request.Builder()
                .url(eventsUrl)
                .header("Accept", "text/event-stream")
                .header("Authorization", "Bearer ${creds.companionToken}")
                .header("X-Ciensalud-Companion-Token", creds.companionToken)
                .get()
                .build()
        // The factory uses sseClient, whose zero read timeout keeps an idle stream open instead of
        // timing it out.
        val factory = EventSources.createFactory(sseClient)
        // The returned EventSource is owned by the caller, who must cancel it to close the stream;
        // the listener also receives this client and the credentials along with the callbacks.
        return factory.newEventSource(
            request,
            CompanionSseEventListener(
                onActiveEncounterChanged = onActiveEncounterChanged,
                onProfileUpdated = onProfileUpdated,
                client = this,
                onMfaChallenge = onMfaChallenge,
                onMfaResolved = onMfaResolved,
                creds = creds,
                onRevoked = onRevoked,
                onDisconnected = onDisconnected,
            ),
        )
    }

    /**
     * Shared JSON request path: tries each candidate URL in order and returns the first definitive
     * outcome, either a parsed success or a classified HTTP error.
     */
    private fun <T> execute(
        baseUrl: String,
        relativePath: String,
        method: String,
        token: String?,
        body: JSONObject?,
        client: OkHttpClient = httpClient,
        parser: (JSONObject) -> T,
    ): ApiOutcome<T> {
        // Each base expands into prefixed and unprefixed paths, plus loopback variants for local
        // bases that have a port.
        val endpointCandidates = candidateUrls(baseUrl, relativePath)
        var lastTransient: ApiOutcome<T> = ApiOutcome.TransientFailure(null, "network_unavailable")

        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        for ((idx, endpointUrl) in endpointCandidates.withIndex()) {
            // The JSON body is sent when given; otherwise non-GET methods send "{}" and GET sends
            // none, because OkHttp refuses a body on GET and requires one for POST, PUT and PATCH.
            val bodyToSend = body?.toString()?.toRequestBody(jsonMediaType)
                ?: if (method != "GET") "{}".toRequestBody(jsonMediaType) else null

            val requestBuilder =
                Request.Builder()
                    .url(endpointUrl)
                    .method(method, bodyToSend)

            // A null or blank token sends the request without auth headers, as the pairing calls
            // need.
            if (!token.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $token")
                requestBuilder.header("X-Ciensalud-Companion-Token", token)
            }

            try {
                val forCandidate: ApiOutcome<T>? =
                    client.newCall(requestBuilder.build()).execute().use { response ->
                    if (response.code == 404 && idx < endpointCandidates.lastIndex) {
                        // A 404 from a non-last candidate suggests that route prefix is absent on
                        // this server, so the next URL is tried.
                        return@use null
                    }
                    val text = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // A blank success body, such as a 204, is parsed as an empty object, so
                        // parsers built on opt calls still return their defaults.
                        val root = if (text.isNotBlank()) JSONObject(text) else JSONObject()
                        // A "data" object is unwrapped when present; when "data" is missing or not
                        // an object, the root is passed to the parser.
                        val payload = root.optJSONObject("data") ?: root
                        // An exception thrown by the parser lands in the catch below, so a
                        // malformed 2xx reply counts as transient and the next candidate is tried.
                        ApiOutcome.Ok(parser(payload))
                    } else {
                        // A non-404 error, or a 404 on the last URL, returns immediately through
                        // forCandidate.
                        lastTransient = classifyHttpError(response.code, text)
                        lastTransient
                    }
                }
                if (forCandidate != null) return forCandidate
            } catch (t: Throwable) {
                // Exceptions record the class name and move on; the loop only finishes after the
                // last candidate either threw or was skipped.
                lastTransient =
                    ApiOutcome.TransientFailure(
                        null,
                        t.javaClass.simpleName,
                    )
            }
        }
        // Reached only when no candidate produced a definitive outcome, so this reflects the last
        // exception.
        return lastTransient
    }

    private fun <T> classifyHttpError(code: Int, rawBody: String): ApiOutcome<T> {
        // The reason comes from detail.error, then the top-level error, then "http_<code>"; a
        // non-JSON body gives "http_<code>", and a detail object without an error field gives an
        // empty reason.
        val parsedReason =
            runCatching {
                val root = JSONObject(rawBody)
                root.optJSONObject("detail")?.optString("error")
                    ?: root.optString("error", "http_$code")
            }.getOrDefault("http_$code")
        // For example, 401 becomes UnauthorizedRevoked, 409 or 429 becomes Conflict, and 500 or
        // 503 becomes a retryable TransientFailure that keeps its status code.
        return when (code) {
            401 -> ApiOutcome.UnauthorizedRevoked(parsedReason)
            403, 404, 409, 422, 429 -> ApiOutcome.Conflict(code, parsedReason)
            else -> ApiOutcome.TransientFailure(code, parsedReason)
        }
    }

    /**
     * Upload result: the matched transcript's segment id and text, plus the full encounter
     * snapshot returned by the server.
     */
    data class UploadedAudioResult(
        val receiptSegmentId: String,
        val verbatimSegmentText: String,
        val encounterSnapshot: ServerEncounterSnapshot,
    )

    /**
     * Start result: the new encounter, together with the optional active pointer and patient
     * summary from the same reply.
     */
    data class StartedCompanionEncounter(
        val encounter: ServerEncounterSnapshot,
        val activePointer: ActiveEncounterPointer?,
        val patientSummary: PatientSummaryCardData?,
    )

    companion object {
        /**
         * Used whenever a caller passes a blank server base URL.
         */
        val DEFAULT_SERVER_BASE_URL = "https://portal.healthdesk.example"
        /** Identificador RP por defecto para los retos MFA. */
        val DEFAULT_RP_ID = "portal.healthdesk.example"

        /**
         * Matches each complete input tag in a single pass, case-insensitively; the name and value
         * attributes are checked inside each match.
         */
        private val INPUT_TAG_REGEX = Regex("<input\\b[^>]*>", RegexOption.IGNORE_CASE)
        /**
         * Captures the inner HTML of the first element whose class contains the auth alert marker,
         * up to the first closing div, so nested divs are cut short.
         */
        private val ALERT_ERROR_REGEX =
            Regex(
                "<div\\b[^>]*class=[\"'][^\"']*cs-auth-alert-error[^\"']*[\"'][^>]*>(.*?)</div>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
            )

        /** Extrae el `value` del primer `<input>` cuyo `name` coincide con [fieldName]. */
        fun extractHiddenInputValue(html: String, fieldName: String): String? {
            // Blank HTML or a blank field name returns null without scanning.
            if (html.isNullOrBlank() || fieldName.isNullOrBlank()) return null
            // The name must be quoted with the same quote on both sides, and the field name is
            // regex-escaped so characters such as "." or "_" match literally.
            val nameProbe =
                Regex("\\bname\\s*=\\s*([\"'])${Regex.escape(fieldName)}\\1", RegexOption.IGNORE_CASE)
            val valueProbe = Regex("\\bvalue\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
            // The first input with a matching name wins, whatever the attribute order; a matching
            // input without a value attribute yields an empty string rather than null.
            return INPUT_TAG_REGEX
                .findAll(html)
                .firstNotNullOfOrNull { match ->
                    if (!nameProbe.containsMatchIn(match.value)) return@firstNotNullOfOrNull null
                    unescapeHtmlEntities(valueProbe.find(match.value)?.groupValues?.getOrNull(2).orEmpty())
                }
        }

        fun extractAuthAlertError(html: String): String? {
            if (html.isNullOrBlank()) return null
            // Only the first alert block is used; null when the page has none.
            val block = ALERT_ERROR_REGEX.find(html)?.groupValues?.getOrNull(1) ?: return null
            val stripped =
                unescapeHtmlEntities(block.replace(Regex(""), " "))
                    .replace(Regex(""), " ")
                    .trim()
            // An alert that is blank after cleanup counts as no alert.
            return stripped.takeIf { it.isNotBlank() }
        }

        private fun unescapeHtmlEntities(raw: String): String {
            // Text without an ampersand cannot contain an entity, so it is returned unchanged;
            // otherwise named and numeric entities are replaced, and a numeric reference whose
            // digits don't parse is left as it was.
            if (!raw.contains("&")) return raw
            return raw
                .replace("", "&")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("", "<")
                .replace("", ">")
                .replace("", " ")
                .replace(Regex("")) { m ->
                    m.groupValues[1].toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
                }
                .replace(Regex("&#([0-9]{1,7});")) { m ->
                    m.groupValues[1].toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
                }
        }

        /**
         * Normaliza URLs pegadas del QR (`/api/Companion` al final) a una raíz con esquema.
         */
        fun normalizeBaseUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd(*charArrayOf())
            // Blank input normalizes to an empty string, which callers treat as no server.
            if (trimmed.isBlank()) return ""
            val withScheme =
                if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                    trimmed
                } else {
                    "https://$trimmed"
                }
            return if (withScheme.endsWith("/api/Companion", ignoreCase = true)) {
                withScheme.dropLast("/api/Companion".length)
            } else {
                withScheme
            }
        }

        /** Indica si la URL apunta a localhost o a un host de red privada. */
        fun isLocalOrPrivateNetworkUrl(raw: String): Boolean {
            // The input is normalized first, so inputs without a scheme are classified the same
            // way as full URLs.
            val low = normalizeBaseUrl(raw).lowercase()
            val targetHost =
                low
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore('/')
                    .substringBefore(':')
            // "localhost" counts as local without any further checks.
            if (targetHost == "localhost" || targetHost == "") return true
            // Hosts starting with "10." count as private, along with the other prefix and pattern
            // checks in this expression.
            return targetHost.startsWith("") ||
                targetHost.startsWith("10.") ||
                Regex(
                    "",
                ).matches(targetHost)
        }

        /**
         * Cuerpo de señal: `action` y, si hay texto, `note` con la fase y la nota unidas (máx. 240 caracteres).
         *
         * Si [phaseLabel]/[note] están vacíos se envía solo `action`.
         */
        fun buildCompanionSignalBody(
            signalType: String,
            phaseLabel: String = "",
            note: String = "",
        ): JSONObject {
            // Phase and note are trimmed, empties are dropped and an identical pair is kept once,
            // so phase "Exam" with note "Exam" yields "Exam"; the joined text is cut to 240
            // characters.
            val frase =
                listOf(phaseLabel.trim(), note.trim())
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .joinToString("")
                    .take(240)
            // The action is always sent trimmed; note appears only when the joined text is
            // non-empty.
            return JSONObject().apply {
                put("action", signalType.trim())
                if (frase.isNotEmpty()) put("note", frase)
            }
        }

        /**
         * Rutas candidatas, con y sin el prefijo `/api/Companion`. Si el destino es de red local y trae puerto,
         * se añade la variante por `http://127.0.0.1` con ese puerto: primero para 5340/5341, al final en otro caso.
         */
        fun candidateUrls(normalizedBaseUrl: String, relativePath: String): List<String> {
            // The base is normalized again, so callers may pass raw or already normalized URLs.
            val trimmedBase = normalizeBaseUrl(normalizedBaseUrl)
            val relative = relativePath.trimStart(*charArrayOf())
            val withoutScheme =
                trimmedBase
                    .removePrefix("http://")
                    .removePrefix("https://")
            // Authority is everything before the first "/" after the scheme; the port is empty
            // when there is no colon.
            val authority = withoutScheme.substringBefore('/')
            val host = authority.substringBefore(':').lowercase()
            val port = authority.substringAfter(':', missingDelimiterValue = "")
            // A loopback variant exists only for a local or private base that has an explicit port
            // and is not localhost itself.
            val loopbackRoot =
                if (isLocalOrPrivateNetworkUrl(trimmedBase) && host != "" && host != "localhost" && port.isNotBlank()) {
                    "http://127.0.0.1:$port"
                } else {
                    null
                }
            // Ports 5340 and 5341 put the loopback variants ahead of the base; other ports put
            // them after it.
            fun isProBackendPort(portStr: String) = portStr == "5340" || portStr == "5341"

            val ordered = mutableListOf<String>()
            if (loopbackRoot != null && isProBackendPort(port)) {
                ordered += "$loopbackRoot/api/Companion/$relative"
                ordered += "$loopbackRoot/$relative"
            }
            // The prefixed path is always tried before the unprefixed one on the same root, so a
            // base without a port yields exactly these two URLs.
            ordered += "$trimmedBase/api/Companion/$relative"
            ordered += "$trimmedBase/$relative"
            if (loopbackRoot != null && !isProBackendPort(port)) {
                ordered += "$loopbackRoot/api/Companion/$relative"
                ordered += "$loopbackRoot/$relative"
            }
            // distinct() removes duplicates while keeping the first position of each URL.
            return ordered.distinct()
        }

        /**
         * encounter_id and session_id are required and throw when missing; other fields fall back
         * to fixed defaults.
         */
        fun parseActivePointer(obj: JSONObject): ActiveEncounterPointer {
            return ActiveEncounterPointer(
                encounterId = obj.getString("encounter_id"),
                sessionId = obj.getString("session_id"),
                mode = obj.optString("mode", "with_patient"),
                patientId =
                    if (obj.has("patient_id") && !obj.isNull("patient_id")) {
                        // patient_id is null when absent, JSON null or blank.
                        obj.optString("patient_id", "").takeIf { it.isNotBlank() }
                    } else {
                        null
                    },
                patientBadge = obj.optString("patient_badge", "PAC-ACTIVO"),
                revision = obj.optInt("revision", 0),
                transcriptCount = obj.optInt("transcript_count", 0),
                careSetting = obj.optString("care_setting", "consulta_externa"),
            )
        }

        /**
         * A missing transcripts array gives an empty list; encounter_id and session_id are
         * required.
         */
        fun parseEncounterSnapshot(data: JSONObject): ServerEncounterSnapshot {
            val txArray = data.optJSONArray("transcripts")
            val parsed =
                if (txArray == null) {
                    emptyList()
                } else {
                    List(txArray.length()) { idx ->
                        val tx = txArray.getJSONObject(idx)
                        ServerTranscriptItem(
                            segmentId = tx.optString("segment_id", ""),
                            captureId =
                                tx.optString("capture_id", "").takeIf { it.isNotBlank() },
                            sequence =
                                if (tx.has("sequence") && !tx.isNull("sequence")) {
                                    // sequence is null only when absent or JSON null; a value that
                                    // is not a number reads as 0.
                                    tx.optInt("sequence")
                                } else {
                                    null
                                },
                            text = tx.optString("text", ""),
                        )
                    }
                }
            return ServerEncounterSnapshot(
                encounterId = data.getString("encounter_id"),
                sessionId = data.getString("session_id"),
                status = data.optString("status", "open"),
                revision = data.optInt("revision", 0),
                transcripts = parsed,
            )
        }

        /**
         * These timeouts carry over to every client derived from it unless overridden; sseClient
         * replaces the 65-second read timeout with none, and the discovery client shortens all
         * three.
         */
        fun defaultOkHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(45, TimeUnit.SECONDS)
                .readTimeout(65, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
    }
}
