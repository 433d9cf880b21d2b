/*
 * Failure that carries the cause's message and the partial phase result.
 */
package pro.zallatia.vpn

internal class SpeedPhaseFailed(
    val partial: SpeedPhaseResult,
    cause: Exception,
) : Exception(cause.message, cause)
