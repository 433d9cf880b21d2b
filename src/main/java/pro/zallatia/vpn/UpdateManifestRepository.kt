/*
 * Deduplicates concurrent update checks. The first caller creates and runs a FutureTask around
 * ApiClient.checkUpdate, and later callers block on that same task, receiving its result or its
 * ExecutionException.
 */
package pro.zallatia.vpn

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal object UpdateManifestRepository {
    private val lock = Any()
    private var inFlight: FutureTask<UpdateManifest>? = null

    // Concurrent callers share one pending request; only the caller that started it runs and clears it.
    @Throws(InterruptedException::class, ExecutionException::class)
    fun check(gateway: String): UpdateManifest {
        val task: FutureTask<UpdateManifest>
        val owner: Boolean
        synchronized(lock) {
            val existing = inFlight
            // Ownership is decided under the lock, so exactly one thread runs each pending task.
            owner = existing == null
            task = existing ?: FutureTask { ApiClient.checkUpdate(gateway) }.also {
                inFlight = it
            }
        }
        // Runs outside the lock, so the network call doesn't stop other callers from joining.
        if (owner) task.run()
        return try {
            task.get()
        } finally {
            if (owner) {
                synchronized(lock) {
                    // The identity check stops this owner from clearing a newer task. After
                    // clearing, the next check starts a fresh request instead of reusing the old
                    // result.
                    if (inFlight === task) inFlight = null
                }
            }
        }
    }
}
