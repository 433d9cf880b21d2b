/*
 * Names the two routes a control HTTPS request can take.
 */
package pro.zallatia.vpn

enum class ControlHTTPSRoute { PHYSICAL, VPN_TUNNEL }
