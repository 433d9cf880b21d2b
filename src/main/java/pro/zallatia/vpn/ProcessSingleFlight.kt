package pro.zallatia.vpn

import java.util.concurrent.CountDownLatch

/**
 * Callers that ask for the same key while a run is in flight share that one run: the first caller
 * runs the block, the others wait and get its result or its exception. The key is freed when the
 * run ends, so a later call runs the block again.
 */
internal class ProcessSingleFlight<T> {
    private class Flight<T> {
        val done = CountDownLatch(1)
        @Volatile var outcome: Result<T>? = null
    }

    private val flights = HashMap<String, Flight<T>>()

    fun run(key: String, block: () -> T): T {
        var leader = false
        val flight = synchronized(flights) {
            flights.getOrPut(key) { leader = true; Flight() }
        }
        if (!leader) {
            // A waiting caller that is interrupted stops waiting; the run itself goes on.
            flight.done.await()
            return flight.outcome!!.getOrThrow()
        }
        val outcome = runCatching(block)
        flight.outcome = outcome
        // The key is freed before the waiters are released, so nobody joins a finished run.
        synchronized(flights) { flights.remove(key) }
        flight.done.countDown()
        return outcome.getOrThrow()
    }
}
