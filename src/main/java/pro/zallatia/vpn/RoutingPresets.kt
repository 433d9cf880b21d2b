/*
 * Tracks which catalog routing presets are selected for each routing mode and turns them into
 * package and domain rule sets. A selection is stored as a token made of a mode and a preset id; a
 * bare id with no valid mode is legacy and counts for every mode the preset lists. Most functions
 * first pass the stored set through canonicalRoutingPresetSelections against a catalog, then
 * filter or compose the result. reconcileRoutingPresets checks a stored selection against a newer
 * catalog, and applyRoutingPresetReconciliation writes the outcome into a RoutingSettingsSnapshot,
 * clearing modes that lost their presets and switching mode when one side ends up empty.
 */
package pro.zallatia.vpn

internal const val ROUTING_CATALOG_MAX_BYTES = 262144
internal const val ROUTING_CATALOG_MAX_PRESETS = 256
internal const val ROUTING_PRESET_MAX_DOMAINS = 500
internal const val ROUTING_PRESET_MAX_ANDROID_PACKAGES = 200
internal const val ROUTING_PRESET_MAX_ETAG_LENGTH = 256
internal const val ROUTING_PRESET_MAX_ID_LENGTH = 128
internal const val ROUTING_PRESET_MAX_NAME_LENGTH = 80
internal const val ROUTING_PRESET_MAX_REVISION_LENGTH = 128
internal const val ROUTING_PRESET_MAX_TOTAL_RULES = 700
/**
 * Selection version from which stored selections are mode-scoped tokens; older versions keep a
 * plain id set, as routingPresetSelectionsForSettingsUI shows.
 */
internal const val ROUTING_PRESET_SELECTION_VERSION_SCOPED = 2
/**
 * Control character that joins mode and id in a token; parsing splits at its first occurrence.
 */
private const val ROUTING_PRESET_SELECTION_SEPARATOR = '\u001F'

internal val routingPresetStateLock = Any()

/**
 * Trims both parts but keeps the id's case, so ids from the catalog keep their spelling;
 * comparisons elsewhere lowercase them.
 */
private fun routingPresetSelectionToken(mode: String, id: String): String =
    "${mode.trim()}$ROUTING_PRESET_SELECTION_SEPARATOR${id.trim()}"

/**
 * Returns null when the separator is missing (index -1), first (empty mode) or last (empty id), or
 * when the mode is not one of the two routing modes; callers then treat the whole string as a
 * legacy id.
 */
private fun parseRoutingPresetSelectionToken(value: String): Pair<String, String>? {
    val separator = value.indexOf(ROUTING_PRESET_SELECTION_SEPARATOR)
    if (separator <= 0 || separator == value.lastIndex) return null
    val mode = value.substring(0, separator).trim()
    val id = value.substring(separator + 1).trim()
    return if (mode in setOf(AppSettings.ROUTE_ONLY_SELECTED, AppSettings.ROUTE_ALL_EXCEPT) && id.isNotBlank()) {
        mode to id
    } else {
        null
    }
}

/**
 * Normalizes any mix of scoped tokens and legacy ids into scoped tokens that exist in this
 * catalog. Ids match case-insensitively, and the output uses the catalog's spelling. For example,
 * a legacy "ads" with a catalog preset "Ads" supporting both modes yields one token per mode, both
 * spelled "Ads". Ids not in the catalog, or scoped to a mode the preset does not support, are
 * dropped.
 */
internal fun canonicalRoutingPresetSelections(
    catalog: RoutingPresetCatalog,
    selected: Set<String>,
): Set<String> {
    val selectedByMode = mutableMapOf(
        AppSettings.ROUTE_ONLY_SELECTED to mutableSetOf<String>(),
        AppSettings.ROUTE_ALL_EXCEPT to mutableSetOf<String>(),
    )
    val legacyIds = mutableSetOf<String>()

    selected.forEach { token ->
        val scoped = parseRoutingPresetSelectionToken(token)
        if (scoped == null) {
            legacyIds += token.trim().lowercase()
        } else {
            // getValue cannot miss here, because parsing only accepts the two mode keys.
            selectedByMode.getValue(scoped.first) += scoped.second.lowercase()
        }
    }

    catalog.presets.forEach { preset ->
        val normalizedId = preset.id.lowercase()
        if (normalizedId in legacyIds) {
            preset.modes.forEach { mode ->
                selectedByMode.getValue(mode) += preset.id.lowercase()
            }
        }
    }

    // Output is ordered by mode, then by catalog order, so equal inputs give the same token order.
    return buildSet {
        listOf(AppSettings.ROUTE_ONLY_SELECTED, AppSettings.ROUTE_ALL_EXCEPT).forEach { mode ->
            catalog.presets.forEach { preset ->
                if (preset.supportsMode(mode) && preset.id.lowercase() in selectedByMode.getValue(mode)) {
                    add(routingPresetSelectionToken(mode, preset.id))
                }
            }
        }
    }
}

