package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import android.os.Build
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    @Volatile
    private var applicationContext: Context? = null

    internal fun login(
        gatewayInput: String,
        name: String,
        password: String,
        publicKey: String,
        installationId: String,
        channelOptions: DeviceChannelLoginOptions,
    ): LoginResponse {
        val gateway = normalizeGateway(gatewayInput)
        val body = JSONObject()
            .put("name", name.trim())
            .put("password", password)
            .put("device_public_key", publicKey)
            .put("installation_id", installationId)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("device_type", "mobile")
            .put("os", "Android ${Build.VERSION.RELEASE}")
            .put("client_version", "1.0.66")
            .put("capabilities", JSONArray().put("health_filtered_servers_v1"))
        channelOptions.applyTo(body, name, installationId, publicKey)
        val payload = body.toString()
        val url = URL("https://$gateway/api/v1/client/login")
        val firstPartyTarget = isFirstPartyControlPlaneHost(url.host)
        var lastError: Throwable? = null
        var rejectedPhysicalNetwork: Network? = null
        var refreshPhysicalDNS = false
        var dropCachedPhysicalAddress = false
        // At most three attempts. A third happens only when the second failed while the VPN
        // fallback was ready. A second happens only when the first failure was retryable.
        for (attempt in 1 until 4) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, dropCachedPhysicalAddress)
            // A VPN-tunnel plan is used only for a first-party host while the VPN fallback is
            // available. Otherwise the loop ends and the last failure is rethrown.
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && (
                    !firstPartyTarget || !controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                )
            ) {
                break
            }
            var openedConnection: HTTPSRoute? = null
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
                openedConnection = routed
                val conn = routed.connection
                conn.requestMethod = "POST"
                conn.connectTimeout = controlRequestTimeout(5000)
                conn.readTimeout = controlRequestTimeout(10000)
                conn.instanceFollowRedirects = false
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                // Kotlin's toByteArray() encodes UTF-8, which matches the charset declared in
                // Content-Type.
                conn.outputStream.use { it.write(payload.toByteArray()) }

                val status = conn.responseCode
                val responseText = readControlAccountResponse(conn, status) {
                    // errorStream can be null, so the body falls back to an empty string.
                    val stream = if (status >= 400) conn.errorStream else conn.inputStream
                    stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }
                val structuredError = conn.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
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
                                    "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                    bearerToken
                                )

                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                    bearerToken
                                )

                            else -> Unit
                        }
                    }
                }
                // Statuses 200..399 re-check the request budget before the address is remembered
                // and the connection retained.
                if (status in 200..399) currentControlRequestBudget()?.ensureActive()
                retainConnection = true
                applicationContext?.let {
                    ResilientDns.rememberAddress(it, routed.originalHost, routed.address)
                }
                Triple(status, responseText, structuredError to retryAfter)
            } catch (error: Throwable) {
                lastError = error
                // This is reassigned on every failure, so only the latest failure decides whether
                // the next plan drops the cached physical address.
                val rejectedBinding = isStaleNetworkBindingFailure(error)
                dropCachedPhysicalAddress = rejectedBinding
                val rejectedAddress = openedConnection
                    ?.address
                    ?.takeIf { isRejectedDNSAddressFailure(error) }
                // Once set, refreshPhysicalDNS stays true for the remaining attempts.
                if (rejectedAddress != null) {
                    refreshPhysicalDNS = true
                }
                if (rejectedBinding) {
                    rejectedPhysicalNetwork = openedConnection?.physicalNetwork
                    applicationContext?.let { context ->
                        val bindingMarkerStored = openedConnection?.let { routed ->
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
                    // A failure that is not a binding rejection forgets the remembered address, so
                    // the next attempt resolves the host again.
                    openedConnection?.let { routed ->
                        applicationContext?.let { context ->
                            ResilientDns.forgetAddress(
                                context,
                                routed.originalHost,
                                routed.address
                            )
                        }
                    }
                }
                val vpnFallbackReady = attempt == 2 && firstPartyTarget && controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                )
                val physicalRouteUnavailable = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                val retryable = shouldRetryControlHTTPS(error, true) ||
                    physicalRouteUnavailable ||
                    rejectedAddress != null
                // After the second attempt, only a ready VPN fallback allows another try. A
                // non-retryable error is always rethrown at once.
                if ((attempt >= 2 && !vpnFallbackReady) || !retryable) throw error
                applicationContext?.let { context ->
                    val retryRoute = when {
                        // The label names the route of the next attempt. After attempt 2, that
                        // route is the VPN tunnel.
                        attempt == 2 -> "vpn-tunnel"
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
                // The delay grows linearly: 250 ms after attempt 1 and 500 ms after attempt 2. If
                // the budget has no more than that left, a timeout is thrown instead of sleeping.
                val retryDelayMillis = (attempt * 250).toLong()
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
                    openedConnection?.connection?.disconnect()
                }
            }
            val (status, responseText, errorHeaders) = response
            val (structuredError, retryAfter) = errorHeaders
            // The reactivation check runs before the status check, so it sees every status,
            // including 2xx.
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
                        // If the body is not JSON, the code falls back to the default. For JSON
                        // without an "error" key, optString yields an empty string.
                        runCatching { JSONObject(responseText).optString("error") }
                            .getOrDefault("device_reactivation_required")
                    }
                )
            }
            // Redirects are not followed, so a 3xx response reaches this branch and fails like any
            // other non-2xx status.
            if (status !in 200..299) {
                val responseJson = runCatching { JSONObject(responseText) }.getOrNull()
                val errorCode = structuredError.ifBlank {
                    responseJson?.optString("error").orEmpty()
                }
                // Device-channel error codes are checked before the existingOnly rule, so they win
                // even on a 400.
                if (isDeviceChannelError(errorCode)) {
                    throw ApiException(status, channelLinkMessage(errorCode), errorCode)
                }
                if (status == 400 && channelOptions.existingOnly) {
                    throw DeviceChannelException("server_upgrade_required")
                }
                val serverMessage = responseJson?.optString("message")
                    ?.trim()
                    .orEmpty()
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
            return LoginResponse.fromJson(JSONObject(responseText))
        }
        // lastError is null only when the loop ended before any request was made.
        throw lastError ?: IllegalStateException("No control-plane HTTPS route was available")
    }

    fun normalizeGateway(input: String): String {
        val clean = input.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
        // A blank input, or one that is only a scheme, throws IllegalArgumentException.
        require(clean.isNotBlank()) { "Укажите адрес шлюза" }
        return if (':' in clean) clean else "$clean:443"
    }

}
