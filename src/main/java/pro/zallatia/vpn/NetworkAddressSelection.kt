/*
 * Address helpers: order candidates with IPv4 before IPv6, label a string's address family, and
 * build a NAT64 address by putting IPv4 into a /96 prefix.
 */
package pro.zallatia.vpn

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Drops duplicates by text form and keeps the first; the stable sort keeps the original order
 * within each family.
 */
internal fun ipv4First(addresses: Collection<InetAddress>): List<InetAddress> =
    addresses.distinctBy { it.hostAddress }
        .sortedWith(
            compareBy { address ->
                when (address) {
                    is Inet4Address -> 0
                    is Inet6Address -> 1
                    else -> 2
                }
            },
        )

/**
 * Blank, null or unparsable input gives unknown; a hostname is resolved by getByName, which may do
 * a name lookup.
 */
internal fun addressFamily(address: String?): String =
    when (address?.trim()?.ifBlank { null }?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }) {
        is Inet4Address -> "ipv4"
        is Inet6Address -> "ipv6"
        else -> "unknown"
    }

internal fun synthesizeNat64Address(
    ipv4: Inet4Address,
    prefixAddress: InetAddress,
    prefixLength: Int,
): InetAddress? {
    if (prefixLength != 96 || prefixAddress.address.size != 16) {
        return null
    }
    val bytes = prefixAddress.address.copyOf()
    // The IPv4 address fills the last 32 bits after the /96 prefix.
    ipv4.address.copyInto(
        destination = bytes,
        destinationOffset = 12,
    )
    return InetAddress.getByAddress(bytes)
}
