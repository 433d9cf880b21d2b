/*
 * Runs the settings screen. Stored settings are loaded into widgets and into separate routing
 * drafts for the all-except and only-selected modes, and they are written back only when save()
 * passes validation. The active mode's domain text is copied from the edit field into its draft on
 * mode switches, on saves and when instance state is saved. Background work, such as the catalogue
 * refresh, the diagnostics upload and loading the app list and icons, runs on executors guarded by
 * a SettingsLifecycleGate token, and results reach the views only while that token holds and the
 * activity is alive. A catalogue identity and a stale flag stop a draft built against changed
 * presets from being committed.
 */
package pro.zallatia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.LruCache
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * A DNS value counts as valid only when validatedIpLiteral returns non-null for it. save()
 * requires this for the primary field, and for the secondary field only when it is not blank.
 */
fun validDnsIPAddress(value: String): Boolean =
    validatedIpLiteral(value) != null

class SettingsActivity : AppCompatActivity() {
    /**
     * One launcher entry per package. iconSource is mutable so that the picker can record where a
     * loaded icon came from, or mark a failure that stops later requests for that package.
     */
    data class AppChoice(val resolveInfo: ResolveInfo, val packageName: String, val label: String, var iconSource: String = "")

    private lateinit var settings: AppSettings
    private lateinit var themeToggleGroup: MaterialButtonToggleGroup
    private lateinit var dnsPrimary: EditText; private lateinit var dnsSecondary: EditText; private lateinit var reconnect: SwitchMaterial
    private lateinit var showAdditionalInfo: SwitchMaterial; private lateinit var showTrafficPanel: SwitchMaterial; private lateinit var showCurrentSpeedPanel: SwitchMaterial
    private lateinit var betaTrafficPanelsOptions: LinearLayout
    private lateinit var additionalInfoOptions: LinearLayout
    private lateinit var showExternalIP: MaterialCheckBox; private lateinit var showProviderIP: MaterialCheckBox
    private lateinit var showActiveProtocol: MaterialCheckBox
    private lateinit var showSessionTime: MaterialCheckBox
    private lateinit var showServer: MaterialCheckBox; private lateinit var showLocation: MaterialCheckBox
    private lateinit var splitTunneling: SwitchMaterial; private lateinit var splitOptions: LinearLayout; private lateinit var routingPresetInput: Button; private lateinit var routingRulesEditor: LinearLayout; private lateinit var selectAppsButton: Button; private lateinit var allExcept: RadioButton; private lateinit var onlySelected: RadioButton
    private lateinit var appsSummary: TextView; private lateinit var domains: EditText
    private lateinit var logDNSRoutes: SwitchMaterial
    private lateinit var sendDiagnostics: Button
    private var routingPresetCatalog = RoutingPresetCatalog()
    /**
     * Selected preset ids for both routing modes together. The set keeps insertion order and is
     * replaced as a whole when presets are applied, restored, canonicalised or reloaded.
     */
    private val selectedRoutingPresetIds = linkedSetOf<String>()
    /**
     * The mode whose drafts the domains field, the apps summary and the preset button currently
     * show.
     */
    private var activeRoutingMode = AppSettings.ROUTE_ALL_EXCEPT
    /**
     * Snapshot of the stored network settings taken after loading. save() compares it with a fresh
     * snapshot to decide whether to offer a reconnect.
     */
    private var initialNetworkSettings = ""
    /**
     * Raised when a theme preview is expected to recreate the activity. It is written to the
     * instance state, so the recreated activity can tell that the restart came from a preview.
     */
    private var pendingThemeActivityRecreation = false
    /**
     * True while code itself sets routing widgets. The change listeners check it, so these
     * programmatic updates do not mark the draft as touched.
     */
    private var renderingRoutingPreset = false

