/*
 * At boot, reads every encounter manifest from the no-backup vault directory and schedules the
 * connected outbox sync if any manifest needs upload. The vault read is wrapped so that it cannot
 * crash the receiver. Any failure during the read schedules the sync anyway, because the vault
 * state is then unknown.
 */
package ec.ciensalud.pro.recorder.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ec.ciensalud.pro.recorder.sync.SyncOutboxWorker
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault

import java.io.File

/**
 * Al encender el teléfono, si hay sesiones pendientes en la bóveda,
 * programa WorkManager para retomar la subida automáticamente.
 */
class VaultBootRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appCtx = context.applicationContext
        runCatching {
            val vaultRoot = File(appCtx.noBackupFilesDir, "mandil_blackbox_vault")
            val manifests = BlackBoxEncounterVault(vaultRoot).listAllManifests()
            // Uses the same condition as the startup drain: pending chunks, or an offline
            // encounter that has no server id.
            val needsRecovery = manifests.any { m ->
                m.pendingChunksCount > 0 ||
                    (m.isOfflineAutonomous && m.serverEncounterId.isNullOrBlank())
            }
            if (needsRecovery) {
                // The work is unique with the KEEP policy, so a sync that is already queued is
                // left in place rather than duplicated.
                SyncOutboxWorker.enqueueConnectedSync(appCtx)
            }
        }.onFailure {
            // Ante cualquier error al leer la bóveda, se programa la sincronización igualmente.
            SyncOutboxWorker.enqueueConnectedSync(appCtx)
        }
    }
}
