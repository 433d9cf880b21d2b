package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import android.os.Build
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ApiClient {
    @Volatile
    private var applicationContext: Context? = null

    private const val CONTROL_CONNECT_TIMEOUT_MS = 5_000
    fun refreshSession(
        gatewayInput: String,
        accountToken: String,
        previous: LoginResponse? = null,
    ): LoginResponse {
        val body = JSONObject()
            .put("device_type", "mobile")
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("client_version", "1.0.66")
            .put("config_revision", previous?.raw?.optString("config_revision").orEmpty())
            .put(
                "capabilities",
                JSONArray().put("health_filtered_servers_v1"),
            )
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
            val cached = previous.raw?.optJSONArray("servers")
            if (cached != null) json.put("servers", cached)
        }
        return LoginResponse.fromJson(json)
    }

    fun checkSession(gatewayInput: String, accountToken: String) {
        accountRequest(gatewayInput, accountToken, "POST", "/api/v1/client/session/check", publishRevocation = false)
    }

    fun watchSession(gatewayInput: String, accountToken: String) {
        // The read timeout allows the server up to 70 s before a response must start arriving.
        accountRequest(
            gatewayInput,
            accountToken,
            "GET",
            "/api/v1/client/session/watch",
            readTimeoutMs = 70_000,
            publishRevocation = false,
        )
    }

    @Throws(JSONException::class)
    fun fetchAccount(gatewayInput: String, accountToken: String): AccountOverview {
        val (_, body) = accountRequest(gatewayInput, accountToken, "GET", "/api/v1/client/account")
        return AccountOverview.fromJson(JSONObject(body))
    }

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
        // The session-refresh path and GET requests are handed to the retry rule as explicit
        // account sessions.
        val explicitAccountSession = method == "GET" || path == "/api/v1/client/session"
        val firstPartyControlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        var staleNetworkBinding = false
        var avoidPinnedDohAddress = false
        var lastFailure: Throwable? = null
        var avoidPhysicalNetwork: Network? = null
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            cancellation?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // The VPN tunnel route is only for first-party hosts while the VPN fallback is
            // available. Otherwise the loop stops and the last failure is rethrown below.
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyControlPlaneHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                    )
            ) break
            var connection: HTTPSRoute? = null
            var succeeded = false
            val response = try {
                connection = openHTTPS(
                    url = url,
                    avoidNetwork = avoidPhysicalNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = avoidPinnedDohAddress,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                cancellation?.register(connection.connection)
                val conn = connection.connection
                conn.requestMethod = method
                conn.connectTimeout = controlRequestTimeout(CONTROL_CONNECT_TIMEOUT_MS)
                conn.readTimeout = controlRequestTimeout(readTimeoutMs)
                conn.instanceFollowRedirects = false
                // Surrounding whitespace in a stored token is not sent.
                conn.setRequestProperty("Authorization", "Bearer ${accountToken.trim()}")
                conn.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The bytes are encoded as UTF-8 to match the declared charset.
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val responseCode = conn.responseCode
                val responseBody = readControlAccountResponse(conn, responseCode) {
                    // Error statuses are read from errorStream, which may be null; the body is
                    // then empty.
                    val stream = if (responseCode >= 400) conn.errorStream else conn.inputStream
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                }
                val errorCode = conn.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                val result = Triple(responseCode, responseBody, errorCode)
                val authorization = conn.getRequestProperty("Authorization").orEmpty()
                val sentAccessToken = authorization.startsWith("Bearer ")
                // Reading the status a second time may throw; 0 then stands in, and it does not
                // count as a success status.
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
                    // Without an application context nothing is published. Failure kinds other
                    // than these two are ignored here.
                    applicationContext?.let { context ->
                        when (sessionFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                                publishAccountSessionRevoked(
                                    context,
                                    "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                    revokedAccessToken,
                                )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                    revokedAccessToken,
                                )
                            else -> Unit
                        }
                    }
                }
                // Even after a 2xx/3xx status the budget is checked again. If it has run out, the
                // exception lands in the catch below like any transport failure.
                if (revocationStatus in 200..399) currentControlRequestBudget()?.ensureActive()
                succeeded = true
                val context = applicationContext
                if (context != null) {
                    // The address is remembered only after a response was read. Failures that are
                    // not binding failures forget it instead.
                    ResilientDns.rememberAddress(context, connection.originalHost, connection.address)
                }
                result
            } catch (error: Throwable) {
                lastFailure = error
                staleNetworkBinding = isStaleNetworkBindingFailure(error)
                val rejectedAddress = connection?.address != null && isRejectedDNSAddressFailure(error)
                // This flag is sticky: once one attempt fails on a rejected address, every later
                // attempt passes retryRejectedAddress. By contrast, staleNetworkBinding reflects
                // only the latest failure.
                avoidPinnedDohAddress = avoidPinnedDohAddress || rejectedAddress
                if (staleNetworkBinding) {
                    // The next attempt avoids the physical network whose binding was rejected.
                    avoidPhysicalNetwork = connection?.physicalNetwork
                    val context = applicationContext
                    if (connection != null && context != null &&
                        rememberRejectedPhysicalBinding(context, connection.physicalNetwork, error)
                    ) {
                        DiagnosticLog.event(
                            context,
                            "network",
                            "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                        )
                    }
                } else {
                    val context = applicationContext
                    if (connection != null && context != null) {
                        ResilientDns.forgetAddress(context, connection.originalHost, connection.address)
                    }
                }
                val canTryVPNTunnel = firstPartyControlPlaneHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val endpointFallbackVisible = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                if (
                    !shouldRetryControlHTTPS(error, explicitAccountSession) &&
                    !endpointFallbackVisible &&
                    !rejectedAddress
                ) throw error
                // Attempt 1 fails over to attempt 2. Attempt 2 fails over to attempt 3 only when
                // the VPN tunnel can be used. A failure on attempt 3 is always rethrown.
                if (attempt >= 2 && (attempt != 2 || !canTryVPNTunnel)) throw error
                applicationContext?.let {
                    val routeLabel = when {
                        attempt == 2 -> "vpn-tunnel"
                        staleNetworkBinding -> "fresh-unbound-physical-network"
                        avoidPinnedDohAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(it, "network", "temporary HTTPS failure; retrying through $routeLabel; retry=${attempt + 1}; reason=${error.message}")
                }
                // The waits are 250 ms after attempt 1 and 500 ms after attempt 2.
                val retryDelayMs = attempt * 250L
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= retryDelayMs) {
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                    }
                }
                Thread.sleep(retryDelayMs)
                continue
            } finally {
                connection?.connection?.let { cancellation?.unregister(it) }
                // Only failed attempts are disconnected. The connection that produced a response
                // is left as is.
                if (!succeeded) connection?.connection?.disconnect()
            }
            val (responseCode, responseText, headerCode) = response
            // Redirects are not followed, so 3xx lands here too. Every non-2xx status becomes an
            // ApiException and is never retried.
            if (responseCode in 200..299) return responseCode to responseText
            // A body that is not JSON yields an empty message, so the status-based text is used.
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
            // The header code wins; the body's "error" field is used only when the header is
            // blank.
            val code = headerCode.ifBlank {
                runCatching { JSONObject(responseText).optString("error") }
                    .getOrDefault("")
            }
            throw ApiException(responseCode, message, code)
        }
        // Reached when the VPN route was skipped. If that happened before any attempt failed,
        // there is no failure to rethrow.
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

}
