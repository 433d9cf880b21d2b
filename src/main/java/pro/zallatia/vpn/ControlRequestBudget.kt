package pro.zallatia.vpn

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

internal class ControlRequestBudget(
    private val timeoutMillis: Long = 8_000L,
    private val nowMillis: () -> Long = { TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) },
) {
    // The budget starts at construction, not at first use.
    private val startedAt = nowMillis()

    init {
        require(timeoutMillis > 0)
    }

    fun remainingMillis(): Long {
        if (Thread.currentThread().isInterrupted) throw InterruptedException("Control request interrupted")
        val elapsed = nowMillis() - startedAt
        // A negative elapsed time also counts as exhausted. Example: 8_000 ms budget, 7_500
        // elapsed leaves 500.
        if (elapsed !in 0 until timeoutMillis) throw SocketTimeoutException("Control preflight budget exhausted")
        return timeoutMillis - elapsed
    }

    fun socketTimeout(maximumMillis: Int): Int =
        maximumMillis.toLong().coerceAtMost(3_000L).coerceAtMost(remainingMillis()).toInt()

    fun ensureActive() { remainingMillis() }
}
