package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.io.BufferedReader
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ApiClient {

    @Volatile private var applicationContext: Context? = null

    fun mailDeliveryStatus(gatewayInput: String, deliveryID: String): MailDeliveryStatus {
        val url = URL(
            "https://${normalizeGateway(gatewayInput)}/api/v1/client/mail/status?delivery_id=" +
                URLEncoder.encode(deliveryID, Charsets.UTF_8.name())
        )
        val host = url.host
        val hasVpnFallback = isFirstPartyControlPlaneHost(host)
        var rejectedNetwork: Network? = null
        var staleBinding = false
        var avoidNetworkOnce = false
        var lastFailure: Throwable? = null
        for (attempt in 1..3) {
            // The request budget is checked before every attempt, so an expired budget stops
            // further retries.
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleBinding)
            // The VPN tunnel route is used only for first-party control-plane hosts while the VPN
            // fallback is available. Otherwise the loop ends and the last failure is thrown.
            if (
                routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (!hasVpnFallback || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))
            ) break
            var connection: HTTPSRoute? = null
            var succeeded = false
            // Failures before the response is read are retried; the status check below is not.
            val response = try {
                connection = openHTTPS(
                    url,
                    rejectedNetwork,
                    routePlan.useCachedAddress,
                    avoidNetworkOnce,
                    routePlan.bindPhysicalNetwork,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                connection.connection.requestMethod = "GET"
                connection.connection.connectTimeout = 5_000
                connection.connection.readTimeout = 10_000
                connection.connection.setRequestProperty("Accept", "application/json")
                val responseCode = connection.connection.responseCode
                val stream = if (responseCode >= 400) connection.connection.errorStream else connection.connection.inputStream
                val body = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
                // Session-revocation and expiry events fire only when the request carried a Bearer
                // token.
                val authorization = (connection.connection.getRequestProperty("Authorization") ?: "").orEmpty()
                val jwt = if (authorization.startsWith("Bearer ")) {
                    authorization.removePrefix("Bearer ").trim()
                } else null
                // The status is read again here, and 0 is used if reading it throws.
                val observedResponseCode = runCatching { connection.connection.responseCode }.getOrDefault(0)
                val errorCode = connection.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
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
                                    "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                    jwt,
                                )
                            }
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                            applicationContext?.let {
                                publishAccountSessionExpired(
                                    it,
                                    "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                    jwt,
                                )
                            }
                        else -> Unit
                    }
                }
                // Only after a 2xx or 3xx status, a budget that ran out during the exchange still
                // fails here. That happens before the address is remembered, and the failure goes
                // through the retry handling.
                if (observedResponseCode in 200..399) currentControlRequestBudget()?.ensureActive()
                val result = responseCode to body
                succeeded = true
                // The address is remembered after any status that was read, including 4xx and 5xx,
                // because the route itself worked.
                applicationContext?.let { ResilientDns.rememberAddress(it, connection.originalHost, connection.address) }
                result
            } catch (error: Throwable) {
                lastFailure = error
                staleBinding = isStaleNetworkBindingFailure(error)
                val rejectedAddress = connection?.address != null && isRejectedDNSAddressFailure(error)
                if (rejectedAddress) avoidNetworkOnce = true
                // A stale binding makes the next attempt avoid this physical network instead of
                // forgetting the DNS address.
                if (staleBinding) {
                    rejectedNetwork = connection?.physicalNetwork
                    connection?.let { pinned ->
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
                    // Any other failure drops the cached address, so the next attempt resolves the
                    // host again.
                    connection?.let { rejected ->
                        applicationContext?.let {
                            ResilientDns.forgetAddress(it, rejected.originalHost, rejected.address)
                        }
                    }
                }
                val vpnFallbackAvailable = hasVpnFallback && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                )
                val lastPhysicalPlan = routePlan.route == ControlHTTPSRoute.PHYSICAL
                val bootstrapOrVPNCoverageFailed = lastPhysicalPlan && isControlPlaneUnavailableBeforeHTTP(error)
                val retryable = shouldRetryControlHTTPS(error, true) ||
                    bootstrapOrVPNCoverageFailed ||
                    rejectedAddress
                // Attempt 1 is retried whenever the failure is retryable. Attempt 2 is retried
                // only if the VPN fallback is available. A failure on attempt 3 is always
                // rethrown.
                if (attempt >= 2 && (attempt != 2 || !vpnFallbackAvailable) || !retryable) throw error
                applicationContext?.let {
                    val strategy = when {
                        attempt == 2 -> "vpn-tunnel"
                        staleBinding -> "fresh-unbound-physical-network"
                        avoidNetworkOnce -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(it, "network", "temporary HTTPS failure; retrying through $strategy; retry=${attempt + 1}; reason=${error.message}")
                }
                // The wait is 250 ms after attempt 1 and 500 ms after attempt 2. If the remaining
                // budget cannot cover the wait, the request fails with a timeout instead of
                // sleeping past the budget.
                val backoff = 250L * attempt
                val remaining = currentControlRequestBudget()?.remainingMillis()
                if (remaining != null && remaining <= backoff) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoff)
                continue
            } finally {
                // Only failed attempts are disconnected. On success the body has already been read
                // and its stream closed.
                if (!succeeded && connection != null) {
                    connection?.connection?.disconnect()
                }
            }
            val (responseCodeValue, responseBody) = response
            if (responseCodeValue !in 200..299) throw ApiException(responseCodeValue, "Не удалось проверить отправку письма")
            // optString yields an empty string for missing fields, so a body without "state" or
            // "message" still parses.
            val parsed = JSONObject(responseBody)
            return MailDeliveryStatus(
                parsed.optString("state"), parsed.optString("message"),
            )
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    private fun openHTTPS(
        url: URL,
        avoidNetwork: Network? = null,
        useCachedAddress: Boolean = true,
        retryRejectedAddress: Boolean = false,
        bindPhysicalNetwork: Boolean = true,
        routeThroughVPN: Boolean = false,
    ): HTTPSRoute {
        val context = applicationContext
        // A physical network is chosen only when binding is requested and the route is not the VPN
        // tunnel.
        val network = if (bindPhysicalNetwork && !routeThroughVPN && context != null) {
            StablePhysicalNetworkSelection.current(context, avoidNetwork)
        } else null
        val physicalFingerprint = context?.let { physicalNetworkFingerprint(it, network) }.orEmpty()
        // The binding policy can refuse this fingerprint, and then the socket stays unbound.
        val boundNetwork = network?.takeIf {
            physicalNetworkBindingPolicy.shouldBind(physicalFingerprint)
        }
        val cachedAddress = context?.let {
            ResilientDns.reachableAddress(
                it,
                boundNetwork,
                url.host,
                useCachedAddress,
                retryRejectedAddress,
            )
        }
        currentControlRequestBudget()?.ensureActive()
        // With a cached address the socket connects to the IP literal. SNI, certificate checks and
        // the Host header still use the original host name.
        val requestUrl = cachedAddress?.let { address ->
            URL(url.protocol, address.hostAddress, url.port, url.file)
        } ?: url
        return (requestUrl.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = ResilientDns.sniSocketFactory(
                url.host,
                boundNetwork,
                !routeThroughVPN,
            )
            // This is skipped when the host is already the same IP literal, so nothing needs
            // rewriting.
            if (
                cachedAddress != null &&
                !cachedAddress.hostAddress.equals(url.host, ignoreCase = true)
            ) {
                // The certificate is checked against the original host name, because the IP
                // literal would not match it.
                hostnameVerifier = HostnameVerifier { _, session ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(url.host, session)
                }
                // The port is added only when it is not the default. For example, port 8443 gives
                // "host:8443", while port 443 or -1 gives just "host".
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

}
