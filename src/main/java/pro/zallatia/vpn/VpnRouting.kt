/*
 * Parses and resolves VPN endpoint and domain addresses and adds the matching routes to a
 * VpnService.Builder. Resolved addresses go either into host routes or into a complement that
 * routes a whole address family except the given addresses. Nothing is stored between calls, so
 * each call works only on its arguments.
 */
package pro.zallatia.vpn

import android.net.VpnService
import java.net.Inet4Address
import java.net.InetAddress

object VpnRouting {
    data class Endpoint(val host: String, val port: Int)

    data class DomainResolution(
        val addresses: List<InetAddress>,
        val failedDomains: List<String>,
    )

    /**
     * With socketsProtected true the list is empty; otherwise each resolved endpoint is kept once
     * per textual address.
     */
    internal fun transportEndpointExclusions(
        resolvedEndpoints: Collection<InetAddress>,
        socketsProtected: Boolean,
    ): List<InetAddress> =
        if (socketsProtected) {
        emptyList()
    } else {
        resolvedEndpoints.distinctBy(InetAddress::getHostAddress)
    }

    fun parseEndpoint(value: String): Endpoint {
        val raw = value.trim()
        // A bracketed value such as "[::1]:51820" gives host "::1" and port 51820; the check
        // requires a colon right after the bracket and at least one port character.
        if (raw.startsWith("[")) {
            val endBracket = raw.indexOf(']')
            require(endBracket > 0 && endBracket + 2 < raw.length && raw[endBracket + 1] == ':') {
                "Некорректный endpoint: $value"
            }
            return Endpoint(raw.substring(1, endBracket), raw.substring(endBracket + 2).toInt())
        }
        // Otherwise the value is split at the last colon, so "host.example:443" gives host
        // "host.example" and port 443; a non-numeric port makes toInt throw.
        val separator = raw.lastIndexOf(':')
        require(separator > 0) { "Некорректный endpoint: $value" }
        return Endpoint(raw.substring(0, separator), raw.substring(separator + 1).toInt())
    }

    fun resolveEndpoint(value: String): Pair<String, List<Inet4Address>> {
        val endpoint = parseEndpoint(value)
        // Only IPv4 results are kept; the first one forms the returned host:port string, and the
        // full list is returned with it.
        val addresses = InetAddress.getAllByName(endpoint.host).filterIsInstance<Inet4Address>()
        require(addresses.isNotEmpty()) { "У VPN-сервера нет IPv4-адреса" }
        return "${addresses.first().hostAddress}:${endpoint.port}" to addresses
    }

    fun addFullIPv4RoutesExcept(builder: VpnService.Builder, excluded: Collection<Inet4Address>) {
        addAddressFamilyComplement(builder, byteCount = 4, excluded = excluded)
    }

    fun addFullRoutesExcept(builder: VpnService.Builder, excluded: Collection<InetAddress>) {
        // Each pass keeps only excluded addresses of its own byte length, so IPv4 and IPv6
        // exclusions never mix.
        addAddressFamilyComplement(builder, byteCount = 4, excluded = excluded)
        addAddressFamilyComplement(builder, byteCount = 16, excluded = excluded)
    }

    /**
     * Gives /32 for 4-byte addresses and /128 otherwise, with one entry per distinct textual
     * address.
     */
    fun hostPrefixes(addresses: Collection<InetAddress>): List<String> =
        addresses.distinctBy { it.hostAddress }.map { address ->
            val prefix = if (address.address.size == 4) 32 else 128
            "${address.hostAddress}/$prefix"
        }

    fun addHostRoutes(builder: VpnService.Builder, addresses: Collection<InetAddress>) {
        addresses.distinctBy { it.hostAddress }.forEach { address ->
            builder.addRoute(address, if (address.address.size == 4) 32 else 128)
        }
    }

    /** Разрешает все домены; если хотя бы один не разрешился, бросает исключение. */
    fun resolveDomains(domains: Collection<String>): List<InetAddress> {
        val resolved = ArrayList<InetAddress>()
        val failedDomains = ArrayList<String>()
        // Every domain is tried before failing, so the error names up to three failed domains
        // rather than only the first.
        domains.forEach { domain ->
            runCatching { InetAddress.getAllByName(domain).toList() }
                .onSuccess(resolved::addAll)
                .onFailure { failedDomains.add(domain) }
        }
        require(failedDomains.isEmpty()) {
            "Не удалось определить адреса сайтов: ${failedDomains.take(3).joinToString(", ")}"
        }
        return resolved.distinctBy { it.hostAddress }
    }

    /**
     * Разрешает домены по отдельности; неразрешённые домены попадают в
     * failedDomains, а не прерывают обработку остальных.
     */
    fun resolveDomainsBestEffort(
        domains: Collection<String>,
        lookup: (String) -> List<InetAddress> = { InetAddress.getAllByName(it).toList() },
    ): DomainResolution {
        val resolved = ArrayList<InetAddress>()
        val failedDomains = ArrayList<String>()
        domains.forEach { domain ->
            runCatching { lookup(domain) }
                .onSuccess { addresses ->
                    // Отбрасываются wildcard, loopback, link-local и multicast адреса.
                    resolved += addresses.filterNot { address ->
                        address.isAnyLocalAddress ||
                            address.isLoopbackAddress ||
                            address.isLinkLocalAddress ||
                            address.isMulticastAddress
                    }
                }
                .onFailure { failedDomains += domain }
        }
        // Duplicates are removed by textual address, and the first occurrence in lookup order is
        // kept.
        return DomainResolution(resolved.distinctBy { it.hostAddress }, failedDomains)
    }

    private fun addAddressFamilyComplement(
        builder: VpnService.Builder,
        byteCount: Int,
        excluded: Collection<InetAddress>,
    ) {
        // Покрывает всё адресное пространство семейства маршрутами, кроме
        // исключённых адресов, рекурсивно деля префикс по битам.
        val excludedBytes = excluded.asSequence()
            .map(InetAddress::getAddress)
            .filter { it.size == byteCount }
            .distinctBy { bytes -> bytes.joinToString(":") }
            .toList()
        // Walks the address bits as a binary tree: prefix holds the bits chosen so far, and
        // remaining holds the excluded addresses still under that prefix. One excluded IPv4
        // address yields 32 routes, the sibling of each bit along its path; with nothing excluded,
        // a single route of prefix length 0 is added.
        fun addComplement(prefix: List<Boolean>, remaining: List<ByteArray>) {
            if (remaining.isEmpty()) {
                // No excluded address lies under this prefix, so its bits are packed
                // most-significant first and the prefix is routed whole.
                val bytes = ByteArray(byteCount)
                prefix.forEachIndexed { index, bit ->
                    if (bit) bytes[index ushr 3] =
                        (bytes[index ushr 3].toInt() or (1 shl (7 - (index and 7)))).toByte()
                }
                builder.addRoute(InetAddress.getByAddress(bytes), prefix.size)
                return
            }
            // A full-length prefix that still has excluded addresses is exactly an excluded host,
            // so it gets no route.
            if (prefix.size == byteCount * 8) return
            // Bit n lives in byte n/8 under mask 1 shl (7 - n%8); for example, bit 9 is in byte 1
            // with mask 0x40.
            val byteIndex = prefix.size ushr 3
            val bitMask = 1 shl (7 - (prefix.size and 7))
            addComplement(prefix + false, remaining.filter {
                (it[byteIndex].toInt() and bitMask) == 0
            })
            addComplement(prefix + true, remaining.filter {
                (it[byteIndex].toInt() and bitMask) != 0
            })
        }
        addComplement(emptyList(), excludedBytes)
    }
}
