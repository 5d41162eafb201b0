/*
 * Lists the named sync states of the local vault; holds no logic itself.
 */
package ec.ciensalud.pro.recorder.vault

enum class VaultSyncState {
    IDLE,
    RECORDING_LOCAL_VAULT,
    SURVIVAL_VAULT_ONLY,
    PAUSED_VAULT_SEALED,
    PENDING_UPLOAD_RETRY,
    SYNCED_RETAINED_IN_VAULT,
    VERIFIED_200_ACK_PURGED
}
