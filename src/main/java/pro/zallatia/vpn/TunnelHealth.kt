/*
 * Stateless helpers that judge whether a VPN tunnel works and decide how to retry it. External IP
 * strings pass through validatedExternalIPAddress, which parses literals only and drops addresses
 * that the JDK flags or the prefix tables mark as non-public; externalIPObservations and
 * initialTunnelHealthResult both rely on it. The remaining functions turn counters, readiness
 * flags and failure details into plain decisions about traffic progress, MTU fallback attempts and
 * retry delays.
 */
package pro.zallatia.vpn

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

fun externalIPObservations(values: Collection<String>): ExternalIPObservations {
    var ipv4: String? = null
    var ipv6: String? = null
    values.forEach { value ->
        val ip = validatedExternalIPAddress(value) ?: return@forEach
        when (addressFamily(ip)) {
            "ipv4" -> if (ipv4 == null) ipv4 = ip
            "ipv6" -> if (ipv6 == null) ipv6 = ip
        }
    }
    return ExternalIPObservations(ipv4 = ipv4, ipv6 = ipv6)
}

/**
 * Only families seen on both sides are compared, and one match suffices: equal IPv4 with differing
 * IPv6 gives UNCHANGED, while no family in common gives INCONCLUSIVE.
 */
fun compareExternalIPs(provider: ExternalIPObservations, vpn: ExternalIPObservations): ExternalIPComparison {
    val comparisons = mutableListOf<Boolean>()
    if (provider.ipv4 != null && vpn.ipv4 != null) comparisons += provider.ipv4 == vpn.ipv4
    if (provider.ipv6 != null && vpn.ipv6 != null) comparisons += provider.ipv6 == vpn.ipv6
    if (comparisons.isEmpty()) return ExternalIPComparison.INCONCLUSIVE
    return if (comparisons.any { it }) ExternalIPComparison.UNCHANGED else ExternalIPComparison.CHANGED
}

/**
 * The router listener is checked only when routerExpected is true.
 */
fun userSpaceTunnelReady(readiness: UserSpaceTunnelReadiness): Boolean =
    readiness.vpnInterfaceOwned &&
        readiness.proxyListenerReady &&
        readiness.tun2SocksRunning &&
        (!readiness.routerExpected || readiness.routerListenerReady)

// Receive progress takes priority: transmit progress is reported only when the
// transmit counter advanced and the receive counter did not.
fun tunnelTrafficProgress(
    baselineRx: Long,
    baselineTx: Long,
    currentRx: Long,
    currentTx: Long,
): TunnelTrafficProgress {
    // Strict comparison, so equal or lower counters count as no progress; rx 100→100 with tx 50→60
    // reports transmit progress only.
    val receiveProgress = currentRx > baselineRx
    val transmitProgress = currentTx > baselineTx && !receiveProgress
    return TunnelTrafficProgress(receiveProgress, transmitProgress)
}

/**
 * All three conditions must hold, and the category must equal one of the two listed strings
 * exactly.
 */
fun shouldRetrySafeMTU(
    failureCategory: String,
    transportStartedButTrafficUnconfirmed: Boolean,
    inboundTrafficObserved: Boolean,
    handshakeObserved: Boolean = false,
): Boolean =
    transportStartedButTrafficUnconfirmed
        && (inboundTrafficObserved || handshakeObserved)
        && failureCategory in setOf("tunnel_traffic_validation", "timeout")

/**
 * A remaining candidate is tried after a fixed 150 ms; only when none remains does the delay come
 * from reconnectDelayMillis.
 */
fun automaticCandidateDelayMillis(candidateRemains: Boolean, failedAttempt: Int): Long =
    if (candidateRemains) 150L else reconnectDelayMillis(failedAttempt)

/**
 * Returns the primary attempt with the MTU clamped to 1280..1500 and, unless the
 * MTU is already 1280 and there is no second candidate, one fallback at MTU 1280
 * that prefers a candidate of a different address family than the first one.
 */
fun tunnelTransportAttempts(
    configuredMTU: Int,
    candidateFamilies: List<String>,
): List<TunnelTransportAttempt> {
    // E.g. 9000 becomes 1500 and 1000 becomes 1280.
    val safeMtu = configuredMTU.coerceIn(1280, 1500)
    val first = TunnelTransportAttempt(0, safeMtu, "primary")
    val initialFamily = candidateFamilies.firstOrNull()
    // Prefers the first later index whose family differs from index 0, else index 1: [ipv4, ipv4,
    // ipv6] gives 2, [ipv4, ipv4] gives 1, and one or no candidate gives null.
    val alternateEndpointIndex = candidateFamilies.indices
        .drop(1)
        .firstOrNull { candidateFamilies[it] != initialFamily }
        ?: candidateFamilies.indices.drop(1).firstOrNull()
    // With no second candidate but an MTU above 1280, the fallback reuses endpoint 0, e.g. MTU
    // 1400 yields attempts at 1400 and 1280 on the same endpoint.
    if (safeMtu == 1280 && alternateEndpointIndex == null) return listOf(first)
    return listOf(
        first,
        TunnelTransportAttempt(
            endpointIndex = alternateEndpointIndex ?: 0,
            mtu = 1280,
            reason = "mtu_and_address_family_fallback",
        ),
    )
}

