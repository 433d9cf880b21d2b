/*
 * Totals, duration, throughput figures, connection count and saturation label for one phase.
 */
package pro.zallatia.vpn

data class SpeedPhaseResult(
    val bytes: Long,
    val durationMS: Long,
    val averageMbps: Double,
    val maximumMbps: Double,
    val stableMbps: Double,
    val connections: Int,
    val saturation: String,
)
