/*
 * Pairs rx and tx counter readings with the nanosecond time they were sampled.
 */
package pro.zallatia.vpn

data class TunnelTrafficCounterSnapshot(
	val rx: Long,
	val tx: Long,
	val sampledAtNanos: Long,
)
