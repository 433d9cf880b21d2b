/*
 * Pairs one teardown result with every request ID it answers.
 */
package pro.zallatia.vpn

internal data class CorrelatedTeardownCompletion(
    val requestIds: List<Long>,
    val result: CorrelatedTeardownResult
)
