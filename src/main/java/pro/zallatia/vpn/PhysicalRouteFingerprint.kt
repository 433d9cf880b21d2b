package pro.zallatia.vpn

import java.security.MessageDigest

/** One route of a physical network, reduced to the parts that decide where packets go. */
internal data class PhysicalRouteFingerprint(
    val destination: String,
    val gateway: String,
    val interfaceName: String,
    val type: Int,
)

/**
 * The same routing inputs always give the same string. Addresses and routes are sorted, because
 * Android may list an unchanged set in another order; DNS servers keep their order, which decides
 * the lookup order. The result is 64 lowercase hex characters (SHA-256), so no address reaches a
 * log through it.
 */
internal fun buildPhysicalRoutingFingerprint(
    interfaceName: String,
    mtu: Int,
    addresses: List<String>,
    dnsServers: List<String>,
    routes: List<PhysicalRouteFingerprint>,
    privateDNSActive: Boolean,
    privateDNSServerName: String,
    nat64Prefix: String,
): String {
    val material = buildString {
        append("if=").append(interfaceName).append('\n')
        append("mtu=").append(mtu).append('\n')
        addresses.sorted().forEach { append("addr=").append(it).append('\n') }
        dnsServers.forEach { append("dns=").append(it).append('\n') }
        routes.map { "route=${it.destination}|${it.gateway}|${it.interfaceName}|${it.type}" }
            .sorted()
            .forEach { append(it).append('\n') }
        append("private_dns=").append(privateDNSActive).append('|').append(privateDNSServerName).append('\n')
        append("nat64=").append(nat64Prefix)
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Chooses the network handle to keep using, in the same order as PhysicalNetworkTracker: the
 * active network, then the handle chosen before, then the best-ranked candidate. A handle that is
 * excluded or no longer a candidate is never returned; null means no candidate is left.
 */
internal fun stableCarrierHandle(
    currentHandle: Long?,
    candidateHandles: List<Long>,
    excludedHandle: Long?,
    activeHandle: Long?,
): Long? {
    val usable = candidateHandles.filter { it != excludedHandle }
    return activeHandle?.takeIf { it in usable }
        ?: currentHandle?.takeIf { it in usable }
        ?: usable.firstOrNull()
}
