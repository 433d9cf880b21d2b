/*
 * Revisioned list of routing presets; every field defaults to empty, so an empty catalog needs no
 * arguments.
 */
package pro.zallatia.vpn

data class RoutingPresetCatalog(
    val revision: String = "",
    val etag: String = "",
    val presets: List<RoutingPreset> = emptyList(),
)
