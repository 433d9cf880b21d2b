/*
 * Keeps a size-bounded diagnostic log file in app storage and exports it with secrets redacted.
 * The first startSession or event call in a process writes one start line with OS and device
 * details. event appends timestamped lines and trims the file as it grows, and read returns a
 * redacted tail bounded in bytes. The top-level helpers supply regex redaction and UTF-8 tail
 * cutting for both trimming and export.
 */
package pro.zallatia.vpn

import android.content.Context
import android.os.Build
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.text.Regex
import kotlin.text.RegexOption

object DiagnosticLog {
    private const val FILE_NAME = "diagnostic.log"
    /**
     * Once the file reaches 512 KiB, append cuts it to its last 256 KiB, so trimming happens only
     * now and then rather than on every write.
     */
    private const val MAX_BYTES = 512 * 1024
    private const val TRIM_TO_BYTES = 256 * 1024
    /**
     * Built once when the object is first used, so every line in one process run shares the same
     * version fields and random id.
     */
    private val processSession = DiagnosticProcessSession(
        version = BuildConfig.VERSION_NAME,
        versionCode = BuildConfig.VERSION_CODE,
        id = UUID.randomUUID().toString()
    )
    /**
     * This flag is process-wide, not per file: if the file is deleted, the start line is not
     * written again until the process restarts.
     */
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
            // Writing an event creates the file before it is read. The nested call re-enters this
            // object's lock, which is allowed.
            event(context, "app", "diagnostic log created")
        }
        ensureSession(file)
        // Redaction runs on the whole file before the cut, so a secret that crosses the cut point
        // is still matched whole.
        return utf8BoundedTail(redactDiagnosticSecrets(file.readText(Charsets.UTF_8)), MAX_BYTES)
            .let { AndroidDNSRoutingLog.appendToDiagnosticExport(context, it, MAX_BYTES) }
    }

    private fun ensureSession(file: File) {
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
        // New lines are stored unredacted; the file is only redacted here when it is trimmed, and
        // again on export.
        if (file.exists() && file.length() >= MAX_BYTES) {
            val current = redactDiagnosticSecrets(file.readText(Charsets.UTF_8))
            file.writeText(utf8BoundedTail(current, TRIM_TO_BYTES), Charsets.UTF_8)
        }
        file.appendText(line + "\n", Charsets.UTF_8)
    }
}

private const val DIAGNOSTIC_SECRET_NAME =
    "[A-Za-z0-9_-]*(?:access[_-]?token|refresh[_-]?token|" +
        "account[_-]?token|api[_-]?key|token|password|passwd|secret|" +
        "private[_-]?key|auth|uuid|short[_-]?id)[A-Za-z0-9_-]*"

private val DIAGNOSTIC_BEARER = Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]+")

private val DIAGNOSTIC_AUTHORIZATION_HEADER =
    Regex(
        "(?im)\\b(Authorization|Proxy-Authorization)\\s*:\\s*(?:Basic|Bearer)\\s+[^\\s,;]+",
    )

private val DIAGNOSTIC_COOKIE_HEADER =
    Regex("(?im)\\b(Cookie|Set-Cookie)\\s*:\\s*[^\\r\\n]+")

private val DIAGNOSTIC_URI_USERINFO =
    Regex("(?i)\\b([a-z][a-z0-9+.-]*://)[^/@\\s]+@")

/**
 * Matches three dot-separated runs of at least eight base64url characters that are not part of a
 * longer word, such as aaaaaaaa.bbbbbbbb.cccccccc.
 */
private val DIAGNOSTIC_JOSE =
    Regex(
        "(?<![A-Za-z0-9_-])" +
            "[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}" +
            "(?![A-Za-z0-9_-])",
    )

/**
 * Applied first in the chain, so whole key blocks are replaced before narrower patterns can
 * rewrite parts of them. The header rules likewise run before the bare Bearer rule.
 */
