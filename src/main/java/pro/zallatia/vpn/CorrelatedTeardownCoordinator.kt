/*
 * Merges overlapping teardown requests into one cleanup run. The first register starts the run,
 * later ones join its future, and IDs the history already holds get their stored result replayed.
 * complete stores the result under the epoch captured at start, clears the run, then completes the
 * future.
 */
package pro.zallatia.vpn

import java.util.LinkedHashSet
import java.util.concurrent.CompletableFuture

internal class CorrelatedTeardownCoordinator(
    private val terminalHistory: CorrelatedTeardownTerminalHistory = CorrelatedTeardownTerminalHistory()
) {
    private var running: Running? = null

    @Synchronized
    fun register(requestId: Long): CorrelatedTeardownDecision {
        require(requestId > 0) { "teardown request ID must be positive" }
        // A hit in the history is replayed before any running cleanup is considered.
        terminalHistory.lookup(requestId)?.let { result ->
            return CorrelatedTeardownDecision.Replay(result)
        }
        val current = running
        if (current != null) {
            // The linked set ignores a repeated ID and keeps registration order.
            current.requestIds += requestId
            return CorrelatedTeardownDecision.JoinedCleanup(current.terminal)
        }

        val created = Running(
            requestIds = linkedSetOf(requestId),
            terminalEpoch = terminalHistory.currentEpoch(),
            terminal = CompletableFuture()
        )
        running = created
        return CorrelatedTeardownDecision.StartCleanup(created.terminal)
    }

    /**
     * Returns null when no run is active, such as on a second complete call.
     */
    fun complete(result: CorrelatedTeardownResult): CorrelatedTeardownCompletion? {
        val completed = synchronized(this) {
            val current = running ?: return null
            terminalHistory.publish(current.requestIds, result, current.terminalEpoch)
            running = null
            current
        }
        // Done after leaving the lock, so dependent actions on the future run without holding it.
        completed.terminal.complete(result)
        return CorrelatedTeardownCompletion(completed.requestIds.toList(), result)
    }

    @Synchronized
    fun invalidateCompleted() = terminalHistory.invalidate()

    private data class Running(
        val requestIds: LinkedHashSet<Long>,
        val terminalEpoch: Long,
        val terminal: CompletableFuture<CorrelatedTeardownResult>
    )
}
