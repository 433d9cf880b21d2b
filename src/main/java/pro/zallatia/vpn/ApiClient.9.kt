package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.SocketTimeoutException
import java.net.URL

object ApiClient {
    /**
     * Stays null until set; without it no address is remembered or forgotten, nothing is logged
     * and no session event is published.
     */
    @Volatile private var applicationContext: Context? = null

    /**
     * Looks up the device's public IP from plain-text HTTPS endpoints, retrying failed
     * requests through alternative control-plane routes.
     */
    fun fetchPublicIP(): String {
        // Endpoints are tried in order; the first usable address wins, and a failed endpoint moves
        // on to the next.
        val urls = listOf("https://api.ipify.org", "https://ifconfig.me/ip", "https://icanhazip.com")
        var lastError: Throwable? = null
        endpoints@ for (address in urls) {
            try {
                val url = URL(address)
                // Per-endpoint retry state, reset for each URL so one host's DNS or binding
                // failure does not steer another host's routes.
                var avoidedNetwork: Network? = null
                var staleBinding = false
                var preferPinnedDNS = false
                var lastAttemptError: Throwable? = null
                for (attempt in 1..3) {
                    currentControlRequestBudget()?.ensureActive()
                    val plan = controlHTTPSRoutePlan(attempt, staleBinding)
                    // A VPN-tunnel plan ends this endpoint's attempts, and the last attempt error,
                    // if any, is then thrown.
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
                        // Redirects are not followed, so a 3xx leaves the body empty and the next
                        // endpoint is tried.
                        route.connection.instanceFollowRedirects = false
                        route.connection.setRequestProperty("Accept", "text/plain")
                        val code = route.connection.responseCode
                        val body = if (code in 200..299) {
                            route.connection.inputStream.bufferedReader().use { it.readText() }.trim()
                        } else ""
                        // A bearer-authorized request reports account revocation or expiry.
                        val authorization = route.connection.getRequestProperty("Authorization") ?: ""
                        val hasBearer = authorization.startsWith("Bearer ")
                        // HttpURLConnection caches the status, so this matches code unless reading
                        // it throws, which yields 0.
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
                                        "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                        token
                                    )
                                    AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                        context,
                                        "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                        token
                                    )
                                    else -> Unit
                                }
                            }
                        }
                        if (status in 200..399) {
                            currentControlRequestBudget()?.ensureActive()
                        }
                        // Marks the connection as handled so finally leaves it open, including
                        // when continue@endpoints moves to the next endpoint.
                        hadHttpResponse = true
                        val context = applicationContext
                        if (context != null) {
                            // The answering address is remembered even if the body is then
                            // rejected.
                            ResilientDns.rememberAddress(context, route.originalHost, route.address)
                        }
                        // The body must be non-blank, at most 64 characters and free of
                        // whitespace; anything else, including the empty body of a non-2xx reply,
                        // skips to the next endpoint without recording an error.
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
                        // Once a DNS answer is rejected, pinned DNS stays preferred for this
                        // endpoint's remaining attempts.
                        preferPinnedDNS = preferPinnedDNS || rejectedDNS
                        if (staleBinding) {
                            // The next attempt avoids the physical network whose binding went
                            // stale.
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
                            // Other failures drop the remembered address so the retry resolves the
                            // host again.
                            route?.let { applicationContext?.let { context -> ResilientDns.forgetAddress(context, it.originalHost, it.address) } }
                        }
                        // Non-retryable errors and any failure on attempt 2 or later are rethrown,
                        // so at most two attempts run per endpoint; the outer catch records the
                        // error and tries the next URL.
                        if (!retryable || attempt >= 2) throw error
                        applicationContext?.let { context ->
                            val routeLabel = when {
                                attempt == 2 -> "vpn-tunnel"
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
                        // Only attempt 1 reaches this point, so the wait is 250 ms.
                        val retryDelay = attempt * 250L
                        // Throw a timeout instead of sleeping past the inherited request deadline.
                        val remainingRequestBudget = currentControlRequestBudget()?.remainingMillis()
                        if (remainingRequestBudget != null && remainingRequestBudget <= retryDelay) {
                            throw SocketTimeoutException("Control preflight retry budget exhausted")
                        }
                        Thread.sleep(retryDelay)
                    } finally {
                        val response = route?.connection
                        if (!hadHttpResponse) response?.disconnect()
                    }
                }

                throw lastAttemptError ?: IllegalStateException("No control-plane HTTPS route was available")
            } catch (e: Throwable) { lastError = e }
        }
        // lastError is null when every endpoint answered but none returned a usable body.
        throw IllegalStateException("Не удалось определить публичный IP", lastError)
    }
}
