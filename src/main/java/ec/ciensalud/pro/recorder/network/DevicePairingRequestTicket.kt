/*
 * Holds the server address, request identifiers, poll secret and lifetime of one pairing request.
 */
package ec.ciensalud.pro.recorder.network

data class DevicePairingRequestTicket(
    val serverBaseUrl: String,
    val requestId: String,
    val wordToken: String,
    val pollSecret: String,
    val expiresInSeconds: Int,
)
