package pro.zallatia.vpn

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AppUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.failure()

    companion object {
        fun updateFileName(version: String): String = "zallatia-vpn-$version.apk"
    }
}
