/*
 * Holds one immutable set of split-routing settings and picks which package or domain set a
 * routing mode uses. The four flat sets also seed the manual rule layer by default.
 */
package pro.zallatia.vpn

/**
 * manualRules defaults to a layer built from the same four flat sets, so the two agree unless a
 * caller passes its own layer.
 */
internal data class RoutingSettingsSnapshot(
  val splitEnabled: Boolean,
  val mode: String,
  val presetIds: Set<String>,
  val excludedPackages: Set<String>,
  val excludedDomains: Set<String>,
  val onlySelectedPackages: Set<String>,
  val onlySelectedDomains: Set<String>,
  val presetSelections: Set<String> = emptySet(),
  val manualRules: RoutingRuleLayer =
    RoutingRuleLayer(
      excludedPackages = excludedPackages,
      excludedDomains = excludedDomains,
      onlySelectedPackages = onlySelectedPackages,
      onlySelectedDomains = onlySelectedDomains,
    ),
  val presetRules: RoutingRuleLayer = RoutingRuleLayer(),
  val ruleLayersSeparated: Boolean = false,
) {
  /**
   * Any mode other than ROUTE_ONLY_SELECTED, including an unknown string, falls back to the
   * excluded set.
   */
  fun packagesFor(mode: String = this.mode): Set<String> =
    if (mode == AppSettings.ROUTE_ONLY_SELECTED) onlySelectedPackages else excludedPackages

  fun domainsFor(mode: String = this.mode): Set<String> =
    if (mode == AppSettings.ROUTE_ONLY_SELECTED) onlySelectedDomains else excludedDomains
}
