/*
 * Bundles a preset catalog with flags for cache use and settings change.
 */
package pro.zallatia.vpn

internal data class RoutingPresetSyncResult(
    val catalog: RoutingPresetCatalog,
    val usedCache: Boolean,
    val settingsChanged: Boolean
)
