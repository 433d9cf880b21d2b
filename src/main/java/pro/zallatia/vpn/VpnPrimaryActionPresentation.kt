/*
 * Pairs the primary action's label text with a tone for display.
 */
package pro.zallatia.vpn

internal data class VpnPrimaryActionPresentation(
    val text: String,
    val tone: VpnPrimaryActionTone,
)
