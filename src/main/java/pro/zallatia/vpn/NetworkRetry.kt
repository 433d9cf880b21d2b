/*
 * Classifies network and TLS failures by walking exception cause chains, and turns the results
 * into retry, route, fallback and backoff decisions for control-plane HTTPS and the VPN tunnel.
 * Each chain walker checks exception types and lowercased message text link by link, and keeps a
 * seen-set so that a cyclic cause chain ends the loop. retryRejectedDNSAddress and
 * retryStaleNetworkBinding wrap an operation and run it again only for failures their classifier
 * accepts. connectionFailureCategory reduces an error to a category string, which
 * userFacingConnectionFailure maps to a user message. Physical-binding denials are recorded in the
 * single shared physicalNetworkBindingPolicy.
 */
package pro.zallatia.vpn

import android.content.Context
import android.net.Network
import java.io.EOFException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

internal const val CONTROL_HTTPS_DIRECT_ATTEMPTS = 2
/**
 * With this value of 3, controlHTTPSRoutePlan sends attempts 1 and 2 over the physical route and
 * attempt 3 through the tunnel.
 */
internal const val CONTROL_HTTPS_MAX_ATTEMPTS = 3

/**
 * The plan depends only on its arguments: the attempt number counted from 1 and whether the
 * previous attempt failed as a stale binding.
 */
@Suppress("FunctionName")
internal fun controlHTTPSRoutePlan(
    attempt: Int,
    previousWasStaleBinding: Boolean,
): ControlHTTPSRoutePlan {
    // Attempts outside 1..CONTROL_HTTPS_MAX_ATTEMPTS throw IllegalArgumentException. The last
    // attempt goes through the VPN tunnel, unbound. Earlier attempts use the physical route.
    require(attempt in 1..CONTROL_HTTPS_MAX_ATTEMPTS)
    // The final attempt is checked first, so previousWasStaleBinding has no effect on it.
    if (attempt == CONTROL_HTTPS_MAX_ATTEMPTS) {
        return ControlHTTPSRoutePlan(
            useCachedAddress = true,
            bindPhysicalNetwork = false,
            route = ControlHTTPSRoute.VPN_TUNNEL,
        )
    }
    // Attempt 1 binds to the physical network and may use the cached address. Attempt 2 after a
    // stale binding keeps the cached address but leaves the network unbound; otherwise it binds
    // again and resolves afresh.
    return ControlHTTPSRoutePlan(
        useCachedAddress = attempt == 1 || previousWasStaleBinding,
        bindPhysicalNetwork = attempt == 1 || !previousWasStaleBinding,
        route = ControlHTTPSRoute.PHYSICAL,
    )
}

/**
 * The comparison is exact and case-sensitive, so "Connected" or " connected" returns false.
 */
internal fun controlPlaneVPNFallbackAvailable(
    state: String,
    hasActiveVpnResources: Boolean,
): Boolean = state == "connected" && hasActiveVpnResources

/**
 * A single process-wide instance; rememberRejectedPhysicalBinding passes it network fingerprints
 * to reject.
 */
internal val physicalNetworkBindingPolicy = NetworkBindingCircuitBreaker()

internal fun isFirstPartyControlPlaneHost(host: String): Boolean {
    // substringBefore drops a ":port" suffix; with no colon, the whole gateway string is used.
    val controlHost = CONTROL_PLANE_GATEWAY.substringBefore(':')
    // Surrounding whitespace and trailing dots are stripped, so " Host.Example. " matches
    // "host.example".
    return host.trim().trimEnd('.').equals(controlHost, ignoreCase = true)
}

internal fun isControlPlaneUnavailableBeforeHTTP(error: Throwable): Boolean {
    // Walk the cause chain, stopping on a cycle.
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        if (current is UnknownHostException ||
            current is ConnectException ||
            current is NoRouteToHostException
        ) {
            return true
        }
        // A timeout counts only when its message mentions connecting and not reading: "failed to
        // connect after 10000ms" returns true, while "Read timed out" falls through.
        if (current is SocketTimeoutException) {
            val message = current.message.orEmpty().lowercase()
            if ("connect" in message && "read" !in message) return true
        }
        // ConnectException and NoRouteToHostException are already matched above, so this branch
        // catches other socket errors that only say so in their text.
        if (current is SocketException) {
            val message = current.message.orEmpty().lowercase()
            if (listOf(
                    "network is unreachable",
                    "no route to host",
                    "host is unreachable",
                    "connection refused",
                ).any(message::contains)
            ) {
                return true
            }
        }
        current = current.cause
    }
    return false
}

