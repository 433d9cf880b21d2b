/*
 * Holds one reconciliation decision; every field except shouldApply defaults to empty or false, so
 * a no-op needs only shouldApply.
 */
package pro.zallatia.vpn

internal data class RoutingPresetReconciliation(
    val shouldApply: Boolean,
    val selectedPresets: List<RoutingPreset> = emptyList(),
    val modesToClear: Set<String> = emptySet(),
    val selectedPresetsByMode: Map<String, List<RoutingPreset>> = emptyMap(),
    val selectedSelections: Set<String> = emptySet(),
    val clearActiveModeOnly: Boolean = false
)