internal fun RoutingPreset.supportsMode(candidate: String): Boolean = candidate in modes

/**
 * A catalog with only a revision or etag counts as available even with no presets, so its empty
 * result still replaces stored selections.
 */
internal fun routingPresetCatalogAvailable(catalog: RoutingPresetCatalog): Boolean =
    catalog.revision.isNotBlank() || catalog.etag.isNotBlank() || catalog.presets.isNotEmpty()

/**
 * An empty string means some preset supports the mode and no message is needed.
 */
internal fun routingPresetEmptyMessage(catalog: RoutingPresetCatalog, mode: String): String = when {
    catalog.presets.isEmpty() -> "Веб-панель пока не опубликовала ни одного пресета."
    catalog.presets.any { it.supportsMode(mode) } -> ""
    else -> "Для выбранного режима доступных пресетов нет."
}

/**
 * Picks legacy ids below the scoped version and scoped tokens from it onward, then canonicalizes
 * that choice against the catalog.
 */
internal fun routingPresetSelectionsForSettingsUI(
    catalog: RoutingPresetCatalog,
    selectionVersion: Int,
    scopedSelections: Set<String>,
    legacyIds: Set<String>,
): Set<String> {
    if (routingPresetCatalogAvailable(catalog)) {
        return canonicalRoutingPresetSelections(
            catalog,
            if (selectionVersion < ROUTING_PRESET_SELECTION_VERSION_SCOPED) legacyIds else scopedSelections,
        )
    }
    // Without a catalog the stored selection cannot be canonicalized, so it is returned as is.
    return if (selectionVersion >= ROUTING_PRESET_SELECTION_VERSION_SCOPED) {
        scopedSelections.toSet()
    } else {
        legacyIds.toSet()
    }
}

/**
 * Returns the catalog-spelled ids selected in one mode, with legacy ids counting for each mode
 * their preset supports.
 */
internal fun routingPresetIdsForMode(
    catalog: RoutingPresetCatalog,
    selected: Set<String>,
    mode: String,
): Set<String> {
    val selectedInMode = canonicalRoutingPresetSelections(catalog, selected).mapNotNull { token ->
        val parsed = parseRoutingPresetSelectionToken(token)
        if (parsed?.first == mode) parsed.second.lowercase() else null
    }.toSet()
    return catalog.presets.filter { preset ->
        preset.supportsMode(mode) && preset.id.lowercase() in selectedInMode
    }.map { it.id }.toSet()
}

/**
 * Only scoped tokens contribute modes; a set of legacy ids yields an empty result.
 */
internal fun routingPresetModesForSelection(selected: Set<String>): Set<String> =
    selected.mapNotNull { token -> parseRoutingPresetSelectionToken(token)?.first }.toSet()

/**
 * Keeps every canonical token of the other modes and rebuilds this mode from selectedForMode,
 * matched case-insensitively against presets that support it. Canonicalizing first also turns
 * legacy ids into tokens for the other modes they apply to.
 */
internal fun replaceRoutingPresetModeSelection(
    catalog: RoutingPresetCatalog,
    selectedIds: Set<String>,
    mode: String,
    selectedForMode: Set<String>,
): Set<String> {
    val canonical = canonicalRoutingPresetSelections(catalog, selectedIds)
    val normalizedSelection = selectedForMode.map { it.lowercase() }.toSet()
    return buildSet {
        canonical.forEach { token ->
            if (parseRoutingPresetSelectionToken(token)?.first != mode) add(token)
        }
        catalog.presets.forEach { preset ->
            if (preset.supportsMode(mode) && preset.id.lowercase() in normalizedSelection) {
                add(routingPresetSelectionToken(mode, preset.id))
            }
        }
    }
}

/**
 * A blank expected token blocks commit even when the current token is blank too; tokens compare
 * after trimming.
 */
internal fun routingPresetSyncMayCommit(
    expectedEpoch: Long,
    currentEpoch: Long,
    expectedToken: String,
    currentToken: String,
): Boolean =
    expectedEpoch == currentEpoch &&
        expectedToken.trim().isNotEmpty() &&
        expectedToken.trim() == currentToken.trim()

