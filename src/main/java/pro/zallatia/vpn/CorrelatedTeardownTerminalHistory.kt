package pro.zallatia.vpn

/** Bounded terminal result history for correlated teardown requests. */
internal class CorrelatedTeardownTerminalHistory(private val terminalHistoryLimit: Int = 16) {
    private var epoch: Long = 0

    private val terminal = linkedMapOf<Long, CorrelatedTeardownResult>()

    @Synchronized
    fun currentEpoch(): Long = epoch

    @Synchronized
    fun lookup(requestId: Long): CorrelatedTeardownResult? = terminal[requestId]

    /** Publishes a result only if the history was not invalidated since [expectedEpoch] was read. */
    @Synchronized
    fun publish(requestIds: Collection<Long>, result: CorrelatedTeardownResult, expectedEpoch: Long) {
        // A publish that read its epoch before an invalidate() is dropped, so stale teardown
        // results never reappear after a clear.
        if (epoch != expectedEpoch) return
        requestIds.forEach { terminal[it] = result }
        // A limit below 1 is treated as 1. Eviction follows insertion order, and re-publishing an
        // existing id keeps its original position.
        while (terminal.size > terminalHistoryLimit.coerceAtLeast(1)) {
            val oldest = terminal.keys.first()
            terminal.remove(oldest)
        }
    }

    @Synchronized
    fun invalidate() {
        epoch += 1
        terminal.clear()
    }
}