internal fun isRejectedDNSAddressFailure(error: Throwable): Boolean {
    // A stale-binding failure is excluded first, even when its chain also holds a
    // peer-verification or connect error.
    if (isStaleNetworkBindingFailure(error)) return false
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        // A peer-verification failure anywhere in the chain counts as a rejected address.
        if (current is SSLPeerUnverifiedException) return true
        current = current.cause
    }
    return isControlPlaneUnavailableBeforeHTTP(error)
}

/**
 * Calls operation(false) once and, at most once more, operation(true) after onRetry; an error from
 * the second call propagates unchanged.
 */
internal fun <T> retryRejectedDNSAddress(
    enabled: Boolean,
    onRetry: (Throwable) -> Unit = {},
    operation: (Boolean) -> T,
): T =
    try {
        operation(false)
    } catch (error: Throwable) {
        // Errors are rethrown untouched when retry is disabled or the failure does not match;
        // because Throwable is caught, JVM Errors pass through this check too.
        if (!enabled || !isRejectedDNSAddressFailure(error)) throw error
        onRetry(error)
        operation(true)
    }

/**
 * Detects a failed attempt to bind a socket to a network handle anywhere in the cause chain.
 */
internal fun isStaleNetworkBindingFailure(error: Throwable): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        // Each link's message is tested alone, so the bind marker and the detail must appear in
        // the same message: "binding socket to network 42 failed: EPERM" matches.
        val message = current.message.orEmpty().lowercase()
        val bindFailure = "binding socket to network" in message ||
            "bindsockettonetwork" in message
        val recoverableDetail = "failed" in message ||
            "enonet" in message ||
            "machine is not on the network" in message ||
            "eperm" in message ||
            "operation not permitted" in message
        if (bindFailure && recoverableDetail) return true
        current = current.cause
    }
    return false
}

/**
 * Matches only an EPERM denial from binding a socket to a network.
 */
