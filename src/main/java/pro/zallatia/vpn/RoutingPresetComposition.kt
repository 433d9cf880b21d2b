/*
 * Holds selected preset ids plus the only and excluded sets of domains and packages.
 */
package pro.zallatia.vpn

internal data class RoutingPresetComposition(
    val selectedIds: Set<String>,
    val onlyDomains: Set<String>,
    val onlyPackages: Set<String>,
    val excludedDomains: Set<String>,
    val excludedPackages: Set<String>,
)
