/*
 * Captures one Android network's capabilities and link properties as fields computed once at
 * construction. Fields read through newer platform APIs fall back to 0 or null on older releases.
 * The route records, addresses and DNS values feed a routing fingerprint. That fingerprint is then
 * joined with the network identity and its validated and suspended flags into one string.
 */
package pro.zallatia.vpn

import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address

internal data class PhysicalNetworkSnapshot(
    val network: Network,
    val capabilities: NetworkCapabilities,
    val linkProperties: LinkProperties,
) {
    val validated: Boolean = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    /**
     * The platform reports the positive "not suspended" capability, so its absence means
     * suspended; metered and roaming below invert the same way.
     */
    val suspended: Boolean = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
    /**
     * The first match wins, so a network reporting both Wi-Fi and cellular transports is labelled
     * "wifi".
     */
    val transport: String = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
    val interfaceName: String = linkProperties.interfaceName.orEmpty()
    /**
     * Before Android Q this is 0 rather than a real MTU.
     */
    val mtu: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) linkProperties.mtu else 0
    val metered: Boolean = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    val roaming: Boolean = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    val privateDNSActive: Boolean = linkProperties.isPrivateDnsActive
    val privateDNSServerName: String = linkProperties.privateDnsServerName.orEmpty()
    /**
     * Servers without a host address are dropped, and duplicates are removed while keeping
     * first-seen order.
     */
    val dnsServers: List<String> = linkProperties.dnsServers.mapNotNull { it.hostAddress }.distinct()
    val hasIPv4: Boolean = linkProperties.linkAddresses.any { it.address is Inet4Address }
    val hasIPv6: Boolean = linkProperties.linkAddresses.any { it.address is Inet6Address }
    val nat64Prefix: IpPrefix? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) linkProperties.nat64Prefix else null
    val routeFingerprints: List<PhysicalRouteFingerprint> = linkProperties.routes.map { route ->
        PhysicalRouteFingerprint(
            destination = "${route.destination.address.hostAddress}/${route.destination.prefixLength}",
            gateway = route.gateway?.hostAddress.orEmpty(),
            interfaceName = route.`interface`.orEmpty(),
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) route.type else 0,
        )
    }
    /**
     * Classifies by raw address length: 4 bytes counts as ipv4, anything else as ipv6. One IPv4
     * and two IPv6 addresses give "ipv4,ipv6", and no addresses give an empty string.
     */
    val addressFamilies: String = linkProperties.linkAddresses
        .map { if (it.address.address.size == 4) "ipv4" else "ipv6" }
        .distinct()
        .sorted()
        .joinToString(",")
    val routingFingerprint: String = buildPhysicalRoutingFingerprint(
        interfaceName = interfaceName,
        mtu = mtu,
        addresses = linkProperties.linkAddresses.mapNotNull { it.address.hostAddress },
        dnsServers = dnsServers,
        routes = routeFingerprints,
        privateDNSActive = privateDNSActive,
        privateDNSServerName = privateDNSServerName,
        nat64Prefix = nat64Prefix?.toString().orEmpty(),
    )
    /**
     * Starting with the network's own string means identical link state on a different network
     * still yields a different fingerprint.
     */
    val fingerprint: String = buildString {
        append(network.toString())
        append("|validated=").append(validated)
        append("|suspended=").append(suspended)
        append("|routing=").append(routingFingerprint)
    }
    val carrierHandle: Long = network.networkHandle
}
