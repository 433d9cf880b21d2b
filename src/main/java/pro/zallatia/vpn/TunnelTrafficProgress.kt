/*
 * Carries two flags from one check: inbound progress, and outbound traffic without reply.
 */
package pro.zallatia.vpn

data class TunnelTrafficProgress(
	val inboundProgress: Boolean,
	val outboundWithoutReply: Boolean,
)
