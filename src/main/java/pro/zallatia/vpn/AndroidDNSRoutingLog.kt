package pro.zallatia.vpn

import android.content.Context
import java.io.File

/**
 * Optional local-only DNS routing journal.
 *
 * Collection is controlled by a marker file next to the journal. While enabled it
 * holds the queried names in the app-private file. Exported diagnostics include only
 * the newest bounded window of the current journal.
 */
object AndroidDNSRoutingLog {
    private const val FILE_NAME = "dns-routing.log"
    private const val ENABLED_SUFFIX = ".enabled"
    /**
     * The journal's share of an export is capped at 256 KiB (262144 bytes), whatever maxBytes the
     * caller passes.
     */
    private const val MAX_EXPORT_BYTES = 256 * 1024

    fun path(context: Context): String {
        val appContext = context.applicationContext
        return File(appContext.filesDir, FILE_NAME).absolutePath
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val file = File(path(context))
        val marker = File("${file.absolutePath}$ENABLED_SUFFIX")
        if (enabled) {
            marker.writeText("enabled\n")
        } else {
            marker.delete()
            file.delete()
            // The rotated ".old" journal is removed along with the current one.
            File("${file.absolutePath}.old").delete()
        }
    }

    // Empty when collection is disabled.
    fun enabledPath(context: Context): String {
        // Collection needs both the setting and the marker file.
        if (!AppSettings(context).logDNSRoutes) return ""
        val file = File(path(context))
        val marker = File("${file.absolutePath}$ENABLED_SUFFIX")
        return if (marker.isFile) file.absolutePath else ""
    }

    fun prepareSession(context: Context): String {
        if (!AppSettings(context).logDNSRoutes) return ""
        val file = File(path(context))
        val marker = File("${file.absolutePath}$ENABLED_SUFFIX")
        // Every enabled session starts from an empty journal.
        marker.delete()
        file.delete()
        File("${file.absolutePath}.old").delete()
        marker.writeText("enabled\n")
        return file.absolutePath
    }

    fun appendToDiagnosticExport(context: Context, core: String, maxBytes: Int): String {
        if (!AppSettings(context).logDNSRoutes) return core
        val file = File(path(context))
        val marker = File("${file.absolutePath}$ENABLED_SUFFIX")
        if (!marker.isFile || !file.isFile) return core
        // Redaction runs before trimming, so the byte limit applies to the redacted text.
        val journal = utf8BoundedTail(
            value = redactDiagnosticSecrets(file.readText()),
            maxBytes = MAX_EXPORT_BYTES,
        )
        if (journal.isBlank()) return core
        val separator = "\n--- opt-in DNS routing journal (queried names preserved) ---\n"
        // The journal is kept whole and core gets the remainder. For example, maxBytes 300000
        // minus a 62-byte separator minus 262144 leaves 37794 bytes of core, and core drops to
        // nothing once the journal fills maxBytes.
        val reservedBytes = (maxBytes - separator.toByteArray().size - journal.toByteArray().size)
            .coerceAtLeast(0)
        return utf8BoundedTail(core, reservedBytes) + separator + journal
    }
}
