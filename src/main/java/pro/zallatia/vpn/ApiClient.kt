/*
 * Sends the app's control-plane HTTPS requests and parses their answers. Most methods repeat one
 * loop. controlHTTPSRoutePlan picks each attempt's route. openHTTPS opens a connection that may be
 * bound to a physical network and aimed at a cached address. A completed exchange may publish
 * session revocation or expiry for bearer requests, and it remembers the working address. A
 * failure forgets or avoids the failed address or network and is checked for retryability. It is
 * then logged and followed by a sleep of 250 ms times the attempt number, within the current
 * request budget. The tunnel route is used only for first-party hosts while the VPN fallback is
 * available.
 */
package pro.zallatia.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.net.Network
import android.os.Build
import android.util.Base64

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fixed gateway host and port that createDeviceChannelGrant uses in place of a caller-supplied
 * gateway.
 */
internal const val CONTROL_PLANE_GATEWAY = "gateway.vpn-service.example:443"

/**
 * Reads the whole stream into memory and decodes it as UTF-8, failing once more than maxBytes have
 * arrived. The check runs after each read and before that chunk is written, so at most maxBytes
 * are ever buffered, and a stream of exactly maxBytes passes. Example: with maxBytes 10000, reads
 * of 8192 and then 1808 total 10000 and succeed; one more byte throws IllegalArgumentException.
 * The stream is not closed here; the caller owns it.
 */
@Throws(IOException::class)
internal fun readBoundedUtf8(stream: InputStream, maxBytes: Int): String {
    // A zero or negative limit is rejected with IllegalArgumentException before any byte is read.
    require(maxBytes > 0)
    val buffer = ByteArray(8192)
    // The initial capacity is at most one read buffer. A small limit therefore does not
    // preallocate 8 KiB, and a large one grows only as data arrives.
    val output = ByteArrayOutputStream(minOf(maxBytes, buffer.size))
    var total = 0
    while (true) {
        val count = stream.read(buffer)
        if (count < 0) break
        // A zero-length read is not end of stream; the loop keeps reading until read returns -1.
        if (count == 0) continue
        total += count
        // The running total is compared before writing, so the chunk that crosses the limit never
        // reaches the output.
        if (total > maxBytes) throw IllegalArgumentException("Ответ сервера превышает допустимый размер")
        output.write(buffer, 0, count)
    }
    // The bytes are decoded only after the whole stream is read, so a multi-byte character split
    // across two reads still decodes correctly.
    return output.toString(Charsets.UTF_8.name())
}

/**
 * Turns a failed response body into user-facing text. A body that parses as a JSON object yields
 * its trimmed message field, or the status text when that field is blank or absent. Any other
 * non-empty body is returned as is, unless it starts with a brace or bracket. Malformed JSON and
 * JSON arrays are therefore never shown. Example: status 502 with body Bad gateway returns Bad
 * gateway; a JSON object whose message is only spaces returns the text naming status 502.
 */
internal fun safeServerErrorMessage(status: Int, raw: String): String {
    val body = raw.trim()
    // runCatching turns any parse failure into null, so plain-text bodies fall through to the
    // checks below.
    val json = runCatching { JSONObject(body) }.getOrNull()
    if (json != null) {
        return json.optString("message").trim().takeIf { it.isNotEmpty() } ?: "Сервер ответил статусом $status"
    }
    // An empty body also ends in the status text.
    if (body.isNotEmpty() && !body.startsWith("{") && !body.startsWith("[")) return body
    return "Сервер ответил статусом $status"
}

/**
 * Chooses the text shown for a 403 login response. It falls back to the generic denial text
 * whenever the server's wording fails any of the checks below.
 */
internal fun loginForbiddenMessage(raw: String): String {
    // Bodies longer than 16384 characters are not parsed at all and get the generic text at once.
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
    // opt returns the raw value and the as? cast keeps only strings. A numeric, boolean or nested
    // message therefore counts as empty.
    val message = json.opt("message") as? String
    val rendered = message?.trim().orEmpty()
    // A message longer than 512 characters after trimming falls back to the generic text.
    val structuredTextLimit = 512
    if (rendered.isEmpty() || rendered.length > structuredTextLimit) return "Доступ запрещён"
    // Any angle bracket, brace or square bracket rejects the message, which keeps markup and
    // serialised data off the screen.
    val containsStructuredDelimiter = rendered.any { char ->
        char == '<' || char == '>' || char == '{' || char == '}' || char == '[' || char == ']'
    }
    // Rejects ISO control characters and Unicode format characters (category Cf, which includes
    // bidirectional marks).
    val containsControl = rendered.any { char ->
        char.isISOControl() || Character.getType(char).toByte() == Character.FORMAT
    }
    // Case-insensitive search for stack-trace and error words, and for credential names followed
    // by a colon or equals sign. Example: token = 123 and Bearer abc both match. tokens expire
    // does not match, because no colon or equals sign follows token.
    val containsSensitiveDiagnostic = Regex(
        """(?i)(exception|traceback|stacktrace|stack trace|goroutine |panic:|sqlstate|(?:password|passwd|secret|token|authorization|api[_-]?key)\s*[:=]|bearer\s+)"""
    ).containsMatchIn(rendered)
    // One failed check is enough for the generic text; otherwise the trimmed server message is
    // shown.
    return if (containsStructuredDelimiter || containsControl || containsSensitiveDiagnostic) {
        "Доступ запрещён"
    } else {
        rendered
    }
}

/**
 * The comparison ignores case, so Beta or BETA also gives android-beta. Every other channel,
 * including an empty one, gives android.
 */
internal fun androidUpdatePlatform(releaseChannel: String): String =
    if (releaseChannel.equals("beta", ignoreCase = true)) "android-beta" else "android"

/**
 * Validates the panel's speed-test start reply and returns its fields. Each failed check throws
 * IllegalArgumentException with a user-facing message. The URL must be HTTPS, have a host, and
 * have no user info, query or fragment. Its path must name the same test id. Example: a test_id t
 * of 24 lowercase hex characters requires the exact path /api/v1/diagnostics/speed-test/data/t.
 */
internal fun parseSpeedTestStart(parsed: JSONObject): SpeedTestStart {
    val testId = parsed.optString("test_id").trim()
    val dataUrl = parsed.optString("node_data_url").trim()
    // The certificate hash and the access token are lowercased before checking, so uppercase hex
    // from the server is accepted. The test id is not lowercased, so it must already be lowercase.
    val expectedCertSha256 = parsed.optString("node_certificate_sha256").trim().lowercase(Locale.ROOT)
    val accessToken = parsed.optString("node_access_token").trim().lowercase(Locale.ROOT)

    require(testId.isLowerHex(24)) { "Панель вернула некорректный номер диагностики" }
    require(expectedCertSha256.isLowerHex(64)) { "Панель вернула некорректный SHA-256 сертификата ноды" }
    require(accessToken.isLowerHex(64)) { "Панель вернула некорректный одноразовый ключ диагностики" }
    // A malformed URL is rethrown as IllegalArgumentException with the original cause attached, so
    // callers see one exception type for every rejection.
    val uri = runCatching { URL(dataUrl) }
        .getOrElse { error -> throw IllegalArgumentException("Панель вернула некорректный адрес диагностики ноды", error) }
    // The scheme comparison ignores case.
    require(uri.protocol.equals("https", ignoreCase = true)) { "Диагностика ноды должна использовать HTTPS" }
    require(
        uri.host.isNotBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.ref == null
    ) { "Панель вернула небезопасный адрес диагностики ноды" }
    // The path must match exactly, so a trailing slash, an extra segment or a percent-encoded form
    // of the id is rejected.
    require(uri.path == "/api/v1/diagnostics/speed-test/data/$testId") {
        "Панель вернула некорректный путь диагностики ноды"
    }
    // dataUrl is returned as the trimmed string from the reply, not rebuilt from the parsed URL.
    return SpeedTestStart(testId, dataUrl, expectedCertSha256, accessToken)
}

/**
 * True only for strings of exactly length characters drawn from 0-9 and a-f; uppercase letters
 * fail.
 */
private fun String.isLowerHex(length: Int): Boolean =
    this.length == length && all { character -> character in '0'..'9' || character in 'a'..'f' }

/**
 * Its only mutable field is the application context; each method keeps its retry state in local
 * variables. Every request method blocks the calling thread on network I/O and Thread.sleep, so
 * Android requires calling it off the main thread.
 */
object ApiClient {
    @SuppressLint("StaticFieldLeak")
    @Volatile private var applicationContext: Context? = null

    /**
     * Fixed connect and read timeouts. Some methods pass these values through
     * controlRequestTimeout before setting them.
     */
    private const val CONTROL_CONNECT_TIMEOUT_MS = 5_000
    private const val CONTROL_READ_TIMEOUT_MS = 10_000
    /**
     * Sent in the capabilities array of the login and session-refresh bodies.
     */
    private const val HEALTH_FILTERED_SERVERS_CAPABILITY = "health_filtered_servers_v1"
    /**
     * Base retry delay. A failed attempt n sleeps n times this, so 250 ms after the first failure
     * and 500 ms after the second.
     */
    private const val DNS_REFRESH_RETRY_DELAY_MILLIS = 250L

    /** Plain-text endpoints that answer with the caller's public address. */
    private val PUBLIC_IP_URLS = listOf("https://api.ipify.org", "https://ifconfig.me/ip", "https://icanhazip.com")

