package pro.zallatia.vpn

/**
 * Data-class equality compares every field, and the sets by their contents.
 */
data class DomainRoutingPolicy(
    val selectedTarget: SplitRouteTarget,
    val fallbackTarget: SplitRouteTarget,
    val domains: Set<String>,
    val physicalBootstrapDomains: Set<String>,
    val protectedDomains: Set<String>,
    val requiresPhysicalDNS: Boolean,
)
