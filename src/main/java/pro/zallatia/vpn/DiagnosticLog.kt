package pro.zallatia.vpn

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant
import java.util.UUID

object DiagnosticLog {
    private const val FILE_NAME = "diagnostic.log"
    private const val MAX_BYTES = 512 * 1024
    private const val TRIM_TO_BYTES = 256 * 1024
    /**
     * Each process gets one runID, so lines from separate runs can be told apart in the shared
     * file.
     */
    private val processSession = DiagnosticProcessSession(
        appVersionName = "1.0.66",
        appVersionCode = 75,
        runID = UUID.randomUUID().toString()
    )
    private var initialized = false

    @Synchronized
    fun startSession(context: Context) {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        ensureSession(file)
    }

    @Synchronized
    fun event(context: Context, area: String, detail: String) {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        ensureSession(file)
        append(file, processSession.line(Instant.now().toString(), area, detail))
    }

    @Synchronized
    fun read(context: Context): String {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) {
            event(context, "app", "diagnostic log created")
        }
        ensureSession(file)
        return utf8BoundedTail(redactDiagnosticSecrets(file.readText(Charsets.UTF_8)), MAX_BYTES)
            .let { AndroidDNSRoutingLog.appendToDiagnosticExport(context, it, MAX_BYTES) }
    }

    private fun ensureSession(file: File) {
        // The header is written once per process. The flag is set only after append returns, so a
        // failed write is tried again on the next call.
        if (initialized) return
        val now = Instant.now().toString()
        append(
            file,
            processSession.line(
                timestamp = now,
                area = "app",
                detail = "started; android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}"
            )
        )
        initialized = true
    }

    private fun append(file: File, line: String) {
        // At 512 KiB the file is cut to its last 256 KiB, so a trim happens about once per 256 KiB
        // of appends, not on every line. Kept text is redacted before it is rewritten.
        if (file.exists() && file.length() >= MAX_BYTES) {
            val current = redactDiagnosticSecrets(file.readText(Charsets.UTF_8))
            file.writeText(utf8BoundedTail(current, TRIM_TO_BYTES), Charsets.UTF_8)
        }
        file.appendText(line + "\n", Charsets.UTF_8)
    }
}
