/*
 * Three actions for pending routing settings, including doing nothing.
 */
package pro.zallatia.vpn

internal enum class PendingRoutingSettingsAction {
    NONE,
    CLEAR_FOR_NEXT_CONNECTION,
    RECONNECT,
}
