package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.io.BufferedReader
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

object ApiClient {
    @Volatile private var applicationContext: Context? = null

    private const val CONTROL_CONNECT_TIMEOUT_MS = 5_000
    private const val CONTROL_READ_TIMEOUT_MS = 10_000
    private const val HEALTH_FILTERED_SERVERS_CAPABILITY = "health_filtered_servers_v1"

    fun initialize(context: Context) {
        // The application context is stored, so this singleton never keeps an Activity alive.
        applicationContext = context.applicationContext
    }

    fun register(
        gatewayInput: String,
        name: String,
        email: String,
        password: String,
    ): RegistrationResult {
        val gateway = normalizeGateway(gatewayInput)
        // Name and email are trimmed, but the password is sent exactly as entered.
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", email.trim())
            .put("password", password)
            .toString()
        val url = URL("https://$gateway/api/v1/client/register")
        val firstPartyHost = isFirstPartyControlPlaneHost(url.host)
        var avoidedPhysicalNetwork: Network? = null
        var staleNetworkBinding = false
        var retrySelectedAddress = false
        var lastFailure: Throwable? = null
        // Every attempt returns, throws, retries or breaks, so the statement after the loop is
        // reached only through the break.
        for (attempt in 1..3) {
            // The shared request budget is checked before every attempt.
            currentControlRequestBudget()?.ensureActive()
            val routePlan = controlHTTPSRoutePlan(attempt, staleNetworkBinding)
            // A plan that calls for the VPN tunnel is dropped unless the host is first-party and
            // the VPN fallback is available right now. The last failure is then rethrown.
            if (
                routePlan.route == ControlHTTPSRoute.VPN_TUNNEL &&
                (
                    !firstPartyHost ||
                        !controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                    )
            ) {
                break
            }
            var route: HTTPSRoute? = null
            // Only attempts that never got a response disconnect their connection.
            var responseReceived = false
            val (code, text) = try {
                val openedRoute = openHTTPS(
                    url,
                    avoidedPhysicalNetwork,
                    routePlan.useCachedAddress,
                    retrySelectedAddress,
                    routePlan.bindPhysicalNetwork,
                    routePlan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = openedRoute
                val connection = openedRoute.connection
                connection.requestMethod = "POST"
                connection.connectTimeout = CONTROL_CONNECT_TIMEOUT_MS
                connection.readTimeout = CONTROL_READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx status reaches the status check below and
                // becomes an ApiException.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // Error statuses are read from errorStream. A null stream gives empty text.
                val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader()
                    ?.use(BufferedReader::readText)
                    .orEmpty()
                val response = code to text
                val authorization = connection.getRequestProperty("Authorization").orEmpty()
                val bearer = authorization.startsWith("Bearer ")
                // Falls back to 0 if the status cannot be read again.
                val statusCode = runCatching { connection.responseCode }.getOrDefault(0)
                val errorCode = connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (bearer) {
                    val token = authorization.removePrefix("Bearer ").trim()
                    val failure = accountSessionAuthorizationFailure(
                        ApiException(statusCode, "account authorization failed", errorCode),
                    )
                    applicationContext?.let { appContext ->
                        when (failure) {
                        AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                            publishAccountSessionRevoked(
                                appContext,
                                "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                token,
                            )
                        AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                            publishAccountSessionExpired(
                                appContext,
                                "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                token,
                            )
                        else ->
                            Unit
                        }
                    }
                }
                // A budget that expired during a 2xx/3xx exchange throws before responseReceived
                // is set. The connection is then disconnected and the failure goes through the
                // retry logic.
                if (statusCode in 200..399) {
                    currentControlRequestBudget()?.ensureActive()
                }
                responseReceived = true
                // The address is remembered for any response, error statuses included, because the
                // route itself worked.
                applicationContext?.let { appContext ->
                    ResilientDns.rememberAddress(appContext, openedRoute.originalHost, openedRoute.address)
                }
                response
            } catch (failure: Throwable) {
                lastFailure = failure
                // This flag reflects only the latest failure, while retrySelectedAddress below
                // stays set once any attempt rejects an address.
                staleNetworkBinding = isStaleNetworkBindingFailure(failure)
                val rejectedAddress = route?.address != null && isRejectedDNSAddressFailure(failure)
                retrySelectedAddress = retrySelectedAddress || rejectedAddress
                // After a stale binding, the next attempt avoids that physical network. Other
                // failures drop the cached address for the host instead.
                if (staleNetworkBinding) {
                    avoidedPhysicalNetwork = route?.physicalNetwork
                    route?.let { failedRoute ->
                        applicationContext?.let { appContext ->
                            if (rememberRejectedPhysicalBinding(appContext, failedRoute.physicalNetwork, failure)) {
                                DiagnosticLog.event(
                                    appContext,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else {
                    route?.let { failedRoute ->
                        applicationContext?.let { appContext ->
                            ResilientDns.forgetAddress(appContext, failedRoute.originalHost, failedRoute.address)
                        }
                    }
                }
                // A third attempt is allowed only when that tunnel fallback exists. Otherwise two
                // attempts are the limit.
                val retryLimit = if (
                    firstPartyHost &&
                    controlPlaneVPNFallbackAvailable(
                        ZallaTiaVpnService.CURRENT_STATE,
                        ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                    )
                ) 3 else 2
                // Stop when the limit is reached, or when the failure is neither retryable, nor a
                // pre-HTTP outage on the physical route, nor a rejected DNS address.
                if (
                    attempt >= retryLimit ||
                    (!shouldRetryControlHTTPS(failure, false) &&
                        !(
                            routePlan.route == ControlHTTPSRoute.PHYSICAL &&
                                isControlPlaneUnavailableBeforeHTTP(failure)
                            ) &&
                        !rejectedAddress)
                ) throw failure
                applicationContext?.let { appContext ->
                    DiagnosticLog.event(
                        appContext,
                        "network",
                        "temporary HTTPS failure; retrying through " +
                            (if (attempt == 2) "vpn-tunnel" else if (staleNetworkBinding) "fresh-unbound-physical-network" else if (retrySelectedAddress) "pinned-doh-physical-dns" else "fresh-physical-dns") +
                            "; retry=${attempt + 1}; reason=${failure.message}",
                    )
                }
                // Backoff grows linearly: 250 ms after attempt 1 and 500 ms after attempt 2.
                val backoffMs = attempt * 250L
                val budget = currentControlRequestBudget()
                // Fail fast with a timeout rather than sleep past the remaining request budget.
                if (budget != null && budget.remainingMillis() <= backoffMs) {
                    throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMs)
                continue
            } finally {
                if (!responseReceived) {
                    route?.connection?.disconnect()
                }
            }
            // Only 201 and 202 count as accepted. Even 200 is reported as an error.
            if (code != 201 && code != 202) {
                throw ApiException(
                    code,
                    safeServerErrorMessage(code, text),
                )
            }
            // A body that is not JSON throws here. A missing or blank message falls back to the
            // default text.
            val json = JSONObject(text)
            return RegistrationResult(
                json.optString("message").ifBlank {
                    "Письмо готовится к отправке."
                },
                json.optString("delivery_id"),
            )
        }
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }
}
