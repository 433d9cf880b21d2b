/*
 * Stores the app's preferences in the private "settings" SharedPreferences file and migrates older
 * routing layouts in place. Routing rules live as top-level effective sets, which readers use.
 * Once layers are separated, they also live as manual_ and preset_ copies whose union is written
 * back as the effective sets. Snapshot-based writes go through routingSettingsEditor and commit
 * synchronously, while single-field setters use apply. A central commit raises a pending flag
 * under a process-wide lock, and the consumer clears it only after its callback accepts the
 * change.
 */
package pro.zallatia.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Splits one combined rule set into two layers. The part of effective that intersect finds in the
 * selected presets' rules becomes the preset layer, and what subtract leaves of effective becomes
 * the manual layer.
 */
internal fun separateLegacyRoutingRules(
    effective: RoutingRuleLayer,
    selectedPresetRules: RoutingRuleLayer
): RoutingRuleLayers {
    val preset = effective.intersect(selectedPresetRules)
    return RoutingRuleLayers(effective.subtract(preset), preset)
}

/**
 * Builds a snapshot whose top-level rule sets are the union of the manual and preset layers and
 * keeps both layers. Setting ruleLayersSeparated to true makes routingSettingsEditor also write
 * the prefixed keys and the layer version.
 */
internal fun layeredRoutingSettings(
    base: RoutingSettingsSnapshot,
    manual: RoutingRuleLayer,
    preset: RoutingRuleLayer
): RoutingSettingsSnapshot {
    val effective = manual.union(preset)
    return base.copy(
        excludedPackages = effective.excludedPackages,
        excludedDomains = effective.excludedDomains,
        onlySelectedPackages = effective.onlySelectedPackages,
        onlySelectedDomains = effective.onlySelectedDomains,
        manualRules = manual,
        presetRules = preset,
        ruleLayersSeparated = true
    )
}

/**
 * Returns the draft only for SAVE; every other action discards it (null).
 */
internal fun routingDraftCommit(
    action: RoutingDraftAction,
    draft: RoutingSettingsSnapshot
): RoutingSettingsSnapshot? = draft.takeIf { action == RoutingDraftAction.SAVE }

/**
 * Every getter reads SharedPreferences afresh, so an instance caches nothing beyond the
 * preferences handle and several instances see the same data.
 */
class AppSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    init {
        // Runs on every construction, but the stored traffic_rules_v2 flag lets the migration body
        // run only once for the stored data.
        migrateLegacyTrafficRules()
    }

    /**
     * Writes are trimmed, and a missing key yields the default address.
     */
    var dnsPrimary: String
        get() = prefs.getString("dns_primary", "1.1.1.1") ?: "1.1.1.1"
        set(value) = prefs.edit().putString("dns_primary", value.trim()).apply()

    var dnsSecondary: String
        get() = prefs.getString("dns_secondary", "1.0.0.1") ?: "1.0.0.1"
        set(value) = prefs.edit().putString("dns_secondary", value.trim()).apply()

    var autoReconnect: Boolean
        get() = prefs.getBoolean("auto_reconnect", true)
        set(value) = prefs.edit().putBoolean("auto_reconnect", value).apply()

    var logDNSRoutes: Boolean
        get() = prefs.getBoolean("log_dns_routes", false)
        set(value) = prefs.edit().putBoolean("log_dns_routes", value).apply()

    /**
     * A value outside light, dark and system is stored as system, so a typo never reaches storage
     * through this setter.
     */
    var themeMode: String
        get() = prefs.getString("theme_mode", THEME_SYSTEM) ?: THEME_SYSTEM
        set(value) = prefs.edit()
            .putString("theme_mode", value.takeIf { it in VALID_THEMES } ?: THEME_SYSTEM)
            .apply()

    var showAdditionalInfo: Boolean
        get() = prefs.getBoolean("show_additional_info", true)
        set(value) = prefs.edit().putBoolean("show_additional_info", value).apply()

    var showTrafficPanel: Boolean
        get() = prefs.getBoolean("show_traffic_panel", true)
        set(value) = prefs.edit().putBoolean("show_traffic_panel", value).apply()

    var showCurrentSpeedPanel: Boolean
        get() = prefs.getBoolean("show_current_speed_panel", true)
        set(value) = prefs.edit().putBoolean("show_current_speed_panel", value).apply()

    var showExternalIP: Boolean
        get() = prefs.getBoolean("show_external_ip", true)
        set(value) = prefs.edit().putBoolean("show_external_ip", value).apply()

    var showActiveProtocol: Boolean
        get() = prefs.getBoolean("show_active_protocol", true)
        set(value) = prefs.edit().putBoolean("show_active_protocol", value).apply()

    var showProviderIP: Boolean
        get() = prefs.getBoolean("show_provider_ip", true)
        set(value) = prefs.edit().putBoolean("show_provider_ip", value).apply()

    var showSessionTime: Boolean
        get() = prefs.getBoolean("show_session_time", true)
        set(value) = prefs.edit().putBoolean("show_session_time", value).apply()

    var showServer: Boolean
        get() = prefs.getBoolean("show_server", true)
        set(value) = prefs.edit().putBoolean("show_server", value).apply()

    var showLocation: Boolean
        get() = prefs.getBoolean("show_location", true)
        set(value) = prefs.edit().putBoolean("show_location", value).apply()

    // Split tunneling
    var splitTunnelingEnabled: Boolean
        get() = prefs.getBoolean("split_tunneling_enabled", false)
        set(value) = prefs.edit().putBoolean("split_tunneling_enabled", value).apply()

    // "all_except" или "only_selected"
    var routingMode: String
        get() = prefs.getString("routing_mode", ROUTE_ALL_EXCEPT) ?: ROUTE_ALL_EXCEPT
        set(value) = prefs.edit().putString("routing_mode", value).apply()

    /**
     * Set отмеченных пресет-ID.
     * Старый ключ `routing_preset_id` остаётся совместимым как одиночный выбор.
     */
    var routingPresetIds: Set<String>
        get() {
            // Stored ids are trimmed and blanks are dropped, so {" a ", ""} reads as {"a"}.
            val stored = readSet(KEY_ROUTING_PRESET_IDS)
            val cleanStored = stored
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
            // The single legacy key counts only when the set holds nothing usable, so a stored
            // empty set still falls back to it.
            if (cleanStored.isNotEmpty()) return cleanStored
            val legacy = prefs.getString(KEY_ROUTING_PRESET_ID, "")?.trim().orEmpty()
            return if (legacy.isBlank()) emptySet() else setOf(legacy)
        }
        set(value) {
            val clean = value
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
            // Removing the legacy key in the same edit stops the getter from reviving it after the
            // set is cleared.
            prefs.edit()
                .putStringSet(KEY_ROUTING_PRESET_IDS, clean)
                .remove(KEY_ROUTING_PRESET_ID)
                .apply()
        }

    /**
     * Старое единственное значение. Возвращает первый отмеченный ID.
     */
    var routingPresetId: String
        get() = routingPresetIds.firstOrNull().orEmpty()
        set(value) {
            // A blank value clears the selection rather than storing an empty id.
            val clean = value.trim()
            routingPresetIds = if (clean.isBlank()) emptySet() else setOf(clean)
        }

    /**
     * Возвращает канонизированные выборы пресетов. До версии 2 при пустом
     * сохранённом наборе берутся `routingPresetIds`; при `persistMigration`
     * результат записывается обратно.
     */
    internal fun routingPresetSelections(
        catalog: RoutingPresetCatalog,
        persistMigration: Boolean = false
    ): Set<String> {
        // With version 0 and no stored selections, the input comes from routingPresetIds. With
        // version 2 and an empty stored set, the input stays empty.
        val version = routingPresetSelectionVersion
        val stored = rawRoutingPresetSelections
        val input = if (version < ROUTING_PRESET_SELECTION_VERSION && stored.isEmpty()) routingPresetIds else stored
        val canonical = canonicalRoutingPresetSelections(catalog, input)
        // Writes back only when asked, and only if the version is old or canonicalization changed
        // the stored set, so a store that is current and canonical is not rewritten.
        if (persistMigration && (version < ROUTING_PRESET_SELECTION_VERSION || canonical != stored)) {
            writeRoutingPresetSelections(catalog, canonical)
        }
        return canonical
    }

    internal val routingPresetSelectionVersion: Int
        get() = prefs.getInt(KEY_ROUTING_PRESET_SELECTION_VERSION, 0)

    internal val rawRoutingPresetSelections: Set<String>
        get() = readSet(KEY_ROUTING_PRESET_SELECTIONS)

    /**
     * Stores canonical selections, stamps version 2 and rebuilds routing_preset_ids, so readers of
     * routingPresetIds stay in step with the selections.
     */
    internal fun writeRoutingPresetSelections(
        catalog: RoutingPresetCatalog,
        selections: Set<String>
    ) {
        val canonical = canonicalRoutingPresetSelections(catalog, selections)
        // The legacy ids are the union of the ids for only_selected and for all_except, so neither
        // mode's presets drop out of the old key.
        val legacyIds = buildSet {
            addAll(routingPresetIdsForMode(catalog, canonical, ROUTE_ONLY_SELECTED))
            addAll(routingPresetIdsForMode(catalog, canonical, ROUTE_ALL_EXCEPT))
        }
        // The selections, version, legacy ids and removal of the single key go into one apply and
        // land together.
        prefs.edit()
            .putStringSet(KEY_ROUTING_PRESET_SELECTIONS, canonical)
            .putInt(KEY_ROUTING_PRESET_SELECTION_VERSION, ROUTING_PRESET_SELECTION_VERSION)
            .putStringSet(KEY_ROUTING_PRESET_IDS, legacyIds)
            .remove(KEY_ROUTING_PRESET_ID)
            .apply()
    }

    // Списки правил для режимов all_except и only_selected.
    var excludedPackages: Set<String>
        get() = readSet(KEY_EXCLUDED_PACKAGES)
        set(value) = writeSet(KEY_EXCLUDED_PACKAGES, value)

    /**
     * This setter and its neighbours write only the top-level effective key, asynchronously, and
     * leave the manual_ and preset_ copies as they are.
     */
    var excludedDomains: Set<String>
        get() = readSet(KEY_EXCLUDED_DOMAINS)
        set(value) = writeSet(KEY_EXCLUDED_DOMAINS, value)

    var onlySelectedPackages: Set<String>
        get() = readSet(KEY_ONLY_SELECTED_PACKAGES)
        set(value) = writeSet(KEY_ONLY_SELECTED_PACKAGES, value)

    var onlySelectedDomains: Set<String>
        get() = readSet(KEY_ONLY_SELECTED_DOMAINS)
        set(value) = writeSet(KEY_ONLY_SELECTED_DOMAINS, value)

    // Выбор активных правил по режиму.
    fun packagesFor(mode: String = routingMode): Set<String> =
        if (mode == ROUTE_ONLY_SELECTED) onlySelectedPackages else excludedPackages

    /**
     * Any mode other than only_selected, including an unknown string, selects the excluded lists.
     */
    fun domainsFor(mode: String = routingMode): Set<String> =
        if (mode == ROUTE_ONLY_SELECTED) onlySelectedDomains else excludedDomains

    fun setRules(mode: String, packages: Set<String>, domains: Set<String>) {
        // With separated layers, only the manual layer of the given mode changes, and the preset
        // rules are kept. The effective sets are recomputed as the union and committed
        // synchronously. For example, manual excluded {a} and preset excluded {b}, followed by
        // setRules(all_except, {c}, …), store manual {c} and effective {b, c}.
        if (routingRuleLayersSeparated) {
            val snapshot = routingSettingsSnapshot()
            val manualRules = if (mode == ROUTE_ONLY_SELECTED) {
                snapshot.manualRules.copy(
                    onlySelectedPackages = packages,
                    onlySelectedDomains = domains
                )
            } else {
                snapshot.manualRules.copy(
                    excludedPackages = packages,
                    excludedDomains = domains
                )
            }
            commitRoutingSettings(layeredRoutingSettings(snapshot, manualRules, snapshot.presetRules))
            return
        }
        // Without layers, the top-level keys of the mode are overwritten directly and saved with
        // apply.
        val editor = prefs.edit()
        if (mode == ROUTE_ONLY_SELECTED) {
            editor.putStringSet(KEY_ONLY_SELECTED_PACKAGES, packages.toSet())
                .putStringSet(KEY_ONLY_SELECTED_DOMAINS, domains.toSet())
        } else {
            editor.putStringSet(KEY_EXCLUDED_PACKAGES, packages.toSet())
                .putStringSet(KEY_EXCLUDED_DOMAINS, domains.toSet())
        }
        editor.apply()
    }

    internal fun commitRoutingSettings(snapshot: RoutingSettingsSnapshot) {
        // commit blocks until the data is written, and a false result becomes an
        // IllegalArgumentException from require.
        require(routingSettingsEditor(snapshot).commit()) {
            "Не удалось сохранить правила маршрутизации"
        }
    }

    /**
     * Writes the same data as commitRoutingSettings plus the pending flag in one commit, so the
     * rules and the flag are saved together or not at all.
     */
    internal fun commitCentralRoutingSettings(snapshot: RoutingSettingsSnapshot) {
        // The lock lives in the companion object, so it serialises this write with
        // consumePendingCentralRoutingSettings across every AppSettings instance in the process.
        synchronized(ROUTING_SETTINGS_APPLY_LOCK) {
            require(
                routingSettingsEditor(snapshot)
                    .putBoolean(ROUTING_SETTINGS_APPLY_PENDING, true)
                    .commit()
            ) { "Не удалось сохранить правила маршрутизации" }
        }
    }

    /**
     * Returns true only when a change was pending and accepted() returned true, and then clears
     * the flag. accepted runs inside the lock, so a central commit arriving meanwhile waits and
     * its flag is not cleared unseen.
     */
    internal fun consumePendingCentralRoutingSettings(accepted: () -> Boolean): Boolean =
        synchronized(ROUTING_SETTINGS_APPLY_LOCK) {
            // When accepted returns false, the flag stays set for a later attempt.
            if (
                !prefs.getBoolean(ROUTING_SETTINGS_APPLY_PENDING, false) ||
                !accepted()
            ) return false
            require(
                prefs.edit()
                    .putBoolean(ROUTING_SETTINGS_APPLY_PENDING, false)
                    .commit()
            ) { "Не удалось отметить правила маршрутизации как применённые" }
            true
        }

    /**
     * With a catalog, layers are migrated first and selections are canonicalized without
     * persisting. Without a catalog, the raw stored selections are used.
     */
    internal fun routingSettingsSnapshot(catalog: RoutingPresetCatalog? = null): RoutingSettingsSnapshot {
        if (catalog != null) {
            ensureRoutingRuleLayers(catalog)
        }
        val selections = if (catalog == null) {
            readSet(KEY_ROUTING_PRESET_SELECTIONS)
        } else {
            routingPresetSelections(catalog)
        }
        val effectiveRules = effectiveRoutingRules()
        // Before separation, the whole effective set is reported as the manual layer and the
        // preset layer is empty.
        return RoutingSettingsSnapshot(
            splitEnabled = splitTunnelingEnabled,
            mode = routingMode,
            presetIds = routingPresetIds,
            excludedPackages = effectiveRules.excludedPackages,
            excludedDomains = effectiveRules.excludedDomains,
            onlySelectedPackages = effectiveRules.onlySelectedPackages,
            onlySelectedDomains = effectiveRules.onlySelectedDomains,
            presetSelections = selections,
            manualRules = if (routingRuleLayersSeparated) readRoutingRuleLayer(MANUAL_RULE_PREFIX) else effectiveRules,
            presetRules = if (routingRuleLayersSeparated) readRoutingRuleLayer(PRESET_RULE_PREFIX) else RoutingRuleLayer(),
            ruleLayersSeparated = routingRuleLayersSeparated
        )
    }

    /**
     * One-time migration, guarded by the layer version.
     */
    internal fun ensureRoutingRuleLayers(catalog: RoutingPresetCatalog) {
        if (routingRuleLayersSeparated) return
        // Splits the current effective rules against the rules composed from the canonical
        // selections. The top-level keys are not rewritten.
        val layers = separateLegacyRoutingRules(
            effectiveRoutingRules(),
            composeRoutingPresetRuleLayer(catalog, routingPresetSelections(catalog))
        )
        // The layers and version 1 commit together, so a failure throws, leaves the version unset
        // and the next call tries again.
        require(
            writeRoutingRuleLayers(
                prefs.edit(),
                layers.manual,
                layers.preset
            )
                .putInt(ROUTING_RULE_LAYERS_VERSION_KEY, ROUTING_RULE_LAYERS_VERSION)
                .commit()
        ) { "Не удалось разделить ручные правила и правила пресетов" }
    }

    /**
     * Before separation, the effective rules stand in for the manual layer.
     */
    internal fun manualRoutingRules(): RoutingRuleLayer =
        if (routingRuleLayersSeparated) readRoutingRuleLayer(MANUAL_RULE_PREFIX) else effectiveRoutingRules()

    /**
     * A missing key reads as 0, below version 1, so older installs count as not separated.
     */
    private val routingRuleLayersSeparated: Boolean
        get() = prefs.getInt(ROUTING_RULE_LAYERS_VERSION_KEY, 0) >= ROUTING_RULE_LAYERS_VERSION

    private fun effectiveRoutingRules(): RoutingRuleLayer = RoutingRuleLayer(
        excludedPackages = excludedPackages,
        excludedDomains = excludedDomains,
        onlySelectedPackages = onlySelectedPackages,
        onlySelectedDomains = onlySelectedDomains
    )

    /**
     * Each key is the prefix joined to the base key, for example "manual_" + "excluded_packages"
     * gives "manual_excluded_packages".
     */
    private fun readRoutingRuleLayer(prefix: String): RoutingRuleLayer = RoutingRuleLayer(
        excludedPackages = readSet(prefix + KEY_EXCLUDED_PACKAGES),
        excludedDomains = readSet(prefix + KEY_EXCLUDED_DOMAINS),
        onlySelectedPackages = readSet(prefix + KEY_ONLY_SELECTED_PACKAGES),
        onlySelectedDomains = readSet(prefix + KEY_ONLY_SELECTED_DOMAINS)
    )

    /**
     * Puts all eight prefixed keys on the given editor and returns it for chaining; nothing is
     * saved here.
     */
    private fun writeRoutingRuleLayers(
        editor: SharedPreferences.Editor,
        manual: RoutingRuleLayer,
        preset: RoutingRuleLayer
    ): SharedPreferences.Editor = editor
        .putStringSet(MANUAL_RULE_PREFIX + KEY_EXCLUDED_PACKAGES, manual.excludedPackages)
        .putStringSet(MANUAL_RULE_PREFIX + KEY_EXCLUDED_DOMAINS, manual.excludedDomains)
        .putStringSet(MANUAL_RULE_PREFIX + KEY_ONLY_SELECTED_PACKAGES, manual.onlySelectedPackages)
        .putStringSet(MANUAL_RULE_PREFIX + KEY_ONLY_SELECTED_DOMAINS, manual.onlySelectedDomains)
        .putStringSet(PRESET_RULE_PREFIX + KEY_EXCLUDED_PACKAGES, preset.excludedPackages)
        .putStringSet(PRESET_RULE_PREFIX + KEY_EXCLUDED_DOMAINS, preset.excludedDomains)
        .putStringSet(PRESET_RULE_PREFIX + KEY_ONLY_SELECTED_PACKAGES, preset.onlySelectedPackages)
        .putStringSet(PRESET_RULE_PREFIX + KEY_ONLY_SELECTED_DOMAINS, preset.onlySelectedDomains)

    /**
     * Builds the edit but does not save it; commitRoutingSettings and commitCentralRoutingSettings
     * decide when to commit.
     */
    private fun routingSettingsEditor(snapshot: RoutingSettingsSnapshot): SharedPreferences.Editor {
        val editor = prefs.edit()
            .putBoolean("split_tunneling_enabled", snapshot.splitEnabled)
            .putString("routing_mode", snapshot.mode)
            .putStringSet(
                KEY_ROUTING_PRESET_IDS,
                snapshot.presetIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()
            )
            .remove(KEY_ROUTING_PRESET_ID)
            .putStringSet(
                KEY_ROUTING_PRESET_SELECTIONS,
                snapshot.presetSelections
            )
        // Removing the version when selections are empty but ids exist makes
        // routingPresetSelections see version 0 with an empty store. Its next read then rebuilds
        // the selections from routingPresetIds.
        if (snapshot.presetSelections.isEmpty() && snapshot.presetIds.isNotEmpty()) {
            editor.remove(KEY_ROUTING_PRESET_SELECTION_VERSION)
        } else {
            editor.putInt(
                KEY_ROUTING_PRESET_SELECTION_VERSION,
                ROUTING_PRESET_SELECTION_VERSION
            )
        }
        // The effective sets are written on every save, whatever the layer state.
        editor.putStringSet(
            KEY_EXCLUDED_PACKAGES,
            snapshot.excludedPackages.toSet()
        )
            .putStringSet(
                KEY_EXCLUDED_DOMAINS,
                snapshot.excludedDomains.toSet()
            )
            .putStringSet(
                KEY_ONLY_SELECTED_PACKAGES,
                snapshot.onlySelectedPackages.toSet()
            )
            .putStringSet(
                KEY_ONLY_SELECTED_DOMAINS,
                snapshot.onlySelectedDomains.toSet()
            )
        // Prefixed layers and their version are written only for a separated snapshot, so saving a
        // snapshot from before separation does not create layers.
        if (snapshot.ruleLayersSeparated) {
            writeRoutingRuleLayers(editor, snapshot.manualRules, snapshot.presetRules)
                .putInt(ROUTING_RULE_LAYERS_VERSION_KEY, ROUTING_RULE_LAYERS_VERSION)
        }
        return editor
    }

    /**
     * Android documents that the set from getStringSet must not be modified, so callers get a copy
     * made by toSet. A null result reads as empty.
     */
    private fun readSet(key: String): Set<String> {
        val raw = prefs.getStringSet(key, emptySet()) ?: emptySet()
        return raw.toSet()
    }

    private fun writeSet(key: String, value: Set<String>) {
        // apply saves asynchronously, so a failed write is not reported to the caller.
        prefs.edit().putStringSet(key, value.toSet()).apply()
    }

    // Однократная миграция: старые списки selected_packages / selected_domains
    // переносятся в списки правил текущего режима маршрутизации.
    private fun migrateLegacyTrafficRules() {
        if (prefs.getBoolean("traffic_rules_v2", false)) return

        val packages = readSet("selected_packages")
        val domains = readSet("selected_domains")
        val editor = prefs.edit()
        // The mode is read at construction time, and any value other than only_selected files the
        // legacy lists as exclusions.
        if (routingMode == ROUTE_ONLY_SELECTED) {
            // Пользователь уже выбрал режим "только выбранное" — поместить
            // список во включаемые правила, не в исключения.
            editor.putStringSet(KEY_ONLY_SELECTED_PACKAGES, packages)
            editor.putStringSet(KEY_ONLY_SELECTED_DOMAINS, domains)
        } else {
            // Любой другой режим — исключения.
            editor.putStringSet(KEY_EXCLUDED_PACKAGES, packages)
            editor.putStringSet(KEY_EXCLUDED_DOMAINS, domains)
        }
        // The target lists are replaced even when the legacy lists are empty. The legacy keys stay
        // in place, and only the flag written in this same apply stops a second run.
        editor.putBoolean("traffic_rules_v2", true).apply()
    }

    companion object {
        const val ROUTE_ALL_EXCEPT = "all_except"
        const val ROUTE_ONLY_SELECTED = "only_selected"
        private const val KEY_ROUTING_PRESET_IDS = "routing_preset_ids"
        private const val KEY_ROUTING_PRESET_ID = "routing_preset_id"
        private const val KEY_ROUTING_PRESET_SELECTIONS = "routing_preset_selections"
        private const val KEY_ROUTING_PRESET_SELECTION_VERSION =
            "routing_preset_selection_version"
        /**
         * Stored selection data below this version counts as needing migration in
         * routingPresetSelections.
         */
        private const val ROUTING_PRESET_SELECTION_VERSION = 2
        private const val KEY_EXCLUDED_PACKAGES = "excluded_packages"
        private const val KEY_EXCLUDED_DOMAINS = "excluded_domains"
        private const val KEY_ONLY_SELECTED_PACKAGES = "only_selected_packages"
        private const val KEY_ONLY_SELECTED_DOMAINS = "only_selected_domains"
        private const val MANUAL_RULE_PREFIX = "manual_"
        private const val PRESET_RULE_PREFIX = "preset_"
        private const val ROUTING_SETTINGS_APPLY_PENDING =
            "routing_settings_apply_pending"
        /**
         * One lock object for all instances, used by both central-commit methods.
         */
        private val ROUTING_SETTINGS_APPLY_LOCK = Any()
        private const val ROUTING_RULE_LAYERS_VERSION_KEY = "routing_rule_layers_version"
        /**
         * Stored layer versions at or above this value mean the manual_ and preset_ keys are
         * authoritative.
         */
        private const val ROUTING_RULE_LAYERS_VERSION = 1
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
        private val VALID_THEMES = setOf(THEME_SYSTEM, THEME_LIGHT, THEME_DARK)
    }
}
