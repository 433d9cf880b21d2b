package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

class ApiClient {
    companion object {
        @Volatile
        private var applicationContext: Context? = null
    }

    private fun supportThreadRequest(gatewayInput: String, accountToken: String, id: String, method: String, body: JSONObject?): SupportThread {
        // The id goes straight into the URL path, so it must fully match this pattern before any
        // network work.
        if (!Regex("^SUP-[0-9]{8}T[0-9]{6}Z-[0-9a-f]{12}$").matches(id)) throw IllegalArgumentException("Некорректный номер заявки")
        val host = normalizeGateway(gatewayInput)
        val url = URL("https://$host/api/v1/client/support/$id")
        // Only a bodiless GET can be resent on any retryable failure. A request with a body
        // retries only if it failed before HTTP on the physical route or on a rejected DNS
        // address.
        val canReuseIdempotentRequest = method == "GET" && body == null
        val firstPartyPinHost = isFirstPartyControlPlaneHost(url.host)
        var rejectedPhysicalNetwork = false
        var cachedAddress = false
        var physicalNetwork: Network? = null
        var lastFailure: Throwable? = null
        // The VPN tunnel route is only tried for first-party control-plane hosts.
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, rejectedPhysicalNetwork)
            val routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL
            if (routeThroughVPN && (!firstPartyPinHost || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))) {
                // Breaking here falls through to throw the last recorded failure.
                break
            }
            var pooledConnectionHealthy = false
            var route: HTTPSRoute? = null
            val (responseStatus, responseBody) = try {
                route = openHTTPS(
                    url,
                    physicalNetwork,
                    plan.useCachedAddress,
                    retryRejectedAddress = cachedAddress,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = routeThroughVPN,
                )
                val connection = route.connection
                connection.requestMethod = method
                connection.connectTimeout = 5000
                connection.readTimeout = 10000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                // A null error stream becomes an empty body.
                val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                val errorCode = connection.getHeaderField("X-ZallaTia-Error-Code") ?: ""
                val authorizationHeader = route.connection.getRequestProperty("Authorization").orEmpty()
                val hasBearerAuthorization = authorizationHeader.startsWith("Bearer ")
                // The status is read again for the session check. If reading fails, the check sees
                // 0.
                val responseCodeAfterDispatch = runCatching { route.connection.responseCode }.getOrDefault(0)
                if (hasBearerAuthorization) {
                    val authToken = authorizationHeader.removePrefix("Bearer ").trim()
                    when (accountSessionAuthorizationFailure(ApiException(responseCodeAfterDispatch, "account authorization failed", errorCode))) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> applicationContext?.publishAccountSessionRevoked(
                            "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                            authToken,
                        )
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> applicationContext?.publishAccountSessionExpired(
                            "Сессия аккаунта истекла или недействительна. Войдите снова.",
                            authToken,
                        )
                        else -> Unit
                    }
                }
                if (responseCodeAfterDispatch in 200..399) {
                    // ensureActive runs inside the try, so a throw here goes through the retry
                    // handling below like a transport failure.
                    currentControlRequestBudget()?.ensureActive()
                }
                // This is set only after the whole exchange is read, so the finally block keeps
                // the connection. That includes non-2xx replies.
                pooledConnectionHealthy = true
                val context = applicationContext
                if (context != null) {
                    // The resolved address is cached only after a complete exchange.
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                Triple(code, response, errorCode)
            } catch (failure: Throwable) {
                lastFailure = failure
                // This is recomputed on every failure and picks the next attempt's plan.
                // cachedAddress below stays set once true.
                rejectedPhysicalNetwork = isStaleNetworkBindingFailure(failure)
                val rejectedDNSAddress =
                    route?.address != null && isRejectedDNSAddressFailure(failure)
                cachedAddress = cachedAddress || rejectedDNSAddress
                if (rejectedPhysicalNetwork) {
                    physicalNetwork = route?.physicalNetwork
                    val context = applicationContext
                    if (route != null && context != null &&
                        context.rememberRejectedPhysicalBinding(route.physicalNetwork, failure)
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
                        // When the failure isn't a stale binding, the address just used is evicted
                        // so the next resolution is fresh.
                        ResilientDns.forgetAddress(context, route.originalHost, route.address)
                    }
                }
                val vpnFallbackAvailable = firstPartyPinHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                    )
                val physicalRouteFailedBeforeHTTP =
                    plan.route == ControlHTTPSRoute.PHYSICAL &&
                        isControlPlaneUnavailableBeforeHTTP(failure)
                val retry = shouldRetryControlHTTPS(failure, canReuseIdempotentRequest) ||
                    physicalRouteFailedBeforeHTTP ||
                    rejectedDNSAddress
                // Attempt 1 retries whenever the failure is retryable. Attempt 2 retries only if
                // the VPN fallback is also available. Attempt 3 always rethrows, so there are at
                // most three tries.
                if (attempt >= 2 && (attempt != 2 || !vpnFallbackAvailable) || !retry) throw failure
                applicationContext?.let { context ->
                    val route = when {
                        // The label names the route the next attempt will use.
                        attempt == 2 -> "vpn-tunnel"
                        rejectedPhysicalNetwork -> "fresh-unbound-physical-network"
                        cachedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $route; retry=${attempt + 1}; reason=${failure.message}",
                    )
                }
                // Backoff is 250 ms after attempt 1 and 500 ms after attempt 2. If the remaining
                // budget can't cover the sleep, the request fails now with a timeout.
                val backoffMillis = attempt * 250L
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
            // This check sits outside the try, so a non-2xx reply such as a 3xx (redirects are
            // off) or 4xx becomes an ApiException and is never retried.
            if (responseStatus !in 200..299) throw ApiException(
                responseStatus,
                "Переписка: ${safeServerErrorMessage(responseStatus, responseBody)}",
            )
            return parseSupportThread(JSONObject(responseBody))
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

}