/**
 * A preset supporting both modes adds its domains and packages to both the only-selected and the
 * excluded sets.
 */
internal fun composeRoutingPresets(presets: List<RoutingPreset>): RoutingPresetComposition {
    val onlyPresets = presets.filter { it.supportsMode(AppSettings.ROUTE_ONLY_SELECTED) }
    val excludePresets = presets.filter { it.supportsMode(AppSettings.ROUTE_ALL_EXCEPT) }
    return RoutingPresetComposition(
        selectedIds = presets.map { it.id }.toSet(),
        onlyDomains = onlyPresets.flatMap { it.domains }.toSet(),
        onlyPackages = onlyPresets.flatMap { it.androidPackages }.toSet(),
        excludedDomains = excludePresets.flatMap { it.domains }.toSet(),
        excludedPackages = excludePresets.flatMap { it.androidPackages }.toSet(),
    )
}

/**
 * Both mode keys are always put, with an empty list when nothing is selected in that mode.
 */
private fun routingPresetsByMode(
    catalog: RoutingPresetCatalog,
    selected: Set<String>,
): Map<String, List<RoutingPreset>> =
    buildMap {
        listOf(AppSettings.ROUTE_ONLY_SELECTED, AppSettings.ROUTE_ALL_EXCEPT).forEach { mode ->
            val selectedIds = routingPresetIdsForMode(catalog, selected, mode).map(String::lowercase).toSet()
            put(mode, catalog.presets.filter { it.supportsMode(mode) && it.id.lowercase() in selectedIds })
        }
    }

/**
 * Mode membership comes from the map key rather than from each preset's modes; a preset listed
 * under both keys feeds both sides, and its id appears once in selectedIds.
 */
private fun composeRoutingPresetSelections(selectedByMode: Map<String, List<RoutingPreset>>): RoutingPresetComposition {
    val onlyPresets = selectedByMode[AppSettings.ROUTE_ONLY_SELECTED].orEmpty()
    val excludePresets = selectedByMode[AppSettings.ROUTE_ALL_EXCEPT].orEmpty()
    val all = onlyPresets + excludePresets
    return RoutingPresetComposition(
        selectedIds = all.map { it.id }.toSet(),
        onlyDomains = onlyPresets.flatMap { it.domains }.toSet(),
        onlyPackages = onlyPresets.flatMap { it.androidPackages }.toSet(),
        excludedDomains = excludePresets.flatMap { it.domains }.toSet(),
        excludedPackages = excludePresets.flatMap { it.androidPackages }.toSet(),
    )
}

internal fun composeRoutingPresetRuleLayer(
    catalog: RoutingPresetCatalog,
    selected: Set<String>,
): RoutingRuleLayer {
    val composition = composeRoutingPresetSelections(routingPresetsByMode(catalog, selected))
    return RoutingRuleLayer(
        excludedPackages = composition.excludedPackages,
        excludedDomains = composition.excludedDomains,
        onlySelectedPackages = composition.onlyPackages,
        onlySelectedDomains = composition.onlyDomains,
    )
}

/**
 * Builds a comparison key from revision, etag and every preset's lowercased id, modes, sorted
 * domains and sorted packages. For revision "r1", empty etag and one preset "Ads" with mode m,
 * domains [b, a] and no packages, it gives "r1||ads:m:a,b:;". Domain and package order do not
 * change it, but mode order and id case outside lowercasing do.
 */
internal fun routingPresetCatalogIdentity(catalog: RoutingPresetCatalog): String = buildString {
    append(catalog.revision.trim()).append('|')
    append(catalog.etag.trim()).append('|')
    catalog.presets.sortedBy { it.id.lowercase() }.forEach { preset ->
        append(preset.id.lowercase()).append(':')
        append(preset.modes.joinToString(",")).append(':')
        append(preset.domains.sorted().joinToString(",")).append(':')
        append(preset.androidPackages.sorted().joinToString(",")).append(';')
    }
}

/**
 * Maps ids to the catalog's spelling case-insensitively and drops unknown ones, keeping input
 * order. If two catalog ids differ only in case, associateBy keeps the later one.
 */
internal fun validSelectedRoutingPresetIds(
    selectedIds: Set<String>,
    catalog: RoutingPresetCatalog,
): Set<String> {
    val presetsById = catalog.presets.associateBy { it.id.lowercase() }
    return selectedIds.mapNotNullTo(linkedSetOf()) { presetsById[it.lowercase()]?.id }
}

