package pro.zallatia.vpn

internal fun domainRoutingPolicy(
    mode: String,
    domains: Collection<String>
): DomainRoutingPolicy {
    // Keys are trimmed, stripped of trailing dots and lowercased, so " Example.COM. " becomes
    // "example.com"; the sorted set drops duplicates and blanks.
    val routeKeys = domains
        .asSequence()
        .map { it.trim().trimEnd('.').lowercase() }
        .filter { it.isNotBlank() }
        .toSortedSet()

    // Any other mode string, including unknown ones, takes the else branch.
    return if (mode == "only_selected") {
        DomainRoutingPolicy(
            bypassTarget = SplitRouteTarget.VPN,
            captureTarget = SplitRouteTarget.DIRECT,
            directKeys = routeKeys,
            proxyKeys = emptySet(),
            capturedDomains = routeKeys,
            usesCapture = true
        )
    } else {
        DomainRoutingPolicy(
            bypassTarget = SplitRouteTarget.DIRECT,
            captureTarget = SplitRouteTarget.VPN,
            directKeys = routeKeys,
            proxyKeys = emptySet(),
            capturedDomains = emptySet(),
            usesCapture = routeKeys.isNotEmpty()
        )
    }
}
