/*
 * Tracks a single app picker request through opening, an optional app list load and teardown, and
 * returns an AppPickerEffect for the caller to act on. requestOpen claims the shared gate and then
 * either shows the picker from cache or marks a load as pending. loadFinished and
 * cancelPendingIfInvalid settle that pending load against the current split tunneling flag and
 * routing mode. All public methods are synchronized, and once destroy has run, the three request
 * methods only return Ignore.
 */
package pro.zallatia.vpn

internal class AppPickerCoordinator(
    private val openGate: AppPickerOpenGate = AppPickerOpenGate(),
) {
    private var active = false
    private var destroyed = false
    private var pendingLoad = false
    private var requestedRoutingMode: String? = null

    @Synchronized
    fun requestOpen(
        splitTunnelingEnabled: Boolean,
        routingMode: String,
        cacheAvailable: Boolean,
        loadInProgress: Boolean,
    ): AppPickerEffect {
        // The gate is tried last, so it is claimed only when every other check passes.
        if (
            destroyed ||
            !splitTunnelingEnabled ||
            active ||
            !openGate.tryOpen()
        ) {
            return AppPickerEffect.Ignore
        }

        active = true
        requestedRoutingMode = routingMode
        // On a cache hit, pendingLoad stays false, so the request stays active until dismiss or
        // destroy.
        if (cacheAvailable) return AppPickerEffect.Show(routingMode)

        pendingLoad = true
        // When a load is already running, WaitForLoad keeps the caller from starting a second one;
        // both cases finish in loadFinished.
        return if (loadInProgress) {
            AppPickerEffect.WaitForLoad
        } else {
            AppPickerEffect.StartLoad
        }
    }

    @Synchronized
    fun loadFinished(
        success: Boolean,
        splitTunnelingEnabled: Boolean,
        currentRoutingMode: String,
    ): AppPickerEffect {
        if (destroyed || !pendingLoad) return AppPickerEffect.Ignore

        // Cleared before the validity check, so a repeated loadFinished call for the same request
        // is ignored.
        pendingLoad = false
        if (
            !appPickerRequestStillValid(
                splitTunnelingEnabled = splitTunnelingEnabled,
                currentRoutingMode = currentRoutingMode,
                requestedRoutingMode = requestedRoutingMode,
            )
        ) {
            clearActiveRequest()
            return AppPickerEffect.Cancel
        }
        return if (success) {
            AppPickerEffect.Show(checkNotNull(requestedRoutingMode))
        } else {
            // ShowError leaves the request active and the gate held until dismiss or destroy.
            AppPickerEffect.ShowError
        }
    }

    @Synchronized
    fun cancelPendingIfInvalid(
        splitTunnelingEnabled: Boolean,
        currentRoutingMode: String,
    ): AppPickerEffect {
        if (
            destroyed ||
            !pendingLoad ||
            appPickerRequestStillValid(
                splitTunnelingEnabled = splitTunnelingEnabled,
                currentRoutingMode = currentRoutingMode,
                requestedRoutingMode = requestedRoutingMode,
            )
        ) {
            return AppPickerEffect.Ignore
        }

        clearActiveRequest()
        return AppPickerEffect.Cancel
    }

    @Synchronized
    fun dismiss() {
        clearActiveRequest()
    }

    @Synchronized
    fun destroy() {
        destroyed = true
        clearActiveRequest()
    }

    @Synchronized
    fun isActive(): Boolean = active

    /**
     * Resetting every field and releasing the gate together lets a later requestOpen succeed.
     */
    private fun clearActiveRequest() {
        active = false
        pendingLoad = false
        requestedRoutingMode = null
        openGate.close()
    }
}
