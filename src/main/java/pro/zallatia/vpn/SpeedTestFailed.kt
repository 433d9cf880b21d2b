package pro.zallatia.vpn

/**
 * A test that failed in a transfer phase: [measured] keeps the latency, the finished phase and the
 * failed phase's partial values; the message and stack are the cause's.
 */
internal class SpeedTestFailed(
    val measured: ClientSpeedMeasurement,
    cause: Exception,
) : Exception(cause.message, cause)
