package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

object ApiClient {
    /**
     * 256 × 1024 = 262144 bytes. This caps both the declared Content-Length and the bytes actually
     * read.
     */
    private const val MAX_ROUTING_PRESETS_CATALOG_BYTES = 256 * 1024

    @Volatile
    private var applicationContext: Context? = null

    /**
     * Загружает серверный каталог шаблонов маршрутизации через авторизованный endpoint клиента.
     * ETag позволяет серверу ответить `304 Not Modified` без повторной загрузки неизменившегося каталога.
     */
    fun fetchRoutingPresets(
        gatewayInput: String,
        accountToken: String,
        etag: String
    ): RoutingPresetsResult {
        // The ETag is limited to 256 characters. A blank value sends no If-None-Match header, so
        // the full catalog is requested.
        require(etag.length <= 256) { "ETag каталога пресетов слишком длинный" }
        val gateway = normalizeGateway(gatewayInput)
        val url = URL("https://${gateway}/api/v1/client/routing-presets")
        val controlPlaneHost = isFirstPartyControlPlaneHost(url.host)
        var lastFailure: Throwable? = null
        var staleNetworkBinding = false
        var avoidNetwork: Network? = null
        var retryRejectedAddress = false
        // At most three attempts. A retryable failure on attempt 1 is retried. Attempt 2 is
        // retried only when a VPN fallback exists. Attempt 3 always rethrows.
        controlPreflightLoop@ for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            when {
                // The tunnel route is used only for a first-party control-plane host with VPN
                // fallback available. Otherwise the loop ends and the last failure is thrown
                // below.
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
                connection.connectTimeout = controlRequestTimeout(5_000)
                connection.readTimeout = controlRequestTimeout(10_000)
                // A 3xx response is returned as its status instead of being followed, and it ends
                // in ApiException below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                if (etag.isNotBlank()) connection.setRequestProperty("If-None-Match", etag)
                val code = connection.responseCode
                val declaredBytes = connection.contentLengthLong
                // A negative length means the size is unknown. In that case only
                // readControlResponse enforces the limit while reading.
                if (declaredBytes >= 0 && declaredBytes > MAX_ROUTING_PRESETS_CATALOG_BYTES) {
                    throw IllegalArgumentException("Каталог пресетов превышает допустимый размер")
                }
                // A 304 has no body to read. Codes of 400 and above read the error stream, which
                // may be null, giving an empty body.
                val stream = when {
                    code == HttpURLConnection.HTTP_NOT_MODIFIED -> null
                    code < HttpURLConnection.HTTP_BAD_REQUEST -> connection.inputStream
                    else -> connection.errorStream
                }
                val body = stream?.use {
                    readControlResponse(it, connection, MAX_ROUTING_PRESETS_CATALOG_BYTES)
                }.orEmpty()
                val responseEtag = connection.getHeaderField("ETag").orEmpty()
                val requestAuthorization = connection.getRequestProperty("Authorization").orEmpty()
                val bearerToken = requestAuthorization
                    .takeIf { it.startsWith("Bearer ") }
                    ?.removePrefix("Bearer ")
                    ?.trim()
                val errorCode = runCatching { connection.responseCode }.getOrDefault(0)
                val errorCodeHeader = connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearerToken != null) {
                    val authorizationFailure = accountSessionAuthorizationFailure(
                        ApiException(errorCode, "account authorization failed", errorCodeHeader)
                    )
                    applicationContext?.let { context ->
                        when (authorizationFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION -> publishAccountSessionRevoked(
                                context,
                                "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                bearerToken
                            )
                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID -> publishAccountSessionExpired(
                                context,
                                "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                bearerToken
                            )
                            else -> Unit
                        }
                    }
                }
                // For 2xx–3xx responses the request budget is checked once more before the result
                // is accepted.
                if (errorCode in 200..399) currentControlRequestBudget()?.ensureActive()
                responseComplete = true
                // The address is remembered only after a complete exchange, so the next request
                // can reuse it.
                applicationContext?.let { context ->
                    ResilientDns.rememberAddress(context, route.originalHost, route.address)
                }
                Triple(code, body, responseEtag)
            } catch (failure: Throwable) {
                lastFailure = failure
                val failedRoute = route
                // A stale binding makes the next attempt avoid the failed physical network. Any
                // other failure with a route drops its cached DNS address, so the next attempt
                // resolves afresh.
                staleNetworkBinding = isStaleNetworkBindingFailure(failure)
                val rejectedDNSAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(failure)
                // Once set, this stays true for all later attempts.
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
                val controlPlaneUnavailable = routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(failure)
                val retryable = shouldRetryControlHTTPS(failure, true) ||
                    controlPlaneUnavailable ||
                    rejectedDNSAddress
                val safeVPNAttemptAvailable = attempt == 2 && vpnFallbackAvailable
                // Retry delay is attempt × 250 ms, so 250 ms after attempt 1 and 500 ms after
                // attempt 2. If the request budget has no more than that left, this fails at once
                // with a timeout instead of sleeping.
                if ((attempt >= 2 && !safeVPNAttemptAvailable) || !retryable) throw failure
                applicationContext?.let { context ->
                    val path = when {
                        attempt == 2 -> "vpn-tunnel"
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
                val delayMillis = attempt * 250L
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= delayMillis) throw SocketTimeoutException(
                        "Control preflight retry budget exhausted"
                    )
                }
                Thread.sleep(delayMillis)
                continue@controlPreflightLoop
            } finally {
                if (!responseComplete) route?.connection?.disconnect()
            }
            // The server's ETag is held to the same 256-character limit as the request's.
            require(responseEtag.length <= 256) { "ETag каталога пресетов слишком длинный" }
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 returns an empty body. If the server omits the ETag, the caller's ETag is
                // kept.
                return RoutingPresetsResult("", responseEtag.ifBlank { etag }, true)
            }
            // Any status outside 2xx, including redirects and error bodies, becomes an
            // ApiException carrying the code.
            if (code !in 200..299) {
                throw ApiException(code, "Загрузка пресетов маршрутизации: сервер ответил статусом $code")
            }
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
        // The message is trimmed before sending, so surrounding whitespace never reaches the
        // server.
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
        val body = JSONObject().put("resolution", if (solved) "yes" else "no")
        return supportThreadRequest(gatewayInput, accountToken, id, "POST", body)
    }

}
