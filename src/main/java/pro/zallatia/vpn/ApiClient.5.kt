package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

object ApiClient {
    @Volatile
    private var applicationContext: Context? = null

    /**
     * Missing fields become "" for strings, false for booleans and 0 for counts, never null.
     */
    private fun parseSupportTicket(item: JSONObject): SupportTicket = SupportTicket(
        id = item.optString("id"), number = item.optString("number"), createdAt = item.optString("created_at"), updatedAt = item.optString("updated_at"),
        status = item.optString("status"), statusLabel = item.optString("status_label"), description = item.optString("description"), platform = item.optString("platform"),
        currentVersion = item.optString("version"), hasScreenshot = item.optBoolean("has_screenshot"), messageCount = item.optInt("message_count"), lastMessage = item.optString("last_message"),
        lastAuthor = item.optString("last_author"), lastAuthorName = item.optString("last_author_name"), unreadForUser = item.optBoolean("unread"), unreadUserMessagesCount = item.optInt("unread_count"),
        needsAdminReply = item.optBoolean("needs_reply"), resolutionPending = item.optBoolean("resolution_pending"),
    )

    private fun parseSupportThread(item: JSONObject): SupportThread {
        // A missing "messages" array gives an empty list. A non-object element throws.
        val messages = item.optJSONArray("messages")?.let { array -> (0 until array.length()).map { index ->
            val message = array.getJSONObject(index)
            SupportMessage(message.optString("id"), message.optString("created_at"), message.optString("author_type"), message.optString("author_name"), message.optString("text"))
        } }.orEmpty()
        return SupportThread(parseSupportTicket(item), messages)
    }

    /**
     * An empty ETag sends no If-None-Match header, so the server always returns the full list.
     */
    fun fetchSupportTickets(gatewayInput: String, accountToken: String): List<SupportTicket> =
        fetchSupportTicketsConditional(gatewayInput, accountToken, etag = "").tickets

