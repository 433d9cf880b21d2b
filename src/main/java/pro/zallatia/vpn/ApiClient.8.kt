package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import android.util.Base64

import java.net.SocketTimeoutException
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

internal object ApiClient {
    @Volatile
    private var applicationContext: Context? = null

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
        val body = JSONObject()
            .put("provider_ip", providerIP.trim())
            .put("description", description.trim())
            .put("platform", "android")
            .put("version", "1.0.66")
            .put("log", log)
        screenshot?.let {
            body.put("screenshot_name", it.name)
                .put("screenshot_type", it.mimeType)
                .put("screenshot_base64", Base64.encodeToString(it.bytes, Base64.NO_WRAP))
        }
        val payload = body.toString()
        val url = URL("https://$gateway/api/v1/client/support")
        val firstPartyControlPlane = isFirstPartyControlPlaneHost(url.host)
        var failure: Throwable? = null
        var staleBinding = false
        var cachedAddressRetried = false
        var rejectedPhysicalNetwork: Network? = null
        // There are at most three attempts. The third runs only when the second failed and the VPN
        // fallback was available at that moment.
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleBinding)
            // A VPN-tunnel plan is used only for first-party hosts while the VPN fallback is
            // available. Otherwise the loop stops and the last recorded failure is thrown below.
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
                route.connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 5_000
                    readTimeout = 10_000
                    // Redirects are not followed, so a 3xx reply ends up rejected by the 2xx check
                    // below.
                    instanceFollowRedirects = false
                    doOutput = true
                    setRequestProperty("Authorization", "Bearer $accountToken")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                }
                val status = route.connection.responseCode
                // For error statuses errorStream can be null, which yields an empty body rather
                // than an exception.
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
                                "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                submittedToken,
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                submittedToken,
                            )
                            else -> Unit
                        }
                    }
                }
                // On 2xx/3xx the budget is checked once more, so a request cancelled during the
                // exchange still fails after a response arrives.
                if (statusCode in 200..399) currentControlRequestBudget()?.ensureActive()
                // The resolved address is cached only after a full exchange, whatever the HTTP
                // status.
                applicationContext?.let { context ->
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                completed = true
                status to text
            } catch (thrown: Throwable) {
                failure = thrown
                // This is recomputed on every failure and chooses the next attempt's route plan.
                staleBinding = isStaleNetworkBindingFailure(thrown)
                val cachedAddressRejected = route?.address != null && isRejectedDNSAddressFailure(thrown)
                // Once any cached address has been rejected, later attempts keep retrying with
                // that knowledge.
                cachedAddressRetried = cachedAddressRetried || cachedAddressRejected
                if (staleBinding) {
                    // The next attempt is told to avoid the physical network whose binding was
                    // just rejected.
                    rejectedPhysicalNetwork = route?.physicalNetwork
                    applicationContext?.let { safeSink ->
                        route?.let { failedRoute ->
                            if (
                                rememberRejectedPhysicalBinding(
                                    safeSink,
                                    failedRoute.physicalNetwork,
                                    thrown,
                                )
                            ) {
                                DiagnosticLog.event(
                                    safeSink,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    // For other failures the address used is dropped from the DNS cache, so the
                    // next attempt resolves afresh.
                    applicationContext?.let { safeSink ->
                        route?.let { ResilientDns.forgetAddress(safeSink, it.originalHost, it.address) }
                    }
                }
                val vpnFallbackAvailable = firstPartyControlPlane && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val unavailablePhysicalRoute = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(thrown)
                val retryable = shouldRetryControlHTTPS(thrown, false) ||
                    unavailablePhysicalRoute ||
                    cachedAddressRejected
                // Attempt 1 is retried only if the failure is retryable. Attempt 2 is retried only
                // toward the VPN fallback. Attempt 3 always rethrows.
                if ((attempt >= 2 && !(attempt == 2 && vpnFallbackAvailable)) || !retryable) throw thrown
                applicationContext?.let {
                    val retryRoute = when {
                        attempt == 2 -> "vpn-tunnel"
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
                // The backoff is 250 ms after attempt 1 and 500 ms after attempt 2. If the
                // remaining budget cannot cover it, the call fails with a timeout instead of
                // sleeping.
                val delay = 250L * attempt
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= delay) {
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                    }
                }
                Thread.sleep(delay)
                // continue leaves the catch without a value, so the response handling below runs
                // only for completed attempts.
                continue
            } finally {
                if (!completed) route?.connection?.disconnect()
            }
            // Any non-2xx status, including redirects, becomes an ApiException carrying the
            // server's message.
            if (responseCode !in 200..299) {
                throw ApiException(responseCode, "Отправка заявки: ${safeServerErrorMessage(responseCode, responseText)}")
            }
            val response = JSONObject(responseText)
            val id = response.optString("id")
            if (id.isBlank()) throw ApiException(responseCode, "Сервер не вернул номер заявки")
            // When the server sends no separate display number, the id is used instead.
            val number = response.optString("number").ifBlank { id }
            return SupportReceipt(id, number)
        }
        // failure is null only when the loop broke before any attempt had thrown.
        throw failure ?: IllegalStateException("No control-plane HTTPS route was available")
    }
}