internal fun isNetworkBindingPermissionFailure(error: Throwable): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        val message = current.message.orEmpty().lowercase()
        // Every failure matched here also satisfies isStaleNetworkBindingFailure, since EPERM
        // texts are among its recoverable details.
        if (("binding socket to network" in message || "bindsockettonetwork" in message) &&
            ("eperm" in message || "operation not permitted" in message)
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

internal fun physicalNetworkFingerprint(context: Context, network: Network?): String {
    // A null network yields the empty fingerprint; otherwise the decimal network handle is used.
    if (network == null) return ""
    return network.networkHandle.toString()
}

internal fun rememberRejectedPhysicalBinding(
    context: Context,
    network: Network?,
    error: Throwable,
): Boolean {
    // Only EPERM bind denials reach the policy; for other errors the function returns false
    // without touching it.
    if (!isNetworkBindingPermissionFailure(error)) return false
    return physicalNetworkBindingPolicy.reject(physicalNetworkFingerprint(context, network))
}

internal fun isTransientNetworkReadFailure(error: Throwable): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        // Links are checked from the outside in, so a matching outer exception still returns true
        // before a handshake failure further down is reached.
        if (current is SSLHandshakeException) return false
        if (current is SocketTimeoutException ||
            current is EOFException ||
            current is ConnectException ||
            current is UnknownHostException
        ) {
            return true
        }
        val message = current.message.orEmpty().lowercase()
        // Handshake exceptions already stopped the walk, so this branch covers other TLS I/O
        // errors whose text shows a dropped connection.
        if (current is SSLException &&
            (
                "read error" in message ||
                    "connection reset" in message ||
                    "closed by peer" in message ||
                    "unexpected end" in message
                )
        ) {
            return true
        }
        if (current is SocketException &&
            (
                "connection reset" in message ||
                    "connection abort" in message ||
                    "broken pipe" in message ||
                    "socket closed" in message
                )
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/** Stale bindings are always retried; transient read failures only when allowed. */
internal fun shouldRetryControlHTTPS(error: Throwable, retryTransientRead: Boolean): Boolean =
    isStaleNetworkBindingFailure(error) || (retryTransientRead && isTransientNetworkReadFailure(error))

internal fun connectionFailureCategory(error: Throwable): String {
    // A bind denial is checked first, so it wins over any typed cause in the chain.
    if (isNetworkBindingPermissionFailure(error)) return "physical_bind_denied"
    val seen = HashSet<Throwable>()
    var current: Throwable? = error
    while (current != null && seen.add(current)) {
        // The first matching link wins; SSLHandshakeException must come before its supertype
        // SSLException, or it would be reported as "tls_io".
        when (current) {
            is TunnelTrafficValidationException -> return "tunnel_traffic_validation"
            is SSLHandshakeException -> return "tls_handshake"
            is UnknownHostException -> return "dns"
            is SocketTimeoutException -> return "timeout"
            is ConnectException -> return "connect"
            is SSLException -> return "tls_io"
        }
        current = current.cause
    }
    // The text fallback reads only the top-level message: "VPN-interface not created" gives
    // "vpn_interface".
    val message = error.message.orEmpty().lowercase()
    return when {
        "internet" in message && "tunnel" in message -> "tunnel_traffic_validation"
        "external" in message && "ip" in message -> "external_ip_validation"
        "vpn-интерфейс" in message || "vpn-interface" in message -> "vpn_interface"
        else -> "transport"
    }
}

/** Known categories get fixed texts; otherwise a safe authored message or the fallback is used. */
internal fun userFacingConnectionFailure(
    error: Throwable,
    fallback: String = "Не удалось подключиться к VPN. Проверьте сеть и повторите попытку.",
): String {
    // "timeout" and "connect" deliberately map to the same text; categories not listed fall back
    // to the authored message.
    return when (connectionFailureCategory(error)) {
        "timeout" -> "VPN-сервер не ответил вовремя. Проверьте сеть и повторите подключение."
        "tls_io", "tls_handshake" -> "Не удалось установить защищённое соединение с VPN-сервером."
        "dns" -> "Не удалось найти адрес VPN-сервера. Проверьте DNS и подключение к интернету."
        "connect" -> "VPN-сервер не ответил вовремя. Проверьте сеть и повторите подключение."
        "vpn_interface" -> "Android не смог создать VPN-интерфейс. Повторите подключение."
        "tunnel_traffic_validation" ->
            "VPN-интерфейс запущен, но интернет через туннель недоступен."
        "external_ip_validation" -> "Не удалось подтвердить внешний IP через VPN."
        "physical_bind_denied" ->
            "Android не разрешил приложению использовать текущую сеть. Переключите сеть и повторите подключение."
        else -> safeAuthoredConnectionMessage(error) ?: fallback
    }
}

/** Returns a short Cyrillic message that carries no diagnostic details, or null. */
private fun safeAuthoredConnectionMessage(error: Throwable): String? {
    // Searches at most the first 8 links for an ApiException; if none is found, the top-level
    // message is used.
    val authored = generateSequence(error) { it.cause }
        .take(8)
        .firstOrNull { it is ApiException }
    val message = (authored?.message ?: error.message)?.trim().orEmpty()
    // The range 0x400..0x4FF is the Unicode Cyrillic block, so a message with no Cyrillic letter,
    // a blank message or one over 240 characters is rejected.
    if (message.isBlank() || message.length > 240 || message.none { it.code in 0x400..0x4FF }) return null
    val diagnosticFragments = listOf(
        "exception",
        "java.",
        "kotlin.",
        "threadpool",
        "executor",
        "future@",
        "external/",
        "src/",
        "0x",
        "\tat ",
    )
    // Fragments are tested case-insensitively against the whole message.
    if (diagnosticFragments.any { it in message.lowercase() }) return null
    return message
}

internal fun <T> retryStaleNetworkBinding(
    maxAttempts: Int = 3,
    onRetry: (nextAttempt: Int, error: Throwable) -> Unit = { _, _ -> },
    operation: (Int) -> T,
): T {
    // maxAttempts of 0 or less throws IllegalArgumentException before operation runs.
    require(maxAttempts > 0)
    for (attempt in 1..maxAttempts) {
        try {
            return operation(attempt)
        } catch (error: Throwable) {
            // The last attempt's error is always rethrown, and non-stale errors are rethrown on
            // any attempt; onRetry receives the number of the attempt about to run.
            if (attempt == maxAttempts || !isStaleNetworkBindingFailure(error)) throw error
            onRetry(attempt + 1, error)
        }
    }
    // Every loop pass either returns or throws on the final attempt, so this line is never
    // reached.
    error("unreachable")
}

/**
 * The delay grows 2 seconds per failure up to a 10-second cap: 0 or negative gives 2000, 3 gives
 * 6000, 7 gives 10000.
 */
internal fun reconnectDelayMillis(failedAttempt: Int): Long =
    when {
        failedAttempt <= 1 -> 2_000L
        failedAttempt == 2 -> 4_000L
        failedAttempt == 3 -> 6_000L
        failedAttempt == 4 -> 8_000L
        else -> 10_000L
    }

internal fun shouldRecoverTunnel(
    localTransportReady: Boolean,
    consecutiveProbeFailures: Int,
    consecutiveUnansweredTraffic: Int,
): Boolean = !localTransportReady ||
    consecutiveProbeFailures >= 6 && consecutiveUnansweredTraffic >= 3

internal fun tunnelHealthCheckDelayMillis(consecutiveFailures: Int): Long =
    when {
        // The interval doubles from 15 to 120 seconds; negative counts are treated like zero.
        consecutiveFailures <= 0 -> 15_000L
        consecutiveFailures == 1 -> 30_000L
        consecutiveFailures == 2 -> 60_000L
        else -> 120_000L
    }
