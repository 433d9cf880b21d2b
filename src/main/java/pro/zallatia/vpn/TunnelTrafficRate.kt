/*
 * Download and upload rates in megabits per second; null while no rate is known.
 */
package pro.zallatia.vpn

data class TunnelTrafficRate(
	val downloadMbps: Double?,
	val uploadMbps: Double?,
)