private val DIAGNOSTIC_PEM =
    Regex(
        "-----BEGIN [A-Z0-9 ]+-----.*?-----END [A-Z0-9 ]+-----",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

private val DIAGNOSTIC_QUERY_SECRET =
    Regex(
        "(?i)([?&](?:$DIAGNOSTIC_SECRET_NAME|authorization)=)[^&#\\s]+",
    )

private val DIAGNOSTIC_JSON_SECRET =
    Regex(
        "(?i)([\\\"'](?:$DIAGNOSTIC_SECRET_NAME|authorization)[\\\"']\\s*:\\s*[\\\"'])" +
            "[^\\\"']*([\\\"'])",
    )

private val DIAGNOSTIC_ASSIGNMENT_SECRET =
    Regex(
        "(?i)\\b($DIAGNOSTIC_SECRET_NAME|authorization)\\s*[:=]\\s*([^\\s,;}&]+)",
    )

/**
 * Redacts secret-bearing structured text: PEM blocks, authorization and cookie
 * headers, bearer tokens, URI userinfo, JOSE-like tokens and values of fields
 * whose names look secret.
 */
fun redactDiagnosticSecrets(value: String): String = DIAGNOSTIC_PEM.replace(value, "<redacted-pem>")
    .replace(DIAGNOSTIC_AUTHORIZATION_HEADER) { match ->
        "${match.groupValues[1]}: <redacted>"
    }
    .replace(DIAGNOSTIC_COOKIE_HEADER) { match ->
        "${match.groupValues[1]}: <redacted>"
    }
    .replace(DIAGNOSTIC_BEARER, "Bearer <redacted>")
    .replace(DIAGNOSTIC_URI_USERINFO) { match ->
        "${match.groupValues[1]}<redacted>@"
    }
    .replace(DIAGNOSTIC_JOSE, "<redacted-jose>")
    .replace(DIAGNOSTIC_QUERY_SECRET) { match ->
        "${match.groupValues[1]}<redacted>"
    }
    .replace(DIAGNOSTIC_JSON_SECRET) { match ->
        "${match.groupValues[1]}<redacted>${match.groupValues[2]}"
    }
    .replace(DIAGNOSTIC_ASSIGNMENT_SECRET) { match ->
        when {
            // authenticated_inbound_evidence matches the name pattern through its auth prefix. A
            // plain true or false value is kept, and any other value is redacted.
            match.groupValues[1]
                .equals("authenticated_inbound_evidence", ignoreCase = true) &&
                (match.groupValues[2].equals("true", ignoreCase = true) ||
                    match.groupValues[2].equals("false", ignoreCase = true)) ->
                match.value
            else -> "${match.groupValues[1]}=<redacted>"
        }
    }

/**
 * Return the longest suffix whose UTF-8 representation is at most [maxBytes].
 */
fun utf8BoundedTail(value: String, maxBytes: Int): String {
    require(maxBytes >= 0)
    if (value.toByteArray(Charsets.UTF_8).size <= maxBytes) return value

    // Binary search for the smallest start index whose suffix fits; the suffix only shrinks as the
    // start moves right. For "aé" with maxBytes 2, midpoint 1 gives "é" at 2 bytes, so high
    // becomes 1 and the result is "é".
    var low = 0
    var high = value.length
    while (low < high) {
        val midpoint = (low + high) ushr 1
        // A start index that falls inside a surrogate pair moves past the low surrogate, so no
        // suffix begins with half a code point.
        val aligned = midpoint.surrogateSafeStart(value)
        val size = value.substring(aligned).toByteArray(Charsets.UTF_8).size
        if (size > maxBytes) low = midpoint + 1 else high = midpoint
    }
    return value.substring(low.coerceAtMost(value.length).surrogateSafeStart(value))
}

private fun Int.surrogateSafeStart(value: String): Int =
    if (
        this in 1 until value.length &&
        value[this].isLowSurrogate() &&
        value[this - 1].isHighSurrogate()
    ) {
        this + 1
    } else {
        this
    }
