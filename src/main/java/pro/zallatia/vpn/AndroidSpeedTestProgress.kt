/*
 * Progress snapshot of a speed test: current, maximum and stable rates for each direction, bytes
 * and elapsed time, with ping, jitter and loss nullable.
 */
package pro.zallatia.vpn

data class AndroidSpeedTestProgress(
    val phase: String,
    val downloadCurrentMbps: Double = 0.0,
    val downloadMaximumMbps: Double = 0.0,
    val downloadStableMbps: Double = 0.0,
    val uploadCurrentMbps: Double = 0.0,
    val uploadMaximumMbps: Double = 0.0,
    val uploadStableMbps: Double = 0.0,
    val transferredBytes: Long = 0,
    val elapsedMS: Long = 0,
    val pingMS: Double? = null,
    val jitterMS: Double? = null,
    val packetLossPercent: Double? = null,
)