    /**
     * Must run before requests for DNS address caching, diagnostic logging, physical-network
     * selection and session notices; each of those steps is skipped while the context is null.
     * Only the application context is kept, so passing an Activity does not retain it.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * Creates an account with a JSON POST and returns the server's message and mail delivery id.
     * Failures are judged with shouldRetryControlHTTPS(failure, false), as for a non-idempotent
     * request. The full attempt count is allowed only when the VPN fallback is available for a
     * first-party host. Only 201 or 202 count as success; any other status becomes ApiException
     * with text from safeServerErrorMessage.
     */
    fun register(
        gatewayInput: String,
        name: String,
        email: String,
        password: String,
    ): RegistrationResult {
        // Normalises the user's gateway text to host:port, so the URL below always has an explicit
        // port.
        val gateway = normalizeGateway(gatewayInput)
        // The body is serialised once and the same string is resent on every attempt.
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", email.trim())
            .put("password", password)
            .toString()
        val url = URL("https://$gateway/api/v1/client/register")
        // Decided once per call; only first-party hosts may fall back to the VPN tunnel route.
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        // These three variables carry what the last failure learned into the next attempt's
        // openHTTPS call.
        var avoidedPhysicalNetwork: Network? = null
        var staleNetworkBinding = false
        var retrySelectedAddress = false
        var lastFailure: Throwable? = null
        // Each iteration is one attempt on the route planned for that attempt number. The loop
        // ends by return, by throw, or by the break when the tunnel route is not allowed.
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            // Aborts before opening anything once an inherited request budget has run out.
            currentControlRequestBudget()?.ensureActive()
            // A stale binding on the previous attempt changes this plan. The plan decides whether
            // to use a cached address, whether to bind the physical network, and which route to
            // take.
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // A tunnel plan is skipped unless the host is first-party and the VPN service's
            // current state and active resources allow the fallback. Breaking leaves lastFailure
            // from the previous attempt for the throw after the loop.
            if (
                routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                    )
            ) {
                break
            }
            // Stays null if openHTTPS itself throws, so that failure has no address to forget and
            // no network to avoid.
            var route: HTTPSRoute? = null
            // Only attempts that never got a response disconnect their connection.
            var responseReceived = false
            // On success the try yields status and body. The catch either throws or continues, so
            // the code after this block runs only with a real response.
            val (code, text) = try {
                val openedRoute = openHTTPS(
                    url,
                    avoidedPhysicalNetwork,
                    routePlan.useCachedAddress,
                    retrySelectedAddress,
                    routePlan.bindPhysicalNetwork,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = openedRoute
                val connection = openedRoute.connection
                connection.requestMethod = "POST"
                connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx reaches the status check below as an error
                // instead of resending the POST elsewhere.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                // Writing and closing the body sends the request before responseCode is read.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // Statuses of 400 and above are read from errorStream; a null stream gives an
                // empty body.
                val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader()
                    ?.use(BufferedReader::readText)
                    .orEmpty()
                val response = code to text
                val authorization = connection.getRequestProperty("Authorization").orEmpty()
                val bearer = authorization.startsWith("Bearer ")
                // The status is read again inside runCatching, and any failure becomes 0, so the
                // session checks below cannot throw for that reason.
                val statusCode = runCatching { connection.responseCode }.getOrDefault(0)
                val errorCode = connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearer) {
                    val token = authorization.removePrefix("Bearer ").trim()
                    // accountSessionAuthorizationFailure classifies the status and error-code
                    // header. Explicit revocation and expiry each publish a notice carrying the
                    // rejected token; any other result does nothing.
                    val failure = accountSessionAuthorizationFailure(
                        ApiException(statusCode, "account authorization failed", errorCode),
                    )
                    applicationContext?.let { appContext ->
                        when (failure) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                            publishAccountSessionRevoked(
                                appContext,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                token,
                            )
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                            publishAccountSessionExpired(
                                appContext,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                token,
                            )
                        else ->
                            Unit
                        }
                    }
                }
                // A success status still throws here if the budget expired during the exchange.
                // The attempt is then handled by the catch block like any other failure.
                if (statusCode in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                // Set before the DNS step, so the finally block no longer disconnects this
                // connection.
                responseReceived = true
                // Records the address that just worked for this host, so later calls whose plan
                // allows a cached address can reuse it.
                applicationContext?.let { appContext ->
                    ResilientDns.rememberAddress(appContext, openedRoute.originalHost, openedRoute.address)
                }
                response
            } catch (failure: Throwable) {
                // Kept for the final throw in case a later iteration breaks on a disallowed tunnel
                // route.
                lastFailure = failure
                // Reassigned on every failure, so only the latest failure decides whether the next
                // plan skips binding.
                staleNetworkBinding = isStaleNetworkBindingFailure(failure)
                // Counts only when a cached address was actually used; a failure on a normally
                // resolved connection never sets it.
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(failure)
                // Sticky: once a cached address is rejected, every later attempt asks ResilientDns
                // with retryRejectedAddress set.
                retrySelectedAddress = retrySelectedAddress || rejectedAddress
                if (staleNetworkBinding) {
                    // The next openHTTPS call asks StablePhysicalNetworkSelection for a network
                    // other than this one.
                    avoidedPhysicalNetwork = route?.physicalNetwork
                    route?.let { failedRoute ->
                        applicationContext?.let { appContext ->
                            if (rememberRejectedPhysicalBinding(appContext, failedRoute.physicalNetwork, failure)) {
                                DiagnosticLog.event(
                                    appContext,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    // Any failure other than a stale binding drops this address from the DNS
                    // cache, so it is not reused.
                    route?.let { failedRoute ->
                        applicationContext?.let { appContext ->
                            ResilientDns.forgetAddress(appContext, failedRoute.originalHost, failedRoute.address)
                        }
                    }
                }
                // With the VPN fallback usable for this host, the final attempt is reachable;
                // otherwise retries stop after the direct attempts.
                val retryLimit = if (
                    firstPartyHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                    )
                ) CONTROL_HTTPS_MAX_ATTEMPTS else CONTROL_HTTPS_DIRECT_ATTEMPTS
                // Throws when attempts are used up, and also when the failure meets none of three
                // conditions: retryable under the rule for non-idempotent requests, unavailable
                // before HTTP on the physical route, or a rejected cached address.
                if (
                    attempt >= retryLimit ||
                    (!shouldRetryControlHTTPS(failure, false) &&
                        !(
                            routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                                isControlPlaneUnavailableBeforeHTTP(failure)
                            ) &&
                        !rejectedAddress)
                ) throw failure
                // The log names the route the next attempt is expected to take; the tunnel label
                // is chosen when this was the last direct attempt.
                applicationContext?.let { appContext ->
                    DiagnosticLog.event(
                        appContext,
                        "network",
                        "temporary HTTPS failure; retrying through " +
                            (if (attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS) "vpn-tunnel" else if (staleNetworkBinding) "fresh-unbound-physical-network" else if (retrySelectedAddress) "pinned-doh-physical-dns" else "fresh-physical-dns") +
                            "; retry=${attempt + 1}; reason=${failure.message}",
                    )
                }
                // Linear backoff: 250 ms after attempt 1, 500 ms after attempt 2.
                val backoffMs = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val budget = currentControlRequestBudget()
                // Fails now with a timeout if the remaining budget cannot cover the sleep.
                // Example: with 400 ms left, a 500 ms backoff throws; with 600 ms left, the method
                // sleeps and retries.
                if (budget != null && budget.remainingMillis() <= backoffMs) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMs)
                continue
            } finally {
                // Failed attempts always disconnect, including failures raised while the response
                // itself was being handled.
                if (!responseReceived) {
                    route?.connection?.disconnect()
                }
            }
            // Status handling sits outside the try, so an error status is never retried.
            if (code != 201 && code != 202) {
                throw ApiException(
                    code,
                    safeServerErrorMessage(code, text),
                )
            }
            // A success body that is not a JSON object throws JSONException to the caller.
            val json = JSONObject(text)
            return RegistrationResult(
                json.optString("message").ifBlank {
                    "Письмо готовится к отправке."
                },
                json.optString("delivery_id"),
            )
        }
        // Reached only through the tunnel-route break. The previous attempt's error is thrown, or
        // IllegalStateException when no attempt ran.
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Polls the delivery state of a registration mail by id with a GET. Transient read failures
     * count as retryable because shouldRetryControlHTTPS gets true. Any non-2xx status throws
     * ApiException with a fixed message and ignores the body. State and message are returned as
     * received, empty when absent.
     */
    fun mailDeliveryStatus(gatewayInput: String, deliveryID: String): MailDeliveryStatus {
        // The delivery id is form-encoded into the query, so characters such as & or = cannot add
        // parameters.
        val url = URL(
            "https://${normalizeGateway(gatewayInput)}/api/v1/client/mail/status?delivery_id=" +
                URLEncoder.encode(deliveryID, Charsets.UTF_8.name())
        )
        val host = url.host
        val firstPartyHost = isFirstPartyControlPlaneHost(host)
        // The network to avoid, the stale-binding flag and the rejected-address flag each carry
        // one failure's lesson into the next openHTTPS call.
        var rejectedNetwork: Network? = null
        var staleBinding = false
        var retryRejectedAddress = false
        var lastFailure: Throwable? = null
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleBinding)
            // As in register, the tunnel plan runs only for a first-party host while the fallback
            // is available; otherwise the loop ends.
            if (
                routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (!firstPartyHost || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))
            ) break
            // Stays null when openHTTPS throws; the catch then has no address or network to blame.
            var route: HTTPSRoute? = null
            var succeeded = false
            // Failures before the response is read are retried; the status check below is not.
            val response = try {
                route = openHTTPS(
                    url,
                    rejectedNetwork,
                    routePlan.useCachedAddress,
                    retryRejectedAddress,
                    routePlan.bindPhysicalNetwork,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route.connection.requestMethod = "GET"
                route.connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                route.connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                route.connection.setRequestProperty("Accept", "application/json")
                // Reading responseCode sends the GET and waits for headers; connect and read
                // failures surface here as exceptions.
                val responseCode = route.connection.responseCode
                val stream = if (responseCode >= 400) route.connection.errorStream else route.connection.inputStream
                val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                val authorization = route.connection.getRequestProperty("Authorization") ?: ""
                val jwt = if (authorization.startsWith("Bearer ")) {
                    authorization.removePrefix("Bearer ").trim()
                } else null
                val observedResponseCode = runCatching { route.connection.responseCode }.getOrDefault(0)
                val errorCode = route.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (jwt != null) {
                    when (
                        accountSessionAuthorizationFailure(
                            ApiException(
                                observedResponseCode,
                                "account authorization failed",
                                errorCode,
                            ),
                        )
                    ) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                            applicationContext?.let {
                                publishAccountSessionRevoked(
                                    it,
                                    DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                    jwt,
                                )
                            }
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                            applicationContext?.let {
                                publishAccountSessionExpired(
                                    it,
                                    ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                    jwt,
                                )
                            }
                        else -> Unit
                    }
                }
                // A success status still throws if the budget ran out during the exchange; that
                // failure then goes through the retry checks below.
                if (observedResponseCode in 200..399) currentControlRequestBudget()?.ensureActive()
                val result = responseCode to body
                succeeded = true
                // The working address is cached only after the response was fully read.
                applicationContext?.let { ResilientDns.rememberAddress(it, route.originalHost, route.address) }
                result
            } catch (error: Throwable) {
                lastFailure = error
                // Reassigned each failure, so a later failure of another kind clears it again.
                staleBinding = isStaleNetworkBindingFailure(error)
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(error)
                if (rejectedAddress) retryRejectedAddress = true
                if (staleBinding) {
                    // Remembering the failed network lets the next selection skip it.
                    rejectedNetwork = route?.physicalNetwork
                    route?.let { pinned ->
                        applicationContext?.let { context ->
                            if (
                                rememberRejectedPhysicalBinding(
                                    context,
                                    pinned.physicalNetwork,
                                    error,
                                )
                            ) {
                                DiagnosticLog.event(
                                    context,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    route?.let { rejected ->
                        applicationContext?.let {
                            ResilientDns.forgetAddress(it, rejected.originalHost, rejected.address)
                        }
                    }
                }
                // Reads the VPN service's state at failure time, not at loop start, so a tunnel
                // that came up meanwhile can still be used.
                val vpnFallbackAvailable = firstPartyHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val lastPhysicalPlan = routePlan.route == ControlHTTPSRoute.PHYSICAL
                // A physical route that failed before any HTTP was exchanged may retry even when
                // the general rule says no.
                val physicalRouteUnavailableBeforeHTTP = lastPhysicalPlan && isControlPlaneUnavailableBeforeHTTP(error)
                val retryable = shouldRetryControlHTTPS(error, true) ||
                    physicalRouteUnavailableBeforeHTTP ||
                    rejectedAddress
                // Throws on a non-retryable failure. It also throws on any attempt past the last
                // direct one, and on the last direct attempt itself when no fallback is usable.
                // Example: if CONTROL_HTTPS_DIRECT_ATTEMPTS is 2, a failed attempt 1 retries and
                // attempt 2 retries only with the fallback.
                if (attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !vpnFallbackAvailable) || !retryable) throw error
                applicationContext?.let {
                    val strategy = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleBinding -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(it, "network", "temporary HTTPS failure; retrying through $strategy; retry=${attempt + 1}; reason=${error.message}")
                }
                // The sleep grows with the attempt number and must fit in the remaining request
                // budget, or a timeout is thrown instead.
                val backoff = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val remaining = currentControlRequestBudget()?.remainingMillis()
                if (remaining != null && remaining <= backoff) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoff)
                continue
            } finally {
                // Disconnects only when the attempt failed; a handled response keeps its
                // connection.
                if (!succeeded) {
                    route?.connection?.disconnect()
                }
            }
            val (responseCodeValue, responseBody) = response
            // Only 2xx is accepted; the body of an error response is never shown.
            if (responseCodeValue !in 200..299) throw ApiException(responseCodeValue, "Не удалось проверить отправку письма")
            // A non-object success body throws JSONException, which is not retried.
            val parsed = JSONObject(responseBody)
            return MailDeliveryStatus(
                parsed.optString("state"), parsed.optString("message"),
            )
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Creates, but does not connect, the HTTPS connection for one attempt. It returns the
     * connection with what the retry logic needs to learn from a failure. Without a context
     * nothing is bound and no cached address is used, so the URL opens as given.
     */
    private fun openHTTPS(
        url: URL,
        avoidNetwork: Network? = null,
        useCachedAddress: Boolean = true,
        retryRejectedAddress: Boolean = false,
        bindPhysicalNetwork: Boolean = true,
        routeThroughVPN: Boolean = false,
    ): HTTPSRoute {
        val context = applicationContext
        // A physical network is chosen only when the plan asks for binding, the route is not the
        // tunnel, and a context exists.
        val network = if (bindPhysicalNetwork && !routeThroughVPN && context != null) {
            // avoidNetwork lets the selection skip a network whose binding just failed.
            StablePhysicalNetworkSelection.current(context, avoidNetwork)
        } else null
        // The fingerprint is taken even when no network was chosen; it is empty only without a
        // context.
        val physicalFingerprint = context?.let { physicalNetworkFingerprint(it, network) }.orEmpty()
        // The binding policy decides from the fingerprint whether the chosen network is used. When
        // it declines, boundNetwork is null and the socket stays unbound.
        val boundNetwork = network?.takeIf {
            physicalNetworkBindingPolicy.shouldBind(physicalFingerprint)
        }
        // ResilientDns may return an address to connect to directly. useCachedAddress and
        // retryRejectedAddress shape that lookup, and null means the URL host is resolved
        // normally.
        val cachedAddress = context?.let {
            ResilientDns.reachableAddress(
                it,
                boundNetwork,
                url.host,
                useCachedAddress,
                retryRejectedAddress,
            )
        }
        // Checked after the lookup, which may be slow, so an expired budget stops before a
        // connection is created.
        currentControlRequestBudget()?.ensureActive()
        val requestUrl = cachedAddress?.let { address ->
            URL(url.protocol, address.hostAddress, url.port, url.file)
        } ?: url
        return (requestUrl.openConnection() as HttpsURLConnection).apply {
            // The socket factory receives the original hostname, the bound network, and whether
            // the route lies outside the tunnel.
            sslSocketFactory = ResilientDns.sniSocketFactory(
                url.host,
                boundNetwork,
                !routeThroughVPN,
            )
            // Verification and the Host header are changed only when the URL now holds an address
            // that differs from the host; connecting by name keeps the defaults.
            if (
                cachedAddress != null &&
                !cachedAddress.hostAddress.equals(url.host, ignoreCase = true)
            ) {
                // Checks the server certificate against the real hostname with the platform's
                // default verifier, rather than against the address literal in the URL.
                hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(url.host, session)
                }
                // Sends the real host for virtual hosting, with the port only when it differs from
                // the scheme's default. Example: host:8443 sends host:8443, while host:443 sends
                // just host.
                setRequestProperty(
                    "Host",
                    if (url.port > 0 && url.port != url.defaultPort) {
                        "${url.host}:${url.port}"
                    } else {
                        url.host
                    }
                )
            }
        }.let { HTTPSRoute(it, boundNetwork, physicalFingerprint, url.host, cachedAddress) }
    }

    /**
     * Runs [request] over a fresh control-plane HTTPS connection, retrying through other routes
     * (fresh DNS, unbound physical network, VPN tunnel) when the failure looks transient.
     * On success the connection is left open for the caller.
     */
    private inline fun <T> withFreshHTTPS(
        url: URL,
        retryTransientRead: Boolean = false,
        publishRevocation: Boolean = true,
        allowVPNFallback: Boolean = true,
        cancellation: SpeedTestCancellation? = null,
        request: (HttpsURLConnection) -> T,
    ): T {
        // Tunnel fallback needs both the caller's flag and a first-party host; it is decided once
        // per call.
        val controlPlaneVPNFallbackAllowed =
            allowVPNFallback && isFirstPartyControlPlaneHost(url.host)
        // Per-call retry state shared by all attempts; each catch block updates it for the next
        // openHTTPS call.
        var lastFailure: Throwable? = null
        var staleNetworkBinding = false
        var retryRejectedAddress = false
        var avoidedPhysicalNetwork: Network? = null

        // Runs attempts 1, 2 and 3. The third attempt always rethrows on failure, so the loop only
        // falls through by the break below.
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // A cancelled speed test stops before a new attempt starts.
            cancellation?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // The tunnel plan is taken only when fallback is allowed and the VPN service currently
            // reports it available.
            if (routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (!controlPlaneVPNFallbackAllowed ||
                    !controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    ))
            ) {
                break
            }
            // Null until openHTTPS returns, so failures inside openHTTPS skip address and network
            // handling.
            var route: HTTPSRoute? = null
            // Decides in finally whether the connection survives; only a completed request sets
            // it.
            var keepConnection = false
            try {
                val openedRoute = openHTTPS(
                    url,
                    avoidNetwork = avoidedPhysicalNetwork,
                    useCachedAddress = routePlan.useCachedAddress,
                    retryRejectedAddress = retryRejectedAddress,
                    bindPhysicalNetwork = routePlan.bindPhysicalNetwork,
                    routeThroughVPN = routePlan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                route = openedRoute
                // Registered with the cancellation for the length of the attempt; the finally
                // block unregisters it on every path.
                cancellation?.register(openedRoute.connection)
                // The caller's lambda configures and performs the exchange. Anything it throws is
                // handled as an attempt failure, including errors it raises itself.
                val result = request(openedRoute.connection)
                val authorizationHeader = openedRoute.connection.getRequestProperty("Authorization") ?: ""
                val authenticated = authorizationHeader.startsWith("Bearer ")

                // Read again after request ran; if reading it fails, 0 is used so the session
                // checks cannot throw.
                val responseCode = runCatching { openedRoute.connection.responseCode }.getOrDefault(0)
                val failureCode = openedRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                // Session notices are sent only when the caller allows them and the request
                // carried a bearer token.
                if (publishRevocation && authenticated) {
                    val failedSessionToken = authorizationHeader.removePrefix("Bearer ").trim()
                    val sessionFailure = accountSessionAuthorizationFailure(
                        ApiException(
                            responseCode,
                            "account authorization failed",
                            failureCode
                        )
                    )
                    val accountFailureContext = applicationContext
                    if (accountFailureContext != null) {
                        when (sessionFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                accountFailureContext,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                failedSessionToken
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                accountFailureContext,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                failedSessionToken
                            )
                            else -> Unit
                        }
                    }
                }
                // A 2xx or 3xx still throws here when the budget expired during the exchange, so
                // the result is discarded as a failure.
                if (responseCode in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                // Set before the DNS bookkeeping, so a failure there does not disconnect a
                // connection that produced a result.
                keepConnection = true
                val successContext = applicationContext
                if (successContext != null) {
                    ResilientDns.rememberAddress(successContext, openedRoute.originalHost, openedRoute.address)
                }
                // Returning from inside the try still runs finally, which unregisters the
                // connection but, with keepConnection set, does not disconnect it.
                return result
            } catch (thrown: Throwable) {
                val failedRoute = route
                lastFailure = thrown
                // Reassigned on each failure, so only the latest failure can make the next plan
                // skip binding.
                staleNetworkBinding = isStaleNetworkBindingFailure(thrown)
                // Only a failure on a connection that used a cached address can mark that address
                // as rejected.
                val rejectedAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(thrown)
                retryRejectedAddress = retryRejectedAddress || rejectedAddress
                if (staleNetworkBinding) {
                    // The next attempt's network selection is told to avoid the network that was
                    // just rejected.
                    avoidedPhysicalNetwork = failedRoute?.physicalNetwork
                    val bindingContext = applicationContext
                    if (failedRoute != null && bindingContext != null &&
                        rememberRejectedPhysicalBinding(bindingContext, failedRoute.physicalNetwork, thrown)
                    ) {
                        DiagnosticLog.event(
                            bindingContext,
                            "network",
                            "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes"
                        )
                    }
                } else {
                    val failureContext = applicationContext
                    if (failedRoute != null && failureContext != null) {
                        // Forgets the cached address for this host, so the next lookup does not
                        // return it again.
                        ResilientDns.forgetAddress(
                            failureContext,
                            failedRoute.originalHost,
                            failedRoute.address
                        )
                    }
                }
                // Reads the VPN service's state now, since it may have changed since the loop
                // began.
                val vpnFallbackAvailable = controlPlaneVPNFallbackAllowed &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                val physicalRouteUnavailableBeforeHTTP = routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(thrown)
                // The caller's retryTransientRead decides whether transient read failures count;
                // the two other conditions allow a retry regardless.
                val shouldRetry = shouldRetryControlHTTPS(thrown, retryTransientRead) ||
                    physicalRouteUnavailableBeforeHTTP ||
                    rejectedAddress
                // Throws on a non-retryable failure, and on any attempt from the last direct one
                // on unless the tunnel can still follow. Example: if CONTROL_HTTPS_DIRECT_ATTEMPTS
                // is 2, attempt 1 retries, attempt 2 retries only with the fallback, and a failed
                // later attempt throws.
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !vpnFallbackAvailable)) || !shouldRetry) {
                    throw thrown
                }
                val retryContext = applicationContext
                if (retryContext != null) {
                    val recoveryMode = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleNetworkBinding -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        retryContext,
                        "network",
                        "temporary HTTPS failure; retrying through $recoveryMode; retry=${attempt + 1}; reason=${thrown.message}"
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2.
                val retryDelayMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val budget = currentControlRequestBudget()
                // Throws a timeout instead of sleeping past the remaining budget.
                if (budget != null && budget.remainingMillis() <= retryDelayMillis) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                // The loop body ends here, so the next iteration follows without a continue.
                Thread.sleep(retryDelayMillis)
            } finally {
                // The cancellation lets go of the connection before any disconnect, on success and
                // failure alike.
                route?.connection?.let { connection -> cancellation?.unregister(connection) }
                // A successful request keeps its connection open for the caller.
                if (!keepConnection) {
                    route?.connection?.disconnect()
                }
            }
        }
        // Reached only through the tunnel-route break, with the previous attempt's failure when
        // one exists.
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Maps one ticket object field by field. Absent strings become empty, absent flags false and
     * absent counts 0, so a sparse ticket never throws.
     */
    private fun parseSupportTicket(item: JSONObject): SupportTicket = SupportTicket(
        id = item.optString("id"), number = item.optString("number"), createdAt = item.optString("created_at"), updatedAt = item.optString("updated_at"),
        status = item.optString("status"), statusLabel = item.optString("status_label"), description = item.optString("description"), platform = item.optString("platform"),
        version = item.optString("version"), hasScreenshot = item.optBoolean("has_screenshot"), messageCount = item.optInt("message_count"), lastMessage = item.optString("last_message"),
        lastAuthor = item.optString("last_author"), lastAuthorName = item.optString("last_author_name"), unread = item.optBoolean("unread"), unreadCount = item.optInt("unread_count"),
        needsReply = item.optBoolean("needs_reply"), resolutionPending = item.optBoolean("resolution_pending"),
    )

    /**
     * Builds a ticket and its messages from one object. An absent messages array gives an empty
     * list, but an element that is not an object throws JSONException.
     */
    private fun parseSupportThread(item: JSONObject): SupportThread {
        val messages = item.optJSONArray("messages")?.let { array -> (0 until array.length()).map { index ->
            val message = array.getJSONObject(index)
            SupportMessage(message.optString("id"), message.optString("created_at"), message.optString("author_type"), message.optString("author_name"), message.optString("text"))
        } }.orEmpty()
        return SupportThread(parseSupportTicket(item), messages)
    }

    /**
     * A blank ETag sends no If-None-Match, and only the ticket list is returned.
     */
    fun fetchSupportTickets(gatewayInput: String, accountToken: String): List<SupportTicket> =
        fetchSupportTicketsConditional(gatewayInput, accountToken, etag = "").tickets

    /**
     * Loads the ticket list with a GET, sending If-None-Match when etag is not blank. A 304
     * returns an empty list with notModified set, keeping the caller's etag when the reply has
     * none. A 2xx returns the parsed tickets and the reply's ETag, which may be empty. Other
     * statuses throw ApiException; transient read failures are retried.
     */
    fun fetchSupportTicketsConditional(
        gatewayInput: String,
        accountToken: String,
        etag: String,
    ): SupportTicketsResult {
        val normalized = normalizeGateway(gatewayInput)
        val url = URL("https://$normalized/api/v1/client/support")
        val host = url.host
        // Decided once; a non-first-party host ends the loop when its plan reaches the tunnel
        // route.
        val firstPartyControlPlane = isFirstPartyControlPlaneHost(host)
        var lastFailure: Throwable? = null
        var avoidNetwork: Network? = null
        // Names the stale-binding flag by its effect on the next plan.
        var replacePhysicalBinding = false
        // Sticky once set; later attempts ask ResilientDns to retry past the rejected address.
        var retryWithPinnedDoH = false
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, replacePhysicalBinding)
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && (!firstPartyControlPlane || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))
            ) break
            var route: HTTPSRoute? = null
            // Only failed attempts are disconnected; a successful connection is left open.
            var keepConnection = false
            val response = try {
                val activeRoute = openHTTPS(
                    url,
                    avoidNetwork = avoidNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = retryWithPinnedDoH,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = activeRoute
                val connection = activeRoute.connection
                connection.requestMethod = "GET"
                connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                // The token is sent as given, without trimming.
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                // A conditional request lets the server answer 304 without a body.
                if (etag.isNotBlank()) connection.setRequestProperty("If-None-Match", etag)
                val statusCode = connection.responseCode
                // A 304 has no body, so no stream is opened; below 400 the input stream is read,
                // otherwise the error stream.
                val stream = if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) null
                else if (statusCode < 400) connection.inputStream else connection.errorStream
                // The ETag is read together with the body, so the result holds everything needed
                // after the connection is left.
                val result = Triple(
                    statusCode,
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty(),
                    connection.getHeaderField("ETag").orEmpty(),
                )
                val requestedAuthorization = activeRoute.connection.getRequestProperty("Authorization").orEmpty()
                val sentBearer = requestedAuthorization.startsWith("Bearer ")
                val responseStatus = runCatching { activeRoute.connection.responseCode }.getOrDefault(0)
                val responseErrorCode = activeRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (sentBearer) {
                    val rejectedToken = requestedAuthorization.removePrefix("Bearer ").trim()
                    val authFailure = accountSessionAuthorizationFailure(
                        ApiException(responseStatus, "account authorization failed", responseErrorCode),
                    )
                    applicationContext?.let { context ->
                        when (authFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                                publishAccountSessionRevoked(
                                    context,
                                    DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                    rejectedToken,
                                )

                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                    rejectedToken,
                                )

                            else -> Unit
                        }
                    }
                }
                // A 2xx or 3xx still fails if the budget expired meanwhile; a 304 counts here as
                // well.
                if (responseStatus in 200..399) currentControlRequestBudget()?.ensureActive()
                keepConnection = true
                applicationContext?.let { ResilientDns.rememberAddress(it, activeRoute.originalHost, activeRoute.address) }
                result
            } catch (throwable: Throwable) {
                val failedRoute = route
                // Recomputed on each failure. It leaves the next attempt unbound instead of
                // binding the network that just failed.
                replacePhysicalBinding = isStaleNetworkBindingFailure(throwable)
                // Counts only for a connection that used a cached address.
                val rejectedAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(throwable)
                retryWithPinnedDoH = retryWithPinnedDoH || rejectedAddress
                if (replacePhysicalBinding) {
                    // The network that failed to bind is skipped by the next selection.
                    avoidNetwork = failedRoute?.physicalNetwork
                    if (failedRoute != null) {
                        applicationContext?.let { networkApiContext ->
                            if (rememberRejectedPhysicalBinding(networkApiContext, failedRoute.physicalNetwork, throwable)) {
                                DiagnosticLog.event(
                                    networkApiContext,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else if (failedRoute != null) {
                    // Any other failure forgets the cached address that was used.
                    applicationContext?.let { ResilientDns.forgetAddress(it, failedRoute.originalHost, failedRoute.address) }
                }
                // Checked at failure time because the VPN service state can change while the loop
                // runs.
                val vpnFallbackAvailable =
                    firstPartyControlPlane &&
                        controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                val physicalFailureBeforeRequest =
                    plan.route == ControlHTTPSRoute.PHYSICAL && isControlPlaneUnavailableBeforeHTTP(throwable)
                // Being a GET, this request treats transient read failures as retryable.
                val safeToRetry =
                    shouldRetryControlHTTPS(throwable, retryTransientRead = true) ||
                        physicalFailureBeforeRequest ||
                        rejectedAddress
                // Throws when out of direct attempts without a usable tunnel, or when no retry
                // condition holds.
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !vpnFallbackAvailable)) || !safeToRetry) throw throwable
                applicationContext?.let { context ->
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through ${if (attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS) "vpn-tunnel" else if (replacePhysicalBinding) "fresh-unbound-physical-network" else if (retryWithPinnedDoH) "pinned-doh-physical-dns" else "fresh-physical-dns"}; retry=${attempt + 1}; reason=${throwable.message}",
                    )
                }
                // lastFailure is set only on the retry path; failures thrown above leave the
                // method directly.
                lastFailure = throwable
                val backoffMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= backoffMillis)
                        // Gives up with a timeout when the remaining budget cannot cover the
                        // backoff.
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMillis)
                continue
            } finally {
                // A request that reached its result keeps its connection; every failed one
                // disconnects.
                if (!keepConnection) route?.connection?.disconnect()
            }
            val (statusCode, body, responseEtag) = response
            if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) return SupportTicketsResult(
                emptyList(), responseEtag.ifBlank { etag }, true
            )
            // Error bodies are ignored; only the status goes into the message.
            if (statusCode !in 200..299) throw ApiException(statusCode, "Загрузка заявок: сервер ответил статусом $statusCode")
            val root = JSONObject(body)
            return SupportTicketsResult(
                root.optJSONArray("tickets")?.let { array -> (0 until array.length()).map { array.getJSONObject(it).let(::parseSupportTicket) } }.orEmpty(),
                responseEtag,
                false,
            )
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Загружает серверный каталог шаблонов маршрутизации через авторизованный endpoint клиента.
     * ETag позволяет серверу ответить `304 Not Modified` без повторной загрузки неизменившегося каталога.
     */
    fun fetchRoutingPresets(
        gatewayInput: String,
        accountToken: String,
        etag: String
    ): RoutingPresetsResult {
        // Rejects an oversized stored ETag before any network work, with IllegalArgumentException.
        require(etag.length <= ROUTING_PRESET_MAX_ETAG_LENGTH) { "ETag каталога пресетов слишком длинный" }
        val gateway = normalizeGateway(gatewayInput)
        val url = URL("https://${gateway}/api/v1/client/routing-presets")
        // Only the first-party control-plane host may move on to the tunnel route.
        val controlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        var lastFailure: Throwable? = null
        var staleNetworkBinding = false
        var avoidNetwork: Network? = null
        var retryRejectedAddress = false
        // The label lets the when below leave or continue the outer loop from inside nested
        // blocks.
        controlPreflightLoop@ for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // Non-tunnel plans proceed. A tunnel plan proceeds only for a first-party host with
            // the VPN fallback available; otherwise the loop ends.
            when {
                routePlan.route != ControlHTTPSRoute.VPN_TUNNEL -> Unit
                !controlPlaneHost -> break@controlPreflightLoop
                controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                ) -> Unit
                else -> break@controlPreflightLoop
            }
            var route: HTTPSRoute? = null
            // Соединение разрывается только если обмен не завершился успешно.
            var responseComplete = false
            val (code, body, responseEtag) = try {
                route = openHTTPS(
                    url = url,
                    avoidNetwork = avoidNetwork,
                    useCachedAddress = routePlan.useCachedAddress,
                    retryRejectedAddress = retryRejectedAddress,
                    bindPhysicalNetwork = routePlan.bindPhysicalNetwork,
                    routeThroughVPN = routePlan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                val connection = route.connection
                connection.requestMethod = "GET"
                // Both timeouts go through controlRequestTimeout, unlike the fixed values in most
                // other requests here.
                connection.connectTimeout = controlRequestTimeout(CONTROL_CONNECT_TIMEOUT_MS)
                connection.readTimeout = controlRequestTimeout(CONTROL_READ_TIMEOUT_MS)
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                if (etag.isNotBlank()) connection.setRequestProperty("If-None-Match", etag)
                val code = connection.responseCode
                // A declared Content-Length over the cap fails before any read. -1 means the
                // length is unknown, and the capped read below still applies.
                val declaredBytes = connection.contentLengthLong
                if (declaredBytes >= 0 && declaredBytes > ROUTING_CATALOG_MAX_BYTES) {
                    throw IllegalArgumentException("Каталог пресетов превышает допустимый размер")
                }
                // A 304 carries no body, so no stream is opened for it.
                val stream = when {
                    code == HttpURLConnection.HTTP_NOT_MODIFIED -> null
                    code < HttpURLConnection.HTTP_BAD_REQUEST -> connection.inputStream
                    else -> connection.errorStream
                }
                // The size cap is passed to readControlResponse, and use closes the stream after
                // it returns, even on failure.
                val body = stream?.use {
                    readControlResponse(it, connection, ROUTING_CATALOG_MAX_BYTES)
                }.orEmpty()
                // The response ETag is read before the connection is handled further; a blank
                // value means none was sent.
                val responseEtag = connection.getHeaderField("ETag").orEmpty()
                val requestAuthorization = connection.getRequestProperty("Authorization").orEmpty()
                val bearerToken = requestAuthorization
                    .takeIf { it.startsWith("Bearer ") }
                    ?.removePrefix("Bearer ")
                    ?.trim()
                val responseStatus = runCatching { connection.responseCode }.getOrDefault(0)
                val errorCodeHeader = connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearerToken != null) {
                    val authorizationFailure = accountSessionAuthorizationFailure(
                        ApiException(responseStatus, "account authorization failed", errorCodeHeader)
                    )
                    applicationContext?.let { context ->
                        when (authorizationFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                context,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                bearerToken
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                bearerToken
                            )
                            else -> Unit
                        }
                    }
                }
                // A successful status still throws here if the budget expired during the download.
                if (responseStatus in 200..399) currentControlRequestBudget()?.ensureActive()
                // Set before DNS bookkeeping, so the finally block no longer disconnects.
                responseComplete = true
                applicationContext?.let { context ->
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                Triple(code, body, responseEtag)
            } catch (failure: Throwable) {
                lastFailure = failure
                val failedRoute = route
                // Reassigned every failure; only the latest failure can make the next plan skip
                // binding.
                staleNetworkBinding = isStaleNetworkBindingFailure(failure)
                val rejectedDNSAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(failure)
                // Sticky: once a cached address is rejected, later attempts keep passing that fact
                // to ResilientDns.
                retryRejectedAddress = retryRejectedAddress || rejectedDNSAddress
                if (staleNetworkBinding) {
                    avoidNetwork = failedRoute?.physicalNetwork
                    if (failedRoute != null) {
                        applicationContext?.let { context ->
                            if (rememberRejectedPhysicalBinding(context, failedRoute.physicalNetwork, failure)) {
                                DiagnosticLog.event(
                                    context,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes"
                                )
                            }
                        }
                    }
                } else if (failedRoute != null) {
                    applicationContext?.let {
                        ResilientDns.forgetAddress(it, failedRoute.originalHost, failedRoute.address)
                    }
                }
                val vpnFallbackAvailable = controlPlaneHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                // Pre-HTTP unavailability counts only for the physical route.
                val controlPlaneUnavailable = routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(failure)
                val retryable = shouldRetryControlHTTPS(failure, true) ||
                    controlPlaneUnavailable ||
                    rejectedDNSAddress
                // True only on the last direct attempt with a usable fallback, which is the single
                // case that may still retry after the direct attempts.
                val safeVPNAttemptAvailable = attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS && vpnFallbackAvailable
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && !safeVPNAttemptAvailable) || !retryable) throw failure
                applicationContext?.let { context ->
                    val path = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleNetworkBinding -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $path; retry=${attempt + 1}; reason=${failure.message}"
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2, always within the remaining
                // budget.
                val delayMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= delayMillis) throw SocketTimeoutException(
                        "Control preflight retry budget exhausted"
                    )
                }
                Thread.sleep(delayMillis)
                continue@controlPreflightLoop
            } finally {
                // Disconnects only when the exchange did not complete.
                if (!responseComplete) route?.connection?.disconnect()
            }
            // Checked outside the try, so an oversized response ETag throws
            // IllegalArgumentException without any retry.
            require(responseEtag.length <= ROUTING_PRESET_MAX_ETAG_LENGTH) { "ETag каталога пресетов слишком длинный" }
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // The empty body means nothing was downloaded; the caller's etag is kept when the
                // server sends none.
                return RoutingPresetsResult("", responseEtag.ifBlank { etag }, true)
            }
            if (code !in 200..299) {
                // Error statuses are not retried and their body is not shown.
                throw ApiException(code, "Загрузка пресетов маршрутизации: сервер ответил статусом $code")
            }
            // The catalog is returned unparsed, as the raw response text, with its ETag.
            return RoutingPresetsResult(body, responseEtag, false)
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /** Возвращает переписку одной заявки. */
    fun fetchSupportThread(gatewayInput: String, accountToken: String, id: String): SupportThread {
        return supportThreadRequest(gatewayInput, accountToken, id, "GET", null)
    }

    /** Добавляет ответ в заявку и возвращает обновлённую нитку с сервера. */
    @Throws(JSONException::class)
    fun replySupportTicket(
        gatewayInput: String,
        accountToken: String,
        id: String,
        message: String
    ): SupportThread {
        // The reply is trimmed before sending; the server's updated thread comes back parsed.
        val body = JSONObject().put("message", message.trim())
        return supportThreadRequest(gatewayInput, accountToken, id, "POST", body)
    }

    /** Отправляет ответ пользователя, решена ли заявка. */
    @Throws(JSONException::class)
    fun confirmSupportResolution(
        gatewayInput: String,
        accountToken: String,
        id: String,
        solved: Boolean
    ): SupportThread {
        // The choice is sent as the string yes or no, not as a JSON boolean.
        val body = JSONObject().put("resolution", if (solved) "yes" else "no")
        return supportThreadRequest(gatewayInput, accountToken, id, "POST", body)
    }

    /**
     * Shared by the thread read, the reply and the resolution answer. The id is checked against
     * the ticket-number pattern before any request, so it goes into the path unencoded. Only a GET
     * without a body treats transient read failures as retryable. Non-2xx throws ApiException with
     * a prefixed server message.
     */
    private fun supportThreadRequest(gatewayInput: String, accountToken: String, id: String, method: String, body: JSONObject?): SupportThread {
        // The pattern is SUP-, eight digits, T, six digits, Z, a dash and twelve lowercase hex
        // digits, anchored at both ends. No slash or dot can reach the path.
        if (!Regex("^SUP-[0-9]{8}T[0-9]{6}Z-[0-9a-f]{12}$").matches(id)) throw IllegalArgumentException("Некорректный номер заявки")
        val host = normalizeGateway(gatewayInput)
        val url = URL("https://$host/api/v1/client/support/$id")
        // Passed to shouldRetryControlHTTPS as its transient-read flag.
        val canReuseIdempotentRequest = method == "GET" && body == null
        val firstPartyPinHost = isFirstPartyControlPlaneHost(url.host)
        var rejectedPhysicalNetwork = false
        var retryRejectedAddress = false
        var physicalNetwork: Network? = null
        var lastFailure: Throwable? = null
        // The VPN tunnel route is only tried for first-party control-plane hosts.
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // The previous failure's stale-binding flag shapes this plan.
            val plan = controlHTTPSRoutePlan(attempt, rejectedPhysicalNetwork)
            val routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL
            if (routeThroughVPN && (!firstPartyPinHost || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))) {
                break
            }
            // Set once the response was handled; the finally block disconnects only while it stays
            // false.
            var pooledConnectionHealthy = false
            var route: HTTPSRoute? = null
            val (responseStatus, responseBody) = try {
                // Positional arguments here: physicalNetwork is the network to avoid, and the next
                // one is the cached-address flag from the plan.
                route = openHTTPS(
                    url,
                    physicalNetwork,
                    plan.useCachedAddress,
                    retryRejectedAddress = retryRejectedAddress,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = routeThroughVPN,
                )
                val connection = route.connection
                connection.requestMethod = method
                connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // A body is written only for POST; a GET leaves doOutput unset.
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                val errorCode = connection.getHeaderField("X-ZallaTia-Error-Code") ?: ""
                val authorizationHeader = route.connection.getRequestProperty("Authorization").orEmpty()
                val hasBearerAuthorization = authorizationHeader.startsWith("Bearer ")
                val responseCodeAfterDispatch = runCatching { route.connection.responseCode }.getOrDefault(0)
                if (hasBearerAuthorization) {
                    val authToken = authorizationHeader.removePrefix("Bearer ").trim()
                    when (accountSessionAuthorizationFailure(ApiException(responseCodeAfterDispatch, "account authorization failed", errorCode))) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> applicationContext?.let { publishAccountSessionRevoked(
                            it,
                            DEVICE_REVOKED_RELOGIN_GUIDANCE,
                            authToken,
                        ) }
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> applicationContext?.let { publishAccountSessionExpired(
                            it,
                            ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                            authToken,
                        ) }
                        else -> Unit
                    }
                }
                // A success status still throws here if the budget ran out during the exchange.
                if (responseCodeAfterDispatch in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                pooledConnectionHealthy = true
                val context = applicationContext
                if (context != null) {
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                // The error code travels in the triple, but only status and body are destructured
                // above.
                Triple(code, response, errorCode)
            } catch (failure: Throwable) {
                lastFailure = failure
                // This is recomputed on every failure and picks the next attempt's plan.
                // retryRejectedAddress below stays set once true.
                rejectedPhysicalNetwork = isStaleNetworkBindingFailure(failure)
                val rejectedDNSAddress =
                    route?.address != null && isRejectedDNSAddressFailure(failure)
                retryRejectedAddress = retryRejectedAddress || rejectedDNSAddress
                // The failed network is skipped next time, and the event is logged when the
                // rejection is stored.
                if (rejectedPhysicalNetwork) {
                    physicalNetwork = route?.physicalNetwork
                    val context = applicationContext
                    if (route != null && context != null &&
                        rememberRejectedPhysicalBinding(context, route.physicalNetwork, failure)
                    ) {
                        DiagnosticLog.event(
                            context,
                            "network",
                            "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                        )
                    }
                } else {
                    val context = applicationContext
                    if (route != null && context != null) {
                        ResilientDns.forgetAddress(context, route.originalHost, route.address)
                    }
                }
                // Read at failure time, since the VPN service state can change between attempts.
                val vpnFallbackAvailable = firstPartyPinHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                    )
                val physicalRouteFailedBeforeHTTP =
                    plan.route == ControlHTTPSRoute.PHYSICAL &&
                        isControlPlaneUnavailableBeforeHTTP(failure)
                // A POST never retries on a transient read failure alone; the other two conditions
                // still apply.
                val retry = shouldRetryControlHTTPS(failure, canReuseIdempotentRequest) ||
                    physicalRouteFailedBeforeHTTP ||
                    rejectedDNSAddress
                // Throws when out of direct attempts without a usable tunnel, or when nothing
                // allows a retry.
                if (attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !vpnFallbackAvailable) || !retry) throw failure
                applicationContext?.let { context ->
                    val route = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        rejectedPhysicalNetwork -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $route; retry=${attempt + 1}; reason=${failure.message}",
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2, only if the budget allows.
                val backoffMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val remainingBudget = currentControlRequestBudget()
                if (remainingBudget != null && remainingBudget.remainingMillis() <= backoffMillis) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMillis)
                continue
            } finally {
                // Discard the connection on every failure.
                if (!pooledConnectionHealthy) route?.connection?.disconnect()
            }
            // Error statuses are not retried; the server text goes through safeServerErrorMessage
            // and gets a prefix.
            if (responseStatus !in 200..299) throw ApiException(
                responseStatus,
                "Переписка: ${safeServerErrorMessage(responseStatus, responseBody)}",
            )
            // A success body that is not a JSON object throws JSONException.
            return parseSupportThread(JSONObject(responseBody))
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Submits a support request to the gateway. Transient failures are retried over a fresh
     * physical route and, when available for first-party hosts, through the VPN tunnel.
     */
    fun sendSupport(
        gatewayInput: String,
        accountToken: String,
        providerIP: String,
        description: String,
        log: String,
        screenshot: SupportScreenshot?,
    ): SupportReceipt {
        val gateway = normalizeGateway(gatewayInput)
        // The IP and description are trimmed; the log is sent unchanged.
        val body = JSONObject()
            .put("provider_ip", providerIP.trim())
            .put("description", description.trim())
            .put("platform", "android")
            .put("version", BuildConfig.VERSION_NAME)
            .put("log", log)
        // A screenshot adds its name, MIME type and Base64 data without line breaks, so the data
        // stays one unbroken JSON string.
        screenshot?.let {
            body.put("screenshot_name", it.name)
                .put("screenshot_type", it.mimeType)
                .put("screenshot_base64", Base64.encodeToString(it.bytes, Base64.NO_WRAP))
        }
        // Serialised once, so every attempt sends identical bytes.
        val payload = body.toString()
        val url = URL("https://$gateway/api/v1/client/support")
        // Only the first-party control-plane host may use the tunnel fallback.
        val firstPartyControlPlane = isFirstPartyControlPlaneHost(url.host)
        var failure: Throwable? = null
        var staleBinding = false
        var cachedAddressRetried = false
        var rejectedPhysicalNetwork: Network? = null
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // The previous failure's stale-binding flag shapes this attempt's plan.
            val plan = controlHTTPSRoutePlan(attempt, staleBinding)
            if (
                plan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (!firstPartyControlPlane || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))
            ) {
                break
            }
            // The connection is only torn down when the attempt did not complete.
            var completed = false
            var route: HTTPSRoute? = null
            val (responseCode, responseText) = try {
                route = openHTTPS(
                    url,
                    avoidNetwork = rejectedPhysicalNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = cachedAddressRetried,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                // All headers and the body are set in one block; writing outputStream sends the
                // request.
                route.connection.apply {
                    requestMethod = "POST"
                    connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                    readTimeout = CONTROL_READ_TIMEOUT_MS
                    instanceFollowRedirects = false
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $accountToken")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                }
                val status = route.connection.responseCode
                val text = (if (status < 400) route.connection.inputStream else route.connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val authorization = route.connection.getRequestProperty("Authorization").orEmpty()
                val statusCode = runCatching { route.connection.responseCode }.getOrDefault(0)
                val errorCode = route.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (authorization.startsWith("Bearer ")) {
                    val submittedToken = authorization.removePrefix("Bearer ").trim()
                    val failure = accountSessionAuthorizationFailure(
                        ApiException(statusCode, "account authorization failed", errorCode),
                    )
                    applicationContext?.let { context ->
                        when (failure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                context,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                submittedToken,
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                submittedToken,
                            )
                            else -> Unit
                        }
                    }
                }
                // A success status still throws here if the budget ran out during the upload.
                if (statusCode in 200..399) currentControlRequestBudget()?.ensureActive()
                applicationContext?.let { context ->
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                completed = true
                status to text
            } catch (thrown: Throwable) {
                failure = thrown
                staleBinding = isStaleNetworkBindingFailure(thrown)
                // Only a connection that used a cached address can have it rejected.
                val cachedAddressRejected = route?.address != null && isRejectedDNSAddressFailure(thrown)
                // Sticky for the rest of the call.
                cachedAddressRetried = cachedAddressRetried || cachedAddressRejected
                if (staleBinding) {
                    rejectedPhysicalNetwork = route?.physicalNetwork
                    applicationContext?.let { context ->
                        route?.let { failedRoute ->
                            if (
                                rememberRejectedPhysicalBinding(
                                    context,
                                    failedRoute.physicalNetwork,
                                    thrown,
                                )
                            ) {
                                DiagnosticLog.event(
                                    context,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    applicationContext?.let { context ->
                        route?.let { ResilientDns.forgetAddress(context, it.originalHost, it.address) }
                    }
                }
                val vpnFallbackAvailable = firstPartyControlPlane && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val unavailablePhysicalRoute = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(thrown)
                // The transient-read flag is false here, as in register and sendDiagnostics, so a
                // read failure alone does not resend the report.
                val retryable = shouldRetryControlHTTPS(thrown, false) ||
                    unavailablePhysicalRoute ||
                    cachedAddressRejected
                // Throws past the direct attempts unless this was the last direct one with a
                // usable tunnel, or when nothing allows a retry.
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && !(attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS && vpnFallbackAvailable)) || !retryable) throw thrown
                applicationContext?.let {
                    val retryRoute = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleBinding -> "fresh-unbound-physical-network"
                        cachedAddressRetried -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        it,
                        "network",
                        "temporary HTTPS failure; retrying through $retryRoute; retry=${attempt + 1}; reason=${thrown.message}",
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2, thrown as a timeout when the
                // budget is too short.
                val delay = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= delay) {
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                    }
                }
                Thread.sleep(delay)
                continue
            } finally {
                // Only an incomplete attempt disconnects.
                if (!completed) route?.connection?.disconnect()
            }
            // Error statuses are not retried; the server text is filtered and prefixed.
            if (responseCode !in 200..299) {
                throw ApiException(responseCode, "Отправка заявки: ${safeServerErrorMessage(responseCode, responseText)}")
            }
            val response = JSONObject(responseText)
            val id = response.optString("id")
            // A 2xx reply without an id is still an error, and ApiException carries the success
            // status.
            if (id.isBlank()) throw ApiException(responseCode, "Сервер не вернул номер заявки")
            // The displayed number falls back to the id when blank.
            val number = response.optString("number").ifBlank { id }
            return SupportReceipt(id, number)
        }
        throw failure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * The tunnel's exit address: the same endpoints as [fetchPublicIP], reached through the
     * transport's local SOCKS5 listener on 127.0.0.1, so the request leaves where the tunnel does.
     * Returns the first answer; the caller validates it.
     */
    fun fetchPublicIPThroughProxy(socksPort: Int): String {
        // Points every request at the loopback SOCKS listener on the given port.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        var lastError: Throwable? = null
        for (address in PUBLIC_IP_URLS) {
            currentControlRequestBudget()?.ensureActive()
            // Each endpoint gets one fresh connection with 4-second timeouts and no retry.
            val connection = URL(address).openConnection(proxy) as HttpsURLConnection
            try {
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "text/plain")
                // A non-2xx answer moves on to the next endpoint without recording an error.
                if (connection.responseCode in 200..299) {
                    return connection.inputStream.bufferedReader().use { it.readText() }.trim()
                }
            } catch (error: IOException) {
                lastError = error
            } finally {
                connection.disconnect()
            }
        }
        // If every endpoint answered non-2xx, nothing was recorded and a generic IOException is
        // thrown.
        throw lastError ?: IOException("No public-IP endpoint answered through the tunnel")
    }

    /**
     * Looks up the device's public IP from plain-text HTTPS endpoints, retrying failed
     * requests through alternative control-plane routes.
     */
    fun fetchPublicIP(): String {
        var lastError: Throwable? = null
        // Each endpoint gets its own retry loop. Any failure from one, budget expiry included, is
        // stored and the next endpoint is tried.
        endpoints@ for (address in PUBLIC_IP_URLS) {
            try {
                val url = URL(address)
                var avoidedNetwork: Network? = null
                var staleBinding = false
                var preferPinnedDNS = false
                var lastAttemptError: Throwable? = null
                // Retry state restarts for each endpoint.
                for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
                    currentControlRequestBudget()?.ensureActive()
                    val plan = controlHTTPSRoutePlan(attempt, staleBinding)
                    // The tunnel route is never used for these endpoints; reaching it ends this
                    // endpoint's attempts.
                    if (plan.route == ControlHTTPSRoute.VPN_TUNNEL) break
                    var route: HTTPSRoute? = null
                    // Set once the response has been handled; the connection is then left open.
                    var hadHttpResponse = false
                    try {
                        route = openHTTPS(
                            url,
                            avoidedNetwork,
                            plan.useCachedAddress,
                            preferPinnedDNS,
                            plan.bindPhysicalNetwork,
                            routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL
                        )
                        route.connection.connectTimeout = 4000
                        route.connection.readTimeout = 4000
                        route.connection.instanceFollowRedirects = false
                        route.connection.setRequestProperty("Accept", "text/plain")
                        val code = route.connection.responseCode
                        // Only a 2xx body is read; any other status yields an empty string, which
                        // fails the check below.
                        val body = if (code in 200..299) {
                            route.connection.inputStream.bufferedReader().use { it.readText() }.trim()
                        } else ""
                        // A bearer-authorized request reports account revocation or expiry.
                        val authorization = route.connection.getRequestProperty("Authorization") ?: ""
                        val hasBearer = authorization.startsWith("Bearer ")
                        // The status is read again, and any failure becomes 0.
                        val status = try { route.connection.responseCode } catch (_: Throwable) { 0 }
                        val errorCode = route.connection.getHeaderField("X-ZallaTia-Error-Code") ?: ""
                        if (hasBearer) {
                            val token = authorization.removePrefix("Bearer ").trim()
                            val failure = accountSessionAuthorizationFailure(
                                ApiException(status, "account authorization failed", errorCode)
                            )
                            applicationContext?.let { context ->
                                when (failure) {
                                    AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                        context,
                                        DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                        token
                                    )
                                    AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                        context,
                                        ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                        token
                                    )
                                    else -> Unit
                                }
                            }
                        }
                        if (status in 200..399) {
                            currentControlRequestBudget()?.ensureActive()
                        }
                        hadHttpResponse = true
                        val context = applicationContext
                        if (context != null) {
                            ResilientDns.rememberAddress(context, route.originalHost, route.address)
                        }
                        // Accepts a non-blank answer of at most 64 characters without whitespace.
                        // Anything else skips to the next endpoint, and the connection is kept
                        // because a response was handled.
                        return body.takeIf {
                            it.isNotBlank() && it.length <= 64 && it.none(Char::isWhitespace)
                        } ?: continue@endpoints
                    } catch (error: Throwable) {
                        lastAttemptError = error
                        staleBinding = isStaleNetworkBindingFailure(error)
                        val rejectedDNS = route?.address != null && isRejectedDNSAddressFailure(error)
                        val retryable = shouldRetryControlHTTPS(error, true) ||
                            (
                                plan.route == ControlHTTPSRoute.PHYSICAL && isControlPlaneUnavailableBeforeHTTP(
                                    error
                                )
                                ) ||
                            rejectedDNS
                        // Sticky for this endpoint's remaining attempts.
                        preferPinnedDNS = preferPinnedDNS || rejectedDNS
                        if (staleBinding) {
                            avoidedNetwork = route?.physicalNetwork
                            route?.let { failedRoute ->
                                applicationContext?.let { nonNullContext ->
                                    if (rememberRejectedPhysicalBinding(nonNullContext, failedRoute.physicalNetwork, error)) {
                                        DiagnosticLog.event(
                                            nonNullContext,
                                            "network",
                                            "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes"
                                        )
                                    }
                                }
                            }
                        } else {
                            // Forgets the cached address used by the failed attempt.
                            route?.let { applicationContext?.let { context -> ResilientDns.forgetAddress(context, it.originalHost, it.address) } }
                        }
                        // Retries only on direct attempts before the last; there is no tunnel
                        // fallback here.
                        if (!retryable || attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS) throw error
                        applicationContext?.let { context ->
                            val routeLabel = when {
                                attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                                staleBinding -> "fresh-unbound-physical-network"
                                preferPinnedDNS -> "pinned-doh-physical-dns"
                                else -> "fresh-physical-dns"
                            }
                            DiagnosticLog.event(
                                context,
                                "network",
                                "temporary HTTPS failure; retrying through $routeLabel; " +
                                    "retry=${attempt + 1}; reason=${error.message}"
                            )
                        }
                        // 250 ms after attempt 1, 500 ms after attempt 2.
                        val retryDelay = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                        // Throw a timeout instead of sleeping past the inherited request deadline.
                        val remainingRequestBudget = currentControlRequestBudget()?.remainingMillis()
                        if (remainingRequestBudget != null && remainingRequestBudget <= retryDelay) {
                            throw SocketTimeoutException("Control preflight retry budget exhausted")
                        }
                        Thread.sleep(retryDelay)
                    } finally {
                        // Disconnects only when no response was handled.
                        if (!hadHttpResponse) route?.connection?.disconnect()
                    }
                }

                // Reached when the tunnel-route break ends the attempts; the catch below records
                // it and moves to the next endpoint.
                throw lastAttemptError ?: IllegalStateException("No control-plane HTTPS route was available")
            } catch (e: Throwable) { lastError = e }
        }
        // Thrown after every endpoint failed, with the last error as cause.
        throw IllegalStateException("Не удалось определить публичный IP", lastError)
    }

    /**
     * Uploads the diagnostic log with a POST and returns the server's log id. The request's
     * exception is captured in requestFailure rather than handled in its own catch. One try then
     * handles both response and retry, and its finally disconnects unless a response arrived. A
     * non-2xx status or a blank id throws ApiException and is never retried.
     */
    fun sendDiagnostics(gatewayInput: String, accountToken: String, log: String): String {
        val gateway = normalizeGateway(gatewayInput)
        val body = JSONObject()
            .put("platform", "android")
            .put("version", BuildConfig.VERSION_NAME)
            .put("log", log)
            .toString()
        val url = URL("https://$gateway/api/v1/client/diagnostics")
        // Updated only when a retry is scheduled, for the throw after a tunnel-route break.
        var failure: Throwable? = null
        var avoidNetwork: Network? = null
        var retryRejectedAddress = false
        var staleNetworkBinding = false
        val firstPartyControlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // The tunnel plan runs only for a first-party host while the fallback is available.
            if (routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                !(
                    firstPartyControlPlaneHost &&
                        controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                )
            ) {
                break
            }
            var route: HTTPSRoute? = null
            var requestFailure: Throwable? = null
            var responseCode = 0
            var responseBody = ""
            // Set once the response was handled; the finally block further down reads it.
            var responseReceived = false
            try {
                route = openHTTPS(
                    url,
                    avoidNetwork,
                    routePlan.useCachedAddress,
                    retryRejectedAddress,
                    routePlan.bindPhysicalNetwork
                    ,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                route.connection.apply {
                    requestMethod = "POST"
                    connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                    readTimeout = CONTROL_READ_TIMEOUT_MS
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $accountToken")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                }
                // Writing and closing the body sends the request before the status is read.
                route.connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
                responseCode = route.connection.responseCode
                responseBody = (if (responseCode >= 400) route.connection.errorStream else route.connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { reader -> reader.readText() }
                    .orEmpty()
                // Report a revoked or expired account session signalled by the authorization response.
                val opened = route.connection
                val sentAuthorization = opened.getRequestProperty("Authorization").orEmpty()
                val bearerPresent = sentAuthorization.startsWith("Bearer ")
                // A failed re-read of the status becomes 0.
                val statusCode = try { opened.responseCode } catch (_: Throwable) { 0 }
                val authorizationError = opened.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearerPresent) {
                    val token = sentAuthorization.removePrefix("Bearer ").trim()
                    val authorizationFailure = accountSessionAuthorizationFailure(
                        ApiException(statusCode, "account authorization failed", authorizationError)
                    )
                    applicationContext?.let { context ->
                        when (authorizationFailure) {
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                token
                            )
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                context,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                token
                            )
                            else -> Unit
                        }
                    }
                }
                // A success status still ends up as a failure when the budget expired during the
                // exchange.
                if (statusCode in 200..399) currentControlRequestBudget()?.ensureActive()
                responseReceived = true
                applicationContext?.let { context ->
                    route?.let { openedRoute -> ResilientDns.rememberAddress(context, openedRoute.originalHost, openedRoute.address) }
                }
            } catch (error: Throwable) {
                requestFailure = error
            }
            try {
                // No captured exception means a response arrived; its status and body decide the
                // result without any retry.
                if (requestFailure == null) {
                    if (responseCode !in 200..299) {
                        throw ApiException(responseCode, "Отправка журнала: " + safeServerErrorMessage(responseCode, responseBody))
                    }
                    val json = JSONObject(responseBody)
                    // The lambda passed to ifBlank throws, so a blank id is never returned.
                    return json.optString("id").ifBlank { throw ApiException(responseCode, "Сервер не вернул номер журнала") }
                }
                val error: Throwable = requestFailure
                val staleBinding = isStaleNetworkBindingFailure(error)
                // Set anew after each failure, so only the attempt right after a stale binding is
                // left unbound from the physical network.
                staleNetworkBinding = staleBinding
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(error)
                // Once set, every remaining attempt retries through pinned DoH.
                retryRejectedAddress = retryRejectedAddress || rejectedAddress
                if (staleBinding) {
                    avoidNetwork = route?.physicalNetwork
                    applicationContext?.let { context ->
                        route?.let { opened ->
                            if (rememberRejectedPhysicalBinding(context, opened.physicalNetwork, error)) {
                                DiagnosticLog.event(context, "network", "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes")
                            }
                        }
                    }
                } else {
                    applicationContext?.let { context -> route?.let { opened ->
                        ResilientDns.forgetAddress(context, opened.originalHost, opened.address) } }
                }
                val vpnFallbackAvailable = firstPartyControlPlaneHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                // The transient-read flag is false for this POST, so a read failure alone does not
                // resend the log.
                val canRetry = shouldRetryControlHTTPS(error, false) ||
                    ((routePlan.route == ControlHTTPSRoute.PHYSICAL) && isControlPlaneUnavailableBeforeHTTP(error)) ||
                    rejectedAddress
                // A retry is possible on a direct attempt before the last, or on the last one
                // while the VPN fallback is usable.
                if ((attempt < CONTROL_HTTPS_DIRECT_ATTEMPTS) || (attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS && vpnFallbackAvailable)) {
                    if (canRetry) {
                        failure = error
                        applicationContext?.let { context ->
                            val strategy = when {
                                attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                                staleBinding -> "fresh-unbound-physical-network"
                                retryRejectedAddress -> "pinned-doh-physical-dns"
                                else -> "fresh-physical-dns"
                            }
                            DiagnosticLog.event(context, "network", "temporary HTTPS failure; retrying through $strategy; retry=${attempt + 1}; reason=${error.message}")
                        }
                        // 250 ms after attempt 1, 500 ms after attempt 2, as long as the budget
                        // allows.
                        val retryDelayMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                        val activeRequestBudget = currentControlRequestBudget()
                        if (activeRequestBudget != null && activeRequestBudget.remainingMillis() <= retryDelayMillis) {
                            throw SocketTimeoutException("Control preflight retry budget exhausted")
                        }
                        Thread.sleep(retryDelayMillis)
                        continue
                    }
                    throw error
                }
                // Reached on the tunnel attempt itself, or on the last direct attempt without a
                // usable fallback.
                throw error
            } finally {
                // Disconnects every attempt that produced no response, including retried ones.
                if (!responseReceived) {
                    route?.connection?.disconnect()
                }
            }
        }
        // Reached only through the tunnel-route break.
        throw failure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Renews the session with a POST and returns the new login response. The previous
     * config_revision is sent, or an empty one when there is none. When the reply sets
     * config_unchanged and previous exists, the cached server list is copied in before parsing.
     * Revocation is not published from here.
     */
    fun refreshSession(
        gatewayInput: String,
        accountToken: String,
        previous: LoginResponse? = null,
    ): LoginResponse {
        val body = JSONObject()
            .put("device_type", "mobile")
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("client_version", BuildConfig.VERSION_NAME)
            .put("config_revision", previous?.raw?.optString("config_revision").orEmpty())
            .put(
                "capabilities",
                JSONArray().put(HEALTH_FILTERED_SERVERS_CAPABILITY),
            )
        // Session refresh counts as a retryable read in accountRequest, although it is a POST.
        val (_, response) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/session",
            body,
            publishRevocation = false,
        )
        val json = JSONObject(response)
        // An unchanged configuration comes without servers; keep the previous list.
        if (json.optBoolean("config_unchanged", false) && previous != null) {
            val cached = previous.raw.optJSONArray("servers")
            // If previous has no servers array, the reply is parsed as received.
            if (cached != null) json.put("servers", cached)
        }
        return LoginResponse.fromJson(json)
    }

    /**
     * Returns nothing on a 2xx and throws ApiException otherwise; revocation is not published.
     */
    fun checkSession(gatewayInput: String, accountToken: String) {
        accountRequest(gatewayInput, accountToken, "POST", "/api/v1/client/session/check", publishRevocation = false)
    }

    /**
     * A GET with a 70-second read timeout, passed through controlRequestTimeout. Any 2xx returns
     * and any other status throws; transient read failures are retried.
     */
    fun watchSession(gatewayInput: String, accountToken: String) {
        accountRequest(
            gatewayInput,
            accountToken,
            "GET",
            "/api/v1/client/session/watch",
            readTimeoutMs = 70_000,
            publishRevocation = false,
        )
    }

    /**
     * Unlike the session calls, this publishes revocation or expiry when the bearer token is
     * rejected.
     */
    @Throws(JSONException::class)
    internal fun fetchAccount(gatewayInput: String, accountToken: String): AccountOverview {
        val (_, body) = accountRequest(gatewayInput, accountToken, "GET", "/api/v1/client/account")
        return AccountOverview.fromJson(JSONObject(body))
    }

    /**
     * Asks the panel to start a speed test for one server and protocol, both trimmed. The
     * cancellation is passed on so each attempt's connection is registered with it. The reply must
     * pass parseSpeedTestStart.
     */
    @Throws(JSONException::class)
    internal fun startSpeedTest(
        gatewayInput: String,
        accountToken: String,
        serverID: String,
        protocol: String,
        cancellation: SpeedTestCancellation? = null,
    ): SpeedTestStart {
        val body = JSONObject()
            .put("server_id", serverID.trim())
            .put("protocol", protocol.trim())
        val (_, response) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/speed-test/start",
            body,
            cancellation = cancellation,
        )
        return parseSpeedTestStart(JSONObject(response))
    }

    /**
     * Runs one bearer-authorised request to an account path and returns status and body for 2xx.
     * Non-2xx statuses throw ApiException after the retry loop. The message comes from the JSON
     * message field, a fixed text for 401 or 404, or safeServerErrorMessage. The code comes from
     * the error-code header or the JSON error field.
     */
    private fun accountRequest(
        gatewayInput: String,
        accountToken: String,
        method: String,
        path: String,
        body: JSONObject? = null,
        readTimeoutMs: Int = 0,
        publishRevocation: Boolean = true,
        cancellation: SpeedTestCancellation? = null,
    ): Pair<Int, String> {
        val url = URL("https://${normalizeGateway(gatewayInput)}$path")
        // The session-refresh path and GET requests are handed to the retry rule as retryable
        // transient reads.
        val retryTransientRead = method == "GET" || path == "/api/v1/client/session"
        // Only the first-party control-plane host may move on to the tunnel route.
        val firstPartyControlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        var staleNetworkBinding = false
        var retryRejectedAddress = false
        var lastFailure: Throwable? = null
        var avoidPhysicalNetwork: Network? = null
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // The speed-test cancellation is checked before each attempt as well as registered
            // below.
            cancellation?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyControlPlaneHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                    )
            ) break
            var route: HTTPSRoute? = null
            var succeeded = false
            val response = try {
                route = openHTTPS(
                    url = url,
                    avoidNetwork = avoidPhysicalNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = retryRejectedAddress,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                // The connection stays registered with the cancellation until the finally block of
                // this attempt.
                cancellation?.register(route.connection)
                val conn = route.connection
                conn.requestMethod = method
                conn.connectTimeout = controlRequestTimeout(CONTROL_CONNECT_TIMEOUT_MS)
                // readTimeoutMs goes through controlRequestTimeout whatever its value, including
                // the default 0.
                conn.readTimeout = controlRequestTimeout(readTimeoutMs)
                conn.instanceFollowRedirects = false
                // The token is trimmed, so stray whitespace does not reach the header.
                conn.setRequestProperty("Authorization", "Bearer ${accountToken.trim()}")
                conn.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val responseCode = conn.responseCode
                // AccountResponseBody chooses the input or error stream by status and is passed to
                // readControlAccountResponse as a supplier.
                val responseBody = readControlAccountResponse(conn, responseCode, AccountResponseBody(responseCode, conn))
                // Kept in the result for the ApiException code after the loop.
                val errorCode = conn.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                val result = Triple(responseCode, responseBody, errorCode)
                val authorization = conn.getRequestProperty("Authorization").orEmpty()
                val sentAccessToken = authorization.startsWith("Bearer ")
                val revocationStatus = runCatching { conn.responseCode }.getOrDefault(0)
                val revocationErrorCode = conn.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                // Report a revoked or expired account session to the rest of the app.
                if (publishRevocation && sentAccessToken) {
                    val revokedAccessToken = authorization
                        .removePrefix("Bearer ")
                        .trim()
                    val sessionFailure =
                        accountSessionAuthorizationFailure(
                            ApiException(
                                revocationStatus,
                                "account authorization failed",
                                revocationErrorCode,
                            ),
                        )
                    applicationContext?.let { context ->
                        when (sessionFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                                publishAccountSessionRevoked(
                                    context,
                                    DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                    revokedAccessToken,
                                )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                    revokedAccessToken,
                                )
                            else -> Unit
                        }
                    }
                }
                // A 2xx or 3xx still throws here if the budget ran out, and that failure goes
                // through the retry checks.
                if (revocationStatus in 200..399) currentControlRequestBudget()?.ensureActive()
                succeeded = true
                val context = applicationContext
                if (context != null) {
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                result
            } catch (error: Throwable) {
                lastFailure = error
                // Reassigned each failure; the next plan reads only the latest value.
                staleNetworkBinding = isStaleNetworkBindingFailure(error)
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(error)
                // Sticky once a cached address is rejected.
                retryRejectedAddress = retryRejectedAddress || rejectedAddress
                if (staleNetworkBinding) {
                    avoidPhysicalNetwork = route?.physicalNetwork
                    val context = applicationContext
                    if (route != null && context != null &&
                        rememberRejectedPhysicalBinding(context, route.physicalNetwork, error)
                    ) {
                        DiagnosticLog.event(
                            context,
                            "network",
                            "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                        )
                    }
                } else {
                    val context = applicationContext
                    if (route != null && context != null) {
                        ResilientDns.forgetAddress(context, route.originalHost, route.address)
                    }
                }
                // Read at failure time, since the VPN service state can change between attempts.
                val canTryVPNTunnel = firstPartyControlPlaneHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val physicalRouteUnavailableBeforeHTTP = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                // Retryability is checked before the attempt limit, so a non-retryable failure
                // throws on any attempt.
                if (
                    !shouldRetryControlHTTPS(error, retryTransientRead) &&
                    !physicalRouteUnavailableBeforeHTTP &&
                    !rejectedAddress
                ) throw error
                // Past the direct attempts, only the last direct attempt with a usable tunnel
                // continues.
                if (attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !canTryVPNTunnel)) throw error
                applicationContext?.let {
                    val routeLabel = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleNetworkBinding -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(it, "network", "temporary HTTPS failure; retrying through $routeLabel; retry=${attempt + 1}; reason=${error.message}")
                }
                // 250 ms after attempt 1, 500 ms after attempt 2.
                val retryDelayMs = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= retryDelayMs) {
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                    }
                }
                Thread.sleep(retryDelayMs)
                continue
            } finally {
                // Unregisters before any disconnect, on success and failure alike.
                route?.connection?.let { cancellation?.unregister(it) }
                if (!succeeded) route?.connection?.disconnect()
            }
            val (responseCode, responseText, headerCode) = response
            // Only 2xx returns; every caller in this object ignores the returned status.
            if (responseCode in 200..299) return responseCode to responseText
            // A non-JSON body gives an empty server message, and the status fallback below
            // applies.
            val serverMessage = runCatching {
                JSONObject(responseText).optString("message")
            }.getOrDefault("").trim()
            val message = serverMessage.ifBlank {
                when (responseCode) {
                    401 -> "Сессия аккаунта устарела — войдите заново"
                    404 -> "Запрошенные данные аккаунта не найдены"
                    else -> safeServerErrorMessage(responseCode, responseText)
                }
            }
            // The header code wins; the JSON error field is used only when the header is blank.
            val code = headerCode.ifBlank {
                runCatching { JSONObject(responseText).optString("error") }
                    .getOrDefault("")
            }
            throw ApiException(responseCode, message, code)
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    @Throws(JSONException::class)
    internal fun finishSpeedTest(
        gatewayInput: String,
        accountToken: String,
        testID: String,
        measurement: ClientSpeedMeasurement
    ): SpeedTestFinish {
        // Reports the client measurement and returns the node's side. The id must be 24 lowercase
        // hex characters before sending, and the reply must echo it exactly. A 30-second read
        // timeout is passed.
        require(testID.isLowerHex(24)) { "Некорректный номер диагностики" }
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/speed-test/finish",
            JSONObject().put("test_id", testID).put("client", measurement.toJson()),
            30_000
        )
        val response = JSONObject(body)
        val returnedTestID = response.optString("test_id").trim()
        // A reply for another test throws IllegalArgumentException.
        require(returnedTestID == testID) { "Панель вернула результат другой диагностики" }
        // Absent node or limits objects become empty objects, and node_error is trimmed and cut to
        // 512 characters.
        return SpeedTestFinish(
            returnedTestID,
            measurement,
            response.optJSONObject("node") ?: JSONObject(),
            response.optJSONObject("limits") ?: JSONObject(),
            response.optString("node_error").trim().take(512)
        )
    }

    /**
     * Deletes one device from the account. As a DELETE it does not retry transient read failures.
     */
    @Throws(UnsupportedEncodingException::class)
    fun detachAccountDevice(gatewayInput: String, accountToken: String, deviceID: String) {
        // Form encoding writes a space as +, so + is turned into %20 for a path segment. Example:
        // my phone becomes my%20phone. A literal + was already encoded as %2B and is left alone.
        val encodedID = URLEncoder.encode(deviceID, Charsets.UTF_8.name()).replace("+", "%20")
        accountRequest(gatewayInput, accountToken, "DELETE", "/api/v1/client/account/devices/$encodedID")
    }

    /**
     * Sends the current, new and confirmation passwords unmodified and returns the new account
     * token from the reply.
     */
    @Throws(JSONException::class, ApiException::class)
    fun changeAccountPassword(
        gatewayInput: String,
        accountToken: String,
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): String {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/account/password",
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword)
        )
        // A 2xx reply without a token still throws ApiException, with status 500.
        return JSONObject(body).optString("account_token").ifBlank {
            throw ApiException(500, "Сервер не вернул обновлённый токен аккаунта")
        }
    }

    /**
     * Posts the trimmed code to the preview path and parses the reply as a PromoQuote.
     */
    @Throws(JSONException::class)
    fun previewPromo(gatewayInput: String, accountToken: String, code: String): PromoQuote {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/promo/preview",
            JSONObject().put("code", code.trim())
        )
        return PromoQuote.fromJson(JSONObject(body))
    }

    /**
     * Same request as previewPromo, plus the caller's request_id sent unmodified.
     */
    @Throws(JSONException::class)
    fun redeemPromo(gatewayInput: String, accountToken: String, code: String, requestID: String): PromoQuote {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/promo/redeem",
            JSONObject().put("code", code.trim()).put("request_id", requestID)
        )
        return PromoQuote.fromJson(JSONObject(body))
    }

    /**
     * Fetches the update manifest for this build. The platform comes from the release channel, and
     * the current version is form-encoded into the query. No token is set on this request, and any
     * non-2xx status throws ApiException.
     */
    fun checkUpdate(gatewayInput: String): UpdateManifest {
        val gateway = normalizeGateway(gatewayInput)
        val currentVersion = URLEncoder.encode(BuildConfig.VERSION_NAME, Charsets.UTF_8.name())
        val platform = androidUpdatePlatform(BuildConfig.RELEASE_CHANNEL)
        val url = URL("https://$gateway/api/v1/client/update?platform=$platform&current_version=$currentVersion")
        // Only the first-party control-plane host may use the tunnel fallback.
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        var lastError: Throwable? = null
        var avoidNetwork: Network? = null
        // Holds whether the last failure was a stale binding; it steers the next route plan.
        var preferDefaultNetwork = false
        var retryRejectedAddress = false
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // The stale-binding flag from the last failure shapes this plan.
            val plan = controlHTTPSRoutePlan(attempt, preferDefaultNetwork)
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                        )
                    )
            ) {
                break
            }
            var route: HTTPSRoute? = null
            var succeeded = false
            val response = try {
                val openedRoute = openHTTPS(
                    url,
                    avoidNetwork,
                    plan.useCachedAddress,
                    retryRejectedAddress,
                    plan.bindPhysicalNetwork,
                    plan.route == ControlHTTPSRoute.VPN_TUNNEL
                ).also { route = it }
                val connection = openedRoute.connection
                connection.requestMethod = "GET"
                connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                val code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                // A null stream gives an empty body below.
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                val result = code to (text ?: "")

                // A rejected bearer token means the account session is gone; tell the UI.
                val authorization = openedRoute.connection.getRequestProperty("Authorization").orEmpty()
                val hasBearer = authorization.startsWith("Bearer ")
                val status = runCatching { openedRoute.connection.responseCode }.getOrDefault(0)
                val errorCode = openedRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (hasBearer) {
                    val token = authorization.removePrefix("Bearer ").trim()
                    val failure = accountSessionAuthorizationFailure(
                        ApiException(status, "account authorization failed", errorCode)
                    )
                    applicationContext?.let { context ->
                        when (failure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                context,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                token
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                token
                            )
                            else -> Unit
                        }
                    }
                }
                // A success status still throws here when the budget has expired.
                if (status in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                succeeded = true
                applicationContext?.let {
                    ResilientDns.rememberAddress(it, openedRoute.originalHost, openedRoute.address)
                }
                result
            } catch (error: Throwable) {
                lastError = error
                preferDefaultNetwork = isStaleNetworkBindingFailure(error)
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(error)
                // Sticky once a cached address is rejected.
                retryRejectedAddress = retryRejectedAddress || rejectedAddress
                if (preferDefaultNetwork) {
                    avoidNetwork = route?.physicalNetwork
                    route?.let { failedRoute ->
                        val context = applicationContext
                        if (context != null &&
                            rememberRejectedPhysicalBinding(context, failedRoute.physicalNetwork, error)
                        ) {
                            DiagnosticLog.event(
                                context,
                                "network",
                                "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes"
                            )
                        }
                    }
                } else {
                    route?.let { failedRoute ->
                        applicationContext?.let {
                            ResilientDns.forgetAddress(it, failedRoute.originalHost, failedRoute.address)
                        }
                    }
                }
                // Read at failure time, since the VPN service state can change between attempts.
                val vpnFallbackAvailable = firstPartyHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                val unavailableBeforeHTTP = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                val retryable = shouldRetryControlHTTPS(error, true) || unavailableBeforeHTTP || rejectedAddress
                // Only the first attempt always retries; the second retries only when the VPN fallback exists.
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && (attempt != CONTROL_HTTPS_DIRECT_ATTEMPTS || !vpnFallbackAvailable)) || !retryable) {
                    throw error
                }
                applicationContext?.let { context ->
                    val nextRoute = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        preferDefaultNetwork -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $nextRoute; retry=${attempt + 1}; reason=${error.message}"
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2, only within the remaining
                // budget.
                val backoffMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val budget = currentControlRequestBudget()
                if (budget != null && budget.remainingMillis() <= backoffMillis) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMillis)
                continue
            } finally {
                // Only a failed attempt disconnects.
                if (!succeeded) {
                    route?.connection?.disconnect()
                }
            }
            val (status, body) = response
            // Error statuses are not retried, and their body is not shown.
            if (status !in 200..299) {
                throw ApiException(status, "Проверка обновлений: сервер ответил статусом $status")
            }
            return UpdateManifest.fromJson(JSONObject(body))
        }
        throw lastError ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Requests a device-channel grant from the fixed control-plane gateway, not a user-entered
     * one. The reply is read through readControlResponse with an 8192-byte cap and parsed against
     * the same request. Cancellation is checked before each attempt and again after the exchange,
     * so a cancel during the exchange discards even a successful reply. A 404 raises
     * DeviceChannelException with server_upgrade_required; other non-2xx statuses throw
     * ApiException.
     */
    internal fun createDeviceChannelGrant(
        accountToken: String,
        request: DeviceChannelRequest,
        cancellation: SpeedTestCancellation,
    ): DeviceChannelGrant {
        // Serialised once and resent unchanged on every attempt.
        val body = request.json(false).toString()
        val url = URL("https://$CONTROL_PLANE_GATEWAY/api/v1/client/account/device-channel-grant")
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        var lastFailure: Throwable? = null
        var staleBinding = false
        // Sticky once a cached address is rejected; later attempts pass it to ResilientDns.
        var rejectedAddress = false
        // Physical network whose binding was rejected; the next attempt avoids it.
        var avoidNetwork: Network? = null

        // The VPN route attempt is used only for first-party control-plane hosts and only while
        // the VPN fallback is available.
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            // A cancelled grant request stops before opening another connection.
            cancellation.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleBinding)
            // The tunnel plan runs only for a first-party host while the fallback is available.
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && !(firstPartyHost && controlPlaneVPNFallbackAvailable(ZallaTiaVpnService.CURRENT_STATE, ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES))) break
            var route: HTTPSRoute? = null
            var connected = false
            val (status, rawResponse) = try {
                val attemptRoute = openHTTPS(
                    url, avoidNetwork,
                    plan.useCachedAddress, rejectedAddress, plan.bindPhysicalNetwork, plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = attemptRoute
                // Registered so the cancellation can reach this connection until finally
                // unregisters it.
                cancellation.register(attemptRoute.connection)
                attemptRoute.connection.requestMethod = "POST"
                // Both timeouts go through controlRequestTimeout.
                attemptRoute.connection.connectTimeout = controlRequestTimeout(CONTROL_CONNECT_TIMEOUT_MS)
                attemptRoute.connection.readTimeout = controlRequestTimeout(CONTROL_READ_TIMEOUT_MS)
                attemptRoute.connection.instanceFollowRedirects = false
                attemptRoute.connection.doOutput = true
                attemptRoute.connection.setRequestProperty("Authorization", "Bearer $accountToken")
                attemptRoute.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                attemptRoute.connection.setRequestProperty("Accept", "application/json")
                attemptRoute.connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = attemptRoute.connection.responseCode
                // Statuses of 400 and above read the error stream; both paths share the 8192-byte
                // cap, and use closes the stream.
                val rawResponse = (if (status >= 400) attemptRoute.connection.errorStream else attemptRoute.connection.inputStream)
                    ?.use { readControlResponse(it, attemptRoute.connection, 8_192) }.orEmpty()
                val authorization = attemptRoute.connection.getRequestProperty("Authorization").orEmpty()
                val bearerWasSent = authorization.startsWith("Bearer ")
                val capturedStatus = runCatching { attemptRoute.connection.responseCode }.getOrDefault(0)
                val capturedCode = attemptRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearerWasSent) {
                    val sessionToken = authorization.removePrefix("Bearer ").trim()
                    when (accountSessionAuthorizationFailure(
                        ApiException(
                            capturedStatus,
                            "account authorization failed",
                            capturedCode,
                        ),
                    )) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> applicationContext?.let { publishAccountSessionRevoked(
                            it,
                            DEVICE_REVOKED_RELOGIN_GUIDANCE,
                            sessionToken,
                        ) }
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> applicationContext?.let { publishAccountSessionExpired(
                            it,
                            ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                            sessionToken,
                        ) }
                        // NONE is handled explicitly instead of through else.
                        AccountSessionAuthorizationFailure.NONE -> Unit
                    }
                }
                // A success status still throws here when the budget has expired, and that failure
                // goes through the retry checks.
                if (capturedStatus in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                connected = true
                applicationContext?.let { ResilientDns.rememberAddress(it, attemptRoute.originalHost, attemptRoute.address) }
                status to rawResponse
            } catch (cause: Throwable) {
                lastFailure = cause
                val failedRoute = route
                // Reassigned each failure; only the latest failure can make the next plan skip
                // binding.
                staleBinding = isStaleNetworkBindingFailure(cause)
                val addressRejected = failedRoute?.address != null && isRejectedDNSAddressFailure(cause)
                rejectedAddress = rejectedAddress || addressRejected
                if (staleBinding) {
                    avoidNetwork = failedRoute?.physicalNetwork
                    if (failedRoute != null) {
                        applicationContext?.let {
                            if (rememberRejectedPhysicalBinding(it, failedRoute.physicalNetwork, cause)) {
                                DiagnosticLog.event(
                                    it,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    applicationContext?.let { failedRoute?.let { route -> ResilientDns.forgetAddress(it, route.originalHost, route.address) } }
                }
                val vpnFallbackAvailable = firstPartyHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE, ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                val preflightFailureCanFailOver =
                    plan.route == ControlHTTPSRoute.PHYSICAL &&
                            isControlPlaneUnavailableBeforeHTTP(cause)
                // The transient-read flag is false here, so a read failure alone does not repeat
                // the grant request.
                val retry = shouldRetryControlHTTPS(cause, false) || preflightFailureCanFailOver ||
                        addressRejected
                // The only case in which the last direct attempt may continue to the tunnel.
                val canTryVPN = attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS && vpnFallbackAvailable
                if (attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && !canTryVPN || !retry) {
                    throw cause
                }
                applicationContext?.let {
                    val route = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        staleBinding -> "fresh-unbound-physical-network"
                        rejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        it,
                        "network",
                        "temporary HTTPS failure; retrying through $route; " +
                                "retry=${attempt + 1}; reason=${cause.message}",
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2.
                val delayMilliseconds = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val delayBudget = currentControlRequestBudget()
                if (delayBudget != null && delayBudget.remainingMillis() <= delayMilliseconds) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(delayMilliseconds)
                continue
            } finally {
                route?.connection?.let { cancellation.unregister(it) }
                // Only a failed attempt disconnects; unregistering above happens on every path.
                if (!connected) route?.connection?.disconnect()
            }
            // Checked once more after the exchange, so a cancellation during it discards the
            // reply.
            cancellation.ensureActive()
            if (status in 200..299) {
                // The grant is parsed against the same request that was sent.
                return DeviceChannelGrant.parse(rawResponse, request)
            }
            if (status == 404) {
                throw DeviceChannelException("server_upgrade_required")
            }
            throw ApiException(
                status,
                "Не удалось получить разрешение на привязку версии",
            )
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    /**
     * Logs a device in and returns the parsed login response. The retry loop keeps status, body,
     * the error-code header and Retry-After for the checks after it. Every response first goes to
     * parseDeviceReactivationRequirement, which can turn it into
     * DeviceReactivationRequiredException. Other non-2xx statuses become ApiException with a
     * status-specific message, or DeviceChannelException for a 400 when only existing channels are
     * allowed.
     */
    internal fun login(
        gatewayInput: String,
        name: String,
        password: String,
        publicKey: String,
        installationId: String,
        channelOptions: DeviceChannelLoginOptions,
    ): LoginResponse {
        val gateway = normalizeGateway(gatewayInput)
        // The name is trimmed but the password is sent unchanged. The device name is trimmed so a
        // blank manufacturer or model leaves no stray space.
        val body = JSONObject()
            .put("name", name.trim())
            .put("password", password)
            .put("device_public_key", publicKey)
            .put("installation_id", installationId)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("device_type", "mobile")
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("client_version", BuildConfig.VERSION_NAME)
            .put("capabilities", JSONArray().put(HEALTH_FILTERED_SERVERS_CAPABILITY))
        // Adds the channel options to the body before it is serialised, using the name,
        // installation id and key.
        channelOptions.applyTo(body, name, installationId, publicKey)
        // Serialised once, so every attempt sends identical bytes.
        val payload = body.toString()
        val url = URL("https://$gateway/api/v1/client/login")
        // Only the first-party control-plane host may move on to the tunnel route.
        val firstPartyTarget = isFirstPartyControlPlaneHost(url.host)
        var lastError: Throwable? = null
        var rejectedPhysicalNetwork: Network? = null
        var refreshPhysicalDNS = false
        var staleNetworkBinding = false
        for (attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && (
                    !firstPartyTarget || !controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                )
            ) {
                break
            }
            var route: HTTPSRoute? = null
            var retainConnection = false
            val response = try {
                val routed = openHTTPS(
                    url,
                    rejectedPhysicalNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = refreshPhysicalDNS,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                route = routed
                val conn = routed.connection
                conn.requestMethod = "POST"
                // Both timeouts go through controlRequestTimeout.
                conn.connectTimeout = controlRequestTimeout(CONTROL_CONNECT_TIMEOUT_MS)
                conn.readTimeout = controlRequestTimeout(CONTROL_READ_TIMEOUT_MS)
                conn.instanceFollowRedirects = false
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
                conn.outputStream.use { it.write(payload.toByteArray()) }

                val status = conn.responseCode
                // LoginResponseBody chooses the input or error stream by status for
                // readControlAccountResponse.
                val responseText = readControlAccountResponse(conn, status, LoginResponseBody(status, conn))
                val structuredError = conn.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                // Retry-After is kept as raw header text for the reactivation check.
                val retryAfter = conn.getHeaderField("Retry-After").orEmpty()
                val bearerToken = conn.getRequestProperty("Authorization")
                    .orEmpty()
                    .takeIf { it.startsWith("Bearer ") }
                    ?.removePrefix("Bearer ")
                    ?.trim()
                if (bearerToken != null) {
                    val authorizationFailure = accountSessionAuthorizationFailure(
                        ApiException(status, "account authorization failed", structuredError)
                    )
                    applicationContext?.let { context ->
                        when (authorizationFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                                publishAccountSessionRevoked(
                                    context,
                                    DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                    bearerToken
                                )

                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                    bearerToken
                                )

                            else -> Unit
                        }
                    }
                }
                // A success status still throws here if the budget expired during the exchange.
                if (status in 200..399) currentControlRequestBudget()?.ensureActive()
                retainConnection = true
                applicationContext?.let {
                    ResilientDns.rememberAddress(it, routed.originalHost, routed.address)
                }
                // The two headers travel as a pair inside the triple.
                Triple(status, responseText, structuredError to retryAfter)
            } catch (error: Throwable) {
                lastError = error
                // This is reassigned on every failure, so only the latest failure decides whether
                // the next plan keeps the cached address and leaves the physical network unbound.
                val rejectedBinding = isStaleNetworkBindingFailure(error)
                staleNetworkBinding = rejectedBinding
                // Only a rejection of the address actually used turns on the sticky
                // refreshPhysicalDNS flag.
                val rejectedAddress = route
                    ?.address
                    ?.takeIf { isRejectedDNSAddressFailure(error) }
                if (rejectedAddress != null) {
                    refreshPhysicalDNS = true
                }
                if (rejectedBinding) {
                    // The failed network is skipped by the next selection.
                    rejectedPhysicalNetwork = route?.physicalNetwork
                    applicationContext?.let { context ->
                        val bindingMarkerStored = route?.let { routed ->
                            rememberRejectedPhysicalBinding(
                                context,
                                routed.physicalNetwork,
                                error
                            )
                        } == true
                        if (bindingMarkerStored) {
                            DiagnosticLog.event(
                                context,
                                "network",
                                "explicit physical-network binding rejected by Android; " +
                                    "using unbound control-plane sockets until carrier changes"
                            )
                        }
                    }
                } else {
                    route?.let { routed ->
                        applicationContext?.let { context ->
                            ResilientDns.forgetAddress(
                                context,
                                routed.originalHost,
                                routed.address
                            )
                        }
                    }
                }
                // Already includes the attempt check, so the throw below needs only this flag for
                // the last direct attempt.
                val vpnFallbackReady = attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS && firstPartyTarget && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                val physicalRouteUnavailable = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                // Login treats transient read failures as retryable, unlike the other POSTs in
                // this object apart from session refresh.
                val retryable = shouldRetryControlHTTPS(error, true) ||
                    physicalRouteUnavailable ||
                    rejectedAddress != null
                // Throws past the direct attempts without a ready tunnel, or when nothing allows a
                // retry.
                if ((attempt >= CONTROL_HTTPS_DIRECT_ATTEMPTS && !vpnFallbackReady) || !retryable) throw error
                applicationContext?.let { context ->
                    val retryRoute = when {
                        attempt == CONTROL_HTTPS_DIRECT_ATTEMPTS -> "vpn-tunnel"
                        rejectedBinding -> "fresh-unbound-physical-network"
                        refreshPhysicalDNS -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $retryRoute; " +
                            "retry=${attempt + 1}; reason=${error.message}"
                    )
                }
                // 250 ms after attempt 1, 500 ms after attempt 2, only within the remaining
                // budget.
                val retryDelayMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= retryDelayMillis) {
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                    }
                }
                Thread.sleep(retryDelayMillis)
                continue
            } finally {
                // The connection is kept only once the response was read and its address remembered.
                if (!retainConnection) {
                    route?.connection?.disconnect()
                }
            }
            val (status, responseText, errorHeaders) = response
            val (structuredError, retryAfter) = errorHeaders
            // Called for every status, 2xx included; a non-null result is thrown as
            // DeviceReactivationRequiredException.
            parseDeviceReactivationRequirement(
                name,
                status,
                responseText,
                structuredError,
                retryAfter
            )?.let { requirement ->
                throw DeviceReactivationRequiredException(
                    requirement,
                    status,
                    structuredError.ifBlank {
                        // Without an error-code header, the JSON error field is used. A JSON body
                        // without it gives an empty code, and only a non-JSON body falls back to
                        // DEVICE_REACTIVATION_REQUIRED_CODE.
                        runCatching { JSONObject(responseText).optString("error") }
                            .getOrDefault(DEVICE_REACTIVATION_REQUIRED_CODE)
                    }
                )
            }
            if (status !in 200..299) {
                // A non-JSON error body gives null, and the lookups below become empty.
                val responseJson = runCatching { JSONObject(responseText) }.getOrNull()
                val errorCode = structuredError.ifBlank {
                    responseJson?.optString("error").orEmpty()
                }
                // Device-channel error codes get their own message from channelLinkMessage, ahead
                // of any status mapping.
                if (isDeviceChannelError(errorCode)) {
                    throw ApiException(status, channelLinkMessage(errorCode), errorCode)
                }
                // A 400 with no channel error code, when only existing channels are allowed, is
                // reported as server_upgrade_required.
                if (status == 400 && channelOptions.existingOnly) {
                    throw DeviceChannelException("server_upgrade_required")
                }
                val serverMessage = responseJson?.optString("message")
                    ?.trim()
                    .orEmpty()
                // Fixed texts for common statuses. A 403 goes through loginForbiddenMessage, and
                // other statuses show the trimmed server message or a status text.
                val message = when (status) {
                    401 -> "Неверный логин или пароль"
                    402 -> "Подписка истекла"
                    403 -> loginForbiddenMessage(responseText)
                    409 -> "Ключ устройства уже используется другим аккаунтом"
                    429 -> "Слишком много попыток — повторите позже"
                    else -> serverMessage.ifBlank { "Сервер ответил статусом $status" }
                }
                throw ApiException(status, message, errorCode)
            }
            // A success body that is not a JSON object throws JSONException.
            return LoginResponse.fromJson(JSONObject(responseText))
        }
        throw lastError ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    fun normalizeGateway(input: String): String {
        val clean = input.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
        require(clean.isNotBlank()) { "Укажите адрес шлюза" }
        // Any colon counts as a port separator, so input that already contains one gets no default
        // port.
        return if (':' in clean) clean else "$clean:443"
    }

    /**
     * The server message, or a default text when blank, and the delivery id, empty when absent.
     * The id is the value mailDeliveryStatus takes.
     */
    data class RegistrationResult(
        val message: String,
        val deliveryID: String,
    )

    /**
     * Delivery state and message exactly as sent by the server, each empty when absent.
     */
    data class MailDeliveryStatus(
        val state: String,
        val message: String,
    )

    /**
     * The raw catalog JSON, the ETag to send next time, and whether the server answered 304. The
     * body is empty when notModified is true.
     */
    data class RoutingPresetsResult(
        val body: String,
        val etag: String,
        val notModified: Boolean,
    )

    /**
     * Screenshot attached to a support request; sendSupport sends the bytes Base64-encoded.
     */
    data class SupportScreenshot(
        val name: String,
        val mimeType: String,
        val bytes: ByteArray,
    )

    /**
     * A ticket with its messages in response order.
     */
    data class SupportThread(
        val ticket: SupportTicket,
        val messages: List<SupportMessage>,
    )

    /**
     * One message of a support thread; every field is a string as received, empty when absent.
     */
    data class SupportMessage(
        val id: String,
        val createdAt: String,
        val authorType: String,
        val authorName: String,
        val text: String,
    )

    /**
     * Ticket id and display number from sendSupport; the number equals the id when the server sent
     * none.
     */
    data class SupportReceipt(
        val id: String,
        val number: String,
    )

    /**
     * One attempt's connection plus what failure handling needs. That is the network it was bound
     * to (null if unbound) and the fingerprint behind the binding decision. It also holds the
     * hostname used as the DNS cache key and the cached address used, which is null when the name
     * was resolved normally.
     */
    private data class HTTPSRoute(
        val connection: HttpsURLConnection,
        val physicalNetwork: Network?,
        val physicalFingerprint: String,
        val originalHost: String,
        val address: InetAddress?,
    )

    /**
     * One support ticket.
     */
    data class SupportTicket(
        val id: String,
        val number: String,
        val createdAt: String,
        val updatedAt: String,
        val status: String,
        val statusLabel: String,
        val description: String,
        val platform: String,
        val version: String,
        val hasScreenshot: Boolean,
        val messageCount: Int,
        val lastMessage: String,
        val lastAuthor: String,
        val lastAuthorName: String,
        val unread: Boolean,
        val unreadCount: Int,
        val needsReply: Boolean,
        val resolutionPending: Boolean
    )

    /** List of tickets together with its ETag. */
    data class SupportTicketsResult(
        val tickets: List<SupportTicket>,
        val etag: String,
        val notModified: Boolean
    )
}