fun validatedExternalIPAddress(value: String?): String? {
    val trimmed = value
        ?.trim()
        .orEmpty()
    // Reject blank, overlong and zone-scoped input; only IP literals are parsed.
    if (trimmed.isBlank() || trimmed.length > 64 || trimmed.contains('%')) return null
    val address = when {
        // Dotted input without colons goes to the strict IPv4 parser, so it is parsed as a literal
        // rather than looked up.
        trimmed.contains('.') && !trimmed.contains(':') -> parseIPv4Literal(trimmed)
        trimmed.contains(':') && Regex("[0-9A-Fa-f:.]+").matches(trimmed) ->
            runCatching { InetAddress.getByName(trimmed) as? Inet6Address }.getOrNull()
        else -> null
    } ?: return null
    if (!address.isPublicAddress()) return null
    // Strip any zone suffix from the formatted address.
    return address.hostAddress
        ?.substringBefore('%')
}

private fun parseIPv4Literal(value: String): Inet4Address? {
    // Requires exactly four dot-separated parts, so "1.2.3" and "1.2.3.4." are rejected.
    val tokens = value.split('.')
    if (tokens.size != 4) return null
    val bytes = tokens.map { token ->
        val parsed = token.toIntOrNull()
        // The digit-only check rejects signed tokens like "+1" that toIntOrNull would accept, and
        // the range check rejects values such as 256.
        if (token.isBlank() || token.length > 3 || token.any { !it.isDigit() } || parsed !in 0..255) {
            return null
        }
        token.toInt().toByte()
    }.toByteArray()
    return runCatching { InetAddress.getByAddress(bytes) as Inet4Address }.getOrNull()
}

private fun InetAddress.isPublicAddress(): Boolean {
    if (isAnyLocalAddress || isLoopbackAddress || isLinkLocalAddress || isSiteLocalAddress || isMulticastAddress) {
        return false
    }
    when (this) {
        is Inet6Address -> {
            val first = address.firstOrNull() ?: return false
            // Unique local addresses (fc00::/7).
            if (first.toUByte().toInt() and 0xFE == 0xFC) return false
            if (NON_GLOBAL_IPV6_PREFIXES.any { (prefix, bits) -> address.matchesAddressPrefix(prefix, bits) }) {
                return false
            }
        }
        is Inet4Address -> {
            val ipv4 = address
            if (NON_GLOBAL_IPV4_PREFIXES.any { (prefix, bits) -> ipv4.matchesAddressPrefix(prefix, bits) }) {
                return false
            }
        }
    }
    return true
}

private fun ipv4Prefix(a: Int, b: Int, c: Int, d: Int, bits: Int): Pair<ByteArray, Int> =
    byteArrayOf(a.toByte(), b.toByte(), c.toByte(), d.toByte()) to bits

private val NON_GLOBAL_IPV4_PREFIXES = listOf(
    ipv4Prefix(0, 0, 0, 0, 8),       // 0.0.0.0/8
    ipv4Prefix(10, 0, 0, 0, 8),
    ipv4Prefix(100, 64, 0, 0, 10),   // Carrier-grade NAT
    ipv4Prefix(127, 0, 0, 0, 8),
    ipv4Prefix(169, 254, 0, 0, 16),
    ipv4Prefix(172, 16, 0, 0, 12),
    ipv4Prefix(192, 0, 0, 0, 24),    // IETF protocol assignments
    ipv4Prefix(192, 0, 2, 0, 24),    // Documentation
    ipv4Prefix(192, 88, 99, 0, 24),  // Deprecated 6to4 relay
    ipv4Prefix(192, 168, 0, 0, 16),
    ipv4Prefix(198, 18, 0, 0, 15),   // Benchmarking
    ipv4Prefix(198, 51, 100, 0, 24),
    ipv4Prefix(203, 0, 113, 0, 24),
    ipv4Prefix(224, 0, 0, 0, 4),     // Multicast
    ipv4Prefix(240, 0, 0, 0, 4),     // Reserved
)

private val NON_GLOBAL_IPV6_PREFIXES = listOf(
    byteArrayOf() to 48,
    byteArrayOf() to 64,
    byteArrayOf() to 23,
    byteArrayOf() to 32,
    byteArrayOf() to 20,
    byteArrayOf() to 16,
)

private fun ByteArray.matchesAddressPrefix(prefix: ByteArray, bits: Int): Boolean {
    // An address shorter than the prefix, or a length outside 0 to the prefix's bit count, never
    // matches.
    if (size < prefix.size || bits !in 0..(prefix.size * 8)) return false
    val wholeBytes = bits / 8
    for (index in 0 until wholeBytes) {
        if (this[index] != prefix[index]) return false
    }
    val remainder = bits % 8
    if (remainder == 0) return true
    val mask = (0xFF shl (8 - remainder)) and 0xFF
    return (this[wholeBytes].toInt() and mask) == (prefix[wholeBytes].toInt() and mask)
}

// A validated public external IP is sufficient; otherwise at least two
// consecutive first-party successes plus an independent TLS success are required.
fun initialTunnelHealthResult(
    externalIP: String?,
    consecutiveFirstPartySuccesses: Int,
    independentTLSSuccessObserved: Boolean,
): TunnelHealthResult? {
    val validatedExternalIP = validatedExternalIPAddress(externalIP)
    if (validatedExternalIP != null) {
        return TunnelHealthResult(true, validatedExternalIP, "independent_external_ip")
    }
    // One first-party success is not enough even with a TLS success, and a TLS success alone is
    // not enough either.
    if (consecutiveFirstPartySuccesses >= 2 && independentTLSSuccessObserved) {
        return TunnelHealthResult(
            true,
            null,
            "repeatable_first_party_plus_independent_tls",
        )
    }
    return null
}

fun shouldRetryConnection(
    automaticCandidateRemains: Boolean,
    autoReconnectEnabled: Boolean,
): Boolean = automaticCandidateRemains || autoReconnectEnabled
