/*
 * Plain snapshot of user-space tunnel component flags; it computes no overall readiness.
 */
package pro.zallatia.vpn

data class UserSpaceTunnelReadiness(
    val vpnInterfaceOwned: Boolean,
    val proxyListenerReady: Boolean,
    val tun2SocksRunning: Boolean,
    val routerExpected: Boolean,
    val routerListenerReady: Boolean,
)
