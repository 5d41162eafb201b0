/*
 * Stand-in for the clinic server ("Estación Clínica Digital"): the web side the phone's direct login
 * walks through. /login checks the seeded email and password and answers the MFA form with a login
 * ticket; /login/mfa checks the TOTP code (RFC 6238 from the seeded secret, posted under an empty
 * field name as the client sends it, or code/mfa_code/totp_code) or a recovery code, then logs the
 * cookie session in and redirects to /mandil; /api/RagProxy/… serves the logged-in session's devices,
 * their revocation and a new pairing code, guarded by the session's antiforgery token. Hidden input
 * values and alert texts hold no `&`, as the client's scraper needs.
 */
package stubs.clinicserver

private const val SESSION_COOKIE = "cs_session"

private fun ClinicState.session(call: Call): Pair<WebSession, Map<String, String>> {
    val existing = call.cookie(SESSION_COOKIE)?.let { webSessions[it] }
    if (existing != null) return existing to emptyMap()
    val s = WebSession(randomHex(16)).also { webSessions[it.id] = it }
    return s to mapOf("Set-Cookie" to "$SESSION_COOKIE=${s.id}; Path=/; HttpOnly; SameSite=Lax")
}

private fun html(status: Int, title: String, alert: String?, hidden: Map<String, String>, fields: String, cookie: Map<String, String>) =
    Reply(
        status,
        "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>$title</title></head><body>" +
            "<h1>$title</h1>" + (alert?.let { "<div class=\"cs-auth-alert-error\">$it</div>" } ?: "") +
            "<form method=\"post\">" + hidden.entries.joinToString("") { (k, v) -> "<input type=\"hidden\" name=\"$k\" value=\"$v\">" } +
            fields + "<button type=\"submit\">Continuar</button></form></body></html>",
        "text/html; charset=utf-8",
        cookie,
    )

private fun loginPage(s: WebSession, alert: String?, cookie: Map<String, String>, status: Int = 200) =
    html(status, "Estación Clínica Digital", alert, mapOf("__RequestVerificationToken" to s.antiforgery, "return_url" to "/mandil"),
        "<input type=\"email\" name=\"email\"><input type=\"password\" name=\"password\">", cookie)

private fun ClinicState.mfaPage(s: WebSession, t: LoginTicket, alert: String?, cookie: Map<String, String>) =
    html(200, "Verificación en dos pasos", alert,
        mapOf("mfa_login_ticket" to t.id, "__RequestVerificationToken" to s.antiforgery, "email" to t.email, "return_url" to "/mandil"),
        "<input type=\"text\" name=\"code\" inputmode=\"numeric\"><input type=\"text\" name=\"recovery_code\">", cookie)

fun ClinicState.webPage(call: Call): Reply {
    val (s, cookie) = session(call)
    if (call.path == "/mandil") {
        if (s.professionalId == null) return Reply(303, "", headers = cookie + ("Location" to "/login"))
        return html(200, "Mandil", null, mapOf("__RequestVerificationToken" to s.antiforgery), "", cookie)
    }
    if (call.method == "GET") return loginPage(s, null, cookie)
    val form = call.form()
    if (form["__RequestVerificationToken"] != s.antiforgery) return loginPage(s, "La sesión del formulario expiró. Intente nuevamente.", cookie, 400)
    val now = System.currentTimeMillis()
    if (call.path == "/login") {
        val email = form["email"].orEmpty().trim().lowercase()
        val pro = professionals.values.firstOrNull { it.email == email && it.password == form["password"] }
            ?: return loginPage(s, "Credenciales inválidas o cuenta no habilitada.", cookie)
        val t = LoginTicket("mlt_" + randomHex(16), pro.id, email, now + 300_000).also { loginTickets[it.id] = it }
        return mfaPage(s, t, null, cookie)
    }
    val t = loginTickets[form["mfa_login_ticket"].orEmpty()]?.takeIf { it.expiresAtMs > now }
        ?: return loginPage(s, "La verificación expiró. Inicie sesión nuevamente.", cookie)
    val pro = professional(t.professionalId)
    val code = listOf("", "code", "mfa_code", "totp_code").firstNotNullOfOrNull { form[it]?.filter(Char::isDigit)?.ifBlank { null } }
    val recovery = form["recovery_code"].orEmpty().trim()
    val accepted =
        if (code != null) {
            (-1..1).any { totp(pro.totpSecret, now / 1000 + it * 30) == code }
        } else {
            pro.recoveryCodes.remove(recovery)
        }
    loginTickets.remove(t.id)
    if (!accepted) {
        if (t.attempts + 1 >= 5) return loginPage(s, "Demasiados intentos. Inicie sesión nuevamente.", cookie)
        val next = LoginTicket("mlt_" + randomHex(16), t.professionalId, t.email, t.expiresAtMs, t.attempts + 1)
        loginTickets[next.id] = next
        return mfaPage(s, next, "Código MFA inválido.", cookie)
    }
    s.professionalId = pro.id
    s.antiforgery = randomHex(16)
    return Reply(303, "", headers = cookie + ("Location" to "/mandil"))
}

/** The cookie session's JSON routes; 401 without a logged-in session, 403 on a bad antiforgery token. */
fun ClinicState.ragProxy(call: Call, rel: String): Reply {
    val s = call.cookie(SESSION_COOKIE)?.let { webSessions[it] }
    val pro = s?.professionalId ?: throw HttpFail(401, "unauthorized")
    if (call.method == "GET" && rel == "workspace/companion/devices") return ok(devicesOf(pro))
    if (call.method != "POST") throw HttpFail(404, "not_found")
    if (call.header("RequestVerificationToken") != s.antiforgery) throw HttpFail(403, "antiforgery_invalid")
    val revoke = Regex("^workspace/companion/devices/([^/]+)/revoke$").find(rel)
    return when {
        revoke != null -> ok(revokeDevice(pro, revoke.groupValues[1]))
        rel == "workspace/companion/pairing/start" -> ok(createPairing(pro))
        else -> throw HttpFail(404, "not_found")
    }
}
