package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.text.Charsets

class ApiClient {
    companion object {
        @Volatile
        private var applicationContext: Context? = null
    }

    internal fun createDeviceChannelGrant(
        accountToken: String,
        request: DeviceChannelRequest,
        cancellation: SpeedTestCancellation,
    ): DeviceChannelGrant {
        // The body is serialised once and the same bytes are sent on every attempt.
        val body = request.json(false).toString()
        val url = URL("https://vpn.service.example:443/api/v1/client/account/device-channel-grant")
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        var lastFailure: Throwable? = null
        var staleBinding = false
        var rejectedAddress = false
        // Physical network whose binding was rejected; the next attempt avoids it.
        var avoidNetwork: Network? = null

        // The VPN route attempt is used only for first-party control-plane hosts and only while
        // the VPN fallback is available.
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            cancellation.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, staleBinding)
            // When attempt 3 plans the VPN tunnel but it is unavailable, the loop stops and the
            // last failure from an earlier attempt is rethrown below.
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && !(firstPartyHost && controlPlaneVPNFallbackAvailable(ZallaTiaVpnService.CURRENT_STATE, ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES))) break
            var route: HTTPSRoute? = null
            var connected = false
            val (status, rawResponse) = try {
                val attemptRoute = openHTTPS(
                    url, avoidNetwork,
                    plan.useCachedAddress, rejectedAddress, plan.bindPhysicalNetwork, plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = attemptRoute
                cancellation.register(attemptRoute.connection)
                attemptRoute.connection.requestMethod = "POST"
                attemptRoute.connection.connectTimeout = controlRequestTimeout(5_000)
                attemptRoute.connection.readTimeout = controlRequestTimeout(10_000)
                attemptRoute.connection.instanceFollowRedirects = false
                attemptRoute.connection.doOutput = true
                attemptRoute.connection.setRequestProperty("Authorization", "Bearer $accountToken")
                attemptRoute.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                attemptRoute.connection.setRequestProperty("Accept", "application/json")
                attemptRoute.connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val status = attemptRoute.connection.responseCode
                // Status 400 and above is read from the error stream. A missing stream yields an
                // empty body instead of null.
                val rawResponse = (if (status >= 400) attemptRoute.connection.errorStream else attemptRoute.connection.inputStream)
                    ?.use { readControlResponse(it, attemptRoute.connection, 8_192) }.orEmpty()
                val authorization = attemptRoute.connection.getRequestProperty("Authorization").orEmpty()
                val bearerWasSent = authorization.startsWith("Bearer ")
                // A second read of the status that throws is treated as 0, which matches no
                // authorization failure and skips the budget check.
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
                        AccountSessionAuthorizationFailure.DEVICE_REMOVED -> applicationContext?.publishAccountSessionRevoked(
                            "Устройство удалено из аккаунта. Войдите с логином и паролем — " +
                                    "для повторной привязки мы отправим ссылку на электронную почту.",
                            sessionToken,
                        )
                        AccountSessionAuthorizationFailure.SESSION_INVALID -> applicationContext?.publishAccountSessionExpired(
                            "Сессия аккаунта истекла или недействительна. Войдите снова.",
                            sessionToken,
                        )
                        AccountSessionAuthorizationFailure.NOT_AUTHORIZATION_FAILURE -> Unit
                    }
                }
                // The budget is checked again only after a 2xx or 3xx status, so an expired budget
                // still fails a request that reached the server.
                if (capturedStatus in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                connected = true
                // The address that just worked is cached for this host so later attempts can reuse
                // it.
                applicationContext?.let { ResilientDns.rememberAddress(it, attemptRoute.originalHost, attemptRoute.address) }
                status to rawResponse
            } catch (cause: Throwable) {
                lastFailure = cause
                val failedRoute = route
                staleBinding = isStaleNetworkBindingFailure(cause)
                val addressRejected = failedRoute?.address != null && isRejectedDNSAddressFailure(cause)
                // Once a DNS address has been rejected, the flag stays set for all later attempts.
                // staleBinding, by contrast, is recomputed on every failure.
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
                    // A cached address is dropped only for failures other than a stale binding. A
                    // rejected network binding says nothing about the address itself.
                    applicationContext?.let { failedRoute?.let { route -> ResilientDns.forgetAddress(it, route.originalHost, route.address) } }
                }
                val vpnFallbackAvailable = firstPartyHost && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE, ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                val preflightFailureCanFailOver =
                    plan.route == ControlHTTPSRoute.PHYSICAL &&
                            isControlPlaneUnavailableBeforeHTTP(cause)
                val retry = shouldRetryControlHTTPS(cause, false) || preflightFailureCanFailOver ||
                        addressRejected
                val canTryVPN = attempt == 2 && vpnFallbackAvailable
                // Throws on any non-retryable failure, on attempt 2 unless the VPN fallback is
                // available, and always on attempt 3, because canTryVPN can only be true on
                // attempt 2.
                if (attempt >= 2 && !canTryVPN || !retry) {
                    throw cause
                }
                applicationContext?.let {
                    // This is only a label for the log. On attempt 2 the next try is logged as the
                    // VPN tunnel.
                    val route = when {
                        attempt == 2 -> "vpn-tunnel"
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
                val delayMilliseconds = attempt * 250L
                val delayBudget = currentControlRequestBudget()
                // The pause grows per attempt (250 ms, then 500 ms). If the remaining budget
                // cannot cover the pause, the call fails with a timeout instead of sleeping past
                // the budget.
                if (delayBudget != null && delayBudget.remainingMillis() <= delayMilliseconds) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(attempt * 250L)
                continue
            } finally {
                route?.connection?.let { cancellation.unregister(it) }
                // The connection is torn down only when the attempt failed before completing. It
                // is also unregistered from cancellation in every case.
                if (!connected) route?.connection?.disconnect()
            }
            cancellation.ensureActive()
            // Redirects are not followed, so a 3xx status falls through to ApiException. A 404 is
            // reported as a required server upgrade.
            if (status in 200..299) {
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

}
