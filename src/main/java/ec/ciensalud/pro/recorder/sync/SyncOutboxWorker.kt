/*
 * Background worker that uploads pending vault chunks and then flushes the UX telemetry queue,
 * using stored credentials. It first drains the vault through the reconciler. Only when the
 * credentials were not revoked does it record a synced-chunk event and upload a batch of
 * telemetry. The drain summary decides whether WorkManager stops, retries with exponential
 * backoff, or finishes.
 */
package ec.ciensalud.pro.recorder.sync

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import ec.ciensalud.pro.recorder.network.ApiOutcome
import ec.ciensalud.pro.recorder.network.CompanionApiClient
import ec.ciensalud.pro.recorder.network.CompanionCredentialStore
import ec.ciensalud.pro.recorder.network.CompanionPatientCacheStore
import ec.ciensalud.pro.recorder.vault.BlackBoxEncounterVault

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Drena en segundo plano los fragmentos pendientes de la bóveda y la cola de telemetría UX.
 */
class SyncOutboxWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val vaultRoot = File(applicationContext.noBackupFilesDir, "mandil_blackbox_vault")
        val credentialStore = CompanionCredentialStore(vaultRoot)
        // With no stored credentials there is nothing to upload, so the work ends as success and
        // is not retried.
        val credentials = credentialStore.load()
            ?: return Result.success()
        // Credentials in a bad format are deleted, and the work fails permanently so that it does
        // not loop on them.
        if (!credentials.hasValidSignedFormat) {
            credentialStore.clear()
            return Result.failure()
        }
        val vault = BlackBoxEncounterVault(vaultRoot)
        val patientStore = CompanionPatientCacheStore(vaultRoot)
        val apiClient = CompanionApiClient()
        val drainSummary = VaultOutboxReconciler.reconcileAndDrainAll(
            vault = vault,
            apiClient = apiClient,
            creds = credentials,
            patientCache = patientStore,
        )
        // Telemetry is skipped entirely once the drain reports the credentials as revoked.
        if (!drainSummary.credentialsRevoked) {
            val uxOutbox = UxTelemetryOutbox(vaultRoot)
            if (drainSummary.syncedNewChunks > 0) {
                uxOutbox.enqueue(
                    "companion_pane",
                    "mandil.chunk_synced",
                    metrics = mapOf("step_count" to drainSummary.syncedNewChunks),
                )
            }
            // At most 40 events are read without being removed. They are acknowledged only after
            // the upload returns Ok, so a failed upload leaves them queued.
            val batch = uxOutbox.peekBatch(40)
            if (batch.isNotEmpty() && apiClient.uploadUxTelemetryBatch(credentials, batch) is ApiOutcome.Ok) {
                // Events with a blank or missing event_id are not acknowledged and stay in the
                // queue.
                val ackedIds = batch.mapNotNull { event ->
                    event.optString("event_id", "").takeIf { it.isNotBlank() }
                }.toSet()
                uxOutbox.ackEventIds(ackedIds)
            }
        }
        // Revocation takes priority over everything else and maps to failure. Otherwise, a
        // transient error or any chunk left, for example 3 remaining, maps to retry.
        return when {
            drainSummary.credentialsRevoked -> Result.failure()
            drainSummary.hadTransientFailure || drainSummary.remainingPendingChunks > 0 -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "ciensalud_mandil_blackbox_outbox_sync"

        fun enqueueConnectedSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Retries start from a 15-second delay and grow exponentially. The run waits for any
            // connected network.
            val request = OneTimeWorkRequest.Builder(SyncOutboxWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()
            // KEEP leaves an existing pending or running request in place, so repeated calls from
            // the boot receiver and elsewhere collapse into one job.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
