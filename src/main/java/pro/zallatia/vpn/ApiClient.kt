package pro.zallatia.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Locale

import org.json.JSONObject

internal const val CONTROL_PLANE_GATEWAY = "gateway.vpn-service.example:443"

/**
 * Decodes UTF-8 once at the end, so multibyte characters split across reads stay intact.
 */
@Throws(IOException::class)
internal fun readBoundedUtf8(stream: InputStream, maxBytes: Int): String {
    require(maxBytes > 0)
    val buffer = ByteArray(8192)
    val output = ByteArrayOutputStream(minOf(maxBytes, buffer.size))
    var total = 0
    while (true) {
        val count = stream.read(buffer)
        if (count < 0) break
        if (count == 0) continue
        // Checked before writing, so output never exceeds maxBytes: with 10000, reads of 8192 then
        // 2000 reach 10192 and throw.
        total += count
        if (total > maxBytes) throw IllegalArgumentException("Ответ сервера превышает допустимый размер")
        output.write(buffer, 0, count)
    }
    return output.toString(Charsets.UTF_8.name())
}

internal fun safeServerErrorMessage(status: Int, raw: String): String {
    val body = raw.trim()
    // From JSON only a non-blank "message" is used; JSON without one gets the status text.
    val json = runCatching { JSONObject(body) }.getOrNull()
    if (json != null) {
        return json.optString("message").trim().takeIf { it.isNotEmpty() } ?: "Сервер ответил статусом $status"
    }
    // Unparseable text that looks like JSON is withheld; other plain text is returned as is.
    if (body.isNotEmpty() && !body.startsWith("{") && !body.startsWith("[")) return body
    return "Сервер ответил статусом $status"
}

internal fun loginForbiddenMessage(raw: String): String {
    // Bodies over 16384 characters are rejected before any parsing.
    val body = if (raw.length <= 16 * 1024) raw.trim() else return "Доступ запрещён"
    // A non-JSON body is shown only if it is one of the known plain-text messages; from a JSON body
    // only a short, plain "message" is shown. Anything else falls back to the generic text.
    val json = runCatching { JSONObject(body) }.getOrNull()
        ?: return if (
            body == "достигнут лимит устройств для вашего тарифа — удалите одно из существующих устройств или обновите тариф" ||
            body == "Аккаунт не активирован. Откройте ссылку из письма."
        ) {
            body
        } else {
            "Доступ запрещён"
        }
    // A non-string "message" counts as missing.
    val message = json.opt("message") as? String
    val rendered = message?.trim().orEmpty()
    val structuredTextLimit = 512
    if (rendered.isEmpty() || rendered.length > structuredTextLimit) return "Доступ запрещён"
    val containsStructuredDelimiter = rendered.any { char ->
        char == '<' || char == '>' || char == '{' || char == '}' || char == '[' || char == ']'
    }
    val containsControl = rendered.any { char ->
        char.isISOControl() || Character.getType(char).toByte() == Character.FORMAT
    }
    val containsSensitiveDiagnostic = Regex(
        """(?i)(exception|traceback|stacktrace|stack trace|goroutine |panic:|sqlstate|(?:password|passwd|secret|token|authorization|api[_-]?key)\s*[:=]|bearer\s+)"""
    ).containsMatchIn(rendered)
    return if (containsStructuredDelimiter || containsControl || containsSensitiveDiagnostic) {
        "Доступ запрещён"
    } else {
        rendered
    }
}

/**
 * "beta" matches case-insensitively; every other channel maps to "android".
 */
internal fun androidUpdatePlatform(releaseChannel: String): String =
    if (releaseChannel.equals("beta", ignoreCase = true)) "android-beta" else "android"

internal fun parseSpeedTestStart(parsed: JSONObject): SpeedTestStart {
    val testId = parsed.optString("test_id").trim()
    val dataUrl = parsed.optString("node_data_url").trim()
    // Hex fields are lowercased first, so uppercase hex from the panel is accepted.
    val expectedCertSha256 = parsed.optString("node_certificate_sha256").trim().lowercase(Locale.ROOT)
    val accessToken = parsed.optString("node_access_token").trim().lowercase(Locale.ROOT)

    // testId is validated here before being embedded in the expected path below.
    require(testId.isLowerHex(24)) { "Панель вернула некорректный номер диагностики" }
    require(expectedCertSha256.isLowerHex(64)) { "Панель вернула некорректный SHA-256 сертификата ноды" }
    require(accessToken.isLowerHex(64)) { "Панель вернула некорректный одноразовый ключ диагностики" }
    val uri = runCatching { URL(dataUrl) }
        .getOrElse { error -> throw IllegalArgumentException("Панель вернула некорректный адрес диагностики ноды", error) }
    require(uri.protocol.equals("https", ignoreCase = true)) { "Диагностика ноды должна использовать HTTPS" }
    require(
        uri.host.isNotBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.ref == null
    ) { "Панель вернула небезопасный адрес диагностики ноды" }
    // Exact match: any other path, including a trailing slash, is rejected.
    require(uri.path == "/api/v1/diagnostics/speed-test/data/$testId") {
        "Панель вернула некорректный путь диагностики ноды"
    }
    return SpeedTestStart(testId, dataUrl, expectedCertSha256, accessToken)
}

private fun String.isLowerHex(length: Int): Boolean =
    this.length == length && all { character -> character in '0'..'9' || character in 'a'..'f' }
