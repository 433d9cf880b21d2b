/*
 * Tells whether presets apply while building a connection or to a running tunnel.
 */
package pro.zallatia.vpn

internal enum class RoutingPresetApplyContext {
    CONNECTION_BUILD,
    RUNNING_TUNNEL,
}
