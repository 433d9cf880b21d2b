/*
 * Records one transport try: the endpoint index, the MTU, and the reason.
 */
package pro.zallatia.vpn

data class TunnelTransportAttempt(
	val endpointIndex: Int,
	val mtu: Int,
	val reason: String,
)
