/*
 * Holds four separate string sets of package and domain rules and combines two layers field by
 * field with set algebra.
 */
package pro.zallatia.vpn

internal data class RoutingRuleLayer(
    val excludedPackages: Set<String> = emptySet(),
    val excludedDomains: Set<String> = emptySet(),
    val onlySelectedPackages: Set<String> = emptySet(),
    val onlySelectedDomains: Set<String> = emptySet()
) {
    /**
     * Each field becomes the union of both layers, with duplicates collapsing, so {a,b} with {b,c}
     * gives {a,b,c}.
     */
    fun union(other: RoutingRuleLayer): RoutingRuleLayer = RoutingRuleLayer(
        excludedPackages = excludedPackages + other.excludedPackages,
        excludedDomains = excludedDomains + other.excludedDomains,
        onlySelectedPackages = onlySelectedPackages + other.onlySelectedPackages,
        onlySelectedDomains = onlySelectedDomains + other.onlySelectedDomains
    )

    /**
     * Keeps only the entries found in both layers for each field, so an empty field on either side
     * empties that field.
     */
    fun intersect(other: RoutingRuleLayer): RoutingRuleLayer = RoutingRuleLayer(
        excludedPackages = excludedPackages.intersect(other.excludedPackages),
        excludedDomains = excludedDomains.intersect(other.excludedDomains),
        onlySelectedPackages = onlySelectedPackages.intersect(other.onlySelectedPackages),
        onlySelectedDomains = onlySelectedDomains.intersect(other.onlySelectedDomains)
    )

    /**
     * Drops from each field whatever the other layer holds; entries only in other are ignored, so
     * {a,b} minus {b,c} gives {a}.
     */
    fun subtract(other: RoutingRuleLayer): RoutingRuleLayer = RoutingRuleLayer(
        excludedPackages = excludedPackages - other.excludedPackages,
        excludedDomains = excludedDomains - other.excludedDomains,
        onlySelectedPackages = onlySelectedPackages - other.onlySelectedPackages,
        onlySelectedDomains = onlySelectedDomains - other.onlySelectedDomains
    )
}
