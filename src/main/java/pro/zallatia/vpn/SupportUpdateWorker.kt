/*
 * Refreshes support-ticket state in the background and posts a notification when it changes.
 * `schedule` enqueues one uniquely named job that repeats every 15 minutes and runs only while a
 * network is connected. Each run, `doWork` loads the stored session, reads its account token,
 * refreshes the repository from the gateway, and passes the snapshot to the notifier.
 */
package pro.zallatia.vpn

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SupportUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // A missing session or blank token ends with success rather than retry, so the job waits
        // for its next period instead of retrying without credentials.
        val session = SecureStore(context).loadSession() ?: return Result.success()
        val accountToken = session.raw.optString("account_token").trim()
        if (accountToken.isBlank()) return Result.success()

        // Any exception from the refresh or the notification becomes `retry`, so WorkManager runs
        // this attempt again after a backoff.
        return runCatching {
            val snapshot = SupportTicketRepository.refresh(CONTROL_PLANE_GATEWAY, accountToken)
            SupportNotifications.notifyIfChanged(context, snapshot)
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() }
        )
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val request = PeriodicWorkRequest.Builder(
                SupportUpdateWorker::class.java,
                15,
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()
            // `KEEP` leaves an already enqueued job alone, so calling `schedule` on every start
            // does not reset its period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        private const val WORK_NAME = "zallatia-support-updates"
    }
}
