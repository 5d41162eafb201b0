/*
 * Records a server's upload acknowledgement and decides whether local vault data may be purged.
 */
package ec.ciensalud.pro.recorder.vault

data class UploadAckReceipt(
    val encounterId: String,
    val sessionId: String,
    val httpStatus: Int,
    val serverReceiptId: String,
    val clinicalAcceptance: Boolean = false,
) {
    /**
     * True only for status 200 with a non-blank receipt and clinicalAcceptance false, so a 201
     * gives false.
     */
    val isServerVerified: Boolean
        get() = httpStatus == 200 && serverReceiptId.isNotBlank() && !clinicalAcceptance

    val canPurgeLocalVault: Boolean
        get() = isServerVerified
}