internal fun reconcileRoutingPresets(
    previousCatalog: RoutingPresetCatalog,
    currentCatalog: RoutingPresetCatalog?,
    selectedIds: Set<String>,
    authoritativeCatalog: Boolean,
): RoutingPresetReconciliation {
    // Returns a no-apply result when nothing is selected or no current catalog exists.
    if (selectedIds.isEmpty() || currentCatalog == null) {
        return RoutingPresetReconciliation(shouldApply = false)
    }
    val canonicalSelections = canonicalRoutingPresetSelections(previousCatalog, selectedIds)
    // When nothing resolves against the previous catalog, fall back to the raw stored selection.
    val recoverySelections = if (canonicalSelections.isEmpty() && selectedIds.isNotEmpty()) {
        selectedIds
    } else {
        canonicalSelections
    }
    // Resolves the selection against the new catalog, so presets that vanished or lost a mode drop
    // out here.
    val reconciledSelections = canonicalRoutingPresetSelections(currentCatalog, recoverySelections)
    val selected = routingPresetsByMode(currentCatalog, reconciledSelections)
    val distinctSelected = selected.values.flatten().distinctBy { it.id.lowercase() }
    // A non-authoritative catalog applies only when the token count is unchanged. Any count change
    // skips the update, including a lost preset or legacy ids that expand into one token per mode.
    if (!authoritativeCatalog) {
        return if (reconciledSelections.size == recoverySelections.size) {
            RoutingPresetReconciliation(
                shouldApply = true,
                selectedPresets = distinctSelected,
                selectedPresetsByMode = selected,
                selectedSelections = reconciledSelections,
            )
        } else {
            RoutingPresetReconciliation(shouldApply = false)
        }
    }

    // Modes come from scoped tokens in the stored set, or from the canonical set when the stored
    // set holds only legacy ids.
    val originallySelectedModes =
        routingPresetModesForSelection(selectedIds)
            .ifEmpty { routingPresetModesForSelection(canonicalSelections) }
    // Modes that had tokens before but have none after reconciliation; apply empties their rule
    // lists.
    val removedModes = originallySelectedModes - routingPresetModesForSelection(reconciledSelections)
    return RoutingPresetReconciliation(
        shouldApply = true,
        selectedPresets = distinctSelected,
        modesToClear = removedModes.toMutableSet(),
        selectedPresetsByMode = selected,
        selectedSelections = reconciledSelections,
        clearActiveModeOnly = distinctSelected.isEmpty() && originallySelectedModes.isEmpty(),
    )
}

