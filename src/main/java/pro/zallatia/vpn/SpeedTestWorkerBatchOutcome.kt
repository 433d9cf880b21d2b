package pro.zallatia.vpn

/**
 * The result of one worker batch: whether some worker reached the phase deadline, and the first
 * failure, if any.
 */
internal data class SpeedTestWorkerBatchOutcome(
    val deadlineReached: Boolean,
    val failure: Exception?,
)
