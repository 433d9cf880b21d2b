/*
 * Holds which speed-test controls are shown and which are enabled.
 */
package pro.zallatia.vpn

internal data class ControlledSpeedTestControls(
    val showStart: Boolean,
    val showStop: Boolean,
    val stopEnabled: Boolean,
    val closeEnabled: Boolean
)