    /**
     * Set once the user edits any routing widget. A touched draft is never replaced by a
     * background catalogue refresh; the refresh can only mark it stale.
     */
    private var routingDraftTouched = false
    /**
     * Marks that the catalogue or the stored settings changed under a touched draft, so save()
     * reloads instead of committing.
     */
    private var routingDraftStale = false
    /**
     * Identity of the catalogue the current draft was built from. Both save paths compare it with
     * the identity of the stored catalogue.
     */
    private var routingDraftCatalogIdentity = ""
    /**
     * Token source shared by both executors. After destroy(), no token captured earlier may
     * publish.
     */
    private val asyncLifecycle = SettingsLifecycleGate()
    private val asyncExecutor = LifecycleSafeExecutorService(Executors.newSingleThreadExecutor(), asyncLifecycle)
    /**
     * Icons keyed by package name, holding at most MAX_APP_PICKER_CACHED_ICONS entries. The cache
     * is emptied in onDestroy.
     */
    internal val appIconCache = LruCache<String, LoadedAppIcon>(MAX_APP_PICKER_CACHED_ICONS)
    // Low-priority worker for the installed-app catalogue and app icons.
    private val appPickerExecutor = LifecycleSafeExecutorService(
        Executors.newSingleThreadExecutor { runnable ->
            Thread({
                // Lowers the worker thread's priority. A failure is ignored so that the task still
                // runs.
                runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
                runnable.run()
            }, "zallatia-app-picker")
        },
        asyncLifecycle,
    )
    /**
     * Decides what a picker request, a finished load or a change of switch or mode should do, and
     * returns that as an AppPickerEffect.
     */
    private val appPickerCoordinator = AppPickerCoordinator()
    /**
     * Original button caption, put back whenever the picker is not loading.
     */
    private var selectAppsIdleText = ""
    private var activeAppsDialog: AlertDialog? = null
    private var activeAppsAdapter: ArrayAdapter<AppChoice>? = null
    /**
     * Incremented for each new picker dialog and on every invalidation. Icon tasks read it on the
     * worker thread, which is why it is volatile, and drop results that belong to an older dialog.
     */
    @Volatile
    private var appPickerDialogGeneration = 0L
    /**
     * Packages whose icon load is in flight for the current dialog generation. The set is cleared
     * on invalidation.
     */
    private val appIconRequests = linkedSetOf<String>()
    /**
     * Finishes the screen when any of the account actions registered in onCreate is broadcast.
     */
    private val accountRevokedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }
    /**
     * Selected packages per routing mode, keyed by the AppSettings route constants. The picker
     * dialog edits these sets in place.
     */
    private val packageDrafts = linkedMapOf<String, MutableSet<String>>()
    /**
     * Raw domain text per routing mode, one entry per line. It is parsed and validated only in
     * save().
     */
    private val domainDrafts = linkedMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme draft is built before super.onCreate, so a preview mode saved across a
        // recreation takes precedence over the stored theme mode.
        themeDraft = SettingsThemeDraft.create(
            AppSettings(this).themeMode,
            savedInstanceState?.getString(STATE_THEME_PREVIEW_MODE),
        )
        // Apply the previewed theme before the view hierarchy is inflated.
        delegate.localNightMode = AppTheme.nightMode(themeDraft.previewMode)
        super.onCreate(savedInstanceState)
        // Mark a recreation that was caused by a theme preview.
        if (savedInstanceState?.getBoolean(STATE_THEME_PREVIEW_RECREATION) == true) {
            AppTheme.markThemeOnlyStart(this)
        }
        setContentView(R.layout.activity_settings); installSystemBarInsets()
        // The receiver is registered before the account check, so even when the screen finishes
        // early there is a receiver for onDestroy's unconditional unregisterReceiver.
        ContextCompat.registerReceiver(this, accountRevokedReceiver, IntentFilter().apply {
            addAction(ACTION_ACCOUNT_SESSION_REVOKED)
            addAction(ACTION_ACCOUNT_SESSION_EXPIRED)
            addAction(ACTION_DEVICE_REACTIVATION_REQUIRED)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        secureStore = SecureStore(this)
        // On an early return the widgets and settings stay uninitialised. That is why
        // onSaveInstanceState, setAppPickerState and updateSplitOptions test isInitialized before
        // touching views.
        if (leaveForDurableAccountStateIfNeeded()) return
        settings = AppSettings(this)
        themeToggleGroup = findViewById(R.id.themeToggleGroup)
        dnsPrimary = findViewById(R.id.dnsPrimaryEdit); dnsSecondary = findViewById(R.id.dnsSecondaryEdit); reconnect = findViewById(R.id.reconnectSwitch)
        showAdditionalInfo = findViewById(R.id.showAdditionalInfoSwitch); betaTrafficPanelsOptions = findViewById(R.id.betaTrafficPanelsOptions); showTrafficPanel = findViewById(R.id.showTrafficPanelSwitch); showCurrentSpeedPanel = findViewById(R.id.showCurrentSpeedPanelSwitch); additionalInfoOptions = findViewById(R.id.additionalInfoOptions); showExternalIP = findViewById(R.id.showExternalIpCheck); showActiveProtocol = findViewById(R.id.showActiveProtocolCheck); showProviderIP = findViewById(R.id.showProviderIpCheck); showSessionTime = findViewById(R.id.showSessionTimeCheck); showServer = findViewById(R.id.showServerCheck); showLocation = findViewById(R.id.showLocationCheck)
        splitTunneling = findViewById(R.id.splitTunnelingSwitch); splitOptions = findViewById(R.id.splitTunnelingOptions); routingPresetInput = findViewById(R.id.routingPresetInput); routingRulesEditor = findViewById(R.id.routingRulesEditor); selectAppsButton = findViewById(R.id.selectAppsButton); selectAppsIdleText = selectAppsButton.text.toString(); allExcept = findViewById(R.id.allExceptRadio); onlySelected = findViewById(R.id.onlySelectedRadio)
        appsSummary = findViewById(R.id.appsSummary); domains = findViewById(R.id.domainsEdit)
        logDNSRoutes = findViewById(R.id.logDnsRoutesSwitch)
        sendDiagnostics = findViewById(R.id.sendDiagnosticsButton)
        activeRoutingMode = settings.routingMode
        routingPresetCatalog = RoutingPresetRepository.load(this)
        // The legacy load and ensureRoutingRuleLayers run under routingPresetStateLock, the same
        // lock that save() holds while committing. When a legacy applied catalogue exists, it is
        // used instead of the current one.
        synchronized(routingPresetStateLock) {
            val legacyPresetCatalog = RoutingPresetRepository.loadAppliedForMigration(this)
            settings.ensureRoutingRuleLayers(legacyPresetCatalog ?: routingPresetCatalog)
        }
        // Baseline identity that both the background refresh and save() compare against.
        routingDraftCatalogIdentity = routingPresetCatalogIdentity(routingPresetCatalog)
        selectedRoutingPresetIds.addAll(routingPresetSelectionsForSettingsUI(
            routingPresetCatalog,
            settings.routingPresetSelectionVersion,
            settings.rawRoutingPresetSelections,
            settings.routingPresetIds,
        ))
        // Drafts start from settings.manualRoutingRules(). Domains become sorted,
        // newline-separated text, and save() later unites these drafts with the preset layer.
        val manualRules = settings.manualRoutingRules()
        packageDrafts[AppSettings.ROUTE_ALL_EXCEPT] = manualRules.excludedPackages.toMutableSet()
        packageDrafts[AppSettings.ROUTE_ONLY_SELECTED] = manualRules.onlySelectedPackages.toMutableSet()
        domainDrafts[AppSettings.ROUTE_ALL_EXCEPT] = manualRules.excludedDomains.sorted().joinToString("\n")
        domainDrafts[AppSettings.ROUTE_ONLY_SELECTED] = manualRules.onlySelectedDomains.sorted().joinToString("\n")
        // Values saved in the instance state override what was just loaded from settings.
        restoreRoutingDraftState(savedInstanceState)
        // The snapshot is built from stored settings, not from the restored draft, so only a save
        // that changes stored values counts as a network change.
        initialNetworkSettings = networkSettingsSnapshot()
        themeToggleGroup.check(
            when (themeDraft.previewMode) {
                AppSettings.THEME_LIGHT -> R.id.themeLightButton
                AppSettings.THEME_DARK -> R.id.themeDarkButton
                else -> R.id.themeSystemButton
            },
        )
        // Uncheck events are ignored, and so is picking the mode that is already previewed.
        // Otherwise the preview changes and the recreation flag is raised before previewLocally
        // runs.
        themeToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val requestedMode = when (checkedId) {
                R.id.themeLightButton -> AppSettings.THEME_LIGHT
                R.id.themeDarkButton -> AppSettings.THEME_DARK
                else -> AppSettings.THEME_SYSTEM
            }
            if (requestedMode == themeDraft.previewMode) return@addOnButtonCheckedListener
            themeDraft = themeDraft.select(requestedMode)
            pendingThemeActivityRecreation = true
            if (!AppTheme.previewLocally(this, themeDraft.previewMode)) {
                // The preview did not recreate the activity.
                pendingThemeActivityRecreation = false
            }
        }
        dnsPrimary.setText(settings.dnsPrimary); dnsSecondary.setText(settings.dnsSecondary); reconnect.isChecked = settings.autoReconnect
        // The stable build's channel never matches, so the beta panel group is always hidden. save() applies
        // the same test before writing those two settings.
        showAdditionalInfo.isChecked = settings.showAdditionalInfo; betaTrafficPanelsOptions.isGone = !BuildConfig.RELEASE_CHANNEL.equals("beta", ignoreCase = true); showTrafficPanel.isChecked = settings.showTrafficPanel; showCurrentSpeedPanel.isChecked = settings.showCurrentSpeedPanel
        showExternalIP.isChecked = settings.showExternalIP; showActiveProtocol.isChecked = settings.showActiveProtocol; showProviderIP.isChecked = settings.showProviderIP; showSessionTime.isChecked = settings.showSessionTime; showServer.isChecked = settings.showServer; showLocation.isChecked = settings.showLocation
        logDNSRoutes.isChecked = settings.logDNSRoutes
        splitTunneling.isChecked = settings.splitTunnelingEnabled
        (if (activeRoutingMode == AppSettings.ROUTE_ONLY_SELECTED) onlySelected else allExcept).isChecked = true
        // Widgets are filled before the listeners below are attached, so this initial setup does
        // not mark the draft as touched.
        domains.setText(domainDrafts.getValue(activeRoutingMode)); updateAppsSummary(); renderRoutingPresetSelector(); updateSplitOptions(); updateAdditionalInfoOptions()
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }; findViewById<Button>(R.id.saveButton).setOnClickListener { save() }
        selectAppsButton.setOnClickListener { requestAppPicker() }; routingPresetInput.setOnClickListener { showRoutingPresetSelector() }
        // Each routing listener marks the draft as touched unless renderingRoutingPreset shows
        // that code made the change. The radio listeners act only for the button that became
        // checked.
        splitTunneling.setOnCheckedChangeListener { _, _ -> if (!renderingRoutingPreset) routingDraftTouched = true; updateSplitOptions() }
        showAdditionalInfo.setOnCheckedChangeListener { _, _ -> updateAdditionalInfoOptions() }
        allExcept.setOnCheckedChangeListener { _, checked -> if (checked) { if (!renderingRoutingPreset) routingDraftTouched = true; switchRoutingMode(AppSettings.ROUTE_ALL_EXCEPT) } }
        onlySelected.setOnCheckedChangeListener { _, checked -> if (checked) { if (!renderingRoutingPreset) routingDraftTouched = true; switchRoutingMode(AppSettings.ROUTE_ONLY_SELECTED) } }
        domains.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) { if (!renderingRoutingPreset) routingDraftTouched = true }
        })
        findViewById<Button>(R.id.openVpnSettingsButton).setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS))
        }
        sendDiagnostics.setOnClickListener { sendDiagnosticLog() }
        // A recreation caused by a theme preview skips the network catalogue refresh.
        if (savedInstanceState?.getBoolean(STATE_THEME_PREVIEW_RECREATION) != true) refreshRoutingPresets()
        // The load is posted to the button's message queue, so the catalogue fetch starts only
        // after onCreate has returned.
        selectAppsButton.post { prefetchAppChoices() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Copies the edit field into the active mode's draft so that unsaved domain text survives
        // recreation. The check covers a screen that finished before its views were bound.
        if (::domains.isInitialized) stashActiveRules()
        outState.putString(STATE_THEME_PREVIEW_MODE, themeDraft.previewMode)
        outState.putBoolean(STATE_THEME_PREVIEW_RECREATION, pendingThemeActivityRecreation)
        outState.putString(STATE_ACTIVE_ROUTING_MODE, activeRoutingMode)
        outState.putStringArrayList(STATE_SELECTED_ROUTING_PRESETS, ArrayList(selectedRoutingPresetIds))
        outState.putStringArrayList(STATE_EXCLUDED_PACKAGES_DRAFT, ArrayList(packageDrafts[AppSettings.ROUTE_ALL_EXCEPT].orEmpty()))
        outState.putStringArrayList(STATE_INCLUDED_PACKAGES_DRAFT, ArrayList(packageDrafts[AppSettings.ROUTE_ONLY_SELECTED].orEmpty()))
        outState.putString(STATE_EXCLUDED_DOMAINS_DRAFT, domainDrafts[AppSettings.ROUTE_ALL_EXCEPT].orEmpty())
        outState.putString(STATE_INCLUDED_DOMAINS_DRAFT, domainDrafts[AppSettings.ROUTE_ONLY_SELECTED].orEmpty())
        outState.putBoolean(STATE_ROUTING_DRAFT_TOUCHED, routingDraftTouched)
        outState.putBoolean(STATE_ROUTING_DRAFT_STALE, routingDraftStale)
        outState.putString(STATE_ROUTING_CATALOG_IDENTITY, routingDraftCatalogIdentity)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The gate is closed first, so tasks that finish during shutdown find their token
        // rejected. Then both executors are stopped with interruption.
        asyncLifecycle.destroy()
        asyncExecutor.shutdownNow()
        appPickerExecutor.shutdownNow()
        appPickerCoordinator.destroy()
        // The dismiss listener is removed before dismissing, so its coordinator and button updates
        // do not run during teardown.
        activeAppsDialog?.setOnDismissListener(null)
        activeAppsDialog?.dismiss()
        activeAppsDialog = null
        // Dropping the catalogue and bumping the dialog generation makes any pending icon task
        // discard its result.
        appChoicesCache = null
        invalidateAppIconRequests()
        appIconCache.evictAll()
        unregisterReceiver(accountRevokedReceiver)
        super.onDestroy()
        AppTheme.markSettingsActivityDestroyed(this)
    }

    /**
     * UI-thread check that combines the gate token with the activity's finishing and destroyed
     * state.
     */
    private fun asyncResultMayPublish(token: Long): Boolean =
        asyncLifecycle.mayPublish(token) && !isFinishing && !isDestroyed

    /**
     * Leaves the screen when the stored account state no longer allows it to stay open.
     */
    private fun leaveForDurableAccountStateIfNeeded(): Boolean {
        // The action depends on whether a session exists, whether a reactivation record exists and
        // whether the caller expected a session. Only CONTINUE keeps the screen open.
        val accountState = secureStore.reconcileAccountState()
        return when (secondaryAccountScreenAction(
            accountState.session != null,
            accountState.reactivation != null,
            intent.getBooleanExtra(EXTRA_EXPECTED_ACCOUNT_SESSION, false),
        )) {
            SecondaryAccountScreenAction.CONTINUE -> false
            SecondaryAccountScreenAction.DEVICE_REACTIVATION -> {
                // Shows the reactivation status title and detail when they are available, and a
                // fixed message otherwise.
                val status = accountState.reactivation?.let { deviceReactivationStatus(it) }
                Toast.makeText(
                    this,
                    status?.let { "${it.title}. ${it.detail}" }
                        ?: "Для повторной привязки устройства требуется подтверждение по электронной почте.",
                    Toast.LENGTH_LONG,
                ).show()
                finish()
                true
            }
            SecondaryAccountScreenAction.SESSION_EXPIRED -> {
                Toast.makeText(this, ACCOUNT_SESSION_EXPIRED_GUIDANCE, Toast.LENGTH_LONG).show()
                finish()
                true
            }
        }
    }

    /**
     * Validates the DNS fields and both domain drafts, then builds one routing snapshot and
     * commits it under the preset lock, but only if the draft still matches the stored catalogue.
     * After that it writes the remaining settings and finishes, first asking about a reconnect if
     * the network settings changed while a tunnel is active.
     */
    private fun save() {
        // A stale or out-of-date draft is replaced with stored settings and nothing is saved, so
        // the user has to press Save again.
        if (refreshStaleRoutingDraftIfNeeded()) return
        val primary = dnsPrimary.text.toString().trim(); val secondary = dnsSecondary.text.toString().trim()
        // Primary DNS is required and secondary may be blank. Either failure returns before
        // anything is written.
        if (!validDnsIPAddress(primary) || (secondary.isNotBlank() && !validDnsIPAddress(secondary))) {
            AlertDialog.Builder(this).setTitle("DNS").setMessage("Укажите корректные IP-адреса DNS.").setPositiveButton("ОК", null).show()
            return
        }
        // The active mode's text is stashed first, so both modes are parsed from their drafts.
        stashActiveRules()
        val parsedDomains = linkedMapOf<String, Set<String>>()
        listOf(AppSettings.ROUTE_ALL_EXCEPT, AppSettings.ROUTE_ONLY_SELECTED).forEach { mode ->
            val validationContext = if (mode == AppSettings.ROUTE_ONLY_SELECTED) "Только через VPN" else "Исключения из VPN"
            // Both modes are validated, not only the active one. The first parse error shows a
            // dialog naming the mode, and because forEach is inline, the return leaves save()
            // itself.
            val domainsResult = runCatching { parseDomains(domainDrafts[mode].orEmpty()) }
            parsedDomains[mode] = domainsResult.getOrElse { error ->
                AlertDialog.Builder(this)
                    .setTitle("Сайты · $validationContext")
                    .setMessage(error.message ?: "Проверьте список доменов.")
                    .setPositiveButton("ОК", null).show()
                return
            }
        }
        // Without a usable catalogue, the selections, picker ids and preset rules all fall back to
        // the values already in settings, so stored presets are not cleared.
        val catalogAvailable = routingPresetCatalogAvailable(routingPresetCatalog)
        val committedSelections = if (catalogAvailable) {
            canonicalRoutingPresetSelections(routingPresetCatalog, selectedRoutingPresetIds)
        } else {
            // Without a usable catalogue the stored selections are kept.
            settings.rawRoutingPresetSelections
        }
        // Picker ids are the union of the ids that are valid for each mode under the committed
        // selections.
        val committedPickerIds = if (catalogAvailable) {
            buildSet {
                addAll(routingPresetIdsForMode(routingPresetCatalog, committedSelections, AppSettings.ROUTE_ONLY_SELECTED))
                addAll(routingPresetIdsForMode(routingPresetCatalog, committedSelections, AppSettings.ROUTE_ALL_EXCEPT))
            }
        } else settings.routingPresetIds
        val manualRules = RoutingRuleLayer(
            excludedPackages = packageDrafts[AppSettings.ROUTE_ALL_EXCEPT].orEmpty().toSet(),
            excludedDomains = parsedDomains[AppSettings.ROUTE_ALL_EXCEPT].orEmpty(),
            onlySelectedPackages = packageDrafts[AppSettings.ROUTE_ONLY_SELECTED].orEmpty().toSet(),
            onlySelectedDomains = parsedDomains[AppSettings.ROUTE_ONLY_SELECTED].orEmpty(),
        )
        val appliedPresetRules = if (catalogAvailable) {
            composeRoutingPresetRuleLayer(routingPresetCatalog, committedSelections)
        } else settings.routingSettingsSnapshot().presetRules
        // Effective rules are the manual rules united with the preset layer. For example, a manual
        // domain a.com and a preset supplying b.com give both entries.
        val effectiveRules = manualRules.union(appliedPresetRules)
        // With split tunnelling on in only-selected mode, at least one effective package or domain
        // is required, and preset entries count. All-except mode has no such requirement.
        if (splitTunneling.isChecked &&
            (onlySelected.isChecked && effectiveRules.onlySelectedPackages.isEmpty() && effectiveRules.onlySelectedDomains.isEmpty())) {
            AlertDialog.Builder(this)
                .setTitle("Раздельное туннелирование")
                .setMessage("Для режима «только выбранные» добавьте хотя бы одно приложение, сайт или пресет.")
                .setPositiveButton("ОК", null).show()
            return
        }
        // Preset selections, rule layers and effective rules are committed as one snapshot.
        val transactionalSnapshot = checkNotNull(routingDraftCommit(
            RoutingDraftAction.SAVE,
            layeredRoutingSettings(RoutingSettingsSnapshot(
                splitEnabled = splitTunneling.isChecked,
                mode = if (onlySelected.isChecked) AppSettings.ROUTE_ONLY_SELECTED else AppSettings.ROUTE_ALL_EXCEPT,
                presetIds = committedPickerIds,
                excludedPackages = effectiveRules.excludedPackages,
                excludedDomains = effectiveRules.excludedDomains,
                onlySelectedPackages = effectiveRules.onlySelectedPackages,
                onlySelectedDomains = effectiveRules.onlySelectedDomains,
                presetSelections = committedSelections,
            ), manualRules, appliedPresetRules),
        ))
        // Commit only while the draft still matches the stored catalogue.
        val (committed, currentCatalog) = synchronized(routingPresetStateLock) {
            // The catalogue is reloaded inside the lock, so the identity check and the commit see
            // the same stored catalogue.
            val currentCatalog = RoutingPresetRepository.load(this)
            val current = !routingDraftStale &&
                routingDraftCatalogIdentity == routingPresetCatalogIdentity(currentCatalog)
            if (current) settings.commitRoutingSettings(transactionalSnapshot)
            current to currentCatalog
        }
        // On a mismatch the draft is replaced with stored settings, and save() returns before DNS
        // and display settings are written.
        if (!committed) {
            rejectStaleRoutingDraft(currentCatalog)
            return
        }
        // Non-routing settings are written only after the routing commit has succeeded.
        settings.dnsPrimary = primary; settings.dnsSecondary = secondary; settings.autoReconnect = reconnect.isChecked
        settings.showAdditionalInfo = showAdditionalInfo.isChecked
        if (BuildConfig.RELEASE_CHANNEL.equals("beta", ignoreCase = true)) {
            settings.showTrafficPanel = showTrafficPanel.isChecked
            settings.showCurrentSpeedPanel = showCurrentSpeedPanel.isChecked
        }
        settings.showExternalIP = showExternalIP.isChecked; settings.showActiveProtocol = showActiveProtocol.isChecked; settings.showProviderIP = showProviderIP.isChecked; settings.showSessionTime = showSessionTime.isChecked; settings.showServer = showServer.isChecked; settings.showLocation = showLocation.isChecked
        settings.logDNSRoutes = logDNSRoutes.isChecked
        // The logging flag is both stored and passed to AndroidDNSRoutingLog straight away.
        AndroidDNSRoutingLog.setEnabled(this, logDNSRoutes.isChecked)
        // Both snapshots read stored settings. For example, changing only the theme or the display
        // flags leaves them equal, and no reconnect prompt appears.
        val networkChanged = initialNetworkSettings != networkSettingsSnapshot()
        // Only the connected and connecting states count as an active tunnel.
        val tunnelActive =
            ZallaTiaVpnService.CURRENT_STATE == "connected" ||
            ZallaTiaVpnService.CURRENT_STATE == "connecting"
        // The dialog cannot be cancelled, so the screen finishes only through one of its two
        // buttons.
        if (networkChanged && tunnelActive) {
            AlertDialog.Builder(this)
                .setTitle("Настройки изменены")
                .setMessage("Переподключить VPN сейчас? Во время переключения трафик будет заблокирован и не уйдёт напрямую через провайдера.")
                .setPositiveButton("Переподключить") { _, _ -> ZallaTiaVpnService.reconnect(this); finishAfterSave() }
                .setNegativeButton("Позже") { _, _ -> finishAfterSave() }
                .setCancelable(false).show()
        } else {
            finishAfterSave()
        }
    }

    private fun finishAfterSave() {
        // Only a preview that differs from the persisted mode is written. The result extra tells
        // the caller that the theme changed.
        if (themeDraft.changed) {
            // The theme is persisted only after a successful save.
            settings.themeMode = themeDraft.previewMode
            AppTheme.beginSettingsThemeCommit(
                themeDraft.previewMode,
                this,
                MainActivity::class.java.name,
            )
            setResult(RESULT_OK, Intent().putExtra(EXTRA_THEME_CHANGED, true))
        }
        finish()
    }

    /**
     * Launcher catalogue after a successful load. It is null before the first load and again after
     * onDestroy.
     */
    private var appChoicesCache: List<AppChoice>? = null
    /**
     * Stops startAppChoiceLoad from starting a second load. It is cleared on the UI thread when a
     * load publishes.
     */
    private var appChoicesLoading = false
    private lateinit var secureStore: SecureStore
    /**
     * Created on first use by an icon task, and used only on the picker worker thread.
     */
    private var appIconLoader: AppIconLoader? = null
    private lateinit var themeDraft: SettingsThemeDraft

    private fun sendDiagnosticLog() {
        // The upload needs the stored session's account_token. A blank token shows a dialog and
        // sends nothing.
        val token = secureStore.loadSession()?.raw?.optString("account_token").orEmpty()
        if (token.isBlank()) {
            AlertDialog.Builder(this).setTitle("Диагностика").setMessage("Сначала войдите в аккаунт.").setPositiveButton("ОК", null).show()
            return
        }
        // The button stays disabled until a result is published, which prevents duplicate uploads.
        sendDiagnostics.isEnabled = false
        DiagnosticLog.event(this, "diagnostics", "upload requested")
        // The token is captured on the UI thread before submission. It is checked on the worker
        // before any work and again on the UI thread before views are touched.
        val capturedToken = asyncLifecycle.capture()
        try {
            asyncExecutor.execute {
                if (!asyncLifecycle.mayPublish(capturedToken) || Thread.currentThread().isInterrupted) return@execute
                // Any exception from reading the log or uploading becomes a failed result instead
                // of escaping the worker.
                val result = runCatching {
                    ApiClient.sendDiagnostics(CONTROL_PLANE_GATEWAY, token, DiagnosticLog.read(this))
                }
                runOnUiThread {
                    if (!asyncResultMayPublish(capturedToken)) return@runOnUiThread
                    sendDiagnostics.isEnabled = true
                    result.onSuccess { id ->
                        DiagnosticLog.event(this, "diagnostics", "upload succeeded; id=$id")
                        AlertDialog.Builder(this).setTitle("Диагностика").setMessage("Журнал отправлен. Номер: $id").setPositiveButton("ОК", null).show()
                    }
                    result.onFailure { error ->
                        DiagnosticLog.event(this, "diagnostics", "upload failed: ${error.message}")
                        // Revoked sessions and expired or invalid sessions are passed to the
                        // publish helpers along with the token that was sent. Any other error
                        // shows a dialog.
                        when {
                            isAccountSessionRevoked(error) -> publishAccountSessionRevoked(
                                this,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                token,
                            )
                            isAccountSessionExpiredOrInvalid(error) -> publishAccountSessionExpired(
                                this,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                token,
                            )
                            else -> AlertDialog.Builder(this)
                                .setTitle("Диагностика")
                                .setMessage(userFacingOperationError(error, "Не удалось отправить журнал. Проверьте подключение к интернету."))
                                .setPositiveButton("ОК", null).show()
                        }
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // Submission is rejected once the executor is shut down. The button is re-enabled only
            // if the screen may still publish.
            if (asyncResultMayPublish(capturedToken)) sendDiagnostics.isEnabled = true
        }
    }

    /**
     * Lines are trimmed, blanks are dropped and each line is normalised. The first 100 entries are
     * taken before de-duplication, so duplicates count toward the cap. For example, 150 lines
     * containing 20 repeats keep only the first 100 entries, which give between 80 and 100 distinct
     * domains. The rest are dropped without a message.
     */
    private fun parseDomains(value: String): Set<String> = value.lineSequence().map(String::trim).filter(String::isNotEmpty).map(::normalizedRoutingDomain).take(100).toSet()

    private fun restoreRoutingDraftState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) return
        // Only the two known mode values are accepted. Any other saved value keeps the mode loaded
        // from settings.
        activeRoutingMode = savedInstanceState.getString(STATE_ACTIVE_ROUTING_MODE)
            ?.takeIf { it == AppSettings.ROUTE_ALL_EXCEPT || it == AppSettings.ROUTE_ONLY_SELECTED }
            ?: activeRoutingMode
        savedInstanceState.getStringArrayList(STATE_SELECTED_ROUTING_PRESETS)?.let {
            selectedRoutingPresetIds.clear()
            selectedRoutingPresetIds.addAll(it)
        }
        savedInstanceState.getStringArrayList(STATE_EXCLUDED_PACKAGES_DRAFT)?.let {
            packageDrafts[AppSettings.ROUTE_ALL_EXCEPT] = it.toMutableSet()
        }
        savedInstanceState.getStringArrayList(STATE_INCLUDED_PACKAGES_DRAFT)?.let {
            packageDrafts[AppSettings.ROUTE_ONLY_SELECTED] = it.toMutableSet()
        }
        // containsKey keeps the draft loaded from settings when the key is absent, while a saved
        // empty string still clears the list.
        if (savedInstanceState.containsKey(STATE_EXCLUDED_DOMAINS_DRAFT)) {
            domainDrafts[AppSettings.ROUTE_ALL_EXCEPT] = savedInstanceState.getString(STATE_EXCLUDED_DOMAINS_DRAFT).orEmpty()
        }
        if (savedInstanceState.containsKey(STATE_INCLUDED_DOMAINS_DRAFT)) {
            domainDrafts[AppSettings.ROUTE_ONLY_SELECTED] = savedInstanceState.getString(STATE_INCLUDED_DOMAINS_DRAFT).orEmpty()
        }
        routingDraftTouched = savedInstanceState.getBoolean(
            STATE_ROUTING_DRAFT_TOUCHED,
            routingDraftTouched,
        )
        routingDraftStale = savedInstanceState.getBoolean(
            STATE_ROUTING_DRAFT_STALE,
            routingDraftStale,
        )
        savedInstanceState.getString(STATE_ROUTING_CATALOG_IDENTITY)?.let {
            routingDraftCatalogIdentity = it
        }
    }

    private fun networkSettingsSnapshot(): String = buildString {
        append(settings.dnsPrimary).append('|')
        append(settings.dnsSecondary).append('|')
        append(settings.splitTunnelingEnabled).append('|')
        append(settings.routingMode).append('|')
        append(routingPresetSelectionsForSettingsUI(
            routingPresetCatalog,
            settings.routingPresetSelectionVersion,
            settings.rawRoutingPresetSelections,
            settings.routingPresetIds,
        ).sorted().joinToString(",")).append('|')
        append(settings.excludedPackages.sorted().joinToString(",")).append('|')
        append(settings.excludedDomains.sorted().joinToString(",")).append('|')
        append(settings.onlySelectedPackages.sorted().joinToString(",")).append('|')
        append(settings.onlySelectedDomains.sorted().joinToString(","))
    }

    /**
     * The coordinator picks an effect from the switch, the active mode and whether the catalogue
     * is cached or loading. applyAppPickerEffect then carries it out.
     */
    private fun requestAppPicker() {
        val effect = appPickerCoordinator.requestOpen(
            splitTunneling.isChecked,
            activeRoutingMode,
            appChoicesCache != null,
            appChoicesLoading,
        )
        applyAppPickerEffect(effect, appChoicesCache)
    }

    // Warms the launcher catalogue once the screen has been laid out.
    private fun prefetchAppChoices() {
        // Capturing and checking the token at once skips the load if the screen was destroyed
        // before this posted call ran.
        val capturedToken = asyncLifecycle.capture()
        if (asyncLifecycle.mayPublish(capturedToken) && appChoicesCache == null) {
            startAppChoiceLoad()
        }
    }

    private fun startAppChoiceLoad() {
        // At most one load runs at a time, and none runs once the catalogue is cached.
        if (appChoicesLoading || appChoicesCache != null) return
        appChoicesLoading = true
        val capturedToken = asyncLifecycle.capture()
        appPickerExecutor.execute {
            // The gate and the interrupt flag are checked first, so a task that starts after
            // onDestroy does nothing.
            if (!asyncLifecycle.mayPublish(capturedToken) || Thread.currentThread().isInterrupted) return@execute
            val result = runCatching { loadAppChoices() }
            runOnUiThread {
                if (!asyncResultMayPublish(capturedToken)) return@runOnUiThread
                appChoicesLoading = false
                result.onSuccess { apps ->
                    appChoicesCache = apps
                    // The coordinator is told the load finished, so a picker request that was
                    // waiting for the load can now open.
                    val effect = appPickerCoordinator.loadFinished(
                        true,
                        splitTunneling.isChecked,
                        activeRoutingMode,
                    )
                    applyAppPickerEffect(effect, apps)
                }
                result.onFailure { error ->
                    DiagnosticLog.event(this, "settings", "application catalogue load failed: ${error.message}")
                    val effect = appPickerCoordinator.loadFinished(
                        false,
                        splitTunneling.isChecked,
                        activeRoutingMode,
                    )
                    applyAppPickerEffect(effect, appChoicesCache)
                }
            }
        }
    }

    private fun applyAppPickerEffect(
        effect: AppPickerEffect,
        apps: List<AppChoice>?,
    ) {
        // Turns each coordinator effect into button state and dialogs. A Show effect without a
        // catalogue dismisses the picker and logs the event instead of opening an empty list.
        when (effect) {
            AppPickerEffect.StartLoad -> {
                setAppPickerState(active = true, loading = true)
                startAppChoiceLoad()
            }
            AppPickerEffect.WaitForLoad -> {
                setAppPickerState(active = true, loading = true)
            }
            is AppPickerEffect.Show -> {
                if (apps == null) {
                    appPickerCoordinator.dismiss()
                    setAppPickerState(active = false, loading = false)
                    DiagnosticLog.event(this, "settings", "application picker cancelled: catalogue was unavailable")
                    return
                }
                setAppPickerState(active = true, loading = false)
                showAppPicker(apps, effect.routingMode)
            }
            AppPickerEffect.ShowError -> {
                setAppPickerState(active = true, loading = false)
                showAppPickerFailure()
            }
            AppPickerEffect.Cancel -> {
                setAppPickerState(active = false, loading = false)
            }
            AppPickerEffect.Ignore -> Unit
        }
    }

    private fun loadAppChoices(): List<AppChoice> {
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val choicesByPackage = linkedMapOf<String, AppChoice>()
        // A package can have several launcher activities. Only the first one seen is kept for each
        // package, and this app's own package is skipped.
        packageManager.queryIntentActivities(launcherIntent, 0).forEach { info ->
            // Stop as soon as the worker has been cancelled.
            if (Thread.currentThread().isInterrupted) throw InterruptedException("application catalogue load cancelled")
            val packageName = info.activityInfo.packageName
            if (packageName == this.packageName || !choicesByPackage.containsKey(packageName)) {
                if (packageName != this.packageName) choicesByPackage[packageName] = appChoice(info, packageName)
            }
        }
        // Sorting uses lower-cased labels, so case does not affect order. For example, alpha sorts
        // before Beta.
        return choicesByPackage.values
            .sortedBy { it.label.lowercase() }
            .also { apps -> DiagnosticLog.event(this, "settings", "application catalogue loaded; total=${apps.size}") }
    }

    private fun showAppPicker(apps: List<AppChoice>, pickerMode: String) {
        // A picker that reaches a finishing or destroyed screen is dismissed instead of shown.
        if (isFinishing || isDestroyed) {
            appPickerCoordinator.dismiss()
            setAppPickerState(active = false, loading = false)
            return
        }
        // getOrPut makes sure the mode has a set. Because the dialog edits this set directly,
        // clicks change the draft immediately, not when the dialog closes.
        val checkedPackages = packageDrafts.getOrPut(pickerMode) { linkedSetOf() }
        // Copy taken before any edits. On dismiss it is compared with the set so that only real
        // selection changes are logged.
        val initialPackages = checkedPackages.toSet()
        // Icons are 40 dp. For example, at density 2.75 this is 110 pixels, and the size is never
        // below 1.
        val iconSize = (40 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val placeholder = ContextCompat.getDrawable(this, android.R.drawable.sym_def_app_icon)
            ?.apply { setBounds(0, 0, iconSize, iconSize) }
        // Each dialog gets a new generation, so icon tasks from earlier dialogs discard their
        // results.
        appPickerDialogGeneration += 1L
        val dialogGeneration = appPickerDialogGeneration
        val list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            dividerHeight = 0
        }
        // Rows show the cached icon, or the placeholder while the icon is requested.
        val adapter = object : ArrayAdapter<AppChoice>(this, android.R.layout.simple_list_item_multiple_choice, apps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent) as TextView
                val choice = getItem(position) ?: return row
                row.text = choice.label
                val cachedIcon = appIconCache.get(choice.packageName)
                // Icons are requested only as rows are drawn, and requestAppIcon ignores repeated
                // requests.
                if (cachedIcon == null) requestAppIcon(choice, dialogGeneration)
                row.setCompoundDrawablesRelative(cachedIcon?.drawable ?: placeholder, null, null, null)
                return row
            }
        }
        list.adapter = adapter
        activeAppsAdapter = adapter
        // The checked state of each row comes from the draft before the dialog is shown.
        apps.indices.forEach { index ->
            list.setItemChecked(index, checkedPackages.contains(apps[index].packageName))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Приложения")
            .setView(list)
            .setPositiveButton("Закрыть", null)
            .create()
        // Each click adds or removes the package in the draft set and marks the draft as touched.
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.isItemChecked(position)) {
                checkedPackages.add(apps[position].packageName)
            } else {
                checkedPackages.remove(apps[position].packageName)
            }
            routingDraftTouched = true
            updateAppsSummary()
        }
        // The apps summary is refreshed when the dialog closes, and a change is logged if the
        // selection differs.
        showSingleAppPickerDialog(dialog) {
            if (initialPackages != checkedPackages.toSet()) {
                DiagnosticLog.event(this, "settings", "application selection changed; mode=$pickerMode selected=${checkedPackages.size} total=${apps.size}")
            }
            updateAppsSummary()
        }
    }

    // Called by picker rows; each icon is requested at most once per dialog.
    internal fun requestAppIcon(choice: AppChoice, dialogGeneration: Long) {
        // Skips requests from a stale dialog, icons already in flight or cached, and packages
        // already marked as failed.
        if (dialogGeneration != appPickerDialogGeneration ||
            appIconRequests.contains(choice.packageName) ||
            appIconCache.get(choice.packageName) != null ||
            choice.iconSource == APP_ICON_SOURCE_FAILED
        ) return
        appIconRequests.add(choice.packageName)
        val capturedToken = asyncLifecycle.capture()
        // Size and background colour are read on the UI thread and captured for the loader.
        val iconSize = (40 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val neutralBackground = ContextCompat.getColor(this, R.color.panel)
        appPickerExecutor.execute {
            if (!asyncLifecycle.mayPublish(capturedToken) || Thread.currentThread().isInterrupted) return@execute
            // The generation is checked again on the worker, because the dialog may have closed
            // while the task waited in the queue.
            if (dialogGeneration != appPickerDialogGeneration) return@execute
            val result = runCatching {
                // The loader is created on first use by this worker and reused by later icon
                // tasks.
                val loader = appIconLoader ?: AppIconLoader(
                    applicationContext,
                    iconSize,
                    neutralBackground,
                ).also { appIconLoader = it }
                loader.load(choice.resolveInfo, choice.label)
            }
            // The result is dropped without publishing if the thread was interrupted or the dialog
            // changed while loading.
            if (Thread.currentThread().isInterrupted || dialogGeneration != appPickerDialogGeneration) return@execute
            runOnUiThread {
                if (
                    !asyncResultMayPublish(capturedToken) ||
                    dialogGeneration != appPickerDialogGeneration
                ) return@runOnUiThread
                // The request entry is removed only when a result publishes. An invalidation
                // clears the whole set anyway.
                appIconRequests.remove(choice.packageName)
                result.onSuccess { icon ->
                    appIconCache.put(choice.packageName, icon)
                    choice.iconSource = icon.source
                }
                // A failed icon keeps the placeholder and is not requested again.
                result.onFailure { choice.iconSource = APP_ICON_SOURCE_FAILED }
                // The adapter is refreshed only while the dialog is showing, which redraws rows
                // with the newly cached icon.
                activeAppsDialog?.let { dialog ->
                    if (dialog.isShowing) activeAppsAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Bumping the generation makes queued and running icon tasks discard their results. The
     * request set and the adapter reference are dropped at the same time.
     */
    private fun invalidateAppIconRequests() {
        appPickerDialogGeneration += 1L
        appIconRequests.clear()
        activeAppsAdapter = null
    }

    private fun showAppPickerFailure() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Приложения")
            .setMessage("Не удалось получить список приложений. Повторите попытку.")
            .setPositiveButton("ОК", null)
            .create()
        showSingleAppPickerDialog(dialog)
    }

    private fun showSingleAppPickerDialog(
        dialog: AlertDialog,
        afterDismiss: () -> Unit = {},
    ) {
        // Only one picker dialog may show at a time. A second request, or a request on a finishing
        // screen, resets the picker state instead of opening a dialog.
        if (isFinishing || isDestroyed || activeAppsDialog?.isShowing == true) {
            invalidateAppIconRequests(); appPickerCoordinator.dismiss(); setAppPickerState(active = false, loading = false); return
        }
        activeAppsDialog = dialog
        // On dismiss the picker returns to idle. The identity check leaves activeAppsDialog alone
        // if it already points to another dialog.
        dialog.setOnDismissListener {
            if (activeAppsDialog === dialog) activeAppsDialog = null
            invalidateAppIconRequests()
            appPickerCoordinator.dismiss()
            setAppPickerState(active = false, loading = false)
            afterDismiss()
        }
        // If show() throws, the same cleanup runs as on dismiss except afterDismiss, and the error
        // is logged.
        runCatching { dialog.show() }.onFailure { error ->
            if (activeAppsDialog === dialog) activeAppsDialog = null
            invalidateAppIconRequests()
            appPickerCoordinator.dismiss()
            setAppPickerState(active = false, loading = false)
            DiagnosticLog.event(this, "settings", "application picker could not open: ${error.message}")
        }
    }

    private fun setAppPickerState(active: Boolean, loading: Boolean) {
        // Returns early if the views were never bound or the activity is destroyed.
        if (!::selectAppsButton.isInitialized || isDestroyed) return
        selectAppsButton.isEnabled = appPickerButtonEnabled(
            splitTunneling.isChecked,
            active,
        )
        // The loading caption shows only while loading. Otherwise the caption captured in onCreate
        // comes back.
        selectAppsButton.text = when {
            loading -> "Загрузка приложений…"
            else -> selectAppsIdleText
        }
    }

    private fun appChoice(info: ResolveInfo, packageName: String): AppChoice {
        // Falls back to the package name when the label cannot be loaded or is blank.
        val label = runCatching { info.loadLabel(packageManager).toString().trim() }.getOrNull().orEmpty().ifBlank { packageName }
        return AppChoice(info, packageName, label)
    }

    private fun renderRoutingPresetSelector() {
        // Ids are compared in lower case, so a selection stored as ABC still matches preset id
        // abc. Only presets that support the active mode are counted.
        val idsForMode = routingPresetIdsForMode(routingPresetCatalog, selectedRoutingPresetIds, activeRoutingMode).map(String::lowercase).toSet()
        val selected = routingPresetCatalog.presets.filter { it.supportsMode(activeRoutingMode) && idsForMode.contains(it.id.lowercase()) }
        routingPresetInput.text = when {
            selected.isEmpty() -> "Выбрать пресеты этого режима"
            else -> "Выбрано пресетов: ${selected.size}"
        }
    }

    private fun showRoutingPresetSelector() {
        // Only presets that support the active mode are offered. If there are none, the text from
        // routingPresetEmptyMessage is shown instead.
        val compatible = routingPresetCatalog.presets.filter { it.supportsMode(activeRoutingMode) }
        if (compatible.isEmpty()) {
            AlertDialog.Builder(this).setTitle("Готовые пресеты").setMessage(routingPresetEmptyMessage(routingPresetCatalog, activeRoutingMode)).setPositiveButton("ОК", null).show()
            return
        }
        val labels = compatible.map { it.name }.toTypedArray<CharSequence>()
        val currentModeIds = routingPresetIdsForMode(routingPresetCatalog, selectedRoutingPresetIds, activeRoutingMode).map(String::lowercase).toSet()
        val checked = BooleanArray(compatible.size) { currentModeIds.contains(compatible[it].id.lowercase()) }
        // Checks are recorded in the array as they change and applied only by the positive button.
        // Cancelling discards them.
        AlertDialog.Builder(this).setTitle("Выберите пресеты").setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Применить") { _, _ ->
                val hadChecked = currentModeIds.isNotEmpty()
                val idsForActiveMode = compatible.indices.filter { checked[it] }.map { compatible[it].id }.toSet()
                // The new full selection set is built from the current selections and the ids
                // checked for the active mode.
                val updatedSelections = replaceRoutingPresetModeSelection(
                    routingPresetCatalog,
                    selectedRoutingPresetIds,
                    activeRoutingMode,
                    idsForActiveMode,
                )
                selectedRoutingPresetIds.clear()
                selectedRoutingPresetIds.addAll(updatedSelections)
                routingDraftTouched = true
                // The draft is re-rendered only if presets are checked now or were checked before.
                if (checked.any { it } || hadChecked) applySelectedPresetsToDraft()
                renderRoutingPresetSelector()
            }.setNegativeButton("Отмена", null).show()
    }

    private fun applySelectedPresetsToDraft() {
        // With the guard raised, switching split tunnelling on and checking the radio button do
        // not mark the draft as touched again. Selecting presets forces split tunnelling on, but
        // clearing them never turns it off.
        renderingRoutingPreset = true
        if (selectedRoutingPresetIds.isNotEmpty()) splitTunneling.isChecked = true
        (if (activeRoutingMode == AppSettings.ROUTE_ONLY_SELECTED) onlySelected else allExcept).isChecked = true
        renderingRoutingPreset = false
        updateAppsSummary()
        updateSplitOptions()
    }

    private fun refreshRoutingPresets() {
        // A stored account token is required. Without one, nothing is fetched and the catalogue
        // loaded in onCreate stays in use.
        val token = secureStore.loadSession()?.raw?.optString("account_token").orEmpty().trim()
        if (token.isBlank()) return
        val capturedToken = asyncLifecycle.capture()
        try {
            asyncExecutor.execute {
                if (!asyncLifecycle.mayPublish(capturedToken) || Thread.currentThread().isInterrupted) return@execute
                val result = runCatching {
                    // The sync runs on the worker and may throw. A failure is logged, and only
                    // session errors lead to further action.
                    RoutingPresetRepository.syncForRunningTunnel(this, CONTROL_PLANE_GATEWAY, token)
                }
                runOnUiThread {
                    if (!asyncResultMayPublish(capturedToken)) return@runOnUiThread
                    result.onSuccess { sync ->
                        val synchronizedCatalogIdentity = routingPresetCatalogIdentity(sync.catalog)
                        val catalogUnchanged = synchronizedCatalogIdentity == routingDraftCatalogIdentity
                        // A touched draft is never replaced. The new catalogue is not adopted, and
                        // the draft is only flagged stale if the catalogue identity or the stored
                        // settings changed, so the next save reloads instead of committing.
                        if (routingDraftTouched) {
                            if (!catalogUnchanged || sync.settingsChanged) routingDraftStale = true
                        } else {
                        // An untouched draft adopts the new catalogue and canonicalises its
                        // selections against it.
                        routingPresetCatalog = sync.catalog
                        val effectiveSelections = canonicalRoutingPresetSelections(sync.catalog, selectedRoutingPresetIds)
                        selectedRoutingPresetIds.clear(); selectedRoutingPresetIds.addAll(effectiveSelections)
                        if (shouldReloadRoutingDraftAfterSync(routingDraftTouched)) {
                            reloadRoutingDraftFromSettings()
                            routingDraftStale = false
                            routingDraftCatalogIdentity = synchronizedCatalogIdentity
                        }
                        renderRoutingPresetSelector()
                        }
                        DiagnosticLog.event(this, "routing", "settings catalogue refreshed; presets=${sync.catalog.presets.size} cache=${sync.usedCache} settings_changed=${sync.settingsChanged} draft_preserved=$routingDraftTouched stale=$routingDraftStale")
                    }
                    // On failure the catalogue already on screen stays. Only a revoked or an
                    // expired or invalid session is published.
                    result.onFailure { error ->
                        DiagnosticLog.event(this, "routing", "settings catalogue refresh failed; showing cache: ${error.message}")
                        when {
                            isAccountSessionRevoked(error) -> publishAccountSessionRevoked(
                                this,
                                DEVICE_REVOKED_RELOGIN_GUIDANCE,
                                token,
                            )
                            isAccountSessionExpiredOrInvalid(error) -> publishAccountSessionExpired(
                                this,
                                ACCOUNT_SESSION_EXPIRED_GUIDANCE,
                                token,
                            )
                        }
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor is already shut down; there is no UI left to update.
        }
    }

    /**
     * Rebuilds every routing draft and widget from stored settings under the rendering guard, in
     * the same way onCreate loads them, so the listeners leave routingDraftTouched unchanged.
     */
    private fun reloadRoutingDraftFromSettings() {
        renderingRoutingPreset = true
        activeRoutingMode = settings.routingMode
        selectedRoutingPresetIds.clear()
        selectedRoutingPresetIds.addAll(routingPresetSelectionsForSettingsUI(
            routingPresetCatalog,
            settings.routingPresetSelectionVersion,
            settings.rawRoutingPresetSelections,
            settings.routingPresetIds,
        ))
        val manualRules = settings.manualRoutingRules()
        packageDrafts[AppSettings.ROUTE_ALL_EXCEPT] = manualRules.excludedPackages.toMutableSet()
        packageDrafts[AppSettings.ROUTE_ONLY_SELECTED] = manualRules.onlySelectedPackages.toMutableSet()
        domainDrafts[AppSettings.ROUTE_ALL_EXCEPT] = manualRules.excludedDomains.sorted().joinToString("\n")
        domainDrafts[AppSettings.ROUTE_ONLY_SELECTED] = manualRules.onlySelectedDomains.sorted().joinToString("\n")
        splitTunneling.isChecked = settings.splitTunnelingEnabled
        (if (activeRoutingMode == AppSettings.ROUTE_ONLY_SELECTED) onlySelected else allExcept).isChecked = true
        // The domain text is also set under the guard, so the TextWatcher does not mark the draft
        // as touched.
        domains.setText(domainDrafts[activeRoutingMode].orEmpty())
        renderingRoutingPreset = false
        updateAppsSummary(); updateSplitOptions(); renderRoutingPresetSelector()
    }

    private fun refreshStaleRoutingDraftIfNeeded(): Boolean {
        // Returns false when the draft is not stale and was built on the stored catalogue.
        // Otherwise it replaces the draft and returns true so that save() stops.
        val currentCatalog = synchronized(routingPresetStateLock) { RoutingPresetRepository.load(this) }
        if (!routingDraftStale &&
            routingDraftCatalogIdentity == routingPresetCatalogIdentity(currentCatalog)
        ) return false
        rejectStaleRoutingDraft(currentCatalog)
        return true
    }

    /**
     * Adopts the latest catalogue, reloads the drafts from settings, clears the touched and stale
     * flags and records the new identity. Then it tells the user to review the rules and save
     * again.
     */
    private fun rejectStaleRoutingDraft(latestCatalog: RoutingPresetCatalog) {
        routingPresetCatalog = latestCatalog
        reloadRoutingDraftFromSettings()
        routingDraftTouched = false
        routingDraftStale = false
        routingDraftCatalogIdentity = routingPresetCatalogIdentity(latestCatalog)
        AlertDialog.Builder(this)
            .setTitle("Пресеты маршрутизации обновлены")
            .setMessage("Веб-панель изменила пресеты во время редактирования. Загружены актуальные правила — проверьте их и нажмите «Сохранить» ещё раз.")
            .setPositiveButton("ОК", null).show()
    }

    /**
     * Counts only the packages in the active mode's draft.
     */
    private fun updateAppsSummary() { val count = packageDrafts[activeRoutingMode].orEmpty().size; appsSummary.text = if (count == 0) "Приложения не выбраны" else "Выбрано приложений: $count" }
    /**
     * The old mode's domain text is stashed before the new mode's text is loaded, so text typed in
     * either mode survives switching.
     */
    private fun switchRoutingMode(mode: String) {
        if (mode == activeRoutingMode) return
        stashActiveRules(); activeRoutingMode = mode; domains.setText(domainDrafts[mode].orEmpty()); updateAppsSummary(); renderRoutingPresetSelector(); updateSplitOptions()
    }
    private fun stashActiveRules() { domainDrafts[activeRoutingMode] = domains.text.toString() }
    /**
     * The coordinator may cancel a pending picker request when the switch or the mode no longer
     * allows it. Both option containers are dimmed and disabled to follow the switch.
     */
    private fun updateSplitOptions() {
        val enabled = splitTunneling.isChecked
        applyAppPickerEffect(
            appPickerCoordinator.cancelPendingIfInvalid(enabled, activeRoutingMode),
            appChoicesCache,
        )
        splitOptions.alpha = if (enabled) 1f else .45f
        setEnabledRecursive(splitOptions, enabled)
        setEnabledRecursive(routingRulesEditor, enabled)
        routingRulesEditor.alpha = if (enabled) 1f else .45f
        if (::selectAppsButton.isInitialized) {
            selectAppsButton.isEnabled = appPickerButtonEnabled(
                enabled,
                appPickerCoordinator.isActive(),
            )
        }
    }
    /**
     * Applies the enabled flag to the view and to every descendant.
     */
    private fun setEnabledRecursive(view: View, enabled: Boolean) { view.isEnabled = enabled; if (view is ViewGroup) for (index in 0 until view.childCount) setEnabledRecursive(view.getChildAt(index), enabled) }
    /**
     * Only the direct children of the options container are enabled or disabled.
     */
    private fun updateAdditionalInfoOptions() { val enabled = showAdditionalInfo.isChecked; additionalInfoOptions.alpha = if (enabled) 1f else .45f; for (index in 0 until additionalInfoOptions.childCount) additionalInfoOptions.getChildAt(index).isEnabled = enabled }

    companion object {
        /**
         * Result extra set by finishAfterSave when the theme changed.
         */
        const val EXTRA_THEME_CHANGED = "theme_changed"
        const val EXTRA_EXPECTED_ACCOUNT_SESSION = "expected_account_session"
        /**
         * Value stored in AppChoice.iconSource that blocks further icon requests for that package.
         */
        private const val APP_ICON_SOURCE_FAILED = "failed"
        /**
         * Upper bound on the number of icons the LRU cache keeps.
         */
        private const val MAX_APP_PICKER_CACHED_ICONS = 64
        private const val STATE_THEME_PREVIEW_RECREATION = "settings_theme_preview_recreation"
        private const val STATE_THEME_PREVIEW_MODE = "settings_theme_preview_mode"
        // Unsaved routing draft, kept across activity recreation until Save validates it.
        private const val STATE_ACTIVE_ROUTING_MODE = "settings_active_routing_mode"
        private const val STATE_SELECTED_ROUTING_PRESETS = "settings_selected_routing_presets"
        private const val STATE_EXCLUDED_PACKAGES_DRAFT = "settings_excluded_packages_draft"
        private const val STATE_INCLUDED_PACKAGES_DRAFT = "settings_included_packages_draft"
        private const val STATE_EXCLUDED_DOMAINS_DRAFT = "settings_excluded_domains_draft"
        private const val STATE_INCLUDED_DOMAINS_DRAFT = "settings_included_domains_draft"
        private const val STATE_ROUTING_DRAFT_TOUCHED = "settings_routing_draft_touched"
        private const val STATE_ROUTING_DRAFT_STALE = "settings_routing_draft_stale"
        private const val STATE_ROUTING_CATALOG_IDENTITY = "settings_routing_catalog_identity"
    }
}
