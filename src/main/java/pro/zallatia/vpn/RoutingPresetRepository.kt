/*
 * Keeps a catalog of routing presets in shared preferences and refreshes it from the server. sync
 * and syncForRunningTunnel differ only in the apply context they pass down. Both go through
 * syncFlights and syncSequencer to syncInternal, which fetches with a conditional ETag, parses and
 * stores the reply, then reconciles the user's selected presets against the last applied catalog.
 * One preferences file holds three catalog slots: primary, backup and applied, and load falls back
 * from primary to backup. save and saveApplied pass their JSON through parseCatalog before
 * writing, so stored text meets the same checks as server input.
 */
package pro.zallatia.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object RoutingPresetRepository {
    /**
     * Name of the preferences file that holds every slot below, each slot being a raw JSON string
     * plus its ETag.
     */
    private const val PREFS = "routing_presets"
    private const val CATALOG = "catalog"
    private const val ETAG = "etag"
    /**
     * Backup slot: the primary that was valid just before the last save, used by load when the
     * primary is unreadable.
     */
    private const val BACKUP_CATALOG = "catalog_backup"
    private const val BACKUP_ETAG = "etag_backup"
    /**
     * Applied slot: the catalog that the routing settings were last reconciled against, written
     * only by saveApplied.
     */
    private const val APPLIED_CATALOG = "catalog_applied"
    private const val APPLIED_ETAG = "etag_applied"

    /**
     * Calls sharing a flight key go through this one instance, keyed in sync by gateway, token and
     * apply context.
     */
    private val syncFlights = ProcessSingleFlight<RoutingPresetSyncResult>()
    private val syncSequencer = RoutingPresetSyncSequencer()

    /**
     * Never throws on bad stored data: an unreadable primary falls back to the backup, and an
     * unreadable backup gives an empty catalog.
     */
    fun load(context: Context): RoutingPresetCatalog {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return parseCachedCatalog(
            primaryRaw = prefs.getString(CATALOG, "").orEmpty(),
            primaryETag = prefs.getString(ETAG, "").orEmpty(),
            backupRaw = prefs.getString(BACKUP_CATALOG, "").orEmpty(),
            backupETag = prefs.getString(BACKUP_ETAG, "").orEmpty()
        )
    }

    internal fun loadAppliedForMigration(context: Context): RoutingPresetCatalog? = loadApplied(context)

    internal fun parseCachedCatalog(
        primaryRaw: String,
        primaryETag: String,
        backupRaw: String,
        backupETag: String
    ): RoutingPresetCatalog {
        // A blank or failing primary is skipped, so one corrupt write cannot wipe the catalog
        // while the backup still parses.
        if (primaryRaw.isNotBlank()) {
            runCatching { parseCatalog(primaryRaw, primaryETag) }.getOrNull()
                ?.let { return it }
        }
        if (backupRaw.isBlank()) return RoutingPresetCatalog()
        return runCatching { parseCatalog(backupRaw, backupETag) }
            .getOrElse { RoutingPresetCatalog() }
    }

    internal fun sync(context: Context, gateway: String, accountToken: String): RoutingPresetSyncResult =
        sync(context, gateway, accountToken, RoutingPresetApplyContext.CONNECTION_BUILD)

    internal fun syncForRunningTunnel(
        context: Context,
        gateway: String,
        accountToken: String
    ): RoutingPresetSyncResult =
        sync(context, gateway, accountToken, RoutingPresetApplyContext.RUNNING_TUNNEL)

    private fun sync(
        context: Context,
        gateway: String,
        accountToken: String,
        applyContext: RoutingPresetApplyContext
    ): RoutingPresetSyncResult {
        val appContext = context.applicationContext
        val sessionEpoch = AccountSessionEpoch.current()
        // NUL separators keep distinct gateway, token and context triples from joining into the
        // same key, unless a part itself contains NUL.
        val flightKey = "$gateway\u0000$accountToken\u0000$applyContext"
        return syncFlights.run(flightKey) {
            syncSequencer.run {
                syncInternal(
                    context = appContext,
                    gateway = gateway,
                    accountToken = accountToken,
                    sessionEpoch = sessionEpoch,
                    applyContext = applyContext
                )
            }
        }
    }

    private fun syncInternal(
        context: Context,
        gateway: String,
        accountToken: String,
        sessionEpoch: Long,
        applyContext: RoutingPresetApplyContext
    ): RoutingPresetSyncResult {
        // The cached catalog supplies the conditional ETag. When no ETag was stored, the revision
        // is wrapped in quotes, so revision 42 becomes "42" with quote marks.
        val cached = load(context)
        val cachedEtag = cached.etag.ifBlank {
            cached.revision.takeIf { it.isNotBlank() }?.let { "\"$it\"" }.orEmpty()
        }
        val response = ApiClient.fetchRoutingPresets(gateway, accountToken, cachedEtag)
        var committedResult: RoutingPresetSyncResult? = null
        // The epoch is captured before the network call. If the session moved on meanwhile,
        // runIfCurrent does not report acceptance and the result is rejected below.
        val accepted = AccountSessionEpoch.runIfCurrent(sessionEpoch) {
            committedResult = synchronized(routingPresetStateLock) {
                val lastApplied = loadApplied(context)
                // A 304 only makes sense when a local catalog exists. With no revision and no
                // presets, reusing cached would leave an empty catalog.
                if (response.notModified && cached.revision.isBlank() && cached.presets.isEmpty()) {
                    error("Сервер вернул 304, но локальный каталог пресетов отсутствует")
                }
                val changed = !response.notModified
                val catalog = if (response.notModified) {
                    cached
                } else {
                    parseCatalog(response.body, response.etag)
                }

                // The stored token is checked again under the lock, because the epoch alone may
                // not show a change of account during the fetch.
                val currentAccountToken = SecureStore(context).loadSession()
                    ?.raw
                    ?.optString("account_token")
                    ?.trim()
                    .orEmpty()
                if (
                    !routingPresetSyncMayCommit(
                        sessionEpoch,
                        AccountSessionEpoch.current(),
                        accountToken,
                        currentAccountToken
                    )
                ) {
                    error("Учётная сессия изменилась во время обновления пресетов")
                }

                // The catalog is written only after the session check passes. On a 304 the stored
                // copy is already current and is left as is.
                if (!response.notModified) save(context, catalog)

                // The baseline is what the user's selections were last reconciled with. Without an
                // applied slot, a 304 means the backup is the best guess at the earlier catalog,
                // and otherwise the cache from before this fetch is used.
                val settings = AppSettings(context)
                // Baseline: last applied catalog, else the backup on 304, else the cached catalog.
                val baselineCatalog = lastApplied
                    ?: (if (response.notModified) loadBackup(context) else null)
                    ?: cached
                settings.ensureRoutingRuleLayers(baselineCatalog)

                // Selections are read from the scoped store only once the settings have migrated
                // to the scoped selection version; older settings still use the flat id list.
                val activeIds = if (settings.routingPresetSelectionVersion >= ROUTING_PRESET_SELECTION_VERSION_SCOPED) {
                    settings.rawRoutingPresetSelections
                } else {
                    settings.routingPresetIds
                }
                // With nothing selected there is nothing to reconcile, but the catalog is still
                // marked applied so the next sync starts from it.
                if (activeIds.isEmpty()) {
                    saveApplied(context, catalog)
                    RoutingPresetSyncResult(catalog, !changed, false)
                } else {
                    val update = reconcileRoutingPresets(
                        baselineCatalog,
                        catalog,
                        activeIds,
                        true
                    )
                    // When reconciliation needs no change, the applied slot is left untouched and
                    // still points at the older baseline.
                    if (!update.shouldApply) {
                        RoutingPresetSyncResult(catalog, !changed, false)
                    } else {
                        val before = settings.routingSettingsSnapshot()
                        val after = applyRoutingPresetReconciliation(before, update)
                        // Settings are written only when the reconciled snapshot differs. A
                        // running tunnel commits through the central path, and a connection build
                        // uses the plain commit.
                        if (after != before) {
                            if (applyContext == RoutingPresetApplyContext.RUNNING_TUNNEL) {
                                settings.commitCentralRoutingSettings(after)
                            } else {
                                settings.commitRoutingSettings(after)
                            }
                        }
                        // Recording the applied catalog after the settings commit makes it the
                        // baseline for the next reconcile. The second result flag is true on a
                        // 304, and the third is true only if settings changed.
                        saveApplied(context, catalog)
                        RoutingPresetSyncResult(catalog, !changed, before != after)
                    }
                }
            }
        }
        // committedResult stays null when runIfCurrent skipped the block, so a stale session
        // always ends in an exception and never in a result.
        return committedResult.takeIf { accepted }
            ?: error("Account session changed while routing presets were being updated")
    }

    /**
     * Throws IllegalArgumentException (via require) or JSONException on any invalid input, and
     * callers either catch this or let the sync fail. Size is measured in UTF-8 bytes, not chars,
     * so multibyte names count more than once.
     */
    internal fun parseCatalog(raw: String, etag: String = ""): RoutingPresetCatalog {
        require(raw.toByteArray(Charsets.UTF_8).size <= ROUTING_CATALOG_MAX_BYTES) {
            "Каталог пресетов превышает допустимый размер"
        }
        require(etag.length <= ROUTING_PRESET_MAX_ETAG_LENGTH) { "ETag каталога пресетов слишком длинный" }
        val json = JSONObject(raw)
        require(json.has("presets") && json.opt("presets") is JSONArray) {
            "Поле presets должно быть массивом"
        }
        val array = json.getJSONArray("presets")
        require(array.length() <= ROUTING_CATALOG_MAX_PRESETS) {
            "Слишком много пресетов маршрутизации"
        }
        val presets = mutableListOf<RoutingPreset>()
        // revision is optional, but when present it must be a JSON string. A number there is
        // rejected instead of being turned into text.
        val revision = if (json.has("revision")) {
            json.requiredString("revision").trim()
        } else {
            ""
        }
        require(revision.length <= ROUTING_PRESET_MAX_REVISION_LENGTH) { "Ревизия каталога пресетов слишком длинная" }
        val identifiers = mutableSetOf<String>()
        for (i in 0 until array.length()) {
            val item = array.opt(i)
            require(item is JSONObject) { "Элемент presets[$i] должен быть объектом" }
            val id = item.requiredString("id").trim()
            val name = item.requiredString("name").trim()
            val modes = item.routingModes(
                legacyMode = if (item.has("mode")) item.requiredString("mode").trim() else ""
            )
            // routingModes returns the modes ordered with ROUTE_ONLY_SELECTED first, so the legacy
            // mode is the first mode in that order.
            val legacyMode = modes.first()
            require(id.length <= ROUTING_PRESET_MAX_ID_LENGTH) { "Идентификатор пресета слишком длинный" }
            require(name.codePointCount(0, name.length) <= ROUTING_PRESET_MAX_NAME_LENGTH) {
                "Название пресета слишком длинное"
            }
            require(id.isNotBlank()) { "Идентификатор пресета обязателен" }
            require(name.isNotBlank()) { "Название пресета обязательно" }
            // Ids are compared without case, so "Video" and "video" in one catalog are rejected as
            // duplicates.
            require(identifiers.add(id.lowercase(Locale.ROOT))) {
                "Идентификаторы пресетов не должны повторяться"
            }
            // Only a literal true is accepted. false, "true" or 1 all reject the whole catalog
            // instead of skipping the preset.
            if (item.has("enabled")) {
                require(item.opt("enabled") == true) { "Каталог содержит отключённый или некорректный пресет" }
            }
            // updated_at is only type-checked, and its value is discarded.
            if (item.has("updated_at")) item.requiredString("updated_at")
            val domains = item
                .optionalStrings("domains", limit = ROUTING_PRESET_MAX_DOMAINS, maxLength = 253)
                .mapTo(mutableSetOf(), ::normalizePresetDomain)
            val packages = item
                .optionalStrings("android_packages", limit = ROUTING_PRESET_MAX_ANDROID_PACKAGES, maxLength = 255)
                .mapTo(mutableSetOf(), ::normalizeAndroidPackage)
            val windowsApplications = item
                .optionalStrings("windows_applications", limit = 200, maxLength = 32_767)
                .mapTo(mutableSetOf(), ::normalizeWindowsApplication)
            // Windows applications are not counted toward the rule limit here, because they have
            // their own cap of 200 in optionalStrings.
            require(domains.size + packages.size <= ROUTING_PRESET_MAX_TOTAL_RULES) {
                "Слишком много правил в пресете"
            }
            require(domains.isNotEmpty() || packages.isNotEmpty() || windowsApplications.isNotEmpty()) {
                "Пресет не содержит правил"
            }
            // A preset with only Windows applications passes validation but is not added to the
            // catalog, since RoutingPreset has no field for them.
            if (domains.isNotEmpty() || packages.isNotEmpty()) {
                presets += RoutingPreset(
                    id = id,
                    name = name,
                    mode = legacyMode,
                    domains = domains,
                    androidPackages = packages,
                    sortOrder = item.optionalInt("sort_order"),
                    modes = modes
                )
            }
        }
        // A missing sort_order counts as 0, and ties are ordered by case-folded name. So {sort 0
        // "b"}, {sort -1 "z"}, {sort 0 "A"} sort to z, A, b.
        val sorted = presets.sortedWith(compareBy<RoutingPreset> { it.sortOrder }
            .thenBy { it.name.lowercase(Locale.ROOT) })
        return RoutingPresetCatalog(
            revision = revision,
            etag = etag.trim(),
            presets = sorted
        )
    }

    internal fun save(context: Context, catalog: RoutingPresetCatalog) {
        val json = JSONObject().put("revision", catalog.revision).put("presets", JSONArray().apply {
            catalog.presets.forEach { preset ->
                put(JSONObject()
                    .put("id", preset.id)
                    .put("name", preset.name)
                    .put("mode", preset.mode)
                    .put("modes", JSONArray(preset.modes.toList()))
                    .put("domains", JSONArray(preset.domains.toList()))
                    .put("android_packages", JSONArray(preset.androidPackages.toList()))
                    .put("sort_order", preset.sortOrder))
            }
        }).toString()
        // Round-trips the serialized form through the parser, so a catalog that would fail
        // validation throws here before any preference is touched.
        parseCatalog(json, catalog.etag)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existingCatalog = prefs.getString(CATALOG, "").orEmpty()
        val existingETag = prefs.getString(ETAG, "").orEmpty()
        val existingIsValid = existingCatalog.isNotBlank() && runCatching {
            parseCatalog(existingCatalog, existingETag)
        }.isSuccess
        val edit = prefs.edit()
        // The backup takes the previous primary only if it still parses. Otherwise the new JSON
        // fills both slots, so the backup is never left holding invalid data.
        if (existingIsValid) {
            edit.putString(BACKUP_CATALOG, existingCatalog)
                .putString(BACKUP_ETAG, existingETag)
        } else {
            edit.putString(BACKUP_CATALOG, json)
                .putString(BACKUP_ETAG, catalog.etag)
        }
        // commit() writes synchronously and returns false on failure, which turns into an
        // exception. Backup and primary are written in that single commit.
        require(
            edit.putString(CATALOG, json)
                .putString(ETAG, catalog.etag)
                .commit()
        ) {
            "Не удалось сохранить каталог пресетов"
        }
    }

    /**
     * Produces the same JSON shape as save. ETag is not part of it and is stored separately.
     */
    internal fun serializeCatalog(catalog: RoutingPresetCatalog): String =
        JSONObject()
            .put("revision", catalog.revision)
            .put("presets", JSONArray().apply {
                catalog.presets.forEach { preset ->
                    put(JSONObject()
                        .put("id", preset.id)
                        .put("name", preset.name)
                        .put("mode", preset.mode)
                        .put("modes", JSONArray(preset.modes.toList()))
                        .put("domains", JSONArray(preset.domains.toList()))
                        .put("android_packages", JSONArray(preset.androidPackages.toList()))
                        .put("sort_order", preset.sortOrder))
                }
            }).toString()

    /**
     * Returns null both when nothing was applied and when the stored text no longer parses.
     * syncInternal then falls back to backup or cache.
     */
    internal fun loadApplied(context: Context): RoutingPresetCatalog? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(APPLIED_CATALOG, "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching { parseCatalog(raw, prefs.getString(APPLIED_ETAG, "").orEmpty()) }.getOrNull()
    }

    private fun loadBackup(context: Context): RoutingPresetCatalog? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(BACKUP_CATALOG, "").orEmpty()
        if (raw.isBlank()) return null
        return runCatching { parseCatalog(raw, prefs.getString(BACKUP_ETAG, "").orEmpty()) }.getOrNull()
    }

    internal fun saveApplied(context: Context, catalog: RoutingPresetCatalog) {
        val json = serializeCatalog(catalog)
        parseCatalog(json, catalog.etag)
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(APPLIED_CATALOG, json)
            .putString(APPLIED_ETAG, catalog.etag)
        require(editor.commit()) { "Не удалось отметить каталог пресетов как применённый" }
    }

    private fun JSONObject.requiredString(field: String): String {
        val value = opt(field)
        require(value is String) { "$field должно быть строкой" }
        return value
    }

    /**
     * Accepts a modes array of one or two distinct allowed strings, or only the legacy mode. If
     * both are given, mode must equal the first mode after reordering. For example, modes
     * [ROUTE_ALL_EXCEPT, ROUTE_ONLY_SELECTED] with mode ROUTE_ALL_EXCEPT is rejected, because the
     * ordered set starts with ROUTE_ONLY_SELECTED.
     */
    private fun JSONObject.routingModes(legacyMode: String): Set<String> {
        val allowed = setOf(AppSettings.ROUTE_ONLY_SELECTED, AppSettings.ROUTE_ALL_EXCEPT)
        require(legacyMode.isEmpty() || legacyMode in allowed) { "Неизвестный режим пресета" }
        val rawModes = if (has("modes")) {
            val value = opt("modes")
            require(value is JSONArray) { "Поле modes должно быть массивом строк" }
            require(value.length() in 1..2) { "Пресет должен содержать один или два режима" }
            (0 until value.length()).map { index ->
                val item = value.opt(index)
                require(item is String) { "Поле modes содержит значение неверного типа" }
                item.trim()
            }
        } else {
            require(legacyMode.isNotEmpty()) { "Не указан ни один режим пресета" }
            listOf(legacyMode)
        }
        val unique = linkedSetOf<String>()
        for (mode in rawModes) {
            require(mode in allowed) { "Неизвестный режим пресета" }
            require(unique.add(mode)) { "Режимы пресета не должны повторяться" }
        }
        val ordered = listOf(AppSettings.ROUTE_ONLY_SELECTED, AppSettings.ROUTE_ALL_EXCEPT)
            .filterTo(linkedSetOf()) { it in unique }
        require(legacyMode.isEmpty() || legacyMode == ordered.first()) {
            "Поле mode не соответствует первому режиму modes"
        }
        return ordered
    }

    /**
     * Missing gives 0. The value must be a whole number that fits in Int, so 3.5 fails (3.0 !=
     * 3.5) and 2147483648 fails the range check.
     */
    private fun JSONObject.optionalInt(field: String): Int {
        if (!has(field)) return 0
        val raw = opt(field)
        require(raw is Number) { "$field должно быть числом" }
        require(
            raw.toLong().let { it >= Int.MIN_VALUE && it <= Int.MAX_VALUE } &&
                raw.toDouble().isFinite() &&
                raw.toDouble() == raw.toLong().toDouble()
        ) {
            "$field должно быть целым 32-битным числом"
        }
        return raw.toLong().toInt()
    }

    private fun JSONObject.optionalStrings(
        field: String,
        limit: Int,
        maxLength: Int
    ): Set<String> {
        if (!has(field)) return emptySet()
        val array = opt(field)
        require(array is JSONArray) { "$field должно быть массивом строк" }
        return array.limitedStrings(field, limit, maxLength)
    }

    /**
     * Strips case, a leading "*." and trailing dots, then checks DNS label syntax. For example,
     * "*.Example.COM." becomes "example.com". Anything validatedIpLiteral returns non-null for,
     * such as an IP address, is rejected.
     */
    internal fun normalizePresetDomain(raw: String): String {
        val value = raw.lowercase(Locale.ROOT)
            .removePrefix("*.")
            .trimEnd('.')
        val valid = value.isNotEmpty() &&
            value.length <= 253 &&
            value.none { it == '/' || it == ':' || it == '@' || it == ' ' } &&
            validatedIpLiteral(value) == null &&
            value.split('.').all { label ->
                label.length in 1..63 &&
                    label.first() != '-' &&
                    label.last() != '-' &&
                    label.all { char ->
                        char in 'a'..'z' || char in '0'..'9' || char == '-'
                    }
            }
        require(valid) { "Некорректный DNS-домен: $raw" }
        return value
    }

    /**
     * Needs at least two dot-separated segments, each starting with a letter. "com.example_app"
     * passes, while "com" and "com.1app" fail. Input is lowercased before checking.
     */
    private fun normalizeAndroidPackage(raw: String): String {
        val value = raw.lowercase(Locale.ROOT)
        val segments = value.split('.')
        val valid = segments.size >= 2 && segments.all { segment ->
            segment.isNotEmpty() &&
                segment.first() in 'a'..'z' &&
                segment.all { char ->
                    char in 'a'..'z' || char in '0'..'9' || char == '_'
                }
        }
        require(valid) { "Некорректный Android package ID: $raw" }
        return value
    }

    /**
     * Only trims and requires a case-insensitive ".exe" ending with no CR, LF or NUL. Case is
     * kept, so "App.EXE" and "app.exe" stay distinct.
     */
    private fun normalizeWindowsApplication(raw: String): String {
        val value = raw.trim()
        val hasExeSuffix = value.lowercase(Locale.ROOT).endsWith(".exe")
        val valid = value.isNotEmpty() &&
            !value.any { it == '\r' || it == '\n' || it == '\u0000' } &&
            hasExeSuffix
        require(valid) { "Некорректное Windows-приложение: $raw" }
        return value
    }

    /**
     * Items are trimmed before the length and blank checks and collected into a set. Repeated
     * values collapse silently, unlike duplicate preset ids, which are rejected.
     */
    private fun JSONArray.limitedStrings(field: String, maxItems: Int, maxLength: Int): Set<String> {
        require(length() <= maxItems) { "Слишком много значений в поле $field" }
        return buildSet {
            for (i in 0 until length()) {
                val item = opt(i)
                require(item is String) { "$field содержит значение неверного типа" }
                val value = item.trim()
                require(value.length <= maxLength) { "Значение в поле $field слишком длинное" }
                require(value.isNotBlank()) { "$field содержит пустое значение" }
                add(value)
            }
        }
    }

}
