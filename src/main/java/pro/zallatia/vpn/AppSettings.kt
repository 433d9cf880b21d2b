package pro.zallatia.vpn

internal fun separateLegacyRoutingRules(
    effective: RoutingRuleLayer,
    selectedPresetRules: RoutingRuleLayer
): RoutingRuleLayers {
    // Rules present in both. Example: effective {a, b}, preset rules {b, c} gives preset {b} and
    // manual {a}.
    val preset = effective.intersect(selectedPresetRules)
    return RoutingRuleLayers(effective.subtract(preset), preset)
}

internal fun layeredRoutingSettings(
    base: RoutingSettingsSnapshot,
    manual: RoutingRuleLayer,
    preset: RoutingRuleLayer
): RoutingSettingsSnapshot {
    // Effective lists are manual plus preset; both layers are kept so they can be split again.
    val effective = manual.union(preset)
    return base.copy(
        excludedPackages = effective.excludedPackages,
        excludedDomains = effective.excludedDomains,
        onlySelectedPackages = effective.onlySelectedPackages,
        onlySelectedDomains = effective.onlySelectedDomains,
        manual = manual,
        preset = preset,
        layered = true
    )
}

/**
 * Null for every action but SAVE, which discards the draft.
 */
internal fun routingDraftCommit(
    action: RoutingDraftAction,
    draft: RoutingSettingsSnapshot
): RoutingSettingsSnapshot? = draft.takeIf { action == RoutingDraftAction.SAVE }
