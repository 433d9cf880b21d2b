package pro.zallatia.vpn

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads the release the manifest names into the folder xml/update_file_paths shares. The file
 * is kept only when its size and SHA-256 match the manifest; any other outcome deletes it.
 */
class AppUpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val version = inputData.getString(KEY_VERSION).orEmpty()
        val sizeBytes = inputData.getLong(KEY_SIZE_BYTES, 0L)
        val sha256 = inputData.getString(KEY_SHA256).orEmpty()
        val root = allowedRoots(applicationContext).first()
        val apk = File(root, updateFileName(version))
        try {
            root.mkdirs()
            // A relative download URL names a path on the control-plane gateway.
            val url = URL(URL("https://$CONTROL_PLANE_GATEWAY/"), inputData.getString(KEY_DOWNLOAD_URL).orEmpty())
            val connection = url.openConnection() as HttpsURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // Redirects are not followed: only the host the manifest names may serve the APK.
            connection.instanceFollowRedirects = false
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            try {
                if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
                connection.inputStream.use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // A body longer than the manifest says is refused before it fills the disk.
                            if (written > sizeBytes) break
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (written != sizeBytes || !hex(digest.digest()).equals(sha256, ignoreCase = true)) {
                apk.delete()
                return@withContext Result.failure(
                    workDataOf(KEY_ERROR to "Загруженный файл не совпадает с опубликованным обновлением. Файл удалён."),
                )
            }
            Result.success()
        } catch (error: Exception) {
            apk.delete()
            // Cancellation is WorkManager's own stop and is passed on, not reported as a failure.
            if (error is kotlinx.coroutines.CancellationException) throw error
            Result.failure(workDataOf(KEY_ERROR to userFacingOperationError(error, "Не удалось загрузить обновление.")))
        }
    }

    companion object {
        const val KEY_ERROR = "error"
        private const val KEY_VERSION = "latest_version"
        private const val KEY_SIZE_BYTES = "size_bytes"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_DOWNLOAD_URL = "download_url"

        /** One download at a time: a new request replaces the one still running. */
        const val WORK_NAME = "zallatia-app-update"

        fun updateFileName(version: String): String = "zallatia-vpn-$version.apk"

        /** The folders update APKs may live in: files/updates, the one xml/update_file_paths shares. */
        fun allowedRoots(context: Context): List<File> = listOf(File(context.filesDir, "updates"))

        internal fun inputData(manifest: UpdateManifest): Data = workDataOf(
            KEY_VERSION to manifest.latestVersion,
            KEY_SIZE_BYTES to manifest.sizeBytes,
            KEY_SHA256 to manifest.sha256,
            KEY_DOWNLOAD_URL to manifest.downloadURL,
        )

        /** The APK at [path] again checked against [manifest]: inside [allowedRoots], size and SHA-256. */
        internal fun verifiedApk(path: String, allowedRoots: List<File>, manifest: UpdateManifest): File? =
            validatedOwnedUpdateApk(path, allowedRoots, manifest)?.takeIf { apk ->
                val digest = MessageDigest.getInstance("SHA-256")
                apk.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                hex(digest.digest()).equals(manifest.sha256, ignoreCase = true)
            }

        private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