    fun fetchSupportTicketsConditional(
        gatewayInput: String,
        accountToken: String,
        etag: String,
    ): SupportTicketsResult {
        val normalized = normalizeGateway(gatewayInput)
        val url = URL("https://$normalized/api/v1/client/support")
        val host = url.host
        val firstPartyControlPlane = isFirstPartyControlPlaneHost(host)
        var lastFailure: Throwable? = null
        var avoidNetwork: Network? = null
        var replacePhysicalBinding = false
        var retryWithPinnedDoH = false
        for (attempt in 1..3) {
            currentControlRequestBudget()?.ensureActive()
            val plan = controlHTTPSRoutePlan(attempt, replacePhysicalBinding)
            // A VPN-tunnel plan is used only for a first-party control-plane host with the VPN
            // fallback available. Otherwise the loop ends, and the last recorded failure is thrown
            // below.
            if (plan.route == ControlHTTPSRoute.VPN_TUNNEL && (!firstPartyControlPlane || !controlPlaneVPNFallbackAvailable(
                    ZallaTiaVpnService.CURRENT_STATE,
                    ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                ))
            ) break
            var route: HTTPSRoute? = null
            // Only failed attempts are disconnected; a successful connection is left open.
            var keepConnection = false
            val response = try {
                val activeRoute = openHTTPS(
                    url,
                    avoidNetwork = avoidNetwork,
                    useCachedAddress = plan.useCachedAddress,
                    retryRejectedAddress = retryWithPinnedDoH,
                    bindPhysicalNetwork = plan.bindPhysicalNetwork,
                    routeThroughVPN = plan.route == ControlHTTPSRoute.VPN_TUNNEL,
                )
                route = activeRoute
                val connection = activeRoute.connection
                connection.requestMethod = "GET"
                connection.connectTimeout = 5_000
                connection.readTimeout = 10_000
                // Redirects come back as 3xx codes and then fail the 2xx check below. The bearer
                // header is not sent to a redirect target.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Authorization", "Bearer $accountToken")
                connection.setRequestProperty("Accept", "application/json")
                if (etag.isNotBlank()) connection.setRequestProperty("If-None-Match", etag)
                // Reading the code sends the request. A 304 has no body, so the body stays empty.
                val statusCode = connection.responseCode
                val stream = if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) null
                else if (statusCode < 400) connection.inputStream else connection.errorStream
                val result = Triple(
                    statusCode,
                    stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty(),
                    connection.getHeaderField("ETag").orEmpty(),
                )
                // Every response, including success, is run through the account authorization
                // classifier when a bearer was sent. Revocation or expiry publishes an event
                // carrying the rejected token.
                val requestedAuthorization = activeRoute.connection.getRequestProperty("Authorization").orEmpty()
                val sentBearer = requestedAuthorization.startsWith("Bearer ")
                val rejectionCode = runCatching { activeRoute.connection.responseCode }.getOrDefault(0)
                val responseErrorCode = activeRoute.connection.getHeaderField("X-ZallaTia-Error-Code").orEmpty()
                if (sentBearer) {
                    val rejectedToken = requestedAuthorization.removePrefix("Bearer ").trim()
                    val authFailure = accountSessionAuthorizationFailure(
                        ApiException(rejectionCode, "account authorization failed", responseErrorCode),
                    )
                    applicationContext?.let { context ->
                        when (authFailure) {
                            AccountSessionAuthorizationFailure.EXPLICIT_REVOCATION ->
                                publishAccountSessionRevoked(
                                    context,
                                    "Устройство удалено из аккаунта. Войдите с логином и паролем — для повторной привязки мы отправим ссылку на электронную почту.",
                                    rejectedToken,
                                )

                            AccountSessionAuthorizationFailure.EXPIRED_OR_INVALID ->
                                publishAccountSessionExpired(
                                    context,
                                    "Сессия аккаунта истекла или недействительна. Войдите снова.",
                                    rejectedToken,
                                )

                            else -> Unit
                        }
                    }
                }
                // The budget is rechecked only for 2xx/3xx codes.
                if (rejectionCode in 200..399) currentControlRequestBudget()?.ensureActive()
                keepConnection = true
                // Only an address that produced a response is remembered for later requests.
                applicationContext?.let { ResilientDns.rememberAddress(it, activeRoute.originalHost, activeRoute.address) }
                result
            } catch (throwable: Throwable) {
                val failedRoute = route
                // Recomputed on each failure. It switches the next plan to a fresh binding that
                // avoids the network that just failed.
                replacePhysicalBinding = isStaleNetworkBindingFailure(throwable)
                val rejectedAddress = failedRoute?.address != null && isRejectedDNSAddressFailure(throwable)
                // This is sticky. Once an address is rejected, every later attempt retries through
                // pinned DoH.
                retryWithPinnedDoH = retryWithPinnedDoH || rejectedAddress
                if (replacePhysicalBinding) {
                    avoidNetwork = failedRoute?.physicalNetwork
                    if (failedRoute != null) {
                        applicationContext?.let { networkApiContext ->
                            if (rememberRejectedPhysicalBinding(networkApiContext, failedRoute.physicalNetwork, throwable)) {
                                DiagnosticLog.event(
                                    networkApiContext,
                                    "network",
                                    "explicit physical-network binding rejected by Android; using unbound control-plane sockets until carrier changes",
                                )
                            }
                        }
                    }
                } else if (failedRoute != null) {
                    // A failure not caused by the binding drops the cached address, so the next
                    // attempt resolves the host again.
                    applicationContext?.let { ResilientDns.forgetAddress(it, failedRoute.originalHost, failedRoute.address) }
                }
                val vpnFallbackAvailable =
                    firstPartyControlPlane &&
                        controlPlaneVPNFallbackAvailable(
                            ZallaTiaVpnService.CURRENT_STATE,
                            ZallaTiaVpnService.HAS_ACTIVE_VPN_RESOURCES,
                        )
                val physicalFailureBeforeRequest =
                    plan.route == ControlHTTPSRoute.PHYSICAL && isControlPlaneUnavailableBeforeHTTP(throwable)
                val safeToRetry =
                    shouldRetryControlHTTPS(throwable, requestWasSent = true) ||
                        physicalFailureBeforeRequest ||
                        rejectedAddress
                // Retry rule: attempt 1 may retry whenever the failure is retryable, attempt 2
                // only when the VPN fallback is available, and attempt 3 always rethrows. The
                // third attempt therefore exists only as the VPN-tunnel fallback.
                if ((attempt >= 2 && (attempt != 2 || !vpnFallbackAvailable)) || !safeToRetry) throw throwable
                applicationContext?.let { context ->
                    DiagnosticLog.event(
                        context,
                        "network",
                        "temporary HTTPS failure; retrying through ${if (attempt == 2) "vpn-tunnel" else if (replacePhysicalBinding) "fresh-unbound-physical-network" else if (retryWithPinnedDoH) "pinned-doh-physical-dns" else "fresh-physical-dns"}; retry=${attempt + 1}; reason=${throwable.message}",
                    )
                }
                lastFailure = throwable
                // The backoff is 250 ms after attempt 1 and 500 ms after attempt 2. If the request
                // budget cannot cover it, a timeout is thrown instead of sleeping.
                val backoffMillis = attempt * 250L
                currentControlRequestBudget()?.let { budget ->
                    if (budget.remainingMillis() <= backoffMillis)
                        throw SocketTimeoutException("Control preflight retry budget exhausted")
                }
                Thread.sleep(backoffMillis)
                continue
            } finally {
                if (!keepConnection) route?.connection?.disconnect()
            }
            val (statusCode, body, responseEtag) = response
            // A 304 returns no tickets and notModified = true. It keeps the caller's ETag when the
            // server omits one.
            if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) return SupportTicketsResult(
                emptyList(), responseEtag.ifBlank { etag }, true
            )
            if (statusCode !in 200..299) throw ApiException(statusCode, "Загрузка заявок: сервер ответил статусом $statusCode")
            // A non-JSON body throws JSONException. A missing "tickets" array yields an empty
            // list.
            val root = JSONObject(body)
            return SupportTicketsResult(
                root.optJSONArray("tickets")?.let { array -> (0 until array.length()).map { array.getJSONObject(it).let(::parseSupportTicket) } }.orEmpty(),
                responseEtag,
                false,
            )
        }
        // Reached only through the break above. Every other iteration returns, throws or
        // continues.
        throw lastFailure ?: IllegalStateException("No control-plane HTTPS route was available")
    }

}
