/*
 * Builds one single-line diagnostic entry tagged with version, version code and process session
 * id, passing each text field through redaction, whitespace flattening and length capping.
 */
package pro.zallatia.vpn

import kotlin.text.Regex

data class DiagnosticProcessSession(
    val version: String,
    val versionCode: Int,
    val id: String,
) {
    fun line(timestamp: String, area: String, detail: String): String =
        "$timestamp [${area.clean(48)}] version=${version.clean(64)} " +
            "version_code=$versionCode process_session=${id.clean(64)} " +
            detail.clean(4096)

    private fun String.clean(limit: Int): String {
        val normalized = redactDiagnosticSecrets(this)
            .replace('\r', ' ')
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        // Over-limit text keeps its first limit characters plus one ellipsis, so a 50-character
        // area at limit 48 becomes 49 characters.
        return if (normalized.length <= limit) normalized else normalized.take(limit) + "\u2026"
    }
}
