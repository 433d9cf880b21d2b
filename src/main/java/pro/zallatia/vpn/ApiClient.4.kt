package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object ApiClient {
    private const val CONTROL_PREFLIGHT_ATTEMPTS = 4
    private const val DNS_BINDING_ATTEMPT = 2
    private const val DNS_REFRESH_RETRY_DELAY_MILLIS = 250L

    @Volatile
    private var applicationContext: Context? = null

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
        val controlPlaneVPNFallbackAllowed =
            allowVPNFallback && isFirstPartyControlPlaneHost(url.host)
        var lastFailure: Throwable? = null
        var staleNetworkBinding = false
        var globalDnsRefreshContinuesAttempt = false
        var fallbackNetwork: Network? = null

        // Runs attempts 1, 2 and 3 because the upper bound is exclusive. The third attempt always
        // rethrows on failure, so the loop only falls through by the break below.
        for (attempt in 1 until CONTROL_PREFLIGHT_ATTEMPTS) {
            currentControlRequestBudget()?.ensureActive()
            cancellation?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // The tunnel route is tried only for first-party hosts while the VPN service reports
            // usable resources. Otherwise it stops retrying.
            if (routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (!controlPlaneVPNFallbackAllowed ||
                    !controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    ))
            ) {
                break
            }
            var route: HTTPSRoute? = null
            var keepConnection = false
            try {
                val openedRoute = openHTTPS(
                    url,
                    avoidNetwork = fallbackNetwork,
                    useCachedAddress = routePlan.useCachedAddress,
                    retryRejectedAddress = globalDnsRefreshContinuesAttempt,
                    bindPhysicalNetwork = routePlan.bindPhysicalNetwork,
                    routeThroughVPN = routePlan.route == ControlHTTPSRoute.VPN_TUNNEL
                )
                route = openedRoute
                cancellation?.register(openedRoute.connection)
                val result = request(openedRoute.connection)
                // The header is read after the request has run, so only tokens the request
                // actually sent are considered. A missing header counts as unauthenticated.
                val authorizationHeader = openedRoute.connection.getRequestProperty("Authorization") ?: ""
                val authenticated = authorizationHeader.startsWith("Bearer ")

                // An unreadable response code becomes 0, and classification still proceeds.
                val responseCode = runCatching { openedRoute.connection.responseCode }.getOrDefault(0)
                val failureCode = openedRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (publishRevocation && authenticated) {
                    val failedSessionToken = authorizationHeader.removePrefix("Bearer ").trim()
                    val sessionFailure = accountSessionAuthorizationFailure(
                        ApiException(
                            responseCode,
                            "account authorization failed",
                            failureCode
                        )
                    )
                    // The volatile field is copied once, so the null check and its use see the
                    // same value.
                    val accountFailureContext = applicationContext
                    if (accountFailureContext != null) {
                        when (sessionFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                accountFailureContext,
                                "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                failedSessionToken
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                accountFailureContext,
                                "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                failedSessionToken
                            )
                            else -> Unit
                        }
                    }
                }
                // This check runs before keepConnection is set, so a throw here still disconnects
                // in finally.
                if (responseCode in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                // This must be set before returning so the finally block leaves the connection
                // open.
                keepConnection = true
                val successContext = applicationContext
                if (successContext != null) {
                    ResilientDns.rememberAddress(successContext, openedRoute.originalHost, openedRoute.address)
                }
                return result
            } catch (thrown: Throwable) {
                val failedRoute = route
                lastFailure = thrown
                // This is recomputed on every failure and decides the next attempt's route plan.
                staleNetworkBinding = isStaleNetworkBindingFailure(thrown)
                val rejectedAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(thrown)
                // Once an address has been rejected, this stays true for all later attempts.
                globalDnsRefreshContinuesAttempt = globalDnsRefreshContinuesAttempt || rejectedAddress
                if (staleNetworkBinding) {
                    // The next open avoids the network whose binding was just rejected.
                    fallbackNetwork = failedRoute?.physicalNetwork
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
                    // For any other failure, the cached address is dropped so it is not reused.
                    val failureContext = applicationContext
                    if (failedRoute != null && failureContext != null) {
                        ResilientDns.forgetAddress(
                            failureContext,
                            failedRoute.originalHost,
                            failedRoute.address
                        )
                    }
                }
                val vpnRecoveryFailure = controlPlaneVPNFallbackAllowed &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                // A pre-HTTP failure counts as retryable only when it happened on the physical
                // route.
                val vpnEstablishmentFailure = routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(thrown)
                val shouldRetry = shouldRetryControlHTTPS(thrown, retryTransientRead) ||
                    vpnEstablishmentFailure ||
                    rejectedAddress
                // Attempt 1 retries whenever the failure is retryable. Attempt 2 retries only if
                // the VPN fallback is also available. Attempt 3 always rethrows.
                if ((attempt >= DNS_BINDING_ATTEMPT && (attempt != DNS_BINDING_ATTEMPT || !vpnRecoveryFailure)) || !shouldRetry) {
                    throw thrown
                }
                val retryContext = applicationContext
                if (retryContext != null) {
                    val recoveryMode = when {
                        // Only attempt 2 can retry past the limit, and that retry is logged as the
                        // tunnel recovery.
                        attempt == DNS_BINDING_ATTEMPT -> "vpn-tunnel"
                        staleNetworkBinding -> "fresh-unbound-physical-network"
                        globalDnsRefreshContinuesAttempt -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        retryContext,
                        "network",
                        "temporary HTTPS failure; retrying through $recoveryMode; retry=${attempt + 1}; reason=${thrown.message}"
                    )
                }
                // The delay grows with the attempt number: 250 ms after attempt 1 and 500 ms after
                // attempt 2.
                val retryDelayMillis = DNS_REFRESH_RETRY_DELAY_MILLIS * attempt
                val budget = currentControlRequestBudget()
                // If the remaining budget cannot cover the sleep, this fails with a timeout rather
                // than sleeping past the budget.
                if (budget != null && budget.remainingMillis() <= retryDelayMillis) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(retryDelayMillis)
            } finally {
                // Cancellation is unregistered even on success, so only live attempts can be
                // cancelled.
                route?.connection?.let { connection -> cancellation?.unregister(connection) }
                // A successful request keeps its connection open for the caller.
                if (!keepConnection) {
                    route?.connection?.disconnect()
                }
            }
        }
        // Reached only through the tunnel break, so this rethrows the previous attempt's failure.
        // If the break happens on attempt 1, there is no earlier failure and the
        // IllegalStateException is thrown instead.
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

}
