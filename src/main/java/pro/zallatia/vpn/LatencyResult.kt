/*
 * Immutable summary of a latency measurement taken over some number of samples.
 */
package pro.zallatia.vpn

internal data class LatencyResult(
    val samples: Int,
    val minimum: Double,
    val average: Double,
    val maximum: Double,
    val jitter: Double,
    val loss: Double
)
