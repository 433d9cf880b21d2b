/*
 * Picks a pending-settings action: NONE if nothing is pending, RECONNECT if desiredActive, else
 * CLEAR_FOR_NEXT_CONNECTION.
 */
package pro.zallatia.vpn

internal fun pendingRoutingSettingsAction(
    pending: Boolean,
    desiredActive: Boolean,
): PendingRoutingSettingsAction =
    when {
        !pending -> PendingRoutingSettingsAction.NONE
        desiredActive -> PendingRoutingSettingsAction.RECONNECT
        else -> PendingRoutingSettingsAction.CLEAR_FOR_NEXT_CONNECTION
    }
