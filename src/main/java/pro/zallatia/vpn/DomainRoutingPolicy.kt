/*
 * Builds a split-routing policy from a mode and domain list: normalized domains go through the VPN
 * in selected-only mode, with all else direct; other modes invert this.
 */
package pro.zallatia.vpn

data class DomainRoutingPolicy(
    val selectedTarget: SplitRouteTarget,
    val fallbackTarget: SplitRouteTarget,
    val domains: Set<String>,
    val physicalBootstrapDomains: Set<String>,
    val protectedDomains: Set<String>,
    val requiresPhysicalDNS: Boolean,
)

internal fun domainRoutingPolicy(
    mode: String,
    domains: Collection<String>
): DomainRoutingPolicy {
    /**
     * Example: " Example.COM. " becomes "example.com"; blank entries drop out and duplicates merge
     * in the sorted set.
     */
    val routeKeys = domains
        .asSequence()
        .map { it.trim().trimEnd('.').lowercase() }
        .filter { it.isNotBlank() }
        .toSortedSet()

    return if (mode == AppSettings.ROUTE_ONLY_SELECTED) {
        DomainRoutingPolicy(
            selectedTarget = SplitRouteTarget.VPN,
            fallbackTarget = SplitRouteTarget.DIRECT,
            domains = routeKeys,
            physicalBootstrapDomains = emptySet(),
            protectedDomains = routeKeys,
            requiresPhysicalDNS = true
        )
    } else {
        // Physical DNS is required only when some domain bypasses the VPN; an empty list yields
        // false.
        DomainRoutingPolicy(
            selectedTarget = SplitRouteTarget.DIRECT,
            fallbackTarget = SplitRouteTarget.VPN,
            domains = routeKeys,
            physicalBootstrapDomains = emptySet(),
            protectedDomains = emptySet(),
            requiresPhysicalDNS = routeKeys.isNotEmpty()
        )
    }
}
