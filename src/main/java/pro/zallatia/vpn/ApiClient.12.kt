package pro.zallatia.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.net.Network

import java.io.UnsupportedEncodingException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

class ApiClient {
    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var applicationContext: Context? = null
    }

    @Throws(JSONException::class)
    internal fun finishSpeedTest(
        gatewayInput: String,
        accountToken: String,
        testID: String,
        measurement: ClientSpeedMeasurement
    ): SpeedTestFinish {
        // The test ID must be exactly 24 lowercase hex characters; anything else fails here,
        // before any request is sent.
        require(isLowerHex(testID, 24)) { "Некорректный номер диагностики" }
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/speed-test/finish",
            JSONObject().put("test_id", testID).put("client", measurement.toJson()),
            30_000
        )
        val response = JSONObject(body)
        val returnedTestID = response.optString("test_id").trim()
        // A reply for a different diagnostic is rejected, so a measurement is never paired with
        // another test's node or limits.
        require(returnedTestID == testID) { "Панель вернула результат другой диагностики" }
        return SpeedTestFinish(
            returnedTestID,
            measurement,
            response.optJSONObject("node") ?: JSONObject(),
            response.optJSONObject("limits") ?: JSONObject(),
            response.optString("node_error").trim().take(512)
        )
    }

    @Throws(UnsupportedEncodingException::class)
    fun detachAccountDevice(gatewayInput: String, accountToken: String, deviceID: String) {
        // URLEncoder form-encodes a space as "+", which a URL path keeps as a literal plus sign,
        // so spaces become %20 instead; "my phone" is sent as "my%20phone".
        val encodedID = URLEncoder.encode(deviceID, Charsets.UTF_8.name()).replace("+", "%20")
        accountRequest(gatewayInput, accountToken, "DELETE", "/api/v1/client/account/devices/$encodedID")
    }

    @Throws(JSONException::class, ApiException::class)
    fun changeAccountPassword(
        gatewayInput: String,
        accountToken: String,
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): String {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/account/password",
            JSONObject()
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
                .put("confirm_password", confirmPassword)
        )
        // A blank or missing token is reported as an ApiException with status 500 instead of
        // returning an empty string.
        return JSONObject(body).optString("account_token").ifBlank {
            throw ApiException(500, "Сервер не вернул обновлённый токен аккаунта")
        }
    }

    @Throws(JSONException::class)
    fun previewPromo(gatewayInput: String, accountToken: String, code: String): PromoQuote {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/promo/preview",
            JSONObject().put("code", code.trim())
        )
        return PromoQuote.fromJson(JSONObject(body))
    }

    @Throws(JSONException::class)
    fun redeemPromo(gatewayInput: String, accountToken: String, code: String, requestID: String): PromoQuote {
        val (_, body) = accountRequest(
            gatewayInput,
            accountToken,
            "POST",
            "/api/v1/client/promo/redeem",
            JSONObject().put("code", code.trim()).put("request_id", requestID)
        )
        return PromoQuote.fromJson(JSONObject(body))
    }

    fun checkUpdate(gatewayInput: String): UpdateManifest {
        val gateway = normalizeGateway(gatewayInput)
        val currentVersion = URLEncoder.encode("1.0.66", Charsets.UTF_8.name())
        val platform = androidUpdatePlatform("stable")
        val url = URL("https://$gateway/api/v1/client/update?platform=$platform&current_version=$currentVersion")
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        var lastError: Throwable? = null
        var avoidNetwork: Network? = null
        var preferDefaultNetwork = false
        var retryRejectedAddress = false
        // There are at most three attempts. The loop stops early when the plan asks for the VPN
        // tunnel but the host is not first-party or the VPN fallback is not available.
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, preferDefaultNetwork)
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                        )
                    )
            ) {
                break
            }
            var route: HTTPSRoute? = null
            var succeeded = false
            val response = try {
                val openedRoute = openHTTPS(
                    url,
                    avoidNetwork,
                    plan.useCachedAddress,
                    retryRejectedAddress,
                    plan.bindPhysicalNetwork,
                    plan.route == ControlHTTPSRoute.VPN_TUNNEL
                ).also { route = it }
                val connection = openedRoute.connection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5_000
                connection.readTimeout = 10_000
                // Redirects are not followed, so a 3xx reply reaches the status check below and is
                // reported as an ApiException.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                val code = connection.responseCode
                // For a status of 400 or higher the error stream is read; a missing stream gives
                // an empty body.
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                val result = code to (text ?: "")

                // A rejected bearer token means the account session is gone; tell the UI.
                val authorization = openedRoute.connection.getRequestProperty("Authorization").orEmpty()
                val hasBearer = authorization.startsWith("Bearer ")
                // If the status cannot be read again, 0 is passed to the authorization check.
                val status = runCatching { openedRoute.connection.responseCode }.getOrDefault(0)
                val errorCode = openedRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (hasBearer) {
                    val token = authorization.removePrefix("Bearer ").trim()
                    val failure = accountSessionAuthorizationFailure(
                        ApiException(status, "account authorization failed", errorCode)
                    )
                    // Session notices are published only after the context has been set.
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
                // A successful reply is still discarded if the control request budget has ended
                // meanwhile.
                if (status in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                // This stops the finally block from disconnecting a connection whose response has
                // already been read.
                succeeded = true
                applicationContext?.let {
                    ResilientDns.rememberAddress(it, openedRoute.originalHost, openedRoute.address)
                }
                result
            } catch (error: Throwable) {
                lastError = error
                // This is reset on every failure, so it reflects only the most recent error.
                preferDefaultNetwork = isStaleNetworkBindingFailure(error)
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(error)
                // Once set, this stays set for all later attempts.
                retryRejectedAddress = retryRejectedAddress || rejectedAddress
                if (preferDefaultNetwork) {
                    // The physical network that failed is avoided on the next attempt.
                    avoidNetwork = route?.physicalNetwork
                    route?.let { failedRoute ->
                        val context = applicationContext
                        if (context != null &&
                            rememberRejectedPhysicalBinding(context, failedRoute.physicalNetwork, error)
                        ) {
                            DiagnosticLog.event(
                                context,
                                "network",
                                "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes"
                            )
                        }
                    }
                } else {
                    route?.let { failedRoute ->
                        applicationContext?.let {
                            // The cached address is forgotten so that the next attempt resolves
                            // the host again.
                            ResilientDns.forgetAddress(it, failedRoute.originalHost, failedRoute.address)
                        }
                    }
                }
                val vpnFallbackAvailable = firstPartyHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES
                    )
                val unavailableBeforeHTTP = plan.route == ControlHTTPSRoute.PHYSICAL &&
                    isControlPlaneUnavailableBeforeHTTP(error)
                val retryable = shouldRetryControlHTTPS(error, true) || unavailableBeforeHTTP || rejectedAddress
                // Only the first attempt always retries; the second retries only when the VPN fallback exists.
                if ((attempt >= 2 && (attempt != 2 || !vpnFallbackAvailable)) || !retryable) {
                    // Attempt 1 retries whenever the error is retryable. Attempt 2 retries only if
                    // the VPN fallback is available. Attempt 3 always throws.
                    throw error
                }
                applicationContext?.let { context ->
                    val nextRoute = when {
                        attempt == 2 -> "vpn-tunnel"
                        preferDefaultNetwork -> "fresh-unbound-physical-network"
                        retryRejectedAddress -> "pinned-doh-physical-dns"
                        else -> "fresh-physical-dns"
                    }
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through $nextRoute; retry=${attempt + 1}; reason=${error.message}"
                    )
                }
                // The wait is 250 ms after attempt 1 and 500 ms after attempt 2. If the remaining
                // budget is that much or less, the request fails at once instead of sleeping.
                val backoffMillis = attempt * 250L
                val budget = currentControlRequestBudget()
                if (budget != null && budget.remainingMillis() <= backoffMillis) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMillis)
                // The retry skips the status check below, because no response was read.
                continue
            } finally {
                if (!succeeded) {
                    route?.connection?.disconnect()
                }
            }
            val (status, body) = response
            if (status !in 200..299) {
                throw ApiException(status, "Проверка обновлений: сервер ответил статусом $status")
            }
            return UpdateManifest.fromJson(JSONObject(body))
        }
        // The loop reaches this point only when it stops at the VPN-tunnel plan. The previous
        // attempt's error is rethrown if there was one.
        throw lastError ?: IllegalStateException("No control-plane HTTPS route was available")
    }
}
