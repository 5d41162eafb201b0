/*
 * Holds a direct login paused at the second-factor step, with its ticket, token and the cookie jar
 * that keeps the session.
 */
package ec.ciensalud.pro.recorder.network

class MobileDirectLoginPendingMfa(
    val serverBaseUrl: String,
    val email: String,
    val fullNameHint: String,
    val mfaLoginTicket: String,
    val csrfToken: String,
    internal val cookieJar: EphemeralInMemoryCookieJar,
) {
    /**
     * Returns a copy that shares the same cookie jar object, so session cookies carry over to the
     * new ticket and token.
     */
    internal fun withRefreshedTokens(nextTicket: String, nextCsrf: String): MobileDirectLoginPendingMfa {
        return MobileDirectLoginPendingMfa(
            serverBaseUrl = serverBaseUrl,
            email = email,
            fullNameHint = fullNameHint,
            mfaLoginTicket = nextTicket,
            csrfToken = nextCsrf,
            cookieJar = cookieJar,
        )
    }

    /**
     * Only the cookie jar is wiped; the ticket and token strings stay in this object.
     */
    fun clearSecrets() {
        cookieJar.wipe()
    }
}
