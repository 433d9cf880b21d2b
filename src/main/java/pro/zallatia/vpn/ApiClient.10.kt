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

    fun sendDiagnostics(gatewayInput: String, accountToken: String, log: String): String {
        val gateway = normalizeGateway(gatewayInput)
        val body = JSONObject()
            .put("platform", "android")
            .put("version", "1.0.66")
            .put("log", log)
            .toString()
        val url = URL("https://$gateway/api/v1/client/diagnostics")
        var failure: Throwable? = null
        var avoidNetwork: Network? = null
        var preferUnpinnedControlPlaneDNS = false
        var forcePhysicalControlPlane = false
        val firstPartyControlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        for (attempt in 1..3) {
            val requestBudget = currentControlRequestBudget()
            // The shared budget is checked before every attempt.
            requestBudget?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, forcePhysicalControlPlane)
            // A VPN-tunnel attempt runs only for a first-party host with the VPN fallback
            // available; otherwise the loop stops and the last recorded failure is thrown.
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
            var responseReceived = false
            try {
                route = openHTTPS(
                    url,
                    avoidNetwork,
                    routePlan.useCachedAddress,
                    preferUnpinnedControlPlaneDNS,
                    routePlan.bindPhysicalNetwork
                    ,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                route.connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 10000
                    // Redirects are not followed, so a 3xx ends as a non-2xx error.
                    instanceFollowRedirects = false
                    setRequestProperty("Authorization", "Bearer $accountToken")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                }
                route.connection.outputStream.use { stream ->
                    stream.write(body.toByteArray(Charsets.UTF_8))
                }
                responseCode = route.connection.responseCode
                // Error statuses are read from the error stream; a missing stream yields an empty
                // body.
                responseBody = (if (responseCode >= 400) route.connection.errorStream else route.connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { reader -> reader.readText() }
                    .orEmpty()
                // Report a revoked or expired account session signalled by the authorization response.
                val opened = route.connection
                val sentAuthorization = opened.getRequestProperty("Authorization").orEmpty()
                val bearerPresent = sentAuthorization.startsWith("Bearer ")
                val statusCode = try { opened.responseCode } catch (_: Throwable) { 0 }
                val authorizationError = opened.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearerPresent) {
                    val footprint = sentAuthorization.removePrefix("Bearer ").trim()
                    val authorizationFailure = accountSessionAuthorizationFailure(
                        ApiException(statusCode, "account authorization failed", authorizationError)
                    )
                    applicationContext?.let { android ->
                        when (authorizationFailure) {
                            AccountSessionAuthorizationFailure.SESSION_EXPIRED -> publishAccountSessionExpired(
                                android,
                                "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                footprint
                            )
                            AccountSessionAuthorizationFailure.DEVICE_REMOVED -> publishAccountSessionRevoked(
                                android,
                                "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                footprint
                            )
                            else -> Unit
                        }
                    }
                }
                // A 2xx or 3xx response still fails if the request budget ran out meanwhile; that
                // error is handled as a request failure.
                if (statusCode in 200..399) currentControlRequestBudget()?.ensureActive()
                responseReceived = true
                // The address is remembered for any received status, including error statuses.
                applicationContext?.let { android ->
                    route?.let { openedRoute -> ResilientDns.rememberAddress(android, openedRoute.originalHost, openedRoute.address) }
                }
            } catch (error: Throwable) {
                requestFailure = error
            }
            try {
                // Non-2xx statuses, malformed JSON and a missing id leave the method at once; only
                // failures caught while sending the request reach the retry logic below.
                if (requestFailure == null) {
                    if (responseCode !in 200..299) {
                        throw ApiException(responseCode, "Отправка журнала: " + safeServerErrorMessage(responseCode, responseBody))
                    }
                    val json = JSONObject(responseBody)
                    return json.optString("id").ifBlank { throw ApiException(responseCode, "Сервер не вернул номер журнала") }
                }
                val error: Throwable = requestFailure
                val staleBinding = isStaleNetworkBindingFailure(error)
                // Set anew after each failure, so only the attempt right after a stale binding is
                // forced onto the physical network.
                forcePhysicalControlPlane = staleBinding
                // Applies only when the failed route used a remembered address that was then
                // rejected.
                val alreadyPinnedDohRetry = route?.address != null && isRejectedDNSAddressFailure(error)
                // Once set, unpinned DNS stays preferred for the remaining attempts.
                preferUnpinnedControlPlaneDNS = preferUnpinnedControlPlaneDNS || alreadyPinnedDohRetry
                if (staleBinding) {
                    // The next attempt avoids the physical network whose binding was rejected.
                    avoidNetwork = route?.physicalNetwork
                    applicationContext?.let { android ->
                        route?.let { opened ->
                            if (rememberRejectedPhysicalBinding(android, opened.physicalNetwork, error)) {
                                DiagnosticLog.event(android, "network", "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes")
                            }
                        }
                    }
                } else {
                    // Other failures drop the remembered address, so the next attempt resolves the
                    // host again.
                    applicationContext?.let { android -> route?.let { opened ->
                        ResilientDns.forgetAddress(android, opened.originalHost, opened.address) } }
                }
                val vpnFallbackAvailable = firstPartyControlPlaneHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                val canRetry = shouldRetryControlHTTPS(error, false) ||
                    ((routePlan.route == ControlHTTPSRoute.PHYSICAL) && isControlPlaneUnavailableBeforeHTTP(error)) ||
                    alreadyPinnedDohRetry
                // A retry follows attempt 1 always, and attempt 2 only when the VPN fallback is
                // available; every other failure is rethrown.
                if ((attempt < 2) || (attempt == 2 && vpnFallbackAvailable)) {
                    if (canRetry) {
                        failure = error
                        applicationContext?.let { android ->
                            val strategy = when {
                                attempt == 2 -> "vpn-tunnel"
                                staleBinding -> "fresh-unbound-physical-network"
                                preferUnpinnedControlPlaneDNS -> "pinned-doh-physical-dns"
                                else -> "fresh-physical-dns"
                            }
                            DiagnosticLog.event(android, "network", "temporary HTTPS failure; retrying through $strategy; retry=${attempt + 1}; reason=${error.message}")
                        }
                        // Waits 250 ms after attempt 1 and 500 ms after attempt 2; if the
                        // remaining budget cannot cover the wait, the retry becomes a timeout
                        // instead.
                        val retryDelayMillis = attempt * 250L
                        val activeRequestBudget = currentControlRequestBudget()
                        if (activeRequestBudget != null && activeRequestBudget.remainingMillis() <= retryDelayMillis) {
                            throw SocketTimeoutException("Control preflight retry budget exhausted")
                        }
                        Thread.sleep(retryDelayMillis)
                        continue
                    }
                    throw error
                }
                throw error
            } finally {
                // A connection that never produced a response is disconnected before the next
                // attempt or exit.
                if (!responseReceived) {
                    route?.connection?.disconnect()
                }
            }
        }
        // Reached only when the loop stops without returning; with no retried failure recorded, an
        // IllegalStateException is thrown.
        throw failure ?: IllegalStateException("No control-plane HTTPS route was available")
    }
}
