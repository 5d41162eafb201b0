/*
 * Checks at startup that this phone is still the only active linked device, and only then starts
 * syncing. It fetches the account's device list and locks the session when authorization was
 * revoked, when the list is empty, when this device is missing or revoked, or when another active
 * device conflicts. Any other outcome of the lookup, such as a network failure, skips every check
 * and continues to sync. Once the checks pass, it syncs the doctor profile, starts the live link,
 * and then drains vault encounters if any manifest still needs upload.
 */
package ec.ciensalud.pro.recorder.service

import android.content.Context
import android.os.Build

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionCredentials
import ec.ciensalud.pro.recorder.network.CompanionDeviceIdentity
import ec.ciensalud.pro.recorder.vault.VaultEncounterManifest

internal suspend fun verifySingleDeviceAndSyncOnStartup(
    credentials: CompanionCredentials,
    appCtx: Context,
    manifests: List<VaultEncounterManifest>,
) {
    // Only UnauthorizedRevoked and Ok are handled here, so a failed lookup never locks the
    // session.
    when (val devicesOutcome = MandilRuntimeCoordinator.apiClient.listCompanionDevices(credentials)) {
        is ApiOutcome.UnauthorizedRevoked -> {
            MandilRuntimeCoordinator.forceRevokeAndLockSession(
                appCtx,
                "La vinculación de este dispositivo expiró o fue revocada en Consultorio Nube.",
            )
            return
        }
        // Regla de un solo teléfono: si el inventario confirma otro dispositivo activo, se bloquea la sesión.
        is ApiOutcome.Ok -> {
            val devices = devicesOutcome.value
            // An empty inventory is treated the same as this phone being absent from it.
            if (devices.isEmpty()) {
                MandilRuntimeCoordinator.forceRevokeAndLockSession(
                    appCtx,
                    "Este teléfono ya no figura como dispositivo activo en su cuenta de Consultorio Nube.",
                )
                return
            }
            // The entry must match this deviceId and also be unrevoked, so a listed but revoked
            // entry still leads to a lock.
            val hasDeviceActive = devices.any { it.deviceId == credentials.deviceId && !it.revoked }
            if (!hasDeviceActive) {
                MandilRuntimeCoordinator.forceRevokeAndLockSession(
                    appCtx,
                    "Este teléfono ya no figura como dispositivo activo en su cuenta de Consultorio Nube.",
                )
                return
            }
            // Passes this phone's id, hardware tag, model and tagged name to the helper; a null
            // Build.MODEL is sent as an empty string.
            val conflictingDevice = CompanionDeviceIdentity.findConflictingActiveDevice(
                devices = devices,
                currentDeviceId = credentials.deviceId,
                currentHardwareTag = MandilRuntimeCoordinator.deviceHardwareTag,
                allowUntaggedSameModel = Build.MODEL ?: "",
                extraSameModelAliases = setOf(MandilRuntimeCoordinator.taggedDeviceName),
            )
            if (conflictingDevice != null) {
                // The blocking message names the other device using its humanized label.
                val blockMessage =
                    "Acceso bloqueado: otro dispositivo (${CompanionDeviceIdentity.humanizeDeviceLabel(conflictingDevice.deviceName)}) está vinculado a su perfil. Solo se permite 1 dispositivo activo."
                MandilRuntimeCoordinator.forceRevokeAndLockSession(appCtx, blockMessage)
                return
            }
        }
        else -> Unit
    }

    // Every lock branch returns before this line, so a locked session never syncs.
    MandilRuntimeCoordinator.syncDoctorProfileNow(appCtx, credentials)
    MandilRuntimeCoordinator.startCompanionLiveLink(appCtx, credentials)

    // A manifest needs a drain if it has pending chunks, or if it is an offline encounter that
    // still has no server id. The boot receiver uses the same test.
    val needsDrain = manifests.any { manifest ->
        manifest.pendingChunksCount > 0 || (manifest.isOfflineAutonomous && manifest.serverEncounterId.isNullOrBlank())
    }
    if (needsDrain) {
        MandilRuntimeCoordinator.drainAllPendingVaultEncountersNow(appCtx, credentials)
    }
}