internal fun applyRoutingPresetReconciliation(
    before: RoutingSettingsSnapshot,
    reconciliation: RoutingPresetReconciliation,
): RoutingSettingsSnapshot {
    if (!reconciliation.shouldApply) return before
    // When the map is empty, selectedPresets are grouped by their own supported modes instead.
    val selectedPresetsByMode = reconciliation.selectedPresetsByMode.ifEmpty {
        mapOf(
            AppSettings.ROUTE_ONLY_SELECTED to reconciliation.selectedPresets.filter { it.supportsMode(AppSettings.ROUTE_ONLY_SELECTED) },
            AppSettings.ROUTE_ALL_EXCEPT to reconciliation.selectedPresets.filter { it.supportsMode(AppSettings.ROUTE_ALL_EXCEPT) },
        )
    }
    val composition = composeRoutingPresetSelections(selectedPresetsByMode)
    // With separated layers, the preset rules form their own layer and are combined with the
    // manual rules by layeredRoutingSettings.
    if (before.ruleLayersSeparated) {
        val clearedModes = if (reconciliation.clearActiveModeOnly) {
            reconciliation.modesToClear + before.mode
        } else {
            reconciliation.modesToClear
        }
        val presetLayer = RoutingRuleLayer(
            excludedPackages = composition.excludedPackages,
            excludedDomains = composition.excludedDomains,
            onlySelectedPackages = composition.onlyPackages,
            onlySelectedDomains = composition.onlyDomains,
        )
        val preserved = before.copy(
            presetIds = composition.selectedIds,
            presetSelections = reconciliation.selectedSelections,
        )
        var merged = layeredRoutingSettings(preserved, before.manualRules, presetLayer)
        // Checked on the combined result, before any mode switch below.
        val onlySelectedBecameInvalid =
            AppSettings.ROUTE_ONLY_SELECTED in clearedModes &&
                merged.onlySelectedPackages.isEmpty() &&
                merged.onlySelectedDomains.isEmpty()
        // Nothing is left to exclude after clearing all_except, but only-selected rules remain.
        if (
            merged.mode == AppSettings.ROUTE_ALL_EXCEPT &&
            AppSettings.ROUTE_ALL_EXCEPT in clearedModes &&
            merged.excludedPackages.isEmpty() &&
            merged.excludedDomains.isEmpty() &&
            (merged.onlySelectedPackages.isNotEmpty() || merged.onlySelectedDomains.isNotEmpty())
        ) {
            merged = merged.copy(mode = AppSettings.ROUTE_ONLY_SELECTED)
        }
        // Cleared only-selected rules fall back to all_except; split stays on only while exclusions remain.
        return if (merged.mode == AppSettings.ROUTE_ONLY_SELECTED && onlySelectedBecameInvalid) {
            merged.copy(
                mode = AppSettings.ROUTE_ALL_EXCEPT,
                splitEnabled = merged.splitEnabled &&
                    (merged.excludedPackages.isNotEmpty() || merged.excludedDomains.isNotEmpty()),
            )
        } else {
            merged
        }
    }
    // Without separated layers a mode's lists are replaced only if that mode has selected presets;
    // otherwise they stay as they were unless the mode is cleared below.
    var excludedPackages = before.excludedPackages
    var excludedDomains = before.excludedDomains
    var onlySelectedPackages = before.onlySelectedPackages
    var onlySelectedDomains = before.onlySelectedDomains

    if (selectedPresetsByMode[AppSettings.ROUTE_ONLY_SELECTED].orEmpty().isNotEmpty()) {
        onlySelectedPackages = composition.onlyPackages
        onlySelectedDomains = composition.onlyDomains
    }
    if (selectedPresetsByMode[AppSettings.ROUTE_ALL_EXCEPT].orEmpty().isNotEmpty()) {
        excludedPackages = composition.excludedPackages
        excludedDomains = composition.excludedDomains
    }

    val clearedModes = if (reconciliation.clearActiveModeOnly) {
        reconciliation.modesToClear + before.mode
    } else {
        reconciliation.modesToClear
    }
    // Clearing empties both lists of that mode, including entries that did not come from presets.
    if (AppSettings.ROUTE_ONLY_SELECTED in clearedModes) {
        onlySelectedPackages = emptySet()
        onlySelectedDomains = emptySet()
    }
    if (AppSettings.ROUTE_ALL_EXCEPT in clearedModes) {
        excludedPackages = emptySet()
        excludedDomains = emptySet()
    }

    var mode = before.mode
    var splitEnabled = before.splitEnabled
    if (
        mode == AppSettings.ROUTE_ALL_EXCEPT &&
        excludedPackages.isEmpty() &&
        excludedDomains.isEmpty() &&
        AppSettings.ROUTE_ALL_EXCEPT in clearedModes &&
        (onlySelectedPackages.isNotEmpty() || onlySelectedDomains.isNotEmpty())
    ) {
        // Cleared all_except rules leave nothing to exclude, so switch to the remaining only-selected rules.
        mode = AppSettings.ROUTE_ONLY_SELECTED
    }
    // Leaving a cleared, empty only-selected mode for all_except keeps split on only if exclusions
    // remain. For example, if only-selected with split on loses its last preset and has no
    // exclusions, the result is all_except with split off.
    if (
        mode == AppSettings.ROUTE_ONLY_SELECTED &&
        onlySelectedPackages.isEmpty() &&
        onlySelectedDomains.isEmpty() &&
        AppSettings.ROUTE_ONLY_SELECTED in clearedModes
    ) {
        splitEnabled = before.splitEnabled &&
            (excludedPackages.isNotEmpty() || excludedDomains.isNotEmpty())
        mode = AppSettings.ROUTE_ALL_EXCEPT
    }

    // presetIds and presetSelections are written even when no mode changed, so they always match
    // the reconciled catalog.
    return before.copy(
        splitEnabled = splitEnabled,
        mode = mode,
        presetIds = composition.selectedIds,
        excludedPackages = excludedPackages,
        excludedDomains = excludedDomains,
        onlySelectedPackages = onlySelectedPackages,
        onlySelectedDomains = onlySelectedDomains,
        presetSelections = reconciliation.selectedSelections,
    )
}

/**
 * The draft is reloaded after a sync only if the user has not edited it.
 */
internal fun shouldReloadRoutingDraftAfterSync(draftTouched: Boolean): Boolean = !draftTouched
